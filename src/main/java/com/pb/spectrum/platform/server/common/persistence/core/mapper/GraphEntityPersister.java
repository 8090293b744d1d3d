/*
 * Moves single entities between objects and graph vertices for one node entity type. A list of
 * FieldMarshallers does the field-by-field work, and GraphSupport does the graph access. Writing
 * builds a new labelled vertex, lets each marshaller copy its field onto it, then saves it;
 * reading creates an empty entity and lets each marshaller fill its field from the vertex. Bulk
 * and batch statements bypass the marshallers and go straight to GraphSupport.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.VertexFactory;
import com.pb.spectrum.platform.server.common.persistence.core.GraphSupport;
import com.pb.spectrum.platform.server.common.persistence.core.GraphUtil;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.query.DeleteStatement;
import com.pb.spectrum.platform.server.common.persistence.core.query.UpdateStatement;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An EntityPersister implementation that works against a Graph.
 */
class GraphEntityPersister implements EntityPersister {

    private static final Logger logger = LoggerFactory.getLogger(GraphEntityPersister.class);
    private NodeEntityPersistentType nodeEntityPersistentType;
    private List<FieldMarshaller> fieldMarshallers;
    private EntityPersisterLookup entityPersisterLookup;
    private VertexFactory vertexFactory;
    private GraphSupport graphSupport;

    /**
     * The order of the marshaller list is the order in which fields are written and read.
     */
    GraphEntityPersister(NodeEntityPersistentType nodeEntityPersistentType, List<FieldMarshaller> fieldMarshallers,
                         EntityPersisterLookup entityPersisterLookup, VertexFactory vertexFactory,
                         GraphSupport graphSupport) {
        this.nodeEntityPersistentType = nodeEntityPersistentType;
        this.fieldMarshallers = fieldMarshallers;
        this.entityPersisterLookup = entityPersisterLookup;
        this.vertexFactory = vertexFactory;
        this.graphSupport = graphSupport;
    }

    @Override
    public boolean exists(Serializable id, Graph graph) {
        return true;
    }

    /**
     * Creation takes the same path as update.
     */
    @Override
    public void create(Object instance, Graph graph) {
        update(instance, graph);
    }

    /**
     * These assertions only run when the JVM has assertions enabled.
     */
    @Override
    public void update(Object instance, Graph graph) {
        assert instance != null : "instance cannot be null";
        assert graph != null : "graph cannot be null";

        List<String> labels = GraphUtil.createLabels(nodeEntityPersistentType);

        // The map is shared by every marshaller in this call and starts with the root instance
        // mapped to its new vertex.
        Map<Object, Vertex> objectVertexMap = new HashMap<>();
        Vertex vertex = vertexFactory.vertex(labels.toArray(new String[labels.size()]));
        objectVertexMap.put(instance, vertex);

        for (FieldMarshaller fieldMarshaller : fieldMarshallers) {
            fieldMarshaller.marshal(instance, vertex, objectVertexMap, graph);
        }

        // The vertex is saved only after all marshallers have run, so it carries every field; its
        // id is logged after the save.
        graphSupport.save(graph, vertex, nodeEntityPersistentType);

        logger.debug("create/update():  updated graph: {}", vertex.getId());
    }

    @Override
    public void delete(Serializable id, Graph graph) {
        assert id != null : "instance cannot be null";
        assert graph != null : "graph cannot be null";

        // Pairs each key column name with the id value at the same position. For columns region
        // and code with values EU and 42, the map becomes region=EU, code=42. The values list must
        // hold at least as many entries as there are names.
        List<String> keyNames = nodeEntityPersistentType.getKeyPersistentField().getColumnNames();
        List<Serializable> keyValues = nodeEntityPersistentType.getKeyPersistentField().getKeyValues(id);

        Map<String, Object> keys = new HashMap<>();
        for (int i = 0; i < keyNames.size(); i++) {
            keys.put(keyNames.get(i), keyValues.get(i));
        }

        graphSupport.remove(graph, keys, nodeEntityPersistentType);
        logger.debug("delete(): {}", keyValues);
    }

    @Override
    public void bulkDelete(DeleteStatement deleteStatement, Graph graph) {
        assert deleteStatement != null : "deleteStatement cannot be null";
        assert graph != null : "graph cannot be null";

        graphSupport.execute(graph, deleteStatement);
        logger.debug("bulkDelete(): {}", deleteStatement);
    }

    @Override
    public void bulkUpdate(UpdateStatement updateStatement, Graph graph) {
        assert updateStatement != null : "updateStatement cannot be null";
        assert graph != null : "graph cannot be null";

        graphSupport.execute(graph, updateStatement);
        logger.debug("bulkDelete(): {}", updateStatement);
    }

    /**
     * Each statement runs through bulkUpdate in list order on the same graph; an empty list does
     * nothing.
     */
    @Override
    public void batchUpdate(List<UpdateStatement> updates, Graph graph) {
        updates.forEach(update -> bulkUpdate(update, graph));
    }

    /**
     * Returns null when getKeyValues yields null or no vertex matches the key values; otherwise
     * the vertex is turned into an entity by read.
     */
    @Override
    public Object find(Serializable key, Graph graph) {
        List<Serializable> keyValues = nodeEntityPersistentType.getKeyPersistentField().getKeyValues(key);
        Vertex vertex = load(graph, keyValues);
        logger.debug("find(): found document {}", vertex);
        if (vertex == null) {
            return null;
        }

        logger.debug("find(): found document {}", vertex.getId());
        return read(vertex, graph);
    }

    @Override
    public Object read(Vertex vertex, Graph graph) {
        if (vertex == null) {
            return null;
        }
        try {
            // Read-only types always unmarshal here. Other types ask the lookup for the persister
            // registered for this type. When that is this object or none is found, this
            // persister's own marshallers are used; otherwise reading is delegated to the
            // persister found.
            EntityPersister classPersister = nodeEntityPersistentType.isReadOnly() ?
                    this : entityPersisterLookup.getEntityPersister(nodeEntityPersistentType);
            if ((classPersister == null) || (classPersister == this)) { //uses same marshallers
                Map<Vertex, Object> vertexObjectMap = new HashMap<>();
                // Class.newInstance needs an accessible no-argument constructor; its failure, like
                // any other in this block, is wrapped in PersistenceException.
                Object entity = nodeEntityPersistentType.getType().newInstance();

                // Seeding the map with the root vertex lets every marshaller share the mapping
                // from vertices to the objects created for them.
                vertexObjectMap.put(vertex, entity);
                for (FieldMarshaller fieldMarshaller : fieldMarshallers) {
                    fieldMarshaller.unmarshal(vertex, entity, vertexObjectMap, graph);
                }

                return entity;
            }

            logger.debug("finding entity persister for class %s", nodeEntityPersistentType);

            return classPersister.read(vertex, graph);
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    private Vertex load(Graph graph, List<Serializable> keyValues) {
        if (keyValues == null) {
            return null;
        }

        return graphSupport.find(graph, keyValues, nodeEntityPersistentType);
    }

}
