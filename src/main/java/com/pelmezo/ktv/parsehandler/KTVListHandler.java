/*
 * SAX handler that builds KTV store records from a store-list reply. startDocument creates the
 * list. startElement records the tag, clears the text and starts a new KTV at each Stores element.
 * characters writes the trimmed text so far of the current tag into that KTV. When Stores closes,
 * endElement sets the buffered store name and adds the record. tagName is cleared at every end
 * tag, so text between elements is ignored, and Record gives the total count.
 */
package com.pelmezo.ktv.parsehandler;

import android.util.Log;

import com.pelmezo.ktv.model.KTV;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class KTVListHandler extends DefaultHandler {

	private KTV ktv;
	private List<KTV> ktvListData;

	private String tagName;
	/**
	 * Holds the StoreName text until its Stores element closes. It is reset there, so a store
	 * without a StoreName gets "" rather than the previous store's name.
	 */
	private String storeName = "";
	private String text = "";
	private int totalCount;

	public List<KTV> getKtvListData() {
		return ktvListData;
	}

	public int getTotalCount() {
		return totalCount;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// The parser may hand an element's text over in several calls (split at an entity such as
		// &amp; or at the end of its buffer): text holds all of it so far, and the fields are set
		// from it, trimmed as a whole.
		text += new String(ch, start, length);
		String data = text;
		// Trimming the whole accumulated text lets numeric values with surrounding whitespace
		// still parse.
		data = data.trim();
        if ("Record".equals(tagName)) {
            totalCount = Integer.parseInt(data);
        }else if ("StoreID".equals(tagName)) {
            ktv.id = data;
        } else if ("StoreName".equals(tagName)) {
            storeName = data;
        } else if ("StoreImage".equals(tagName)) {
            // StoreImage gets a fixed "?w=80&h=80&t=cut" query appended, while Path is stored
            // unchanged; whichever of the two comes later in a record sets imageUrl.
            ktv.imageUrl = data + "?w=80&h=80&t=cut";
        } else if ("Path".equals(tagName)) {
            ktv.imageUrl = data;
        } else if ("Starts2".equals(tagName)) {
            ktv.great = data;
        } else if ("Starts1".equals(tagName)) {
            ktv.good = data;
        } else if ("Starts0".equals(tagName)) {
            ktv.bad = data;
        } else if ("RemarkStarts".equals(tagName)) {
            ktv.total = data;
        } else if ("Music".equals(tagName)) {
            ktv.song = data;
        } else if ("Entironment".equals(tagName)) {
            ktv.environment = data;
        } else if ("Acoustics".equals(tagName)) {
            ktv.sound = data;
        } else if ("Service".equals(tagName)) {
            ktv.service = data;
        } else if ("IsCafeteria".equals(tagName)) {
            ktv.selfService = data;
        } else if ("AverageConsumption".equals(tagName)) {
            // The numeric tags (AverageConsumption, StoreType, Discount, isHasV, IsHasT, IsLady,
            // JD, WD) throw NumberFormatException on empty or non-numeric text, which ends the
            // parse.
            ktv.price = Double.parseDouble(data);
        } else if ("StoreStreetName".equals(tagName)) {
            ktv.place = data;
        } else if ("StoreAddress".equals(tagName)) {
            ktv.address = data;
        } else if ("StoreTelephone".equals(tagName)) {
            ktv.phoneNum = data;
        } else if ("StoreType".equals(tagName)) {
            ktv.type = Integer.parseInt(data);
        } else if ("Discount".equals(tagName)) {
            ktv.rebate = Integer.parseInt(data);
        } else if ("StoreAbout".equals(tagName)) {
            ktv.event = data;
        } else if ("isHasV".equals(tagName)) {
            ktv.ishasV = Integer.parseInt(data);
        }else if ("IsHasT".equals(tagName)) {
          ktv.isHasT = Integer.parseInt(data);
        } else if ("IsLady".equals(tagName)) {
            ktv.isLady = Integer.parseInt(data);
        } else if ("LadyLevel".equals(tagName)) {
            ktv.ladyLevel = data;
        } else if ("JD".equals(tagName)) {
            ktv.longtitude = Double.parseDouble(data);
        } else if ("WD".equals(tagName)) {
            ktv.latitude = Double.parseDouble(data);
        } else if("VoucherID".equals(tagName)){
            ktv.couponID = data;
        } else if("VoucherName".equals(tagName)){
            ktv.couponTitle = data;
        } else if ("VoucherDescription".equals(tagName)){
            ktv.couponDes = data;
        } else if ("VoucherStartTime".equals(tagName)){
            ktv.couponStartTime = data;
        } else if ("VoucherEndTime".equals(tagName)){
            ktv.couponEndTime = data;
        }  
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if ("Stores".equals(localName)) {
			// The name is applied only here, after all of the record's child elements have been
			// read.
			ktv.name = storeName;
			ktvListData.add(ktv);
			storeName = "";
		}

		tagName = "";
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// Logs at error level at the start of every parse.
		Log.e("parse", "===start===");
		ktvListData = new ArrayList<KTV>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
		tagName = localName;
		text = "";

		if ("Stores".equals(tagName)) {
			ktv = new KTV();
		}
		super.startElement(uri, localName, qName, attributes);
	}
}
