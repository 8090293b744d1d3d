/*
 * Non-instantiable helper that returns a new random version 4 UUID as 36-character text.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper;

import java.util.UUID;

public final class UUIDGenerator {

    private UUIDGenerator() {
    }

    public static String generateUUID() {
        return UUID.randomUUID().toString();
    }
}
