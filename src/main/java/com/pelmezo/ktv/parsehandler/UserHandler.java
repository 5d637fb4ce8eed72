/*
 * SAX handler that fills one UserInfo from a user-profile response. startDocument creates the
 * object and startElement records the current tag name. characters trims each text chunk and
 * copies it into the UserInfo field whose tag matches, and endElement clears the tag. getUserInfo
 * returns the result once parsing is done.
 */
package com.pelmezo.ktv.parsehandler;

import android.util.Log;

import com.pelmezo.ktv.model.UserInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UserHandler extends DefaultHandler {
	private UserInfo userInfo;
	private String tagName;

	/**
	 * Null before a parse starts. After a parse, fields whose tags were absent keep whatever
	 * UserInfo sets by default.
	 */
	public UserInfo getUserInfo() {
		return userInfo;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		String content = new String(ch, start, length);
		// Trimming turns whitespace-only chunks into empty strings. Surrounding spaces in a value
		// are dropped.
		content = content.trim();
		Log.e("showMsg", "===User===>>>"+ content);
		// The checks are independent ifs, but only one can match because tagName holds a single
		// name.
		if("UserName".equals(tagName)){
			userInfo.userName = content;
		}
		if("UserID".equals(tagName)){
			userInfo.userID= content;
		}
		if("NickName".equals(tagName)){
			userInfo.NickName = content;
		}
		if("UserImage".equals(tagName)){
			userInfo.userImage = content;
		}
		if("UserEmail".equals(tagName)){
			userInfo.UserEmail = content;
		}	
		if("sex".equals(tagName)){	
			userInfo.sex= content;
		}	
		if("UserType".equals(tagName)){	
			userInfo.UserType= content;
		}	
		if("Points".equals(tagName)){	
			userInfo.Points= content;
		}	
		if("UserCity".equals(tagName)){
			userInfo.UserCity= content;
		}
		if("Mobile".equals(tagName)){
			userInfo.Mobile= content;
		}
		if("UserAccountStatus".equals(tagName)){
			userInfo.UserAccountStatus= content;
		}
		if("propertyValues".equals(tagName)){
			userInfo.propertyValues= content;	
		}
		if("ProertyShow".equals(tagName)){
			userInfo.ProertyShow= content;	
		}

	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Clearing the tag on every close stops text after a closing tag from overwriting the
		// field with whitespace.
		tagName = "";
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		Log.e("showMsg", "===User start===");
		// A new UserInfo per document, so reusing the handler for a second parse never mixes
		// values from the first.
		userInfo = new UserInfo();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		tagName = localName;
		super.startElement(uri, localName, qName, attributes);
	}
}
