/*
 * Creates, removes, finds and counts typed edges in a graph store between vertices that stand for
 * persistent entities. Each side is identified by an entity object, by a class and key, or by a
 * raw label plus one key property. Entity and class arguments are resolved through the persistent
 * type factory for the configured schema into a node entity type, which supplies the vertex label
 * and the key column names and values. The unrelate overloads and the two entity-to-entity relate
 * overloads build a match-then-merge or match-then-delete graph statement and run it as a command
 * through the graph executor. The two relate overloads that take a raw label instead load both
 * vertices from the provider's graph and save a new edge on it directly, while findRelated and
 * countRelated read through a graph query. Collaborators are held without checks, so whatever a
 * method uses must be set before it runs.
 */
package com.pb.spectrum.platform.server.common.persistence.core.relationship;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.RelationshipManager;
import com.pb.spectrum.api.persistence.RelationshipProperty;
import com.pb.spectrum.api.persistence.ResultSet;
import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.Edge;
import com.pb.spectrum.api.persistence.graph.EdgeFactory;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.VertexFactory;
import com.pb.spectrum.api.persistence.graph.VertexRef;
import com.pb.spectrum.api.persistence.graph.query.Criteria;
import com.pb.spectrum.api.persistence.graph.query.GraphResult;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;
import com.pb.spectrum.api.persistence.graph.query.GraphStatementBuilder;
import com.pb.spectrum.api.persistence.graph.query.Match;
import com.pb.spectrum.api.persistence.graph.query.Operands;
import com.pb.spectrum.api.persistence.graph.query.Operator;
import com.pb.spectrum.api.persistence.graph.query.Property;
import com.pb.spectrum.api.persistence.graph.spi.Command;
import com.pb.spectrum.api.persistence.graph.spi.GraphExecutor;
import com.pb.spectrum.platform.server.common.persistence.core.GraphUtil;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityPersister;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityPersisterFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.CompositeKeyPersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.KeyPersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentTypeFactory;
import com.pb.spectrum.platform.server.common.persistence.core.query.GraphQuery;
import com.pb.spectrum.platform.server.common.persistence.core.transaction.GraphCommand;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.pb.spectrum.api.persistence.graph.Direction.BOTH;
import static com.pb.spectrum.api.persistence.graph.query.Operands.field;
import static com.pb.spectrum.api.persistence.graph.query.Operands.value;
import static com.pb.spectrum.api.persistence.graph.query.Operators.and;
import static com.pb.spectrum.api.persistence.graph.query.Operators.eq;
import static com.pb.spectrum.api.persistence.graph.query.Results.alias;
import static com.pb.spectrum.api.persistence.graph.query.Results.count;

/**
 * Holds no per-call state; every field is either the schema name or a collaborator set through the
 * setters below. Every entity class it handles must map to a node entity type that has a key
 * field, otherwise the private helpers throw PersistenceException.
 */
public class RelationshipManagerImpl implements RelationshipManager {

    private static final Logger logger = LoggerFactory.getLogger(RelationshipManagerImpl.class);

    /**
     * Aliases used inside generated statements. In relate and unrelate, n0 is the source vertex,
     * n1 the target and n2 the edge. findRelated and countRelated bind the source to "from", the
     * edge to "relationship" and the related vertex to n0.
     */
    private static final String FROM_ALIAS = "n0";
    private static final String TO_ALIAS = "n1";
    private static final String EDGE_ALIAS = "n2";
    private static final String FROM_RELATIONSHIP_ALIAS = "from";
    private static final String RELATIONSHIP_ALIAS = "relationship";

    /**
     * Passed with each class to the persistent type factory whenever a persistent type is
     * resolved, and included in debug logs.
     */
    private String schema;
    private VertexFactory vertexFactory;
    private EdgeFactory edgeFactory;
    private GraphStatementBuilder graphStatementBuilder;
    private PersistentTypeFactory persistentTypeFactory;
    private GraphExecutor graphExecutor;
    private GraphProvider graphProvider;
    private EntityPersisterFactory entityPersisterFactory;

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public void setVertexFactory(VertexFactory vertexFactory) {
        this.vertexFactory = vertexFactory;
    }

    public void setEdgeFactory(EdgeFactory edgeFactory) {
        this.edgeFactory = edgeFactory;
    }

    public void setGraphStatementBuilder(GraphStatementBuilder graphStatementBuilder) {
        this.graphStatementBuilder = graphStatementBuilder;
    }

    public void setPersistentTypeFactory(PersistentTypeFactory persistentTypeFactory) {
        this.persistentTypeFactory = persistentTypeFactory;
    }

    public void setGraphExecutor(GraphExecutor graphExecutor) {
        this.graphExecutor = graphExecutor;
    }

    public void setGraphProvider(GraphProvider graphProvider) {
        this.graphProvider = graphProvider;
    }

    public void setEntityPersisterFactory(EntityPersisterFactory entityPersisterFactory) {
        this.entityPersisterFactory = entityPersisterFactory;
    }

    /**
     * Relates a source and a target given by class and key in one statement. Both vertices are
     * matched by label and by every key column, passed on through the builder's with step, and the
     * edge of the given type holding the relationship properties is merged between them. The
     * statement runs as a GraphCommand through the graph executor, so no vertex is loaded here and
     * nothing is returned about whether either vertex existed.
     */
    @Override
    public void relate(Class<?> fromType, Serializable fromKey, String type, Class<?> toType, Serializable toKey, RelationshipProperty... properties) {

        //============= SOURCE ==================

        //Create the from vertex
        VertexRef fromVertex = createVertex(fromType, fromKey);
        // Key filter for matching the source vertex: one equality per key column, paired by
        // position, so getKeyValues must return a value for each column in the same order. A
        // composite key with columns region and code and key values EU and 7 yields region = EU
        // and code = 7.
        List<Property> fromProperties = new ArrayList<>();

        NodeEntityPersistentType fromEntityType = getNodeEntityPersistentType(fromType);
        KeyPersistentField keyPersistentField = getKeyPersistentField(fromEntityType);

        List<String> propertyNames = keyPersistentField.getColumnNames();
        List<Serializable> propertyValues = keyPersistentField.getKeyValues(fromKey);
        // The loop bound is the column count, so a value list shorter than the column list throws
        // IndexOutOfBoundsException on get.
        for (int i = 0; i < keyPersistentField.getColumnNames().size(); i++) {
            fromProperties.add(Property.eq(propertyNames.get(i), propertyValues.get(i)));
        }

        //=========== DESTINATION =============

        //Create the to vertex
        VertexRef toVertex = createVertex(toType, toKey);
        List<Property> toProperties = new ArrayList<>();

        NodeEntityPersistentType toEntityType = getNodeEntityPersistentType(toType);
        // The local is reused for the target's key field; from here on it no longer refers to the
        // source key.
        keyPersistentField = getKeyPersistentField(toEntityType);

        propertyNames = keyPersistentField.getColumnNames();
        propertyValues = keyPersistentField.getKeyValues(toKey);
        for (int i = 0; i < keyPersistentField.getColumnNames().size(); i++) {
            toProperties.add(Property.eq(propertyNames.get(i), propertyValues.get(i)));
        }

        //============ Create Edge =============

        // Create edge
        List<Property> props = Arrays.stream(properties)
                .map(property -> Property.eq(property.getKey(), property.getValue()))
                .collect(Collectors.toList());

        // Relationship properties become equality properties on the edge; when none are passed,
        // the edge carries none. The refs from createVertex carry label and key properties, and
        // the match below takes their labels together with the key lists built above.
        Edge edge = edgeFactory.edge(type, fromVertex, toVertex, props.toArray(new Property[props.size()]));

        //============ Build Statement ============
        GraphStatement graphStatement = graphStatementBuilder
                .match(
                        Criteria.match(FROM_ALIAS, fromVertex.getLabels().toArray(new String[fromVertex.getLabels().size()]))
                                .vertexProperties(fromProperties.toArray(new Property[fromProperties.size()])),
                        Criteria.match(TO_ALIAS, toVertex.getLabels().toArray(new String[toVertex.getLabels().size()]))
                                .vertexProperties(toProperties.toArray(new Property[toProperties.size()]))
                ).
                with(
                        alias(FROM_ALIAS),
                        alias(TO_ALIAS)
                ).
                merge(FROM_ALIAS, EDGE_ALIAS, TO_ALIAS, edge);

        //Create the command
        Command command = new GraphCommand(graphStatement);
        //Execute
        graphExecutor.execute(command);

    }

    /**
     * Rejects null entities, reads each entity's key through its persistent type and delegates to
     * the class-and-key overload, so both entity classes must be node entity types with a key
     * field.
     */
    @Override
    public void relate(Object fromEntity, String type, Object toEntity, RelationshipProperty... properties) {

        if (fromEntity == null) {
            throw new IllegalArgumentException("fromEntity cannot be null");
        }

        if (toEntity == null) {
            throw new IllegalArgumentException("toEntity cannot be null");
        }

        // Guarded so that the string concatenation, which calls toString on both entities, only
        // runs at debug level.
        if (logger.isDebugEnabled()) {
            logger.debug("Relating entities: from " + fromEntity + " to " + toEntity + " named " + type + " for schema " + schema);
        }

        Class<?> fromType = fromEntity.getClass();
        Serializable fromKey = getKeyValue(fromEntity);

        Class<?> toType = toEntity.getClass();
        Serializable toKey = getKeyValue(toEntity);

        relate(fromType, fromKey, type, toType, toKey, properties);

    }

    /**
     * The source is given as a raw label and a single key property, the target as an entity. Both
     * vertices are first loaded from the provider's graph, and if either is not found the method
     * returns without creating anything or signalling it. The edge is then built from the loaded
     * vertices and saved on the graph, not through the graph executor. toEntity must be non-null
     * because its class is read without a check.
     */
    @Override
    public void relate(String fromLabel, String fromKeyName, Object fromKey, String type, Object toEntity, RelationshipProperty... properties) {
        Graph graph = graphProvider.getGraph();

        // find from vertex
        Vertex fromVertex = getVertexByLabel(fromLabel, fromKeyName, fromKey, graph);
        // A missing source ends the call quietly, and the caller cannot tell that no edge was
        // made.
        if (fromVertex == null) {
            return;
        }

        Class<?> toType = toEntity.getClass();
        Object toKey = getKeyValue(toEntity);

        // The target's label and key field come from its persistent type; the key-field lookup
        // matches each component when the key is composite.
        NodeEntityPersistentType persistentType = getNodeEntityPersistentType(toType);
        KeyPersistentField keyPersistentField = getKeyPersistentField(persistentType);
        String toLabel = GraphUtil.createLabel(persistentType);
        Vertex toVertex = getVertexByLabel(toLabel, keyPersistentField, toKey, graph);
        if (toVertex == null) {
            return;
        }

        // Create edge
        List<Property> props = Arrays.stream(properties)
                .map(property -> Property.eq(property.getKey(), property.getValue()))
                .collect(Collectors.toList());

        // Only the first vertex found for each side is used, because getVertex returns the first
        // result.
        Edge related = edgeFactory.edge(type, fromVertex, toVertex, props.toArray(new Property[props.size()]));
        graph.save(related);

    }

    /**
     * Mirror of the previous overload: the source is an entity resolved through its persistent
     * type and the target is a raw label plus key property. A missing vertex again ends the call
     * with nothing saved, and fromEntity must be non-null.
     */
    @Override
    public void relate(Object fromEntity, String type, String toLabel, String toKeyName, Object toKey, RelationshipProperty... properties) {
        Graph graph = graphProvider.getGraph();

        Class<?> fromType = fromEntity.getClass();
        Object fromKey = getKeyValue(fromEntity);

        NodeEntityPersistentType persistentType = getNodeEntityPersistentType(fromType);
        KeyPersistentField keyPersistentField = getKeyPersistentField(persistentType);
        String fromLabel = GraphUtil.createLabel(persistentType);
        Vertex fromVertex = getVertexByLabel(fromLabel, keyPersistentField, fromKey, graph);
        if (fromVertex == null) {
            return;
        }

        Vertex toVertex = getVertexByLabel(toLabel, toKeyName, toKey, graph);
        if (toVertex == null) {
            return;
        }

        // Create edge
        List<Property> props = Arrays.stream(properties)
                .map(property -> Property.eq(property.getKey(), property.getValue()))
                .collect(Collectors.toList());

        Edge related = edgeFactory.edge(type, fromVertex, toVertex, props.toArray(new Property[props.size()]));
        // Saved through the graph itself rather than wrapped in a GraphCommand, unlike the
        // statement-based overloads.
        graph.save(related);
    }

    /**
     * Removes edges of the given type that go outward from the source to the target, with both
     * vertices matched by label and full key. The statement passes false to delete for the edge
     * alias and runs as one GraphCommand, with no check here that either vertex exists.
     */
    @Override
    public void unrelate(Class<?> fromType, Serializable fromKey, String type, Class<?> toType, Serializable toKey) {
        //============= SOURCE ========================
        //Create the from vertex
        VertexRef fromVertex = createVertex(fromType, fromKey);

        //=========== DESTINATION ==============
        //Create the to vertex
        VertexRef toVertex = createVertex(toType, toKey);

        //============= Properties =====================
        List<Property> fromProperties = new ArrayList<Property>();

        // Built the same way as in relate: one equality per key column, paired by position with
        // the key values.
        NodeEntityPersistentType fromEntityType = getNodeEntityPersistentType(fromType);

        KeyPersistentField keyPersistentField = getKeyPersistentField(fromEntityType);

        List<String> propertyNames = keyPersistentField.getColumnNames();
        List<Serializable> propertyValues = keyPersistentField.getKeyValues(fromKey);
        for (int i = 0; i < keyPersistentField.getColumnNames().size(); i++) {
            fromProperties.add(Property.eq(propertyNames.get(i), propertyValues.get(i)));
        }

        // Target key filter. The statement below chains the source, an OUTGOING edge restricted to
        // the type, and the target into one match pattern.
        List<Property> toProperties = new ArrayList<Property>();

        NodeEntityPersistentType toEntityType = getNodeEntityPersistentType(toType);

        keyPersistentField = getKeyPersistentField(toEntityType);

        propertyNames = keyPersistentField.getColumnNames();
        propertyValues = keyPersistentField.getKeyValues(toKey);
        for (int i = 0; i < keyPersistentField.getColumnNames().size(); i++) {
            toProperties.add(Property.eq(propertyNames.get(i), propertyValues.get(i)));
        }

        //Build statement
        GraphStatement graphStatement = graphStatementBuilder
                .match(
                        Criteria.match(FROM_ALIAS, fromVertex.getLabels().toArray(new String[fromVertex.getLabels().size()]))
                                .vertexProperties(fromProperties.toArray(new Property[fromProperties.size()]))
                                .relatesTo(Direction.OUTGOING, EDGE_ALIAS, new String[]{type})
                                .vertex(TO_ALIAS, toVertex.getLabels().toArray(new String[toVertex.getLabels().size()]))
                                .vertexProperties(toProperties.toArray(new Property[toProperties.size()]))
                ).
                delete(false, alias(EDGE_ALIAS));

        //Create the command
        Command command = new GraphCommand(graphStatement);
        //Execute
        graphExecutor.execute(command);
    }

    /**
     * The source is given as a raw label and key property, the target as an entity. The target is
     * looked up first and then the source, and if either is missing no statement runs. Unlike the
     * class-based overload, the match uses Direction.BOTH, so an edge of this type in either
     * direction between the two vertices matches, and delete is passed true.
     */
    @Override
    public void unrelate(String fromLabel, String fromKeyName, Object fromKey, String type, Object toEntity) {
        Graph graph = graphProvider.getGraph();

        // to vertex
        Class<?> toType = toEntity.getClass();
        // Read through the target's persistent type; the same key field later supplies the
        // target's match properties.
        Serializable toKey = getKeyValue(toEntity);

        NodeEntityPersistentType persistentType = getNodeEntityPersistentType(toType);
        KeyPersistentField keyPersistentField = getKeyPersistentField(persistentType);
        String toLabel = GraphUtil.createLabel(persistentType);
        // Loaded only to confirm that the vertex exists and to take its labels; the match itself
        // filters by key again.
        Vertex toVertex = getVertexByLabel(toLabel, keyPersistentField, toKey, graph);
        if (toVertex == null) {
            return;
        }

        // Target key filter, one equality per key column in column order.
        List<Property> toProperties = new ArrayList<>();
        List<String> propertyNames = keyPersistentField.getColumnNames();
        List<Serializable> propertyValues = keyPersistentField.getKeyValues(toKey);
        for (int i = 0; i < keyPersistentField.getColumnNames().size(); i++) {
            toProperties.add(Property.eq(propertyNames.get(i), propertyValues.get(i)));
        }

        // from vertex
        Vertex fromVertex = getVertexByLabel(fromLabel, fromKeyName, fromKey, graph);
        if (fromVertex == null) {
            return;
        }
        List<Property> fromProperties = new ArrayList<>();
        // The raw-label side matches only on the single given property. For example, key name
        // accountId with key 42 gives accountId = 42.
        fromProperties.add(Property.eq(fromKeyName, fromKey));

        //Build statement
        GraphStatement graphStatement = graphStatementBuilder
                .match(
                        Criteria.match(FROM_ALIAS, fromVertex.getLabels().toArray(new String[fromVertex.getLabels().size()]))
                                .vertexProperties(fromProperties.toArray(new Property[fromProperties.size()]))
                                .relatesTo(Direction.BOTH, EDGE_ALIAS, new String[]{type})
                                .vertex(TO_ALIAS, toVertex.getLabels().toArray(new String[toVertex.getLabels().size()]))
                                .vertexProperties(toProperties.toArray(new Property[toProperties.size()]))
                ).
                        delete(true, alias(EDGE_ALIAS));

        //Create the command
        Command command = new GraphCommand(graphStatement);
        //Execute
        graphExecutor.execute(command);
    }

    /**
     * The source is an entity and the target a raw label plus key property. Otherwise it works
     * like the previous overload: both vertices must be found first, edges of the type are matched
     * in either direction, and delete receives true.
     */
    @Override
    public void unrelate(Object fromEntity, String type, String toLabel, String toKeyName, Object toKey) {
        Graph graph = graphProvider.getGraph();

        Class<?> fromType = fromEntity.getClass();
        Serializable fromKey = getKeyValue(fromEntity);

        NodeEntityPersistentType persistentType = getNodeEntityPersistentType(fromType);
        KeyPersistentField keyPersistentField = getKeyPersistentField(persistentType);
        String fromLabel = GraphUtil.createLabel(persistentType);
        Vertex fromVertex = getVertexByLabel(fromLabel, keyPersistentField, fromKey, graph);
        if (fromVertex == null) {
            return;
        }

        // The source filter is built from every key column, as in the class-based overloads.
        List<Property> fromProperties = new ArrayList<>();
        List<String> propertyNames = keyPersistentField.getColumnNames();
        List<Serializable> propertyValues = keyPersistentField.getKeyValues(fromKey);
        for (int i = 0; i < keyPersistentField.getColumnNames().size(); i++) {
            fromProperties.add(Property.eq(propertyNames.get(i), propertyValues.get(i)));
        }

        // to vertex
        Vertex toVertex = getVertexByLabel(toLabel, toKeyName, toKey, graph);
        if (toVertex == null) {
            return;
        }
        List<Property> toProperties = new ArrayList<>();
        // The target is matched only on its single given property.
        toProperties.add(Property.eq(toKeyName, toKey));


        //Build statement
        GraphStatement graphStatement = graphStatementBuilder
                .match(
                        Criteria.match(FROM_ALIAS, fromVertex.getLabels().toArray(new String[fromVertex.getLabels().size()]))
                                .vertexProperties(fromProperties.toArray(new Property[fromProperties.size()]))
                                .relatesTo(Direction.BOTH, EDGE_ALIAS, new String[]{type})
                                .vertex(TO_ALIAS, toVertex.getLabels().toArray(new String[toVertex.getLabels().size()]))
                                .vertexProperties(toProperties.toArray(new Property[toProperties.size()]))
                ).
                        delete(true, alias(EDGE_ALIAS));

        //Create the command
        Command command = new GraphCommand(graphStatement);
        //Execute
        graphExecutor.execute(command);
    }

    /**
     * Null-checked entity overload of the class-and-key unrelate, so only OUTGOING edges from
     * fromEntity to toEntity are matched.
     */
    @Override
    public void unrelate(Object fromEntity, String type, Object toEntity) {

        if (fromEntity == null) {
            throw new IllegalArgumentException("fromEntity cannot be null");
        }

        if (toEntity == null) {
            throw new IllegalArgumentException("toEntity cannot be null");
        }

        // Guarded so that toString on both entities is only called when debug logging is on.
        if (logger.isDebugEnabled()) {
            logger.debug("Relating entities: from " + fromEntity + " to " + toEntity + " named " + type + " for schema " + schema);
        }

        Class<?> fromType = fromEntity.getClass();
        Serializable fromKey = getKeyValue(fromEntity);

        Class<?> toType = toEntity.getClass();
        Serializable toKey = getKeyValue(toEntity);

        unrelate(fromType, fromKey, type, toType, toKey);
    }

    /**
     * Defaults to outgoing edges, so incoming edges of this type are left in place.
     */
    @Override
    public void unrelate(Object fromEntity, String type) {
        unrelate(fromEntity, type, Direction.OUTGOING);
    }

    /**
     * Removes every edge of the given type in the given direction from the entity's vertex,
     * whatever is at the other end, because the far vertex is bound with no label or properties.
     * entity and type must be non-null; direction is passed to relatesTo without a check.
     */
    @Override
    public void unrelate(Object entity, String type, Direction direction) {

        //Check for nulls
        if (entity == null) {
            throw new IllegalArgumentException("entity cannot be null");
        }

        if (type == null) {
            throw new IllegalArgumentException("type cannot be null");
        }

        Class<?> fromType = entity.getClass();
        Serializable fromKey = getKeyValue(entity);
        // The ref is used only for its labels; the key filter is rebuilt below.
        VertexRef fromVertex = createVertex(fromType, fromKey);

        NodeEntityPersistentType fromEntityType = getNodeEntityPersistentType(fromType);
        List<Property> properties = new ArrayList<>();

        KeyPersistentField keyPersistentField = getKeyPersistentField(fromEntityType);
        List<String> propertyNames = keyPersistentField.getColumnNames();
        List<Serializable> propertyValues = keyPersistentField.getKeyValues(fromKey);
        for (int i = 0; i < keyPersistentField.getColumnNames().size(); i++) {
            // One equality per key column, paired by position with the key values.
            properties.add(Property.eq(propertyNames.get(i), propertyValues.get(i)));
        }

        //Build statement
        GraphStatement graphStatement = graphStatementBuilder
                .match(
                        Criteria.match(FROM_ALIAS, fromVertex.getLabels().toArray(new String[fromVertex.getLabels().size()]))
                                .vertexProperties(properties.toArray(new Property[properties.size()]))
                                .relatesTo(direction, EDGE_ALIAS, type)
                                .vertex(TO_ALIAS)
                ).
                delete(false, alias(EDGE_ALIAS));

        //Create the command
        Command command = new GraphCommand(graphStatement);
        //Execute
        graphExecutor.execute(command);
    }

    /**
     * Removes every edge of the type, in either direction, that touches the vertex found by label
     * and key property. Returns without running anything if no such vertex exists.
     */
    @Override
    public void unrelate(String fromLabel, String fromKeyName, Object fromKey, String type) {
        Graph graph = graphProvider.getGraph();

        // from vertex
        Vertex fromVertex = getVertexByLabel(fromLabel, fromKeyName, fromKey, graph);
        // This lookup only guards against a missing vertex and supplies its labels; the delete
        // match filters by the key again.
        if (fromVertex == null) {
            return;
        }
        List<Property> fromProperties = new ArrayList<>();
        fromProperties.add(Property.eq(fromKeyName, fromKey));

        //Build statement
        GraphStatement graphStatement = graphStatementBuilder
                .match(
                        Criteria.match(FROM_ALIAS, fromVertex.getLabels().toArray(new String[fromVertex.getLabels().size()]))
                                .vertexProperties(fromProperties.toArray(new Property[fromProperties.size()]))
                                .relatesTo(Direction.BOTH, EDGE_ALIAS, new String[]{type})
                                .vertex(TO_ALIAS)
                ).
                        delete(true, alias(EDGE_ALIAS));

        //Create the command
        Command command = new GraphCommand(graphStatement);
        //Execute
        graphExecutor.execute(command);
    }

    /**
     * Null-checks the entity and type, reads the key through the entity's persistent type and
     * delegates to the class-and-key overload.
     */
    @Override
    public <T> ResultSet<T> findRelated(Object fromEntity, String type, Class<T> toType) {

        if (fromEntity == null) {
            throw new IllegalArgumentException("fromEntity cannot be null");
        }

        if (type == null) {
            throw new IllegalArgumentException("type cannot be null");
        }

        Class<?> fromType = fromEntity.getClass();
        Serializable fromKey = getKeyValue(fromEntity);

        return findRelated(fromType, fromKey, type, toType);
    }

    /**
     * Finds entities of toType reached by an outgoing edge of the given type from the source
     * vertex. The source is matched by its label and every key column, the target only by toType's
     * label, and the related vertex bound to n0 is the only value returned. A GraphQuery built
     * with an EntityPersister for toType's persistent type executes the statement and produces the
     * ResultSet. toType must resolve to a node entity type, or PersistenceException is thrown
     * before any query runs.
     */
    @Override
    public <T> ResultSet<T> findRelated(Class<?> fromType, Serializable fromKey, String type, Class<T> toType) {

        //Get the persistent type for the from type
        NodeEntityPersistentType fromEntityType = getNodeEntityPersistentType(fromType);
        String fromLabel = GraphUtil.createLabel(fromEntityType);

        //Get the persistent type for the to type
        NodeEntityPersistentType toEntityType = getNodeEntityPersistentType(toType);
        String toLabel = GraphUtil.createLabel(toEntityType);

        List<Property> properties = new ArrayList<>();

        // Key filter for the source vertex, one equality per key column in column order.
        KeyPersistentField keyPersistentField = getKeyPersistentField(fromEntityType);
        List<String> propertyNames = keyPersistentField.getColumnNames();
        List<Serializable> propertyValues = keyPersistentField.getKeyValues(fromKey);
        for (int i = 0; i < keyPersistentField.getColumnNames().size(); i++) {
            properties.add(Property.eq(propertyNames.get(i), propertyValues.get(i)));
        }

        GraphStatement graphStatement = graphStatementBuilder
                .match(
                        Criteria.match(FROM_RELATIONSHIP_ALIAS, fromLabel)
                                .vertexProperties(properties.toArray(new Property[properties.size()]))
                                .relatesTo(Direction.OUTGOING, RELATIONSHIP_ALIAS, type)
                                .vertex(FROM_ALIAS, toLabel)
                ).
                returnValue(alias(FROM_ALIAS));

        // The persister is created for the target type, to match the vertices returned under n0.
        EntityPersister entityPersister = entityPersisterFactory.create(toEntityType);

        Query<T> graphQuery = new GraphQuery<>(graphStatement, entityPersister, graphProvider);

        return graphQuery.execute();
    }

    /**
     * Counts edges of the type, in either direction, between the entity's vertex and vertices that
     * carry the given label. The label is used as given, not resolved through a persistent type.
     * entity must be non-null because its class is read directly.
     */
    @Override
    public long countRelated(Object entity, String type, String label) {
        //Get the persistent type for the entity type
        NodeEntityPersistentType entityType = getNodeEntityPersistentType(entity.getClass());
        String entityLabel = GraphUtil.createLabel(entityType);

        List<Property> properties = new ArrayList<>();
        KeyPersistentField keyPersistentField = getKeyPersistentField(entityType);
        List<String> propertyNames = keyPersistentField.getColumnNames();
        // getKeyValue resolves the same persistent type again to read the key.
        Serializable fromKey = getKeyValue(entity);
        List<Serializable> propertyValues = keyPersistentField.getKeyValues(fromKey);
        for (int i = 0; i < keyPersistentField.getColumnNames().size(); i++) {
            properties.add(Property.eq(propertyNames.get(i), propertyValues.get(i)));
        }

        // Unlike findRelated, the pattern uses BOTH, so edges pointing into the entity's vertex
        // are counted as well. The count is returned under the alias count.
        GraphStatement graphStatement = graphStatementBuilder
                .match(
                        Criteria.match(FROM_RELATIONSHIP_ALIAS, entityLabel)
                                .vertexProperties(properties.toArray(new Property[properties.size()]))
                                .relatesTo(BOTH, RELATIONSHIP_ALIAS, type)
                                .vertex(FROM_ALIAS, label)
                ).
                returnValue(count().as("count"));
        // Runs as a read on the provider's graph rather than as a command through the executor.
        Graph graph = graphProvider.getGraph();
        GraphResult graphResult = graph.query(graphStatement);
        // Reads the single value stored under count as a Long, which is unboxed into the long
        // return type.
        return graphResult.getOne("count", Long.class);
    }

    /**
     * Builds a vertex reference, not a loaded vertex, carrying the class's label and one equality
     * property per key column. The helpers throw PersistenceException if the class is not a node
     * entity type or has no key field.
     */
    private VertexRef createVertex(Class<?> type, Serializable key) {
        NodeEntityPersistentType persistentType = getNodeEntityPersistentType(type);
        KeyPersistentField keyPersistentField = getKeyPersistentField(persistentType);

        String label = GraphUtil.createLabel(persistentType);
        // The ref starts with only the label; the key properties are added one at a time below.
        VertexRef vertex = vertexFactory.ref(label);

        List<String> propertyNames = keyPersistentField.getColumnNames();
        List<Serializable> propertyValues = keyPersistentField.getKeyValues(key);
        for (int i = 0; i < keyPersistentField.getColumnNames().size(); i++) {
            vertex.properties(Property.eq(propertyNames.get(i), propertyValues.get(i)));
        }
        return vertex;
    }

    /**
     * Each relationship operation needs a key to identify vertices, so a type without one is
     * rejected with a PersistenceException that names the class.
     */
    private KeyPersistentField getKeyPersistentField(NodeEntityPersistentType persistentType) {
        KeyPersistentField keyPersistentField = persistentType.getKeyPersistentField();
        if (keyPersistentField == null) {
            throw new PersistenceException("Both entities must have @Id field when creating relationships: " + persistentType.getClassName());
        }
        return keyPersistentField;
    }

    /**
     * Resolves the instance's class to its node entity type and reads the key value from the
     * instance through the key field. Every entity-based overload gets its key this way.
     */
    private Serializable getKeyValue(Object instance) {
        NodeEntityPersistentType nodeEntityPersistentType = getNodeEntityPersistentType(instance.getClass());
        KeyPersistentField keyPersistentField = getKeyPersistentField(nodeEntityPersistentType);
        return keyPersistentField.get(instance);
    }

    /**
     * Looks up the class's persistent type for the configured schema. Only a node entity type is
     * accepted; any other kind, or a null result because instanceof is false for null, ends in
     * PersistenceException.
     */
    private NodeEntityPersistentType getNodeEntityPersistentType(Class<?> type) {
        PersistentType persistentType = persistentTypeFactory.create(schema, type);
        if (persistentType instanceof NodeEntityPersistentType) {
            return (NodeEntityPersistentType) persistentType;
        }
        throw new PersistenceException("Unable to find persistent type: " + type);
    }

    /**
     * Loads a vertex by label and entity key. For a single-column key the filter is one equality
     * on that column. For a composite key, keyValue is a key object whose component fields are
     * read by reflection and combined with and, so fields region and code become label.region =
     * key.region and label.code = key.code.
     */
    private Vertex getVertexByLabel(String label, KeyPersistentField key, Object keyValue, Graph graph) {
        Operator operator;
        if (!key.isComposite()) {
            operator = eq(field(label, key.getColumnName()), Operands.value(keyValue));
        } else {
            List<PersistentField> fields = ((CompositeKeyPersistentField) key).getPersistentFields();
            List<Operator> operators = new ArrayList<>();
            for (PersistentField field : fields) {
                try {
                    // Reads each component through its Field on keyValue, so the key object must
                    // hold every mapped field. Reflection access failures are wrapped in
                    // PersistenceException.
                    operators.add(eq(field(label, field.getColumnName()), Operands.value(field.getField().get(keyValue))));
                } catch (IllegalAccessException e) {
                    throw new PersistenceException(e);
                }
            }
            operator = and(operators.toArray(new Operator[operators.size()]));
        }

        return getVertex(label, operator, graph);
    }

    /**
     * Single-property lookup used by the raw-label overloads: key is a property name and keyValue
     * is compared by equality.
     */
    private Vertex getVertexByLabel(String label, String key, Object keyValue, Graph graph) {
        Operator operator = eq(field(label, key), value(keyValue));
        return getVertex(label, operator, graph);
    }

    /**
     * Runs a read query that uses the label as both alias and vertex label, filters with the
     * operator and returns that alias. Returns only the first vertex of the result, ignores any
     * further matches, and returns null when nothing matched.
     */
    private Vertex getVertex(String label, Operator operator, Graph graph) {
        Match match = graphStatementBuilder
                .match(
                        Criteria.match(label, label)
                ).where(operator);

        match.returnValue(
                alias(label)
        );
        // The cast requires the builder's Match to also be a GraphStatement; otherwise
        // ClassCastException is thrown here.
        GraphResult graphResult = graph.query((GraphStatement) match);
        List<Vertex> vertices = graphResult.get(label, Vertex.class);

        if (vertices.size() == 0) {
            return null;
        }
        return vertices.get(0);
    }
}
