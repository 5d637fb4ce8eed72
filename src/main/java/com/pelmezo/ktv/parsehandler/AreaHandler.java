/*
 * SAX handler that turns each Area element into a BusDistrict and collects them in document order.
 * startElement remembers the open tag and starts a new record on Area. characters copies the text
 * of four child tags into that record, and endElement appends the record when Area closes. tagName
 * is cleared at every end tag, so whitespace between elements is ignored.
 */
package com.pelmezo.ktv.parsehandler;

import com.pelmezo.ktv.model.BusDistrict;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the <Area> records (AreaID, AreaCode, AreaName, ParentID) of GetAreaList and
 * GetNextArea. Each parse starts a new list, so one instance can be reused.
 */
public class AreaHandler extends DefaultHandler {
    private String tagName;
    private BusDistrict busDistrict;
    private ArrayList<BusDistrict> busDistricts;

    public ArrayList<BusDistrict> getBusDistricts() {
        return busDistricts;
    }

    @Override
    public void startDocument() throws SAXException {
        busDistricts = new ArrayList<BusDistrict>();
    }

    @Override
    public void startElement(String uri, String localName, String name,
                             Attributes attributes) throws SAXException {

        // localName is empty when the parser is not namespace-aware, and the qualified name is
        // used in that case.
        tagName = "".equals(localName) ? name : localName;

        if ("Area".equals(tagName)) {
            busDistrict = new BusDistrict();
        }
    }

    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {

        // Uses the same name fallback as startElement. A reply with no Area elements gives an
        // empty list, not null.
        if ("Area".equals("".equals(localName) ? name : localName)) {
            busDistricts.add(busDistrict);
        }

        tagName = "";
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        String value = new String(ch, start, length);

        // Text of the four known child tags goes to the record opened by the most recent Area
        // start tag. Text of any other tag is ignored.
        if ("AreaID".equals(tagName)) {
            busDistrict.districtId = value;
        } else if ("AreaCode".equals(tagName)) {
            busDistrict.districtCode = value;
        } else if ("AreaName".equals(tagName)) {
            // Only the name is joined across calls. For example, a name delivered as "Chao" and
            // then "yang" ends up as "Chaoyang".
            busDistrict.districtName = busDistrict.districtName == null ? value : busDistrict.districtName + value;
        } else if ("ParentID".equals(tagName)) {
            busDistrict.parentDistrictCode = value;
        }
    }
}
