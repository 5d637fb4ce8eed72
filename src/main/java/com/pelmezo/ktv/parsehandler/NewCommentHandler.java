package com.pelmezo.ktv.parsehandler;

import com.pelmezo.ktv.model.Comment;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for comment lists: one Comment per Remarks element, plus the Record total.
 */
public class NewCommentHandler extends DefaultHandler {
    private String tagName;
    private Comment comment;
    private List<Comment> commentList;
    private String content = "";
    private String text = "";
    private int totalCount;
    /**
     * @return the commentList
     */
    public List<Comment> getCommentList() {
        return commentList;
    }

    public int getTotalCount(){
        return totalCount;
    }

    @Override
    public void startDocument() throws SAXException {
        // The list is created again for each document, so a second parse with the same handler
        // starts empty.
        commentList = new ArrayList<Comment>();
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startElement(String uri, String localName, String name,
                             Attributes attributes) throws SAXException {

        tagName = localName;
        // Reset at every start tag, so text only ever holds the current element's text.
        text = "";

        if ("Remarks".equals(tagName)) {
            comment = new Comment();
        }
    }

    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {

        if ("Remarks".equals(localName)) {
            // The RemarkContent text gathered across chunks goes onto this comment and is cleared
            // for the next one.
            comment.content = content;
            content = "";
            commentList.add(comment);
        }

        tagName = "";
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        String value = new String(ch, start, length);
        // The parser may hand an element's text over in several calls (split at an entity or at
        // the end of its buffer): text holds all of it so far, and the fields are set from it.
        text += value;

        if ("Record".equals(tagName)) {
            // Parsed again on every chunk; the last call leaves the full number. A non-numeric
            // Record throws and stops the parse.
            totalCount = Integer.parseInt(text);
        }else if ("RemarkContent".equals(tagName)) {
            // "BRBR" in the reply stands for a line break.
            value = value.replaceAll("BRBR","\n");
            content += value;
        } else if ("RemarkDate".equals(tagName)) {
            // "yyyy-MM-ddTHH:mm:ss" shows as "yyyy-MM-dd HH:mm"; a shorter date shows as it is.
            value = text;
            if (value.length() >= 16) {
                String date = value.substring(0, 10);
                // Characters 0-9 are the date and 11-15 the hours and minutes; the separator at 10
                // and the seconds are dropped.
                String time = value.substring(11, 16);
                value = date + " " + time;
            }
            comment.date = value;
        } else if ("RemarkUserName".equals(tagName)) {
            comment.userName = text;
        } else if ("RemarkForm".equals(tagName)) {
            comment.commentFrom = text;
        }
    }
}
