/*
 * Fills tilt header cards in a FitsHdr builder from a tilt file; main runs it on one sample file
 * and prints the major radius. parseTiltHeader takes the radius from the last field of the file's
 * second line. It stores that radius as both major and minor, sets the position angle to zero and
 * returns the builder it was given.
 */
package fennebex.test;

import fennebex.Fits.HeaderTag;
import fennebex.util.FitsHdr;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import nom.tam.fits.HeaderCard;
import nom.tam.fits.HeaderCardException;

public class TiltParser {

	public static FitsHdr.FitsHdrBuilder parseTiltHeader(String tiltFile,FitsHdr.FitsHdrBuilder hdrBuilder) throws HeaderCardException, IOException{
		 InputStream fs = new FileInputStream(tiltFile);
		 InputStreamReader isr = new InputStreamReader(fs);
         BufferedReader in = new BufferedReader(isr);
         try {
         // The first line is skipped; with fewer than two lines, line is null and trim throws a
         // NullPointerException.
         String line = in.readLine();
         line = in.readLine();
         // Splitting on whitespace runs means a line such as "  a  b 0.25" yields 0.25 as its last
         // token.
         String[] tokens = line.trim().split("\\s+");
         //Assume major/minor radii are the same in value
         double tiltRadius = Double.parseDouble(tokens[tokens.length - 1].trim());
         hdrBuilder.setVCbyHeaderTag( HeaderTag.TILT_MAJ, tiltRadius, HeaderTag.TILT_MAJ.comment());
         hdrBuilder.setVCbyHeaderTag( HeaderTag.TILT_MIN, tiltRadius, HeaderTag.TILT_MIN.comment());
         hdrBuilder.setVCbyHeaderTag( HeaderTag.TILT_PA, 0d, HeaderTag.TILT_PA.comment());
         
         } finally {
         // Closing the BufferedReader also closes the wrapped reader and file stream.
         in.close();
         }
         return hdrBuilder;
	}
	public static void main(String[] args) throws HeaderCardException {
		
		FitsHdr.FitsHdrBuilder hdrBuilder = FitsHdr.getBuilder();
		String tiltFile="/Users/someuser/projects/osirisRex/fennebex/sampleData/dataProducts/tiltTests/shape2tilt/g_21540mm_spc_dtm_0000n00000_v100.tilt";
		HeaderCard thisCard;
		try {
			hdrBuilder=TiltParser.parseTiltHeader(tiltFile, hdrBuilder);
			thisCard=hdrBuilder.getCard(HeaderTag.TILT_MAJ);
			
			System.out.println(HeaderTag.TILT_MAJ.toString()+":"+thisCard.getValue());
			thisCard = hdrBuilder.getCard(HeaderTag.TILT_MAJ);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		

	}

}
