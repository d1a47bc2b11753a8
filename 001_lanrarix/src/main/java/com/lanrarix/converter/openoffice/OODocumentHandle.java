/*
 * Holds an office document component so that callers pass this handle rather than the component.
 */
package com.lanrarix.converter.openoffice;

import com.sun.star.lang.XComponent;

public class OODocumentHandle {

    private XComponent document;

    public OODocumentHandle(XComponent component) {        
        document = component;
    }

    public XComponent getDocument() {
        return document;
    }

}
