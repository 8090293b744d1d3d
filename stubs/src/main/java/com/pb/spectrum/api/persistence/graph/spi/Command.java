/*
 * Stand-in for the host server's API, written from this library's callers; not the real API.
 */
package com.pb.spectrum.api.persistence.graph.spi;

import com.pb.spectrum.api.persistence.graph.Graph;

public interface Command {

    void execute(Graph graph);
}
