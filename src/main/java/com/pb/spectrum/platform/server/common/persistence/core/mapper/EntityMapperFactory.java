package com.pb.spectrum.platform.server.common.persistence.core.mapper;

/**
 * Creates the EntityMapper of an entity class in a schema.
 */
public interface EntityMapperFactory {

    /**
     * Throws MapperValidationException instead of returning a mapper when the class cannot be
     * mapped.
     */
    EntityMapper createEntityMapper(String schema, Class entityClass) throws MapperValidationException;
}
