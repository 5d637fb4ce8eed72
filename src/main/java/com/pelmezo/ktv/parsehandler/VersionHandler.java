package com.pelmezo.ktv.parsehandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the release notes of GetClientVersion: <VersionContents>text</VersionContents>, empty when
 * the client is up to date.
 */
public class VersionHandler extends DefaultHandler {
    private String tagName;
    private String versionContents;

    public String getVersionContents() {
        return versionContents;
    }

    @Override
    public void startDocument() throws SAXException {
        versionContents = "";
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
        if ("VersionContents".equals(tagName)) {
            versionContents += new String(ch, start, length);
        }
    }
}
