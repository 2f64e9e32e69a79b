/*
 * Builds a FITS file from fixed column arrays and rewrites FITS files as 80-byte cards within
 * 2880-byte blocks. main packs the ID, latitude, longitude and two data columns into one table HDU
 * through addTable, or into several when the rows exceed maxLength. It then adds eight cards to
 * the first HDU's header and writes the file. formatFitsAscii copies a FITS file block by block,
 * widening each table row by two bytes.
 */
package fennebex.test;

import fennebex.XML.AsciiFile;
import fennebex.util.StringUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nom.tam.fits.AsciiTableHDU;
import nom.tam.fits.BasicHDU;
import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.Header;
import nom.tam.fits.HeaderCard;
import nom.tam.fits.TableHDU;
import nom.tam.util.BufferedFile;

public class TestFitsTable {

	public static void main(String[] args) throws FitsException, IOException {
		
		
		
		// The five arrays need equal length, since each table row takes one element from each; the
		// trailing float literal in data2 is widened to double.
		String[] ids={"one","two","thr","fou","fiv","six","sev","eig","nin","ten"};
		float[] lats={1f,2f,3f,4f,5f,6f,7f,8f,9f,10f};
		float[] lons={10f,20f,30f,40f,50f,60f,70f,80f,90f,100f};
		float[] data1={1.1234556f,2.2222223f,3.333333f,4.40123f,5.1f,.00006f,7.1f,8.0f,9.0f,10.012f};
		double[] data2={10.123123,20.2322323,.00013,-.0004,-.5,-.6,0.71,0.008,0.9,1.0f};
		int maxLength=30;
		
		String fitsFile="/Users/someuser/projects/osirisRex/fennebex/sampleData/dataProducts/ancillaryFits/testing/testAnci.fits";
		
		Fits outFits=null;
		
    	outFits=new Fits();	
    	
    	boolean isAscii=true;
    	// Ceiling division gives a partial last chunk its own HDU: for 75 rows and a limit of 30,
    	// maxLoops is ceil(2.5)=3, and the chunks cover 0-30, 30-60 and 60-75, the last end
    	// clamped below.
    	if (lats.length > maxLength){
    			
    			int maxLoops=(int) Math.ceil((double) lats.length / maxLength);
    			System.out.println("maxloops:"+String.valueOf(maxLoops));
    			
    			double moe=((double)lats.length / maxLength);
    			System.out.println("lats.length:"+String.valueOf(lats.length));
    			System.out.println("maxlength:"+String.valueOf(maxLength));
    			System.out.println("moe:"+Double.toString(moe));
    			for (int ii=0;ii<maxLoops;ii++){
    				  int from = ii * maxLength;
    				  int to = from + maxLength;
    				  
    				  if (to > lats.length){
    					  to=lats.length;
    				  }
    				  // copyOfRange takes from inclusive and to exclusive, so consecutive chunks
    				  // neither overlap nor skip a row.
    				  String[] idsNew=Arrays.copyOfRange(ids, from, to);
    				  float[] latsNew=Arrays.copyOfRange(lats, from, to);
    				  float[] lonsNew=Arrays.copyOfRange(lons, from, to);
    				  float[] data1New=Arrays.copyOfRange(data1, from, to);
    				  double[] data2New=Arrays.copyOfRange(data2, from, to);
    				  
    				  // Column order fixes the indices addTable names: 0 ID, 1 LATITUDE, 2
    				  // LONGITUDE; the two data columns keep default names.
    				  Object[] data = new Object[]{idsNew,latsNew,lonsNew,data1New,data2New};
    				  int[] sizes=new int[data.length];
    				  
    				  addTable(data,sizes,outFits,isAscii);
    			}
    		
    		} else {
    			System.out.println("no need to resize arrays");
    			Object[] data = new Object[]{ids,lats,lons,data1,data2};
    			int[] sizes=new int[data.length];
    			int numCells = ids.length;
    			for (int ii=0;ii<sizes.length;ii++){
    				sizes[ii]=numCells;
    			}
    			addTable(data,sizes,outFits,isAscii);
    		}
    	
    	List<HeaderCard> headers=new ArrayList<HeaderCard>();
    	headers.add(new HeaderCard("KEY1","VAL1","COMMENT1"));
    	headers.add(new HeaderCard("KEY2","VAL2","COMMENT2"));
    	headers.add(new HeaderCard("KEY3","VAL3","COMMENT3"));
    	headers.add(new HeaderCard("KEY4","VAL4","COMMENT4"));
    	headers.add(new HeaderCard("KEY5","VAL5","COMMENT5"));
    	headers.add(new HeaderCard("KEY6","VAL6","COMMENT6"));
    	headers.add(new HeaderCard("KEY7","VAL7","COMMENT7"));
    	headers.add(new HeaderCard("KEY8","VAL8","COMMENT8"));
    	
    	
    	
    	
    	// Only the first HDU of outFits gets these cards; further table HDUs from a split do not.
    	for(HeaderCard hc:headers){
    			outFits.getHDU(0).getHeader().addLine(hc);
    	}
    	
    	
    	System.out.println("writing to:"+fitsFile);
    	BufferedFile bf= new BufferedFile (fitsFile, "rw");
    	outFits.write(bf);
    	bf.flush();
    	bf.close();
    	
		System.out.println("Done creating fits file");
		System.exit(0);
		
		String inputFile="somefile";
		Fits thisFits = new Fits(fitsFile);
		BasicHDU thisHDU=thisFits.getHDU(1);
		if (thisHDU==null){
			System.out.println("no HDU!");
		}
		if (AsciiTableHDU.isHeader(thisHDU.getHeader())){
			System.out.println("This is a valid ascii fits table!");
		} else {
			System.out.println("This is NOT a valid ascii fits table!");
		}
		
		if (BinaryTableHDU.isHeader(thisHDU.getHeader())){
			System.out.println("This is a valid binary fits table!");
		} else {
			System.out.println("this is NOT a valid binary fits table!");
		}
		
		
		System.exit(1);
		FileInputStream in = new FileInputStream(fitsFile);
		FileChannel ch = in.getChannel();
		int buffsize=80;
		
		ByteBuffer buf = ByteBuffer.allocateDirect(buffsize);
		Charset cs = Charset.forName("ASCII");
		String buffString;
		
		AsciiFile newFile = new AsciiFile(fitsFile+".new");
		
		int rd;
		while ( (rd=ch.read(buf)) != -1) {
			buf.rewind();
			CharBuffer chbuf = cs.decode(buf);
			buffString = chbuf.toString();
			newFile.streamSToFile(buffString, 0);
			String emptyTest = new String(buffString);
			emptyTest=emptyTest.replace(" ", "");
			if (emptyTest.length() > 0){
				System.out.println(buffString);
				emptyTest="";
			}
			buf.clear();
		}
		
		in.close();
		newFile.closeFile();
		
	} // end of main method

	/**
	 * Builds one table HDU from column arrays, appends it to thisFits and returns its header.
	 * setUseAsciiTables is a static factory setting, so it stays in effect for later makeHDU
	 * calls. The cast relies on makeHDU returning a table for an array of columns, and the naming
	 * calls need at least three columns.
	 */
	public static Header addTable(Object[] data,int[] sizes,Fits thisFits,boolean isAscii) throws FitsException{
			// create table using utility from Fits class
			FitsFactory.setUseAsciiTables(isAscii);
    		TableHDU thisHdu = null;
    		thisHdu = (TableHDU) Fits.makeHDU(data);
    			
	        thisHdu.setColumnName(0,"ID",null);
	        
	        thisHdu.setColumnName(1,"LATITUDE",null);
	        // The library appends the 1-based column number to the key, so this card is TUNIT2.
	        thisHdu.setColumnMeta(1,"TUNIT","DEGREES",null);
	
	        thisHdu.setColumnName(2,"LONGITUDE",null);
	        thisHdu.setColumnMeta(2,"TUNIT","DEGREES",null);
	        
	        thisFits.addHDU(thisHdu);
	        return thisHdu.getHeader();
	}

	/**
	 * Copies a FITS file to tempOutFname in 2880-byte blocks, or to the input name plus .tmp when
	 * both names match. Header blocks get NAXIS1 raised by 2 and are padded to 2878 characters.
	 * Data blocks are cut into rows of the original NAXIS1 width, written as lines, then padded.
	 * The program exits on a header block with no END card or with END as its last card, and on a
	 * data block that runs out before NAXIS2 rows.
	 */
	public static String formatFitsAscii(String infitsFname,String outfitsFname) throws IOException{
		String successfulOut="";
		
		System.out.println("reading"+infitsFname);
		boolean overWriteOld=false;
		String tempOutFname=outfitsFname;
		if (infitsFname.contentEquals(outfitsFname)){
				overWriteOld=true;
				tempOutFname=infitsFname+".tmp";
		}
		
			boolean isHeader=true;
			boolean endFound=false;
			FileInputStream in = new FileInputStream(infitsFname);
			FileChannel ch = in.getChannel();
			int hduBuffSize=2880;
			ByteBuffer buf = ByteBuffer.allocateDirect(hduBuffSize);
			Charset cs = Charset.forName("ASCII");
			AsciiFile newfitsFile = new AsciiFile(tempOutFname);
			
			String buffString;
			int bytesRead=0;
			// dataLength is replaced by the NAXIS1 row width once a header sets it; numRecords
			// comes from NAXIS2.
			int hdrLength=80;
			int dataLength=80;
			int numRecords=0;
			int headerIndex=0;
			int rd;
			while ( (rd=ch.read(buf)) != -1) {
				buf.rewind();
				CharBuffer chbuf = cs.decode(buf);
				buffString = chbuf.toString();
				System.out.println("buffstring:"+buffString);
				// Any block holding an END card at an 80-byte card boundary is handled as a header block.
				if (Pattern.compile("^(?:.{80})*?END {77}", Pattern.DOTALL).matcher(buffString).find()){
					isHeader=true;
				}
				// The second rewind lets the block, already decoded whole for the END test, be
				// read again card by card from its start.
				buf.rewind();
				if (isHeader){
					StringBuilder content = new StringBuilder();
					byte[] record = new byte[hdrLength];
					int bufferRemaining=0;
					
					while(buf.hasRemaining()){
						buf.get(record,0, record.length);
						chbuf=cs.decode(ByteBuffer.wrap(record));
						String recordString=chbuf.toString();
						Pattern p = Pattern.compile("^END.*");
						Matcher m = p.matcher(recordString);
						
						
						// headerIndex counts END cards seen; the toggle after the branches only
						// flips once it is positive.
						if (m.matches()){
							endFound=true;
							headerIndex++;
						} else if (recordString.contains("NAXIS1")){
							//look for the NAXIS1 size value, which
							//needs to be incremented by 2 to account for the new line bytes added to each table row
							p=Pattern.compile("^(NAXIS1\\s*=\\s*)(\\d+).*");
							 m = p.matcher(recordString);
							 if (m.matches()){
								 	dataLength=Integer.valueOf(m.group(2));
								 	String oldString=m.group(1)+m.group(2);
								 	String newString = String.valueOf(dataLength+2);
								 	// The new digits end where the old ones did, keeping the card
								 	// 80 characters long: 42 becomes 44 in place, and 98 becomes
								 	// 100 by overwriting the one character to its left.
								 	recordString=recordString.substring(0, m.end(2)-newString.length())+newString+recordString.substring(m.end(2));
									 }else {
										 System.out.println("Could not find a match on:"+recordString);
									 }
						}else if( (recordString.contains("NAXIS2"))) {
								p = Pattern.compile("^NAXIS2\\s*=\\s*(\\d+).*");
								m = p.matcher(recordString);
								if(m.matches()){
									numRecords=Integer.valueOf(m.group(1));
								}else {
								 System.out.println("Could not find a match on:"+recordString);
								}
								
							}
						content.append(recordString);
						
							
						
						if (endFound){
							// The bytes left after END decide whether the two reserved bytes fit;
							// if the block ran out without END, this stays 0.
							bufferRemaining=buf.remaining();
							break;
						}
						}
					
					//reserve 2 bytes at the end of the header block
					bufferRemaining-=2;
					String paddedContent=content.toString();
					// With no END, or END as the last card, bufferRemaining ends at -2 and the
					// method exits.
					if (bufferRemaining >=0){
						paddedContent=StringUtil.padRightToN(paddedContent,2878);
						
						newfitsFile.streamSToFile(paddedContent,0);
					} else {
						System.out.println("Error! Cannot handle case where adding carriage-return linefeed exceeds buffer of 2880 for fits header!");
						System.out.println("Exiting formatFitsAscii()!");
						System.exit(1);
					}
						
					
				} else {
						
						ArrayList<String> content=new ArrayList<String>();
						byte[] record = new byte[dataLength];
						int counter=0;
						boolean wroteOnce=false;
						// The loop needs more than one row's bytes left; once counter reaches
						// numRecords it writes the collected rows, pads the block and breaks.
						while(buf.remaining() > dataLength){
							if (counter < numRecords){
								buf.get(record,0, record.length);
								chbuf=cs.decode(ByteBuffer.wrap(record));
								String recordString=chbuf.toString();
								content.add(recordString);
								
								counter++;
								
							} else {
							
								if (buf.hasRemaining()){
									newfitsFile.lStringToFile(content, 0);
									//pad the rest of the block, leaving 2 bytes for each written row
									dataLength=buf.remaining();
									// The padding is what remains after the rows, minus two bytes
									// per row plus two more: 10 rows of 40 bytes leave 2480, so
									// the padding is 2480-22=2458.
									dataLength=dataLength-((counter+1)*2);
									String padding="";
									padding=StringUtil.padRightToN(padding, dataLength);
									
									newfitsFile.streamSToFile(padding, -1);
									wroteOnce=true;
								}
							break;
							}
						}
							
							// wroteOnce stays false when the block ran out before numRecords rows
							// were read, for example when the rows fill it exactly.
							if (wroteOnce){
								
							} else {
								System.out.println("Error! Cannot handle case where table is exactly 2880 blocks long!");
								System.out.println("Stopping with error in formatFitsAscii");
								in.close();
								newfitsFile.closeFile();
								System.exit(1);
							}
							
						}
					
						// After a header block with END, the next block is read as data; a data
						// block leaves isHeader false, so a later block becomes a header only
						// through the END test.
						if (endFound){
							if (headerIndex > 0){
								isHeader=!isHeader;
								endFound=false;
							}
						}
						
					
					
					buf.clear();
				}
								
			
			
			in.close();
			newfitsFile.closeFile();
			System.out.println("Done writing to:"+tempOutFname);
			
			return successfulOut;
			
	}


}
