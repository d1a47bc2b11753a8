package com.lanrarix.document;

import com.lanrarix.template.store.TemplateIdentifier;

/**
 * The result returned after document population.
 */
public class DocumentRenderResult extends DocumentRenderResultBase {

	/** Coordinated render results */
	private CoordinatedRenderResults coordinatedResults;

    /**
     * Results built with this constructor are never coordinated, because coordinatedResults is
     * null.
     */
    public DocumentRenderResult(long length, int documentPageCount, boolean errorsDetectedInDocument, TemplateIdentifier templateId, boolean isZip) {
    	this(length, documentPageCount, errorsDetectedInDocument, templateId, isZip, null);
    }

    public DocumentRenderResult(long length, int documentpageCount, boolean errorsDetectedInDocument, TemplateIdentifier templateId, boolean isZip, CoordinatedRenderResults coordinatedResults) {
		super(length, documentpageCount, errorsDetectedInDocument, templateId, isZip);

		this.coordinatedResults = coordinatedResults;
    }

    /**
     * Returns the coordinated results
     *
     * @return the coordinated results, or null if this was not a coordinated render
     */
    public CoordinatedRenderResults getCoordinatedResults() {
    	return coordinatedResults;
    }

    /**
     * Coordination depends only on the field being non-null, so a CoordinatedRenderResults with an
     * empty or null list still counts as coordinated.
     */
    public boolean isCoordinatedRender() {
        return coordinatedResults != null;
    }

    /**
     * Passing null turns this back into an uncoordinated result.
     */
    public void setCoordinatedResults(CoordinatedRenderResults coordinatedResults) {
        this.coordinatedResults = coordinatedResults;
    }
}
