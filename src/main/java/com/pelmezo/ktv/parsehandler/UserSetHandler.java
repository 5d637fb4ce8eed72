package com.pelmezo.ktv.parsehandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads <UserID> of MemberRegister, UserLoginForClient and FindPassWord: a user id, or a
 * result code such as -1. Reset for each parse, as one instance serves all three calls.
 */
public class UserSetHandler extends DefaultHandler {
    private String tagName;
    private String userID;

    public String getUserID() {
        return userID;
    }

    @Override
    public void startDocument() throws SAXException {
        userID = null;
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
        if ("UserID".equals(tagName)) {
            String value = new String(ch, start, length).trim();
            userID = userID == null ? value : userID + value;
        }
    }
}
