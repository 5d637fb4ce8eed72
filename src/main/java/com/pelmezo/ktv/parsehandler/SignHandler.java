/*
 * SAX handler that turns a comment-list response into a list of Comment objects plus a total
 * count. startElement remembers the current tag and creates a fresh Comment at each Hither
 * element. characters sends text to the field for that tag, and endElement stores the gathered
 * content and adds the Comment to the list. Read the getters only after the parse has finished.
 */
package com.pelmezo.ktv.parsehandler;

import com.pelmezo.ktv.model.Comment;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SignHandler extends DefaultHandler {
	private Comment comment;
	private String tagName;
	private List<Comment> commentList;
	private int totalCount;
	private String signContent = "";

	/**
	 * Null until startDocument runs. A response without Hither elements yields an empty list.
	 */
	public List<Comment> getCommentList() {
		return commentList;
	}


	public int getTotalCount() {
		return totalCount;
	}


	@Override
	public void startDocument() throws SAXException {
		commentList = new ArrayList<Comment>();
	}


	@Override
	public void endDocument() throws SAXException {
	}


	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// The current tag decides in characters() where text goes. Text inside Record, HitheDate
		// or UserName is read before the first Hither start would throw on the null comment.
		tagName = localName;
		if ("Hither".equals(tagName)) {
			comment = new Comment();
		}
	}


	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if ("Hither".equals(localName)) {
			// Content split across several characters() calls has already been appended into
			// signContent. signContent is cleared here so the next Hither starts empty.
			comment.content = signContent;
			signContent = "";
			commentList.add(comment);
		}
		// Cleared so that whitespace between elements is not sent to the tag that just closed.
		tagName = "";
	}


	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		String content = new String(ch, start, length);
		if ("Record".equals(tagName)) {
			// The whole chunk must be a plain integer, or parseInt throws NumberFormatException
			// and the parse aborts.
			totalCount = Integer.parseInt(content);
		} else if ("HitheContent".equals(tagName)) {
			// BRBR marks line breaks in the stored text, so "aBRBRb" becomes "a" and "b" on two
			// lines.
			content = content.replaceAll("BRBR", "\n");
			signContent+=content;
		} else if ("HitheDate".equals(tagName)) {
			// Keeps characters 0 to 9 and 11 to 15, so text shaped like "yyyy-MM-ddTHH:mm:ss"
			// becomes "yyyy-MM-dd HH:mm". Text shorter than 16 characters throws
			// StringIndexOutOfBoundsException.
			content = content.substring(0, 10) + " " + content.substring(11, 16);
			comment.date = content;
		} else if ("UserName".equals(tagName)) {
			comment.userName = content;
		}
	}
}
