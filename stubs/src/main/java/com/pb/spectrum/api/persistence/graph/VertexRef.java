/*
 * Stand-in for the host server's API, written from this library's callers; not the real API.
 */
package com.pb.spectrum.api.persistence.graph;

import com.pb.spectrum.api.persistence.graph.query.Property;

import java.util.Set;

/**
 * A vertex named by its labels and properties, stored or not.
 */
public interface VertexRef {

    Set<String> getLabels();

    VertexRef properties(Property... properties);
}
