/*
 * Builds three header cards and derives file-name parts from two of them: a zero-padded, rounded
 * GSD with a unit suffix, and a compacted production timestamp.
 */
package fennebex.test;

import fennebex.Fits.HeaderTag;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import nom.tam.fits.HeaderCard;

public class TestMakeNFTName {

	public static void main(String[] args) throws Exception {
		
		
		List<HeaderCard> headers=new ArrayList<HeaderCard>();
		
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date prdDate = new Date();
		double gsd=2.5;
		String gsdUnits="/[mm]";
		// The units text is stored as the card's comment, which the loop reads back to pick the
		// suffix.
		headers.add(new HeaderCard(HeaderTag.GSD.toString(),gsd,gsdUnits));
		headers.add(new HeaderCard(HeaderTag.DATASRC.toString(),"OLA",HeaderTag.DATASRC.comment()));
		headers.add(new HeaderCard(HeaderTag.DATEPRD.toString(),sdf.format(prdDate),HeaderTag.DATEPRD.comment()));
		for (HeaderCard card:headers){
				String key = card.getKey();
				if (key.equals(HeaderTag.GSD.toString())){
					String gsdVal=card.getValue();
					gsdUnits=card.getComment();
					double gsdD=Double.parseDouble(gsdVal);
					// Math.round rounds halves up, so 2.5 gives 3 and %03d gives 003; the [mm]
					// comment makes the name 003mm, and any comment without [mm] yields cm.
					int gsdI=(int) Math.round(gsdD);
					String gsdName = String.format("%03d", gsdI );
					System.out.println("gsdVal:"+gsdVal);
					System.out.println("gsdUnits:"+gsdUnits);
					String fileUnits="";
					if (gsdUnits.contains("[mm]")){
						fileUnits="mm";
					} else {
						fileUnits="cm";
					}
					String filename=gsdName+fileUnits;
					System.out.println("filename:"+filename);
				}else if (key.equals(HeaderTag.DATEPRD.toString())){
					String dateVal=card.getValue();
					System.out.println("dateVal:"+dateVal);
					// Dropping hyphens and colons and turning the dot into S maps
					// yyyy-MM-ddTHH:mm:ss.SSSZ to yyyyMMddTHHmmssSSSSZ.
					String dateFile=dateVal.replace("-","");
					dateFile=dateFile.replace(":", "");
					dateFile=dateFile.replace(".","S");
					System.out.println("dateFile:"+dateFile);
				}
				
			
			
		}
		

	}

}
