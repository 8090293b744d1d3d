/*
 * Builds a GraphEntityMapper for an entity class from collaborators injected through setters
 * before use. Each call resolves the class into node-entity metadata and creates a persister for
 * that metadata. It then passes both, with the shared schema generator, statement factory, graph
 * provider and marshaller factory, into a new mapper. Nothing is cached, so every call yields a
 * separate mapper and persister.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper;

import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.persistence.graph.spi.GraphTransactionFactory;
import com.pb.spectrum.platform.server.common.persistence.core.GraphStatementFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentTypeFactory;
import com.pb.spectrum.platform.server.common.persistence.core.schema.SchemaGenerator;

/**
 * An EntityMapperFactory for the GraphEntityMapper implementation.
 */
public class GraphEntityMapperFactory implements EntityMapperFactory {

    private PersistentTypeFactory persistentTypeFactory;
    private EntityPersisterFactory entityPersisterFactory;
    private SchemaGenerator schemaGenerator;
    private GraphStatementFactory graphStatementFactory;
    private GraphTransactionFactory transactionFactory;
    private GraphProvider graphProvider;
    private TypeMarshallerFactory typeMarshallerFactory;

    public void setPersistentTypeFactory(PersistentTypeFactory persistentTypeFactory) {
        this.persistentTypeFactory = persistentTypeFactory;
    }

    public void setEntityPersisterFactory(EntityPersisterFactory entityPersisterFactory) {
        this.entityPersisterFactory = entityPersisterFactory;
    }

    public void setSchemaGenerator(SchemaGenerator schemaGenerator) {
        this.schemaGenerator = schemaGenerator;
    }

    public void setTransactionFactory(GraphTransactionFactory transactionFactory) {
        this.transactionFactory = transactionFactory;
    }

    public void setGraphStatementFactory(GraphStatementFactory graphStatementFactory) {
        this.graphStatementFactory = graphStatementFactory;
    }

    public void setGraphProvider(GraphProvider graphProvider) {
        this.graphProvider = graphProvider;
    }

    public void setTypeMarshallerFactory(TypeMarshallerFactory typeMarshallerFactory) {
        this.typeMarshallerFactory = typeMarshallerFactory;
    }

    /**
     * The cast expects the persistent type factory to return a NodeEntityPersistentType for this
     * class; any other subtype fails with ClassCastException. A null result becomes an
     * IllegalArgumentException rather than a MapperValidationException.
     */
    @Override
    public EntityMapper createEntityMapper(String schema, Class entityClass) throws MapperValidationException {
        NodeEntityPersistentType nodeEntityPersistentType = (NodeEntityPersistentType) persistentTypeFactory
                .create(schema, entityClass);
        if (nodeEntityPersistentType == null) {
            throw new IllegalArgumentException("Unable to create PersistentType for type: " + entityClass);
        }

        // The persister is built from the same metadata object the mapper keeps, so both agree on
        // schema, type name and key field.
        EntityPersister entityPersister = entityPersisterFactory.create(nodeEntityPersistentType);
        return new GraphEntityMapper(schemaGenerator, nodeEntityPersistentType, entityPersister,
                graphStatementFactory, graphProvider, typeMarshallerFactory);

    }
}
