/*
 * Holds a parsed DOM Document with a DocumentBuilder, and provides static helpers that find nodes
 * by tag name and replace their text. Lookup helpers either search the whole tree (getNodeStr,
 * setChildbyParent) or scan only one parent's direct children. The sibling-based setters test the
 * parent's other children first and then write through setChildNode or setChildByIndex.
 */
package fennebex.XML;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlDoc {

	public Document doc;
	public DocumentBuilder db;
	
	/**
	 * The document is stored as passed, including null; if the builder cannot be created, the
	 * error is printed and db stays null.
	 */
	public XmlDoc(Document doc) {
		this.doc = doc;
		try {
			db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} 
	}
	
		/**
		 * Returns the text of the first element with that tag anywhere below the root; if there is
		 * none, item(0) is null and this throws NullPointerException.
		 */
		public static String getNodeStr(Document doc,String nodeName) {
			Element docElem = doc.getDocumentElement();
			NodeList myElemList = docElem.getElementsByTagName(nodeName);
			Node myElem = myElemList.item(0);
			return myElem.getTextContent();
	    }

	
	/**
	 * Only direct children are checked, and every child with the name is set. setTextContent
	 * replaces everything inside the matched node.
	 */
	public static void setChildNode(Node parent,String childName,String value) {
		NodeList childNodes = parent.getChildNodes();
		for(int jj = 0;jj < childNodes.getLength();jj++) {
			Node child = childNodes.item(jj);
			if( child.getNodeName().equals(childName) ) {
				child.setTextContent(value);
			}
		}
	}

	/**
	 * The index counts all child nodes, including whitespace text nodes between elements, not just
	 * elements.
	 */
	public static void setChildByIndex(Node parent,int index,String value) {
		NodeList childNodes = parent.getChildNodes();
		if(index > childNodes.getLength() -1 ) {
			System.out.println("Warning! index:"+index+" > number of children:"+childNodes.getLength());
			System.out.println("Document not modified with value:"+value);
			return;
		}
		childNodes.item(index).setTextContent(value);
	}

	
	public static void setChildbyParent(Document doc,String parentName,String childName,String value) {
		NodeList myElemList = doc.getElementsByTagName(parentName);
		for(int ii = 0;ii < myElemList.getLength();ii++) {
			Node parentNode = myElemList.item(ii);
			setChildNode(parentNode,childName,value);		
		}
	}
	
	
	/**
	 * Only the sibling's presence matters, not its value; every child name is printed during the
	 * scan.
	 */
	public static void setChildbySiblingName(Node parent,String siblingName,String childName,String value) {
		NodeList childNodes = parent.getChildNodes();
		boolean setChild = false;
		for(int jj = 0;jj < childNodes.getLength();jj++) {
			Node child = childNodes.item(jj);
			System.out.println("childname:"+child.getNodeName());
			if( child.getNodeName().equals(siblingName) ) {
				setChild = true;
			}
		}
		if(setChild==true)	{
			setChildNode(parent,childName,value);		
		}
	}
		
	//this sets childName=value , when it finds a child node siblingName and siblingName has textContent equal to siblingVal for the same parent
	public static void setChildbySiblingNameVal(Node parent,String siblingName,String siblingVal,String childName,String value) {
		NodeList childNodes = parent.getChildNodes();
		boolean siblingFound = false;
		int childIndex = -1;
		// The write happens inside the loop once both are seen, in either order, and repeats on
		// each later child. Text must match exactly, so " A " does not equal "A".
		for(int jj = 0;jj < childNodes.getLength();jj++) {
			Node child = childNodes.item(jj);
			if( child.getNodeName().equals(childName) ) {
				childIndex = jj;
			}
			if( child.getNodeName().equals(siblingName) ) {
				if(child.getTextContent()!=null && child.getTextContent().equals(siblingVal)) {
					siblingFound = true;
				}
			}
			if(childIndex>=0 && siblingFound) {
				setChildByIndex(parent,childIndex,value);
			}
		}
	}
	
	
}
