package fennebex.test;

import fennebex.XML.PDS4Types;
import fennebex.XML.XmlMetaData;
import fennebex.XML.XmlTableLabel;

/**
 * Main class to write out XML meta file corresponding to the PDS4 planetary data
 * standard.
 */
public class CheckXML {

    /**
     * Builds metadata for an OBJ product with fixed times, name and size, and writes its PDS4
     * table label to a fixed path.
     */
    public static void main(String[] args) throws Exception {
        // Times are ISO 8601 strings without a zone; the creation time comes before the start and
        // end times.
        String sDateTime = "2014-09-22T15:00:00";
        String eDateTime = "2014-09-22T16:13:31";
        String cDateTime = "2014-09-12T19:11:00";
        String fileName = "TestFilename";
        long fSize = 200;
        XmlMetaData.XMetaBuilder xmlBuilder = new XmlMetaData.XMetaBuilder(PDS4Types.OBJ,
                sDateTime, eDateTime, cDateTime, fileName, fSize);
        //if we need the record info
        long numRec1 = 100;
        xmlBuilder.addNumRec1(numRec1);
        long numRec2 = 200;
        xmlBuilder.addNumRec2(numRec2);

        XmlMetaData xmlMetaData = xmlBuilder.build();   
        //handle xml generation
        XmlTableLabel xlabel = new XmlTableLabel(xmlMetaData);
        String outXmlFname = "/Users/exampleuser/projects/OSIRIS_REX/temp/objtest.xml";
        xlabel.writeXML(outXmlFname);
        
        fileName = "testFitsXML";
        fSize = 300;
       
        
    }

}
