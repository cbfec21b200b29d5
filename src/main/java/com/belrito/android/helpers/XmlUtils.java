/*
 * Parses a whole XML string into a DOM document using the platform's default parser factory.
 */
package com.belrito.android.helpers;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses XML text into a DOM document.
 */
public final class XmlUtils {

    private XmlUtils() {
    }

    public static Document parseDocument(String xml) throws IOException {
        try {
            // A null string fails inside the try as well, so it is also reported as an
            // IOException.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            // Parser configuration, syntax and any other failure are all reported as IOException,
            // with the original exception kept as the cause.
            throw new IOException("Cannot parse XML", e);
        }
    }
}
