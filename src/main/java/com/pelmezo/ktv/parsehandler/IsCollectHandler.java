package com.pelmezo.ktv.parsehandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the reply of isCollection: <Rs>true</Rs> when the store is in the user's favourites.
 */
public class IsCollectHandler extends DefaultHandler {
    private String tagName;
    private String rs;

    public String getRs() {
        return rs;
    }

    @Override
    public void startDocument() throws SAXException {
        rs = null;
    }

    @Override
    public void startElement(String uri, String localName, String name,
                             Attributes attributes) throws SAXException {
        tagName = "".equals(localName) ? name : localName;
    }

    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {
        tagName = "";
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        if ("Rs".equals(tagName)) {
            String value = new String(ch, start, length).trim();
            rs = rs == null ? value : rs + value;
        }
    }
}
