/*
 * Writes a DOM document to a byte stream as indented UTF-8 XML, using a JAXP identity transformer.
 */
package com.galvedor;

import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * XML helpers.
 */
public final class XMLUtilities {

	private XMLUtilities() {
	}

	/**
	 * Writes the document as indented UTF-8 XML.
	 *
	 * @throws TransformerException when the document cannot be written
	 */
	public static void saveXMLDocument(Document doc, OutputStream out) throws TransformerException {
		// A transformer without a stylesheet copies the DOM source unchanged to the result.
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		// The standard indent key sets no width, so this namespaced key asks for two spaces per
		// level.
		t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		t.transform(new DOMSource(doc), new StreamResult(out));
	}
}
