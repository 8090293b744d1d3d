/*
 * Implements EntityMapper for one node entity type on top of a graph store. Each command factory
 * method first confirms through SchemaGenerator that the type is registered in the given schema,
 * then wraps the shared EntityPersister in the matching save, delete or bulk command; these
 * methods do not access the graph themselves. Select queries are translated into GraphStatements
 * by GraphStatementFactory and run against the GraphProvider. Direct lookups fetch the provider's
 * graph on each call and hand it to the persister. Key listing runs its own match query and, for
 * composite keys, rebuilds entities from result rows to extract their keys.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper;

import com.pb.spectrum.api.persistence.AggregateResult;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.Edge;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.VertexRef;
import com.pb.spectrum.api.persistence.graph.query.Criteria;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;
import com.pb.spectrum.api.persistence.graph.query.Property;
import com.pb.spectrum.api.persistence.graph.query.Result;
import com.pb.spectrum.api.persistence.graph.query.Results;
import com.pb.spectrum.api.persistence.graph.spi.Command;
import com.pb.spectrum.api.persistence.query.AggregateSelect;
import com.pb.spectrum.platform.server.common.persistence.core.GraphStatementFactory;
import com.pb.spectrum.platform.server.common.persistence.core.GraphUtil;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.query.AggregateSelectStatement;
import com.pb.spectrum.platform.server.common.persistence.core.query.DeleteStatement;
import com.pb.spectrum.platform.server.common.persistence.core.query.GraphAggregateQuery;
import com.pb.spectrum.platform.server.common.persistence.core.query.GraphQuery;
import com.pb.spectrum.platform.server.common.persistence.core.query.SelectStatement;
import com.pb.spectrum.platform.server.common.persistence.core.query.UpdateStatement;
import com.pb.spectrum.platform.server.common.persistence.core.schema.SchemaGenerator;
import com.pb.spectrum.platform.server.common.persistence.core.transaction.BatchUpdateCommand;
import com.pb.spectrum.platform.server.common.persistence.core.transaction.BulkDeleteCommand;
import com.pb.spectrum.platform.server.common.persistence.core.transaction.BulkUpdateCommand;
import com.pb.spectrum.platform.server.common.persistence.core.transaction.DeleteCommand;
import com.pb.spectrum.platform.server.common.persistence.core.transaction.SaveCommand;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * An EntityMapper implementation that treats entities in a graph.
 */
class GraphEntityMapper implements EntityMapper {

    /**
     * Alias bound to the matched node in the key-listing query; createResultMap strips it from
     * result column names again.
     */
    private static final String ALIAS = "a";

    private SchemaGenerator schemaGenerator;
    private NodeEntityPersistentType nodeEntityPersistentType;
    private EntityPersister entityPersister;
    private GraphStatementFactory graphStatementFactory;
    private TypeMarshallerFactory typeMarshallerFactory;

    private GraphProvider graphProvider;

    GraphEntityMapper(SchemaGenerator schemaGenerator, NodeEntityPersistentType nodeEntityPersistentType,
                      EntityPersister entityPersister, GraphStatementFactory graphStatementFactory,
                      GraphProvider graphProvider, TypeMarshallerFactory typeMarshallerFactory) {
        this.schemaGenerator = schemaGenerator;
        this.nodeEntityPersistentType = nodeEntityPersistentType;
        this.entityPersister = entityPersister;
        this.graphStatementFactory = graphStatementFactory;
        this.graphProvider = graphProvider;
        this.typeMarshallerFactory = typeMarshallerFactory;
    }

    /**
     * Only the registration check happens here; the entity is handed to the returned SaveCommand
     * together with the metadata and persister.
     */
    @Override
    public Command createPersistCommand(String schema, Object entity) throws PersistenceException {
        checkTypeExists(schema);
        return new SaveCommand(nodeEntityPersistentType, entityPersister, entity);
    }

    @Override
    public Command createRemoveCommand(String schema, Class entityClass, Serializable id) throws PersistenceException {
        checkTypeExists(schema);
        return new DeleteCommand(entityPersister, id);
    }

    /**
     * The bulk delete and both update variants keep the same order: registration check first, then
     * a command holding the statement or statements and the persister.
     */
    @Override
    public Command createRemoveCommand(String schema, DeleteStatement deleteStatement) throws PersistenceException {
        checkTypeExists(schema);
        return new BulkDeleteCommand(deleteStatement, entityPersister);
    }

    @Override
    public Command createUpdateCommand(String schema, UpdateStatement updateStatement) throws PersistenceException {
        checkTypeExists(schema);
        return new BulkUpdateCommand(updateStatement, entityPersister);
    }

    @Override
    public Command createUpdateCommand(String schema, List<UpdateStatement> updates) throws PersistenceException {
        checkTypeExists(schema);
        return new BatchUpdateCommand(updates, entityPersister);
    }

    /**
     * The schema check uses the schema carried by the select statement, not this type's own
     * schema. Aggregate selects become a GraphAggregateQuery, which gets no persister and yields
     * AggregateResult rows; any other select becomes a GraphQuery that is given the persister. The
     * unchecked casts depend on the caller's T matching what each query type returns.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> Query<T> createQuery(SelectStatement select) throws PersistenceException {
        checkTypeExists(select.getSchema());
        if (select instanceof AggregateSelectStatement) {
            AggregateSelectStatement aggregateSelect = (AggregateSelectStatement) select;
            GraphStatement graphStatement = graphStatementFactory.create((AggregateSelect) aggregateSelect);
            return (Query<T>) new GraphAggregateQuery<>(graphStatement, graphProvider);
        } else {
            GraphStatement graphStatement = graphStatementFactory.create(select);
            return new GraphQuery(graphStatement, entityPersister, graphProvider);
        }
    }

    /**
     * The statement is used as given, with no schema registration check and no translation through
     * GraphStatementFactory.
     */
    @Override
    public <T> Query<T> createQuery(GraphStatement graphStatement) throws PersistenceException {
        return new GraphQuery(graphStatement, entityPersister, graphProvider);
    }

    /**
     * Checks registration against this type's own schema, then reads from whatever graph the
     * provider returns at call time. The persister returns null when no vertex matches.
     */
    @Override
    public Object find(Serializable id) {
        checkTypeExists(nodeEntityPersistentType.getSchema());

        Graph graph = graphProvider.getGraph();
        return entityPersister.find(id, graph);
    }

    /**
     * Matches every node carrying this type's label and returns only its key columns, one field
     * per column bound to ALIAS, then turns each row into a key. For a single-column key the raw
     * value is used; for a composite key the values are rebuilt through the entity's unmarshaller,
     * so the result holds key objects.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <K> Collection<K> listKeys() throws PersistenceException {
        List<String> fieldNames = nodeEntityPersistentType.getKeyPersistentField().getColumnNames();
        // The label combines schema and type name, built the same way as the label of the wrapper
        // vertex in getCompositeKeys.
        String label = GraphUtil.createLabel(nodeEntityPersistentType.getSchema(),
                nodeEntityPersistentType.getTypeName());

        final Result[] results = fieldNames.stream().map(name -> Results.field(ALIAS, name)).toArray(Result[]::new);
        GraphStatement graphStatement = graphProvider.getGraphStatementBuilder().match(Criteria.match(ALIAS, label))
                .returnValue(results);

        GraphAggregateQuery<K> query = new GraphAggregateQuery<>(graphStatement, graphProvider);
        // All rows are loaded into a list before conversion.
        List<AggregateResult> queryResults = query.execute().asList();

        // In both branches the returned collection keeps the order of the query rows, and an empty
        // match gives an empty collection.
        if (nodeEntityPersistentType.getKeyPersistentField().isComposite()) {
            return (Collection<K>) getCompositeKeys(queryResults);
        }

        return (Collection<K>) getPrimitiveKeys(queryResults);
    }

    @Override
    public NodeEntityPersistentType getPersistentType() {
        return nodeEntityPersistentType;
    }

    @Override
    public <T> T read(Vertex vertex) {
        Graph graph = graphProvider.getGraph();
        return (T) entityPersister.read(vertex, graph);
    }

    /**
     * Throws an unchecked PersistenceException naming the type, so an unregistered type fails when
     * a command or query is built, before it can run.
     */
    private void checkTypeExists(String schema) {
        if (!schemaGenerator.typeExists(schema, nodeEntityPersistentType)) {
            throw new PersistenceException(
                    "Type has not been registered with schema: " + nodeEntityPersistentType.getTypeName());
        }
    }

    /**
     * Takes the value of the first key each row reports, which assumes exactly one field per row;
     * a row with no fields would make next() throw NoSuchElementException.
     */
    private Collection<Object> getPrimitiveKeys(List<AggregateResult> queryResults) {
        return queryResults.stream()
                .map(r -> r.get(r.keys().iterator().next()))
                .collect(Collectors.toList());
    }

    /**
     * For each row, the column map is wrapped in a minimal Vertex, unmarshalled into a full
     * entity, and the key field is read back from that entity. Any failure, including one from the
     * unmarshaller, is rethrown as PersistenceException with the cause attached.
     */
    private Collection<Object> getCompositeKeys(List<AggregateResult> queryResults) {
        try {
            Collection<Object> keys = new ArrayList<>();
            for (AggregateResult currentResult : queryResults) {
                // Stripping the alias gives the wrapper's properties plain column names rather
                // than alias-qualified ones.
                final Map<String, Object> resultMap = createResultMap(currentResult, true);

                // read-only vertex view over the query result, used only to unmarshal the key fields
                Vertex resultElementWrapper = new Vertex() {
                    // Reports the single label of this entity type, built like the match label in
                    // listKeys.
                    @Override
                    public Set<String> getLabels() {
                        return new HashSet<>(Arrays.asList(GraphUtil
                                .createLabel(nodeEntityPersistentType.getSchema(),
                                        nodeEntityPersistentType.getTypeName())));
                    }

                    // No graph node backs this view, so the id is null and every setter and label
                    // mutator does nothing.
                    @Override
                    public Long getId() {
                        return null;
                    }

                    public void setId(Long id) {
                    }

                    public Map<String, Object> getProperties() {
                        return resultMap;
                    }

                    public void setProperties(Map<String, Object> properties) {

                    }

                    @Override
                    public Object getProperty(String key) {
                        return resultMap.get(key);
                    }

                    @Override
                    public void setProperty(String key, Object value) {
                    }

                    public void removeProperty(String key) {
                    }

                    public boolean isRef() {
                        return false;
                    }

                    public void addLabel(String label) {
                    }

                    // Relationship lookups return empty or null, because the rows carry only key
                    // columns and no connected vertices.
                    public Iterable<VertexRef> getVertices(Direction direction) {
                        return Collections.emptyList();
                    }

                    @Override
                    public Iterable<VertexRef> getVertices(String type, Direction direction) {
                        return Collections.emptyList();
                    }

                    public VertexRef getVertex(String type, Direction direction) {
                        return null;
                    }

                    public Iterable<Edge> getEdges(Direction direction) {
                        return Collections.emptyList();
                    }

                    @Override
                    public Iterable<Edge> getEdges(String type, Direction direction) {
                        return Collections.emptyList();
                    }

                    @Override
                    public Edge addEdge(String type, Direction direction, VertexRef vertex) {
                        return null;
                    }

                    public Edge addEdge(String type, Direction direction, Map<String, Object> properties,
                                        VertexRef vertex) {
                        return null;
                    }

                    // Returns itself unchanged and ignores the property arguments.
                    @Override
                    public Vertex properties(Property... properties) {
                        return this;
                    }
                };

                // A new marshaller is created for every row, and each row gets its own empty
                // HashMap.
                TypeMarshaller unmarshaller = typeMarshallerFactory.create(nodeEntityPersistentType);
                Object item = unmarshaller.unmarshal(resultElementWrapper, new HashMap<>(), graphProvider
                        .getGraph());
                // Only the key field value of the rebuilt entity is kept; the entity itself is
                // discarded.
                keys.add(nodeEntityPersistentType.getKeyPersistentField().get(item));
            }

            return keys;
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Copies every column of one row into a new map. With stripAlias set, any key containing the
     * alias text loses its first ALIAS.length()+1 characters; a.id becomes id, dropping the alias
     * and its one-character separator.
     */
    private Map<String, Object> createResultMap(AggregateResult currentResult, boolean stripAlias) {
        Map<String, Object> resultMap = new HashMap<>();
        for (String key : currentResult.keys()) {
            Object value = currentResult.get(key);
            if (stripAlias && key.indexOf(ALIAS) >= 0) {
                key = key.substring(ALIAS.length() + 1);
            }

            resultMap.put(key, value);
        }

        return resultMap;
    }

}
