package com.pelmezo.ktv.activity;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Android's SAXParserFactory reports namespaces (localName) by default; the JDK's does not. The app's handlers
 * match on localName, so the tests (surefire's javax.xml.parsers.SAXParserFactory property) run them on this one.
 */
public class AndroidSAXParserFactory extends SAXParserFactory {
    /**
     * newDefaultInstance ignores the javax.xml.parsers.SAXParserFactory property. Using it avoids
     * creating this class again and looping.
     */
    private final SAXParserFactory factory = SAXParserFactory.newDefaultInstance();

    public AndroidSAXParserFactory() {
        // Namespace awareness is what fills in localName for the handlers.
        factory.setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        return factory.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        // Features go to the wrapped factory, so they apply to the parsers it builds.
        factory.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return factory.getFeature(name);
    }
}
