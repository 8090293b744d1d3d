/*
 * Stand-in for the host server's API, written from this library's callers; not the real API.
 */
package com.pb.spectrum.api.persistence.graph.query;

public class GraphStatementBuilder {

    public Match match(Criteria... criteria) {
        return new Match(criteria);
    }
}
