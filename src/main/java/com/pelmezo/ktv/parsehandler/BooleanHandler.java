package com.pelmezo.ktv.parsehandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the one result of a yes/no or code reply: <Result>true</Result> or <Result>1</Result>.
 * Until a reply is parsed the getters give false, null and -1. The handlers of the other one-value
 * replies (counts, user ids, release notes) read the same element through it.
 */
public class BooleanHandler extends DefaultHandler {
    private String tagName;
    protected String result;

    public Boolean getBoolean() {
        // The match ignores case, so "TRUE" and "true" give true. "1", null or any other text
        // gives false.
        return Boolean.valueOf("true".equalsIgnoreCase(result));
    }

    public String getDeleteCollectionRS() {
        return result;
    }

    public int getDiscussInt() {
        return toInt();
    }

    public int getRequest() {
        return toInt();
    }

    /**
     * Surrounding whitespace is trimmed, so " 12 " gives 12. Null, blank or non-numeric text gives
     * -1, so -1 also stands for no reply.
     */
    private int toInt() {
        try {
            return Integer.parseInt(result.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public void startDocument() throws SAXException {
        // Reset for each document so a reused handler never returns the previous reply.
        result = null;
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
        String value = new String(ch, start, length);
        if ("Result".equals(tagName)) {
            // Appended because the text may arrive over several calls.
            result = result == null ? value : result + value;
        }
    }
}
