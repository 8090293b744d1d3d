package com.pb.spectrum.platform.server.common.persistence.core.mapper;

import com.pb.spectrum.api.persistence.graph.VertexFactory;
import com.pb.spectrum.platform.server.common.persistence.core.GraphSupport;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes GraphEntityPersisters and answers, for each type, the first one made for it.
 */
public class GraphEntityPersisterFactory implements EntityPersisterFactory, EntityPersisterLookup {

    /**
     * First persister made per type, keyed by schema and class name, so that a type made again
     * still finds it.
     */
    private final Map<String, EntityPersister> entityPersisters = new ConcurrentHashMap<>();

    /**
     * Set through the setters below before create is called; create hands all three to each new
     * persister.
     */
    private FieldMarshallerFactory fieldMarshallerFactory;
    private VertexFactory vertexFactory;
    private GraphSupport graphSupport;

    public void setFieldMarshallerFactory(FieldMarshallerFactory fieldMarshallerFactory) {
        this.fieldMarshallerFactory = fieldMarshallerFactory;
    }

    public void setVertexFactory(VertexFactory vertexFactory) {
        this.vertexFactory = vertexFactory;
    }

    public void setGraphSupport(GraphSupport graphSupport) {
        this.graphSupport = graphSupport;
    }

    /**
     * A new persister on each call: the key field's marshaller first, then one per field.
     */
    @Override
    public EntityPersister create(NodeEntityPersistentType nodeEntityPersistentType) {
        List<FieldMarshaller> fieldMarshallers = new ArrayList<>();
        // A type without a key field gets only its field marshallers, so the key is never written.
        if (nodeEntityPersistentType.getKeyPersistentField() != null) {
            fieldMarshallers.add(fieldMarshallerFactory.createFieldMarshaller(
                    nodeEntityPersistentType.getKeyPersistentField()));
        }
        for (PersistentField persistentField : nodeEntityPersistentType.getFields()) {
            fieldMarshallers.add(fieldMarshallerFactory.createFieldMarshaller(persistentField));
        }

        // The factory passes itself in, so a persister can find persisters of other types through
        // getEntityPersister.
        EntityPersister entityPersister = new GraphEntityPersister(nodeEntityPersistentType, fieldMarshallers,
                this, vertexFactory, graphSupport);
        // putIfAbsent means a later create for the same schema and class returns its own new
        // persister, but lookups keep answering the first one.
        entityPersisters.putIfAbsent(key(nodeEntityPersistentType), entityPersister);
        return entityPersister;
    }

    /**
     * The first persister made for the type, or null when none was.
     */
    @Override
    public EntityPersister getEntityPersister(NodeEntityPersistentType nodeEntityPersistentType) {
        return entityPersisters.get(key(nodeEntityPersistentType));
    }

    private static String key(NodeEntityPersistentType nodeEntityPersistentType) {
        // Schema "a" and class "x.A" give the key "a:x.A"; the same class under another schema is
        // a separate entry.
        return nodeEntityPersistentType.getSchema() + ':' + nodeEntityPersistentType.getClassName();
    }
}
