/*
 * Turns a CSV field list into PDS4-style Field_Binary XML fragments, one per usable row, written
 * to an output file. main checks the two required options and hands both paths to makeXMLTable.
 * makeXMLTable reads the rows, numbers the fields and keeps a running byte offset. It passes each
 * row's values to makeXmlField, which builds the indented lines that are then written through
 * AsciiFile.
 */
package fennebex.XML;

import jargs.gnu.CmdLineParser;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class XMLtableMaker {
	
	private static void printUsage(boolean toStdErr) {
		String usageMsg = "Usage: java -cp OlaLvl0Main.jar osirisDrivers/XMLtableMaker --csvIn csvFile --xmlOut out XML File";
		if(toStdErr) {
			System.err.println(usageMsg);
		}
		else {
			System.out.println(usageMsg);
		}
	}


	/**
	 * Both --csvIn and --xmlOut are required; any parse error or missing value prints usage and
	 * exits with status 1 before any file is opened.
	 */
	public static void main(String args[]) throws IOException {

		CmdLineParser parser = new CmdLineParser();
		CmdLineParser.Option inFileOption = parser.addStringOption("csvIn");
		CmdLineParser.Option outFileOption = parser.addStringOption("xmlOut");


		try {
			parser.parse(args);
		}
		catch(CmdLineParser.OptionException e) {
			System.err.println(e.getMessage());
			printUsage(true);
			System.exit(1);
		}
		String csvFname = (String)parser.getOptionValue(inFileOption);
		if(csvFname==null) {
			printUsage(true);
			System.err.println("Error in csvIn string");
			System.exit(1);			
		}
		else {
			System.out.println("csv input file is:"+csvFname);
		}
		String outFname = (String)parser.getOptionValue(outFileOption);
		// The regex must match the whole string, so "out/" (a path ending in a slash) is rejected
		// while "out/a.xml" passes.
		if(outFname==null || outFname.matches(".*\\/")) {
			printUsage(true);
			System.err.println("Error in xmlOut string");
			System.exit(1);			
		}
		else {
			System.out.println("xml output file is:"+outFname);
		}
		
		makeXMLTable(csvFname,outFname);
	}
	
	public static void makeXMLTable(String csvFname,String outFname) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(csvFname));
        String line = br.readLine();
        // The first line read is overwritten unused, so the CSV header row is skipped; a file with
        // only a header writes no fields.
        line = br.readLine();
        
        AsciiFile asciiFile = new AsciiFile(outFname);
        // fieldLocation is the 1-based byte position of the next field, and columnNum is its
        // 1-based field number.
        int fieldLocation = 1;
        int columnNum = 1;
        while (line != null) {
        	String delimiter = ",";
        	String[] csvFields = line.split(delimiter);
        	// Rows with fewer than four fields are skipped without numbering. split drops trailing
        	// empty strings, so "a,b,," counts as two fields.
        	if(csvFields.length >= 4) {
        		// Slot layout: 0 field number, 1 data type (CSV column 1), 2 byte length (CSV
        		// column 2), 3 name (CSV column 3), 4 byte location. CSV column 0 is not used.
        		String[] xmlInfo = new String[5];
        		for(int ii = 1;ii < 4;ii++) {
        			xmlInfo[ii] = csvFields[ii];
        		}
        		xmlInfo[0] = String.valueOf(columnNum);
        		columnNum++;
        		xmlInfo[4] = String.valueOf(fieldLocation);
        		// Lengths 4 then 8 give locations 1, 5 and then 13 for the next field. A
        		// non-numeric length throws NumberFormatException and stops the run.
        		fieldLocation += Integer.valueOf(xmlInfo[2]);
        		List<String> xmlString = makeXmlField(xmlInfo);
            	asciiFile.lStringToFile(xmlString, 0);        		
        	}
            line = br.readLine();
        }
        try {
          br.close();
            asciiFile.closeFile();
        } finally {
          br.close();
            asciiFile.closeFile();
        }		


	}
	
	/**
	 * Builds one field as eight lines: the open tag indented 16 spaces, then name, number,
	 * location, type, length and an empty description at 20, then the close tag. Values are
	 * inserted as given, without XML escaping.
	 */
	public static List<String> makeXmlField(String[] xmlInfo) {
		List<String> xmlField = new ArrayList<String>();
		// "%16s" right-pads a single space to width 16, giving sixteen spaces.
		String space = String.format("%16s"," ");
		String line = space + "<Field_Binary>";
		xmlField.add(line);
        space = String.format("%20s"," ");
        line = space + "<name>" + xmlInfo[3] + "</name>";
		xmlField.add(line);
        space = String.format("%20s"," ");
        line = space + "<field_number>" + xmlInfo[0] + "</field_number>";
		xmlField.add(line);
        space = String.format("%20s"," ");
        line = space + "<field_location unit=\"byte\">" + xmlInfo[4] + "</field_location>";
		xmlField.add(line);
        space = String.format("%20s"," ");
        line = space + "<data_type>" + xmlInfo[1] + "</data_type>";
		xmlField.add(line);
        space = String.format("%20s"," ");
        line = space + "<field_length unit=\"byte\">" + xmlInfo[2] + "</field_length>";
		xmlField.add(line);
        space = String.format("%20s"," ");
        line = space + "<description> </description>";
		xmlField.add(line);
	    space = String.format("%16s"," ");
	    line = space + "</Field_Binary>";
		xmlField.add(line);
		return xmlField;
	}
	
}
