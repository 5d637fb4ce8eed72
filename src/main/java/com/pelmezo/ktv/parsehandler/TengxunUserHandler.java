/*
 * SAX handler that fills one TengxunUser from the text of name, nick and uid elements at any
 * depth. A new user object is created at each startDocument, so every parse returns a fresh one.
 * tagName tracks the open element and is cleared at every end tag, so text between elements is
 * ignored.
 */
package com.pelmezo.ktv.parsehandler;

import com.pelmezo.ktv.model.TengxunUser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a QQ weibo user reply (the stand-in's XML: <name>, <nick>, <uid> anywhere in the
 * document) into one TengxunUser. openId is left to the caller.
 */
public class TengxunUserHandler extends DefaultHandler {
    private String tagName;
    private TengxunUser tengxun;

    public TengxunUser getTengxun() {
        return tengxun;
    }

    @Override
    public void startDocument() throws SAXException {
        // The user is created before any element is read, so getTengxun is non-null after a parse
        // even when none of the three tags appear.
        tengxun = new TengxunUser();
    }

    @Override
    public void startElement(String uri, String localName, String name,
                             Attributes attributes) throws SAXException {
        // Falls back to the qualified name when the parser supplies no localName.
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
        // Whitespace around the text is dropped. A later characters() call for the same element
        // replaces the stored value instead of adding to it.
        String value = new String(ch, start, length).trim();
        if ("name".equals(tagName)) {
            tengxun.name = value;
        } else if ("nick".equals(tagName)) {
            tengxun.nick = value;
        } else if ("uid".equals(tagName)) {
            tengxun.uid = value;
        }
    }
}
