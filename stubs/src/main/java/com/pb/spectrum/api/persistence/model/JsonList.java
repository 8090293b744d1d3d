/*
 * Stand-in for the host server's API, written from this library's callers; not the real API.
 */
package com.pb.spectrum.api.persistence.model;

import java.util.ArrayList;

public class JsonList extends ArrayList<Object> {
}
