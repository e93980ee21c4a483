package com.velnodex.admanagement;

import org.w3c.dom.Element;

/** Stand-in for the SSAI SDK's parsed XML element (the SDK is not served by any registry): an ad break's Extensions. */
public class XmlNode {
    private final Element mElement;

    XmlNode(Element element) {
        mElement = element;
    }
}
