/*
 * Stand-in for the ksoap2 library (org.ksoap2), which no registry here serves: only the members
 * that the app calls. Posts the envelope as SOAP 1.1 XML over HTTP and parses the reply's body
 * with the platform's XmlPullParser into the SoapObject that envelope.bodyIn holds.
 */
package org.ksoap2.transport;

import android.util.Xml;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Unlike ksoap2, which wraps an element holding only text in a SoapPrimitive, this stub returns
 * such an element as a plain String.
 */
public class HttpTransportSE {
	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		byte[] request = write(envelope);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();
			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in == null) {
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
			}
			try {
				envelope.bodyIn = parse(in);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	private static byte[] write(SoapEnvelope envelope) throws IOException {
		SoapObject body = (SoapObject) envelope.bodyOut;
		boolean dotNet = envelope instanceof SoapSerializationEnvelope && ((SoapSerializationEnvelope) envelope).dotNet;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		XmlSerializer xml = Xml.newSerializer();
		xml.setOutput(bytes, "UTF-8");
		xml.startDocument("UTF-8", null);
		xml.setPrefix("soap", SoapEnvelope.ENV);
		xml.startTag(SoapEnvelope.ENV, "Envelope");
		xml.startTag(SoapEnvelope.ENV, "Body");
		xml.setPrefix("", body.getNamespace());
		xml.startTag(body.getNamespace(), body.getName());
		String propertyNamespace = dotNet ? body.getNamespace() : "";
		for (Map.Entry<String, Object> property : body.getProperties().entrySet()) {
			xml.startTag(propertyNamespace, property.getKey());
			if (property.getValue() != null) {
				xml.text(property.getValue().toString());
			}
			xml.endTag(propertyNamespace, property.getKey());
		}
		xml.endTag(body.getNamespace(), body.getName());
		xml.endTag(SoapEnvelope.ENV, "Body");
		xml.endTag(SoapEnvelope.ENV, "Envelope");
		xml.endDocument();
		return bytes.toByteArray();
	}

	private static Object parse(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(in, null);
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlPullParser.START_TAG && "Body".equals(parser.getName())) {
				parser.nextTag();
				Object content = readElement(parser, true);
				if (content instanceof SoapObject && "Fault".equals(((SoapObject) content).getName())) {
					throw new IOException(((SoapObject) content).getPropertySafelyAsString("faultstring"));
				}
				return content;
			}
		}
		throw new XmlPullParserException("no SOAP Body in the reply");
	}

	/** The body's element, and any with child elements, becomes a SoapObject; one with only text becomes its text. */
	private static Object readElement(XmlPullParser parser, boolean top) throws IOException, XmlPullParserException {
		SoapObject element = new SoapObject(parser.getNamespace(), parser.getName());
		StringBuilder text = new StringBuilder();
		boolean hasChildren = false;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				hasChildren = true;
				String name = parser.getName();
				// Properties live in a map keyed by name, so a later child with the same name
				// replaces the earlier one and keeps the first one's position. ksoap2's SoapObject
				// keeps every child as its own property.
				element.addProperty(name, readElement(parser, false));
			} else if (parser.getEventType() == XmlPullParser.TEXT) {
				text.append(parser.getText());
			}
		}
		return hasChildren || top ? element : text.toString();
	}
}
