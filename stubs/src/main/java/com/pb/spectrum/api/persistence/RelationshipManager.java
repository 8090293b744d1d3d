/*
 * Stand-in for the host server's API, written from this library's callers; not the real API.
 */
package com.pb.spectrum.api.persistence;

import com.pb.spectrum.api.persistence.graph.Direction;

import java.io.Serializable;

public interface RelationshipManager {

    void relate(Class<?> fromType, Serializable fromKey, String type, Class<?> toType, Serializable toKey, RelationshipProperty... properties);

    void relate(Object fromEntity, String type, Object toEntity, RelationshipProperty... properties);

    void relate(String fromLabel, String fromKeyName, Object fromKey, String type, Object toEntity, RelationshipProperty... properties);

    void relate(Object fromEntity, String type, String toLabel, String toKeyName, Object toKey, RelationshipProperty... properties);

    void unrelate(Class<?> fromType, Serializable fromKey, String type, Class<?> toType, Serializable toKey);

    void unrelate(String fromLabel, String fromKeyName, Object fromKey, String type, Object toEntity);

    void unrelate(Object fromEntity, String type, String toLabel, String toKeyName, Object toKey);

    void unrelate(Object fromEntity, String type, Object toEntity);

    void unrelate(Object fromEntity, String type);

    void unrelate(Object entity, String type, Direction direction);

    void unrelate(String fromLabel, String fromKeyName, Object fromKey, String type);

    <T> ResultSet<T> findRelated(Object fromEntity, String type, Class<T> toType);

    <T> ResultSet<T> findRelated(Class<?> fromType, Serializable fromKey, String type, Class<T> toType);

    long countRelated(Object entity, String type, String label);
}
