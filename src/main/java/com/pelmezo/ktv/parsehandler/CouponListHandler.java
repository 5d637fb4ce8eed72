/*
 * SAX handler that turns a coupon-list XML reply into Coupon objects. startDocument creates the
 * list. startElement records the current tag and starts a fresh Coupon at each Vouchers element.
 * characters copies the current tag's accumulated text into that coupon, and endElement appends it
 * when Vouchers closes. Clearing tagName at each end tag keeps whitespace between elements out of
 * every field.
 */
package com.pelmezo.ktv.parsehandler;

import com.pelmezo.ktv.model.Coupon;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CouponListHandler extends DefaultHandler {
    private String tagName;
    private Coupon coupon;
    private ArrayList<Coupon> couponList;
    private String temp = "";
    private String text = "";
    private int count;
    private int totalCount;



    public int getTotalCount(){
        return totalCount;
    }
    /**
     * @return the couponList
     */
    public ArrayList<Coupon> getCouponList() {
        return couponList;
    }

    public int getCount() {
        return count;
    }

    @Override
    public void startDocument() throws SAXException {
        couponList = new ArrayList<Coupon>();
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startElement(String uri, String localName, String name,
                             Attributes attributes) throws SAXException {

        tagName = localName;
        text = "";

        if ("Vouchers".equals(tagName)) {
            coupon = new Coupon();
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {

        if ("Vouchers".equals(localName)) {
            couponList.add(coupon);
            temp = "";
        }

        tagName = "";
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {

        // The parser may hand an element's text over in several calls (split at an entity such as
        // &amp; or at the end of its buffer): text holds all of it so far, and the fields are set
        // from it.
        text += new String(ch, start, length);
        String value = text;
        if ("Record".equals(tagName)) {
            // Record is read into both count and totalCount. With the accumulated text, "12"
            // delivered as "1" then "2" sets 1, then 12. Non-numeric text throws
            // NumberFormatException, which stops the parse.
            count = Integer.parseInt(value);
            totalCount = Integer.parseInt(value);
        } else if ("VoucherDescription".equals(tagName)) {
            coupon.couponDes = value;
        } else if ("VoucherEndTime".equals(tagName)) {
            // Drops the last nine characters, so a 19-character "yyyy-MM-ddTHH:mm:ss" keeps its
            // first 10, the date. Text shorter than nine characters makes substring throw.
            value = value.substring(0, value.length() - 9);
            coupon.setCouponEndTime(value);
        } else if ("VoucherName".equals(tagName)) {
            coupon.couponTitle = value;
        } else if ("VoucherStartTime".equals(tagName)) {
            // Keeps the first 10 characters, the date part; the text so far must be at least 10
            // characters long.
            value = value.substring(0, 10);
            coupon.couponStartTime = value;
        } else if ("VoucherStoreID".equals(tagName)) {
            coupon.remarkStoreID = value;
        }
        else if ("VoucherID".equals(tagName))
        {
            coupon.voucherid = value;
        }
        else if ("Scalar".equals(tagName)) {
            coupon.setCouponTotalCount(value);
        } else if ("UsedCount".equals(tagName)) {
            coupon.setCouponUsedCount(value);
        } else if ("StoreName".equalsIgnoreCase(tagName)){
            coupon.setTitle(value);
        } else if ("VoucherStoreImg".equalsIgnoreCase(tagName)) {
            coupon.setPicURL(value);
        }
    }
}
