/*
 * Stand-in for the host server's API, written from this library's callers; not the real API.
 */
package com.pb.spectrum.api.datetime;

import java.time.LocalDate;
import java.util.Objects;

/**
 * A calendar date, printed and parsed as ISO text (2024-05-01).
 */
public class Date {

    private final LocalDate value;

    public Date(String text) {
        this.value = LocalDate.parse(text);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Date && value.equals(((Date) o).value);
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
