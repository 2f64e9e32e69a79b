package fennebex.test;

import fennebex.XML.AsciiFile;
import fennebex.tools.ToolsVersion;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes the rows of the first ASCII table extension of a FITS file as flat text, one decoded
 * record per entry, without header cards.
 */
public class AsciiFitsTab {
    private String inFitsFile;
    private String outFile;

    
    AsciiFitsTab(String inFile, String outFile) {
        this.inFitsFile = inFile;
        this.outFile = outFile;
    }
    
    private static void usage() {
        String o = 
            ToolsVersion.getVersionString() + "\n\n" +
"This program converts a fits ascii table file to a flat ascii file containing the\n"+
"contents of the fits ascii table. Rows are \r\n delimited. No headers. Just the data.\n" +
"The program does not handle the case of tables in multiple extensions. If the fits file has\n" +
"multiple table extensions then it will only print out the content of the first table extension.\n" +
"After the last record there may be a line containing blanks. This is the padding to 2880 bytes\n" +
"as specified by the fits format.\n" +
"Usage: AsciiFitsTab <input-fits-file> <output-flat-file>\n\n"+
"Where:\n" +
"  <input-fits-file>\n" +
"          path to fits ascii table file\n"+
"  <output-flat-file>\n" +
"          path to write flat ascii table data\n\n";
        System.out.println(o);
        System.exit(1);
    }
    
    public static void main(String[] args) {
        int numberRequiredArgs = 2;
        if (args.length != numberRequiredArgs) {
            usage();
            System.exit(1);
        }

        String inFitsFile = args[0];
        String outfile = args[1];
        System.out.println("input-fits-file:" + inFitsFile);
        System.out.println("output-flat-file:" + outfile);
        try {
            writeData(inFitsFile, outfile);
        } catch (NumberFormatException | IOException e) {
            e.printStackTrace();
            System.out.println("ERROR running AsciiFitsTab! Exiting w/ error!");
            System.exit(1);
        }
    }
    
    
    /**
     * 
     * @param inFitsFile path/name of input fits file
     * @param outFile path/name of output flat data file
     * @throws NumberFormatException
     * @throws IOException
     */
    public static void writeData(String inFitsFile, String outFile) throws NumberFormatException, IOException {
        //if the buffer is in header block then isHeader is true
        boolean isHeader = true;
        //end of header block
        boolean endFound = false;
        FileInputStream in = new FileInputStream(inFitsFile);
        FileChannel ch = in.getChannel();
        //read in the file into a direct byte buffer. Limit is 2880 bytes. Special fits length
        int hduBuffSize = 2880;
        // FITS data is laid out in 2880-byte blocks, so each read fills at most one block; a
        // header block holds 36 cards of 80 bytes (36 × 80 = 2880).
        ByteBuffer buf = ByteBuffer.allocateDirect(hduBuffSize);
        //read buffer as ascii
        Charset cs = Charset.forName("ASCII");
        AsciiFile newfitsFile = new AsciiFile(outFile);
        int rd, bytesRead = 0;
        //length of header records. Fits specific
        int hdrLength = 80;
        //length of data records. Is read from fits kewyord NAXIS1
        int dataLength = 80;
        //number of data records. Is read from fits keyword NAXIS2
        int numRecords = 0;
        int headerIndex = 0;
        // data rows read so far, counted across blocks, and the start of a row that a block ends in
        int counter = 0;
        byte[] carry = new byte[0];
        CharBuffer chbuf;
        // rewind keeps the limit at full capacity, so all 2880 bytes of the buffer are decoded
        // even when read returns fewer bytes.
        while ((rd = ch.read(buf)) != -1) {
            //reset buffer to be read as string
            buf.rewind();
            chbuf = cs.decode(buf);
            String buffString = chbuf.toString();
            // A block that starts with XTENSION begins an extension header and is parsed as
            // header cards, unless table rows were already read, in which case reading stops.
            if (buffString.startsWith("XTENSION")) {
                if (counter > 0) {
                    //only the first table extension is written
                    break;
                }
                isHeader = true;
            }
            //we read the whole thing again
            buf.rewind();
            //this is the individual records of text 
            ArrayList<String> content = new ArrayList<String>();
            if (isHeader){
                byte[] record = new byte[hdrLength];
                while (buf.hasRemaining()){
                    // Header cards are fixed 80-byte records, so a full buffer splits into exactly
                    // 36 cards.
                    buf.get(record, 0, record.length);
                    chbuf = cs.decode(ByteBuffer.wrap(record));
                    String recordString = chbuf.toString();
                    content.add(recordString);
                    // Header cards are collected into content but never written; only data blocks
                    // reach the output file.
                    if (recordString.trim().equals("END")) {
                        //we found end of the first header line
                        endFound = true;
                        headerIndex++;
                        continue;
                    }
                    if (recordString.contains("NAXIS1")) {
                        //capture data length from fits header NAXISn
                        Pattern p = Pattern.compile("^NAXIS1\\s*=\\s*(\\d+).*");
                        Matcher m = p.matcher(recordString);
                        if (m.matches()) {
                            System.out.println("NAXIS1:" + m.group(1));
                            dataLength = Integer.valueOf(m.group(1));
                        } else {
                            System.out.println("Could not find a match on:"+recordString);
                        }
                        continue;
                    } else if (recordString.contains("NAXIS2")) {
                        //capture number of records from fits header NAXISn
                        Pattern p = Pattern.compile("^NAXIS2\\s*=\\s*(\\d+).*");
                        Matcher m = p.matcher(recordString);
                        if (m.matches()) {
                            System.out.println("NAXIS2:" + m.group(1));
                            numRecords = Integer.valueOf(m.group(1));
                        } else {
                            System.out.println("Could not find a match on:"+recordString);
                        }
                    }
                }
            } else {
                //we are in the table data so just use dataLength
                byte[] record = new byte[dataLength];
                if (carry.length > 0) {
                    //finish the row that the last block ended in
                    System.arraycopy(carry, 0, record, 0, carry.length);
                    buf.get(record, carry.length, dataLength - carry.length);
                    content.add(cs.decode(ByteBuffer.wrap(record)).toString());
                    counter++;
                    carry = new byte[0];
                }
                // With dataLength 120 and numRecords 10, the 10 rows use 1200 bytes, then the
                // remaining 1680 bytes are taken as one padding entry, which ends the loop.
                while (buf.remaining() >= dataLength) {
                    if (counter < numRecords) {
                        buf.get(record, 0, record.length);
                        chbuf = cs.decode(ByteBuffer.wrap(record));
                        String recordString = chbuf.toString();
                        content.add(recordString);
                        counter++;
                    } else {
                        if (buf.hasRemaining()) {
                            //now this is just padding to 2880
                            //Maybe we are not in the data anymore
                            dataLength = buf.remaining();
                            record = new byte[dataLength];
                            buf.get(record, 0, record.length);
                            chbuf = cs.decode(ByteBuffer.wrap(record));
                            String recordString = chbuf.toString();
                            System.out.println("data padding:" + recordString + "'");
                            content.add(recordString);
                        }
                    }
                }
                if (counter < numRecords) {
                    carry = new byte[buf.remaining()];
                    buf.get(carry);
                }

                //write the records of this buffer chunk to the output file
                newfitsFile.lStringToFile(content, 0);
            }
            // The state flips only after a block holding the END card, so the block after the
            // header is read as table data.
            if ((endFound) && (headerIndex > 0)) {
                //the boolean isHeader is kind of a state switch
                isHeader = !(isHeader);
                endFound = false;
            }
            //reset the buffer for the next read
            buf.clear();
        }
        in.close();
        newfitsFile.closeFile();
    }

}
