/*
 * Stand-in for the host server's API, written from this library's callers; not the real API.
 */
package com.pb.spectrum.api.persistence.graph.query;

import java.util.Map;

/**
 * Cypher text with its values as parameters.
 */
public interface GraphStatement {

    String getText();

    Map<String, Object> getParameters();
}
