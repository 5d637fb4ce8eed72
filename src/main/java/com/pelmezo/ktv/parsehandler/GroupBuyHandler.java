package com.pelmezo.ktv.parsehandler;

import com.pelmezo.ktv.model.GroupBuy;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the first <StoreTuan> record of a group-buy reply (the element names of
 * GroupBuyListHandler). getGroupBuy() is null when the reply holds none.
 */
public class GroupBuyHandler extends DefaultHandler {
    private String tagName = "";
    private String text = "";
    private GroupBuy groupBuy;
    private GroupBuy current;

    public GroupBuy getGroupBuy() {
        return groupBuy;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Text outside a <StoreTuan> record is ignored.
        if (current == null) {
            return;
        }
        // The parser may hand an element's text over in several calls (split at an entity such as
        // &amp; or at the end of its buffer): text holds all of it so far, and the fields are set
        // from it.
        text += new String(ch, start, length);
        String value = text;
        if (tagName.equalsIgnoreCase("EndTime")) {
            // Non-numeric EndTime, ID or StoreId text throws NumberFormatException out of the
            // parse.
            current.setEndTime(Long.valueOf(value));
        } else if (tagName.equalsIgnoreCase("ID")) {
            current.setGroupBuyID(Integer.valueOf(value));
        } else if (tagName.equalsIgnoreCase("Original")) {
            current.setOldPrice(value);
        } else if (tagName.equalsIgnoreCase("Price")) {
            current.setNowPrice(value);
        } else if (tagName.equalsIgnoreCase("StoreAddress")) {
            current.setStoreAddress(value);
        } else if (tagName.equalsIgnoreCase("StoreId")) {
            current.setStoreId(Integer.valueOf(value));
        } else if (tagName.equalsIgnoreCase("TuanImg")) {
            current.setStoreImgUrl(value);
        } else if (tagName.equalsIgnoreCase("StoreName")) {
            current.setStoreName(value);
        } else if (tagName.equalsIgnoreCase("StorePhone")) {
            current.setStorePhone(value);
        } else if (tagName.equalsIgnoreCase("TuanDesc")) {
            current.setTuanDesc(value);
        } else if (tagName.equalsIgnoreCase("TuanFrom")) {
            current.setTuanFrom(value);
        } else if (tagName.equalsIgnoreCase("TuanUrl")) {
            current.setTuanUrl(value);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        // Every name in this handler matches in any case.
        if (("".equals(localName) ? name : localName).equalsIgnoreCase("StoreTuan")) {
            // Only the first <StoreTuan> is kept; later records are read and dropped.
            if (groupBuy == null) {
                groupBuy = current;
            }
            current = null;
        }
        // After a closing tag, text until the next start tag matches no field.
        tagName = "";
    }

    @Override
    public void startDocument() throws SAXException {
        // Reset so one instance can parse several replies.
        groupBuy = null;
        current = null;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        tagName = "".equals(localName) ? name : localName;
        // A fresh buffer for each element, so one field's text never runs into the next.
        text = "";
        if (tagName.equalsIgnoreCase("StoreTuan")) {
            current = new GroupBuy();
        }
    }
}
