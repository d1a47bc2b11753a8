/*
 * Reply to a RemoteConvertRequest: either a converted document, or a tyre-kick echo whose document
 * is null, for which the gateway's convert returns null.
 */
package com.lanrarix.document.converter;

import com.lanrarix.template.BasicDocument;

import java.io.Serializable;

public class RemoteConvertResponse implements Serializable {

  private final BasicDocument documentResult;
  private final boolean isTyreKick;

  public RemoteConvertResponse(final BasicDocument documentResult) {
    this(documentResult, false);
  }

  /**
   * Tyre-kick reply; passing false gives a response with no document that is not flagged as a tyre
   * kick.
   */
  public RemoteConvertResponse(final boolean isTyreKick) {
    this(null, isTyreKick);
  }

  private RemoteConvertResponse(final BasicDocument documentResult, final boolean isTyreKick) {
    this.documentResult = documentResult;
    this.isTyreKick = isTyreKick;
  }

	public BasicDocument getDocumentResult() {
		return documentResult;
	}

	public boolean isTyreKick() {
		return isTyreKick;
	}

}
