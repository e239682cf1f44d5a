// A small replacement for the ksoap2 SOAP client (org.ksoap2): writes the output SoapObject as a
// SOAP 1.1 XML envelope and reads a reply envelope back into SoapObjects and SoapPrimitives.
//
// Reading rule: the body's first element becomes bodyIn, a SoapObject. Below it an element with
// child elements is a SoapObject; an element with text is a SoapPrimitive (its text); an empty
// element is a SoapPrimitive "" when it carries an xsi:type, otherwise a SoapObject with no
// properties (an empty list); xsi:nil="true" is null.
package org.ksoap2.serialization;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {

	/** Writes the properties in the request's namespace, as .NET services expect. */
	public boolean dotNet;

	private final Map<Class<?>, String[]> mappings = new HashMap<Class<?>, String[]>();

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(SoapObject request) {
		bodyOut = request;
	}

	/** Values of this class are written with xsi:type naming this namespace and name. */
	public void addMapping(String namespace, String name, Class<?> clazz) {
		mappings.put(clazz, new String[] { namespace, name });
	}

	/** The first property of the reply's body element, or null when it has none. */
	public Object getResponse() {
		if (!(bodyIn instanceof SoapObject)) {
			return null;
		}
		SoapObject body = (SoapObject) bodyIn;
		return body.getPropertyCount() == 0 ? null : body.getProperty(0);
	}

	/** The request as a SOAP 1.1 XML envelope. */
	public String writeRequest() {
		SoapObject request = (SoapObject) bodyOut;
		// The envelope version is ignored and SOAP 1.1 is always written, whereas ksoap2 writes a
		// SOAP 1.2 envelope for VER12.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\" xmlns:xsi=\"").append(XSI)
				.append("\" xmlns:xsd=\"").append(XSD).append("\"><soap:Body>");
		xml.append('<').append(request.getName()).append(" xmlns=\"").append(escape(request.getNamespace())).append("\">");
		writeProperties(xml, request, !dotNet);
		xml.append("</").append(request.getName()).append("></soap:Body></soap:Envelope>");
		return xml.toString();
	}

	private void writeProperties(StringBuilder xml, SoapObject object, boolean unqualified) {
		for (int i = 0; i < object.getPropertyCount(); i++) {
			PropertyInfo property = object.getPropertyInfo(i);
			writeElement(xml, property.getName(), property.getValue(), unqualified);
		}
	}

	@SuppressWarnings("rawtypes")
	private void writeElement(StringBuilder xml, String name, Object value, boolean unqualified) {
		xml.append('<').append(name);
		if (unqualified) {
			xml.append(" xmlns=\"\"");
		}
		if (value == null) {
			xml.append(" xsi:nil=\"true\"/>");
			return;
		}
		// Only classes registered through addMapping get an xsi:type; plain values go out untyped,
		// while ksoap2 by default writes a type attribute on them too.
		String[] mapping = mappings.get(value.getClass());
		if (mapping != null) {
			xml.append(" xmlns:m=\"").append(escape(mapping[0])).append("\" xsi:type=\"m:").append(mapping[1]).append('"');
		}
		xml.append('>');
		if (value instanceof SoapObject) {
			writeProperties(xml, (SoapObject) value, unqualified);
		} else if (value instanceof KvmSerializable) {
			KvmSerializable object = (KvmSerializable) value;
			Hashtable table = new Hashtable();
			for (int i = 0; i < object.getPropertyCount(); i++) {
				PropertyInfo info = new PropertyInfo();
				object.getPropertyInfo(i, table, info);
				writeElement(xml, info.getName(), object.getProperty(i), unqualified);
			}
		} else {
			xml.append(escape(value.toString()));
		}
		xml.append("</").append(name).append('>');
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Reads a reply envelope: bodyIn becomes the body's first element. A SOAP fault is thrown as
	 * an exception.
	 */
	public void parseResponse(byte[] reply) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse(new ByteArrayInputStream(reply));
		Element body = firstChild(document.getDocumentElement(), "Body");
		if (body == null) {
			throw new Exception("SOAP reply has no Body");
		}
		Element first = firstChild(body, null);
		if (first == null) {
			bodyIn = null;
			return;
		}
		if ("Fault".equals(localName(first))) {
			Element code = firstChild(first, "faultcode");
			Element message = firstChild(first, "faultstring");
			// A fault comes out as a plain Exception carrying the fault code and text, while
			// ksoap2 represents a fault as a SoapFault object.
			throw new Exception("SOAP fault " + (code == null ? "" : code.getTextContent().trim()) + ": "
					+ (message == null ? "" : message.getTextContent().trim()));
		}
		bodyIn = readObject(first);
	}

	private SoapObject readObject(Element element) {
		SoapObject object = new SoapObject(element.getNamespaceURI(), localName(element));
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				Element child = (Element) node;
				object.addProperty(localName(child), readValue(child));
			}
		}
		return object;
	}

	private Object readValue(Element element) {
		if ("true".equals(element.getAttributeNS(XSI, "nil"))) {
			return null;
		}
		if (firstChild(element, null) != null) {
			return readObject(element);
		}
		String text = element.getTextContent();
		if (text.length() > 0 || element.hasAttributeNS(XSI, "type")) {
			return new SoapPrimitive(element.getNamespaceURI(), localName(element), text);
		}
		return readObject(element);
	}

	private static String localName(Node node) {
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	/** The first child element, of that local name when a name is given. */
	private static Element firstChild(Element parent, String name) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && (name == null || name.equals(localName(node)))) {
				return (Element) node;
			}
		}
		return null;
	}
}
