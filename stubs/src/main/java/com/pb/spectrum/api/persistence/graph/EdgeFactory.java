/*
 * Stand-in for the host server's API, written from this library's callers; not the real API.
 */
package com.pb.spectrum.api.persistence.graph;

import com.pb.spectrum.api.persistence.graph.query.Property;

public interface EdgeFactory {

    Edge edge(String type, VertexRef from, VertexRef to, Property... properties);
}
