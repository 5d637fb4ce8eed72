// Stand-in for the ksoap2 envelope (org.ksoap2.serialization.SoapSerializationEnvelope):
// writes the SOAP 1.1 request from the SoapObject and reads the reply's elements into bodyIn.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {

	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** The first value of the reply (the <...Result> element), or null. */
	public Object getResponse() {
		if (!(bodyIn instanceof SoapObject) || ((SoapObject) bodyIn).properties.isEmpty()) {
			return null;
		}
		return ((SoapObject) bodyIn).properties.values().iterator().next();
	}

	/** The request document. .NET wants the parameters in the method's namespace. */
	public String write() {
		SoapObject request = (SoapObject) bodyOut;
		String tag = dotNet ? request.name : "n0:" + request.name;
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		// The envelope namespace is always SOAP 1.1 and the version field is ignored, whereas
		// ksoap2 picks namespaces from the version.
		sb.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
		sb.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
				.append(escape(request.namespace)).append("\">");
		for (Map.Entry<String, Object> e : request.properties.entrySet()) {
			// Each value goes out only as escaped String.valueOf text, so a nested SoapObject is
			// not written as child elements, unlike ksoap2.
			sb.append('<').append(e.getKey()).append('>')
					.append(escape(String.valueOf(e.getValue())))
					.append("</").append(e.getKey()).append('>');
		}
		sb.append("</").append(tag).append("></soap:Body></soap:Envelope>");
		return sb.toString();
	}

	/** Reads the reply: the first element in soap:Body becomes bodyIn, its child elements its properties. */
	public void parse(InputStream in) throws IOException {
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// 不解析外部实体
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception ignored) {
			}
			doc = factory.newDocumentBuilder().parse(in);
		} catch (Exception e) {
			throw new IOException("bad SOAP reply: " + e);
		}
		Node body = doc.getElementsByTagNameNS(ENV, "Body").item(0);
		Element response = body == null ? null : firstElement(body);
		if (response == null) {
			throw new IOException("no SOAP body");
		}
		if ("Fault".equals(response.getLocalName())) {
			throw new IOException("SOAP fault: " + response.getTextContent());
		}
		SoapObject result = new SoapObject(response.getNamespaceURI(), response.getLocalName());
		for (Node n = response.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				// Every child element becomes a text primitive, so nested replies are flattened,
				// unlike ksoap2, which builds nested SoapObjects.
				result.addProperty(n.getLocalName(), new SoapPrimitive(n.getNamespaceURI(),
						n.getLocalName(), n.getTextContent()));
			}
		}
		bodyIn = result;
	}

	private static Element firstElement(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}
