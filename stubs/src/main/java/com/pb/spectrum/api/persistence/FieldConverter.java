/*
 * Stand-in for the host server's API, written from this library's callers; not the real API.
 */
package com.pb.spectrum.api.persistence;

/**
 * Converts a field value (A) to the value that is stored (B) and back.
 */
public interface FieldConverter<A, B> {

    B marshal(A value);

    A unmarshal(B value);
}
