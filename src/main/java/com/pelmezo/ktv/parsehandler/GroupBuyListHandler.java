/*
 * SAX handler that builds GroupBuy objects from a group-buy list reply. Each StoreTuan element
 * starts a new object in startElement. characters fills it from the current tag's text, and
 * endElement adds it to the list when StoreTuan closes. The list is created in startDocument, so
 * getGroupBuyList returns null before a parse. Every tag name is matched in any letter case.
 */
package com.pelmezo.ktv.parsehandler;

import com.pelmezo.ktv.model.GroupBuy;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GroupBuyListHandler extends DefaultHandler {
    private ArrayList<GroupBuy> groupBuyList;
    /**
     * Starts as "" rather than null because characters calls tagName.equalsIgnoreCase, which would
     * throw on null.
     */
    private String tagName = "";
    private String text = "";
    private GroupBuy groupBuy;
    private int totalCount;

    public ArrayList<GroupBuy> getGroupBuyList() {
        return groupBuyList;
    }

    public int getTotalCount() {
        return totalCount;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // The parser may hand an element's text over in several calls (split at an entity such as
        // &amp; or at the end of its buffer): text holds all of it so far, and the fields are set
        // from it.
        text += new String(ch, start, length);
        String value = text;
        // A separate if rather than part of the chain below; no tag matches both, so the result is
        // the same.
        if (tagName.equalsIgnoreCase("Record")) {
            totalCount = Integer.parseInt(value);
        }
        if (tagName.equalsIgnoreCase("EndTime")) {
            // EndTime, ID and StoreId are parsed as numbers. Empty or non-numeric text throws
            // NumberFormatException and ends the parse.
            groupBuy.setEndTime(Long.valueOf(value));
        } else if (tagName.equalsIgnoreCase("ID")) {
            groupBuy.setGroupBuyID(Integer.valueOf(value));
        } else if (tagName.equalsIgnoreCase("Original")) {
            groupBuy.setOldPrice(value);
        } else if (tagName.equalsIgnoreCase("Price")) {
            groupBuy.setNowPrice(value);
        } else if (tagName.equalsIgnoreCase("StoreAddress")) {
            groupBuy.setStoreAddress(value);
        } else if (tagName.equalsIgnoreCase("StoreId")) {
            groupBuy.setStoreId(Integer.valueOf(value));
        } else if (tagName.equalsIgnoreCase("TuanImg")) {
            groupBuy.setStoreImgUrl(value);
        } else if (tagName.equalsIgnoreCase("StoreName")) {
            groupBuy.setStoreName(value);
        } else if (tagName.equalsIgnoreCase("StorePhone")) {
            groupBuy.setStorePhone(value);
        } else if (tagName.equalsIgnoreCase("TuanDesc")) {
            groupBuy.setTuanDesc(value);
        } else if (tagName.equalsIgnoreCase("TuanFrom")) {
            groupBuy.setTuanFrom(value);
        } else if (tagName.equalsIgnoreCase("TuanUrl")) {
            groupBuy.setTuanUrl(value);
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        if (localName.equalsIgnoreCase("StoreTuan"))
            groupBuyList.add(groupBuy);
        // Cleared so that whitespace between a closing and an opening tag matches no field.
        tagName = "";
    }

    @Override
    public void startDocument() throws SAXException {
        groupBuyList = new ArrayList<GroupBuy>();
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        if (localName.equalsIgnoreCase("StoreTuan")) {
            groupBuy = new GroupBuy();
        }
        tagName = localName;
        // Reset so this element's text does not continue the previous element's text.
        text = "";
    }
}
