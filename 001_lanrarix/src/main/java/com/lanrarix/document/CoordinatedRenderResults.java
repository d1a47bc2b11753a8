/*
 * Wraps a list of coordinated render results, giving indexed access and a count; the list passed
 * in is stored as given, so later changes by the caller show through here.
 */
package com.lanrarix.document;

import java.util.List;

public class CoordinatedRenderResults {

    private List<CoordinatedRenderResult> coordinatedResults;

    public CoordinatedRenderResults(
            final List<CoordinatedRenderResult> coordinatedResults) {

        this.coordinatedResults = coordinatedResults;
    }

    public List<CoordinatedRenderResult> getCoordinatedResults() {
        return coordinatedResults;
    }

    public void setCoordinatedResults(
            final List<CoordinatedRenderResult> coordinatedResults) {
        this.coordinatedResults = coordinatedResults;
    }

    public CoordinatedRenderResult get(final int idx) {
        return coordinatedResults.get(idx);
    }

    public int size() {
        // A null list counts as empty, so looping from 0 to size() runs no iterations instead of
        // failing.
        return coordinatedResults == null ? 0 : coordinatedResults.size();
    }
}
