package com.pb.spectrum.platform.server.common.persistence.core.metadata.field;

import com.pb.spectrum.api.persistence.FieldConverter;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

import java.lang.reflect.Field;

/**
 * A field stored as edges to the vertices of its value; embedded values live and die with the
 * owning vertex.
 */
public class RelationshipField extends PersistentField {

    private boolean embedded;
    /**
     * GraphFieldMarshallerFactory maps true to OUTGOING and false to INCOMING.
     */
    private boolean outgoing;

    public RelationshipField(String fieldName, String columnName, boolean encrypted, Field field, PersistentType persistentType, FieldConverter<Object, Object> fieldConverter, boolean embedded, boolean outgoing) {
        super(fieldName, columnName, encrypted, field, persistentType, fieldConverter);
        this.embedded = embedded;
        this.outgoing = outgoing;
    }

    public boolean isEmbedded() {
        return embedded;
    }

    public boolean isOutgoing() {
        return outgoing;
    }
}
