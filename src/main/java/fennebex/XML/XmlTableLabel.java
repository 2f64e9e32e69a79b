package fennebex.XML;

import java.io.File;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads a label template from the classpath by product type, fills in the metadata and writes it
 * out.
 */
public class XmlTableLabel  
{

	
    Document doc;

    public XmlTableLabel(XmlMetaData metaData)
    {
    	PDS4Types dataType = metaData.productType;
    	String xmlFname = null;
		// Only OBJ, DTMGLOBALALTWG and ANCIGLOBALALTWG have templates. Other types leave xmlFname
		// null, which fails when the resource is loaded.
		switch(dataType){
		
			case OBJ:
				xmlFname = "obj.xml";//TODO need to populate logicalID & location??
				break;
				
			case DTMGLOBALALTWG:
				xmlFname = "gravitycsv.xml";//for global DTM -- also need an ASCII table entry!!
				break;
				
			case ANCIGLOBALALTWG:
				xmlFname = "shapemodelStats.xml"; //for shape stats
				break;		
				
			case NAN://when user hasn't set this!
				System.err.println("ERROR! Fennebex Product not defined!");
				System.exit(1);
		}
		
		// Returns null if the template cannot be read or parsed, and then the next line throws
		// NullPointerException.
		XmlDoc xmlDoc = XmlDocFactory.getXmlDoc(xmlFname);
		
		doc = xmlDoc.doc;		
		
		updateXml(metaData);
    }


    /**
     * Each tag must exist in the template, and only its first occurrence is set. A missing tag
     * gives NullPointerException.
     */
    private void updateXml(XmlMetaData metaData) 
    {
    	Element docElem = doc.getDocumentElement();
		
		//set start/stop times-- 
		NodeList myElemList = docElem.getElementsByTagName("start_date_time");
		Node myElem = myElemList.item(0);
		myElem.setTextContent(metaData.startDateTime);
		
		myElemList = docElem.getElementsByTagName("stop_date_time");
		myElem = myElemList.item(0);
		myElem.setTextContent(metaData.stopDateTime);
		
		//set file name-- should just be the file name (no path!!!!!!!)
		myElemList = docElem.getElementsByTagName("file_name");
		myElem = myElemList.item(0);
		myElem.setTextContent(metaData.fileName);
		
		//set file size
		long fileSize = metaData.fileSize;
		myElemList = docElem.getElementsByTagName("file_size");
		myElem = myElemList.item(0);
		myElem.setTextContent(Long.toString(fileSize));
		
		//set creation date and time-- right when this is done?
		myElemList = docElem.getElementsByTagName("creation_date_time");
		myElem = myElemList.item(0);
		myElem.setTextContent(metaData.creationDateTime);
		
		//TABLE SECTION!
		updateTableSection(metaData);
	
    }
    
    /**
     * Returns def when the tag is absent or has no children. Otherwise it returns the value of the
     * first child node only.
     */
    private static String getTextValue(String def,Element doc,String tag) {
        String value = def;
        NodeList nl = doc.getElementsByTagName(tag);
        if(nl.getLength() > 0 && nl.item(0).hasChildNodes()) {
            value = nl.item(0).getFirstChild().getNodeValue();                
        }
        return value;
    }
    
    /**
     * Overwrites the file using the transformer's default output settings.
     */
    public void writeXML(String outXmlFname)
    							throws TransformerException{

		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(new File(outXmlFname));
 
		transformer.transform(source, result);
		System.out.println("Done writing to:"+outXmlFname);		
    }
    
    private void updateTableSection(XmlMetaData metaData){
//    	OBJ: Data_Object[2] = Table_Character 
// need to insert #records & offset for each table entry
		
    	NodeList myElemList= doc.getElementsByTagName("Table_Character");
    	
    	// record_length must be present and an integer. Its first occurrence is used as the record
    	// length for every table.
    	int recordLen = Integer.parseInt(XmlDoc.getNodeStr(doc,"record_length"));
    	long tableOffset = 0;//table offset in file (ie starts after FITS header!)
    	
			
		
		// Offsets are cumulative. With offset 2880, record length 100 and 50 records in the first
		// table, the tables start at 2880 and 7880.
		for(int ii = 0;ii < myElemList.getLength();ii++)
		{
			Node tableNode = myElemList.item(ii);
			long numRecords = 0;
			// Tables after the second keep the previous offset and get 0 records.
			if(ii==0) {
				tableOffset += metaData.tableOffset;
				numRecords= metaData.numRecords1;
			}
			else if(ii==1) {
				// int times long is computed as long, so this product does not overflow int.
				tableOffset += recordLen * metaData.numRecords1;//previous table
				numRecords = metaData.numRecords2;
			}
			String childName = "offset";
			XmlDoc.setChildNode(tableNode,childName,String.valueOf(tableOffset));
			
			childName = "records";
			XmlDoc.setChildNode(tableNode,childName,String.valueOf(numRecords));
			

		}	
    	
    	
    }
        
    
    
    
    
}
