/*
 * Stand-in for the host server's API, written from this library's callers; not the real API.
 */
package com.pb.spectrum.api.persistence.graph.query;

import java.util.Map;

public interface Operand {

    String render(Map<String, Object> parameters);
}
