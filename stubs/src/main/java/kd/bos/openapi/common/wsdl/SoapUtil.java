// Stand-in for the platform's kd.bos.openapi.common.wsdl.SoapUtil: converts SOAP envelopes to JSON and back.
package kd.bos.openapi.common.wsdl;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.openapi.common.constant.RestSoapType;

public class SoapUtil {
	private static final String SOAP11_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String SOAP12_NS = "http://www.w3.org/2003/05/soap-envelope";

	private SoapUtil() {
	}

	public static boolean isSoapBody(String xml) {
		if (xml == null || xml.trim().isEmpty()) {
			return false;
		}
		try {
			return "Envelope".equals(parse(xml).getDocumentElement().getLocalName());
		} catch (Exception e) {
			return false;
		}
	}

	public static JSONObject readSoapToJson(String xml) {
		return readSoapToJson(xml, null);
	}

	public static JSONObject readSoapToJson(String xml, Set<String> multiValueParams) {
		Document doc;
		try {
			doc = parse(xml);
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid SOAP XML: " + e.getMessage(), e);
		}
		NodeList bodies = doc.getElementsByTagNameNS("*", "Body");
		if (bodies.getLength() == 0) {
			throw new IllegalArgumentException("SOAP message has no Body element");
		}
		Element request = firstChildElement((Element) bodies.item(0));
		return request == null ? new JSONObject() : childrenToJson(request, multiValueParams);
	}

	public static String getSoapXml(JSONObject json, RestSoapType soapType, String namespace, String wsInputParam) {
		try {
			Document doc = newFactory().newDocumentBuilder().newDocument();
			String soapNs = soapType == RestSoapType.SOAP1_2 ? SOAP12_NS : SOAP11_NS;
			Element envelope = doc.createElementNS(soapNs, "soapenv:Envelope");
			doc.appendChild(envelope);
			Element body = doc.createElementNS(soapNs, "soapenv:Body");
			envelope.appendChild(body);
			String name = wsInputParam == null || wsInputParam.isEmpty() ? "request" : wsInputParam;
			Element request = namespace == null || namespace.isEmpty()
					? doc.createElementNS(null, name) : doc.createElementNS(namespace, "ns:" + name);
			body.appendChild(request);
			if (json != null) {
				for (Map.Entry<String, Object> e : json.entrySet()) {
					appendValue(doc, request, e.getKey(), e.getValue());
				}
			}
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			StringWriter out = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot build SOAP XML: " + e.getMessage(), e);
		}
	}

	private static void appendValue(Document doc, Element parent, String name, Object value) {
		if (value instanceof Iterable) {
			for (Object item : (Iterable<?>) value) {
				appendValue(doc, parent, name, item);
			}
			return;
		}
		Element el = doc.createElementNS(null, name);
		parent.appendChild(el);
		if (value instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				appendValue(doc, el, String.valueOf(e.getKey()), e.getValue());
			}
		} else if (value != null) {
			el.setTextContent(value.toString());
		}
	}

	private static JSONObject childrenToJson(Element element, Set<String> multiValueParams) {
		JSONObject json = new JSONObject(true);
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element child = (Element) n;
			String key = child.getLocalName() != null ? child.getLocalName() : child.getNodeName();
			Object value = firstChildElement(child) != null
					? childrenToJson(child, multiValueParams) : child.getTextContent().trim();
			Object existing = json.get(key);
			if (existing instanceof JSONArray) {
				((JSONArray) existing).add(value);
			} else if (existing != null) {
				JSONArray array = new JSONArray();
				array.add(existing);
				array.add(value);
				json.put(key, array);
			} else if (multiValueParams != null && multiValueParams.contains(key)) {
				JSONArray array = new JSONArray();
				array.add(value);
				json.put(key, array);
			} else {
				json.put(key, value);
			}
		}
		return json;
	}

	private static Element firstChildElement(Element element) {
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) n;
			}
		}
		return null;
	}

	private static Document parse(String xml) throws Exception {
		DocumentBuilder builder = newFactory().newDocumentBuilder();
		builder.setErrorHandler(new ErrorHandler() {
			@Override
			public void warning(SAXParseException e) {
			}

			@Override
			public void error(SAXParseException e) throws SAXParseException {
				throw e;
			}

			@Override
			public void fatalError(SAXParseException e) throws SAXParseException {
				throw e;
			}
		});
		return builder.parse(new InputSource(new StringReader(xml)));
	}

	private static DocumentBuilderFactory newFactory() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		f.setFeature("http://xml.org/sax/features/external-general-entities", false);
		f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		f.setXIncludeAware(false);
		f.setExpandEntityReferences(false);
		return f;
	}
}
