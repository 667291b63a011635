package com.torrazo.utilities.altNode;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Converts AltNode trees to and from XML with the JDK's parser and transformer. A node becomes an
 * element named by its key: value children with a value become attributes, text children text,
 * comment children comments, and every other child a child element. Reading gives the root element
 * as a kind-2 node with attributes as value children, child elements as kind-2 children and
 * non-blank text, trimmed, as kind-11 children; comments are dropped.
 */
public class AltNodeXML {

	/**
	 * The node as indented UTF-8 XML with a declaration, or null when it cannot be written (e.g. a
	 * key that is not an XML name).
	 */
	public static String toXmlString(AltNode node) {
		if (node == null) {
			return null;
		}
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.appendChild(toElement(doc, node));
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// The declaration is written below, since the transformer puts no line break after it.
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter sw = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(sw));
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + sw;
		} catch (Exception e) {
			return null;
		}
	}

	private static Element toElement(Document doc, AltNode node) {
		Element element = doc.createElement(node.getKey());
		for (AltNode child : node.getChildren()) {
			switch (child.getKind()) {
				case AltNode.KIND_VALUE:
					if (child.getValue() != null) {
						element.setAttribute(child.getKey(), child.getValue());
					}
					break;
				case AltNode.KIND_TEXT:
					if (child.getValue() != null) {
						element.appendChild(doc.createTextNode(child.getValue()));
					}
					break;
				case AltNode.KIND_COMMENT:
					element.appendChild(doc.createComment(child.getValue() == null ? "" : child.getValue()));
					break;
				default:
					element.appendChild(toElement(doc, child));
					break;
			}
		}
		return element;
	}

	/**
	 * Reads XML text into a node tree.
	 *
	 * @throws AltNodeException when the text is null or not well-formed XML
	 */
	public static AltNode xmlFromString(String text) throws AltNodeException {
		if (text == null) {
			throw new AltNodeException("no XML text", null);
		}
		return parse(new InputSource(new StringReader(text)), "XML text");
	}

	/**
	 * Reads an XML file, or a URL such as "file:..." or "jar:...", into a node tree.
	 *
	 * @throws AltNodeException when it cannot be read or is not well-formed XML
	 */
	public static AltNode xmlFromFileOrURL(String pathOrUrl) throws AltNodeException {
		if (pathOrUrl == null) {
			throw new AltNodeException("no file or URL", null);
		}
		String systemId;
		if (pathOrUrl.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*")) {
			systemId = pathOrUrl;
		} else {
			systemId = new File(pathOrUrl).toURI().toString();
		}
		try (InputStream in = new URL(systemId).openStream()) {
			InputSource source = new InputSource(in);
			source.setSystemId(systemId);
			return parse(source, pathOrUrl);
		} catch (AltNodeException e) {
			throw e;
		} catch (Exception e) {
			throw new AltNodeException("cannot read " + pathOrUrl + ": " + e, e);
		}
	}

	private static AltNode parse(InputSource source, String what) throws AltNodeException {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// Errors become exceptions instead of being printed to the console.
			builder.setErrorHandler(new ErrorHandler() {
				public void warning(SAXParseException e) {
				}

				public void error(SAXParseException e) throws SAXException {
					throw e;
				}

				public void fatalError(SAXParseException e) throws SAXException {
					throw e;
				}
			});
			Document doc = builder.parse(source);
			return fromElement(doc.getDocumentElement());
		} catch (Exception e) {
			throw new AltNodeException("cannot parse " + what + ": " + e.getMessage(), e);
		}
	}

	private static AltNode fromElement(Element element) {
		AltNode result = new AltNode(element.getTagName(), null, AltNode.KIND_ELEMENT);
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node a = attributes.item(i);
			result.addChild(new AltNode(a.getNodeName(), a.getNodeValue(), AltNode.KIND_VALUE));
		}
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				result.addChild(fromElement((Element) n));
			} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				String text = n.getNodeValue().trim();
				if (!text.isEmpty()) {
					result.addChild(new AltNode(null, text, AltNode.KIND_TEXT));
				}
			}
		}
		return result;
	}
}
