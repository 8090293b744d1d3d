/*
 * A PersistenceException subtype built from a message alone, so it can be caught apart from its
 * parent type.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper;

import com.pb.spectrum.api.persistence.PersistenceException;

public class MapperValidationException extends PersistenceException {

    public MapperValidationException(String message) {
        super(message);
    }
}
