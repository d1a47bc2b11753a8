package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

/**
 * Base of the handlers that analyse ODF XML.
 */
public abstract class ODFHandler implements XMLComponentHandler {

  protected static final Logger log = LogManager.getLogger(ODFHandler.class);
}
