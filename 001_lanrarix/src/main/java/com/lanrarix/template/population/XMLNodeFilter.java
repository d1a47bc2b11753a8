package com.lanrarix.template.population;

import org.w3c.dom.Node;

/**
 * Decides which XML nodes are taken into a DataProvider.
 */
public interface XMLNodeFilter {

    public boolean accept(Node node);
}
