/*
 * Stand-in for the host server's API, written from this library's callers; not the real API.
 */
package com.pb.spectrum.api.persistence.graph;

import java.util.Map;

/**
 * A typed edge from one vertex to another, with properties.
 */
public interface Edge {

    String getType();

    VertexRef getFrom();

    VertexRef getTo();

    Map<String, Object> getProperties();
}
