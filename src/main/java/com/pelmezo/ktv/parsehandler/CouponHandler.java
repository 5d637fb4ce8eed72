package com.pelmezo.ktv.parsehandler;

import com.pelmezo.ktv.model.Coupon;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the first <Vouchers> record of a coupon reply (the element names of CouponListHandler).
 * getCoupon() is null when the reply holds none.
 */
public class CouponHandler extends DefaultHandler {
    private String tagName;
    private String text = "";
    private Coupon coupon;
    private Coupon current;

    public Coupon getCoupon() {
        return coupon;
    }

    @Override
    public void startDocument() throws SAXException {
        coupon = null;
        current = null;
    }

    @Override
    public void startElement(String uri, String localName, String name,
                             Attributes attributes) throws SAXException {

        tagName = "".equals(localName) ? name : localName;
        // A fresh buffer for each element, so one field's text never runs into the next.
        text = "";

        if ("Vouchers".equals(tagName)) {
            current = new Coupon();
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {

        if ("Vouchers".equals("".equals(localName) ? name : localName)) {
            // Only the first record is kept; later <Vouchers> are read and dropped.
            if (coupon == null) {
                coupon = current;
            }
            current = null;
        }

        // Text after a closing tag has tagName "" and matches no field.
        tagName = "";
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        // Text outside a <Vouchers> record is ignored.
        if (current == null) {
            return;
        }
        // The parser may hand an element's text over in several calls (split at an entity such as
        // &amp; or at the end of its buffer): text holds all of it so far, and the fields are set
        // from it.
        text += new String(ch, start, length);
        String value = text;
        if ("VoucherDescription".equals(tagName)) {
            current.couponDes = value;
        } else if ("VoucherEndTime".equals(tagName)) {
            current.setCouponEndTime(value);
        } else if ("VoucherName".equals(tagName)) {
            current.couponTitle = value;
        } else if ("VoucherStartTime".equals(tagName)) {
            current.couponStartTime = value;
        } else if ("VoucherStoreID".equals(tagName)) {
            current.remarkStoreID = value;
        } else if ("VoucherID".equals(tagName)) {
            current.voucherid = value;
        } else if ("Scalar".equals(tagName)) {
            current.setCouponTotalCount(value);
        } else if ("UsedCount".equals(tagName)) {
            current.setCouponUsedCount(value);
        } else if ("StoreName".equalsIgnoreCase(tagName)) {
            current.setTitle(value);
        } else if ("VoucherStoreImg".equalsIgnoreCase(tagName)) {
            current.setPicURL(value);
        }
    }
}
