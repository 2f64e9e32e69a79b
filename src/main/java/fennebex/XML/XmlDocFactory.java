/*
 * Builds XmlDoc objects from a file, an input stream or a classpath resource, logging failures
 * instead of throwing. The file overload opens a stream and delegates to the stream overload. The
 * stream and resource overloads each configure their own parser factory so that external entities
 * and DTDs are not loaded.
 */
package fennebex.XML;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XmlDocFactory {

		/**
		 * The private constructor leaves the static overloads as the only entry points.
		 */
		private XmlDocFactory() {
			
		}

		/**
		 * Returns null only when the file cannot be opened. Otherwise it returns the stream
		 * overload's result, whose doc may still be null, so callers need to check both.
		 */
		public static XmlDoc getXmlDoc(File xmlFile) {
			XmlDoc xmlDoc = null;
			FileInputStream fis;
			try {
				fis = new FileInputStream(xmlFile);
				xmlDoc = getXmlDoc(fis);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				System.out.println("ERROR! failed to parse XmlFile:"+xmlFile.getAbsolutePath());
			}
			return xmlDoc;			
		}
		
		/**
		 * Parse and I/O errors are only logged, and an XmlDoc is still returned with doc null. The
		 * stream is closed once parsing ends, whether or not it succeeded.
		 */
		public static XmlDoc getXmlDoc(InputStream is) {
	
			// The features are set before newDocumentBuilder because a builder takes the factory's
			// settings at creation. If a feature is rejected, the ParserConfigurationException
			// skips parsing entirely.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			Document doc = null;
			try {
				//do not resolve external entities or DTDs
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				try {
					doc = db.parse(is);
				} catch (SAXException e) {
					System.err.println("ERROR: SAXException!");
					e.printStackTrace();
				} catch (IOException e) {
					System.err.println("ERROR: IOException!");
					e.printStackTrace();
				} finally {
					try {
						if (is != null) is.close();
					} catch (IOException e) {
						System.err.println("ERROR: IOException!");
						e.printStackTrace();
					}
				}			
			} catch (ParserConfigurationException e1) {
				e1.printStackTrace();
			}
			
			// The XmlDoc is built even when parsing failed, so its doc can be null here.
			XmlDoc xmlDoc = new XmlDoc(doc);	
			
			return(xmlDoc);
		}


		/**
		 * The name is resolved by the class loader relative to the classpath root. Unlike the
		 * stream overload, this returns null, not an XmlDoc with a null document, when parsing or
		 * reading fails.
		 */
		public static XmlDoc getXmlDoc(String resourceName)
		{
			XmlDoc xmlDoc = null;	
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				//do not resolve external entities or DTDs
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				try 
				{	
					System.out.println("Using resource xml:"+resourceName);
					InputStream is = XmlDocFactory.class.getClassLoader().getResourceAsStream(resourceName);
					Document doc = db.parse(is);
					is.close();
					xmlDoc = new XmlDoc(doc);	
				} catch (SAXException e) {
					System.err.println("ERROR: SAXException!");
					e.printStackTrace();
				} catch (IOException e) {
					System.err.println("ERROR: IOException!");
					e.printStackTrace();
				}			
			} catch (ParserConfigurationException e1) {
				e1.printStackTrace();
			}
			return xmlDoc;
		}

	}
