/*
 * Stand-in for the host server's API, written from this library's callers; not the real API.
 */
package com.pb.spectrum.api.datetime;

import java.time.LocalTime;
import java.util.Objects;

/**
 * A time of day, printed and parsed as ISO text (10:15:30).
 */
public class Time {

    private final LocalTime value;

    public Time(String text) {
        this.value = LocalTime.parse(text);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Time && value.equals(((Time) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
