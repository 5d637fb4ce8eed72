package com.pelmezo.ktv.parsehandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ParseUtil{

	/**
	 * Parses the whole string with a fresh SAX parser each call. The handler only receives content
	 * events; no error handler is set. The bytes use the platform default charset.
	 */
	public static void parse(String dataStr,DefaultHandler handler) throws SAXException, ParserConfigurationException, IOException{
		InputSource is = new InputSource(new ByteArrayInputStream(dataStr.getBytes()));
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		try {
			// External entity expansion is turned off where the reader allows it. A reader that
			// rejects either feature still parses the input.
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// the reader does not support switching these features
		}
		xr.setContentHandler(handler);
		xr.parse(is);
	}
	
	
	
	/**
	 * Unescapes &gt; and &lt; first, so markup that arrives escaped inside the payload is parsed
	 * as real elements. Other entities such as &amp; are left as they are.
	 */
	public static void parseNonEntity(String dataStr,DefaultHandler handler) throws SAXException, ParserConfigurationException, IOException{
		dataStr = dataStr.replaceAll("&gt;", ">");
		dataStr = dataStr.replaceAll("&lt;", "<");
		ParseUtil.parse(dataStr, handler);
	}
}
