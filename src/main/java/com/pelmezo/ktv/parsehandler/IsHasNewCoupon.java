package com.pelmezo.ktv.parsehandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the count of GetLatelyVoucherCount (the coupons added yesterday): <Count>3</Count>.
 */
public class IsHasNewCoupon extends DefaultHandler {
    private String tagName;
    private String count;

    public String getCount() {
        return count;
    }

    @Override
    public void startDocument() throws SAXException {
        count = null;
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
        if ("Count".equals(tagName)) {
            String value = new String(ch, start, length).trim();
            count = count == null ? value : count + value;
        }
    }
}
