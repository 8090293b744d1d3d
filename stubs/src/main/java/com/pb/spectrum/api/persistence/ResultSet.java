/*
 * Stand-in for the host server's API, written from this library's callers; not the real API.
 */
package com.pb.spectrum.api.persistence;

import java.util.List;

public interface ResultSet<T> {

    List<T> asList();
}
