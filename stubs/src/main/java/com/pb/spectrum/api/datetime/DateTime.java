/*
 * Stand-in for the host server's API, written from this library's callers; not the real API.
 */
package com.pb.spectrum.api.datetime;

import java.time.LocalDateTime;
import java.util.Objects;

/**
 * A date and time of day, printed and parsed as ISO text (2024-05-01T10:15:30).
 */
public class DateTime {

    private final LocalDateTime value;

    public DateTime(String text) {
        this.value = LocalDateTime.parse(text);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DateTime && value.equals(((DateTime) o).value);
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
