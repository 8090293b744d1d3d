package com.pb.spectrum.platform.server.common.persistence.core;

import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.EdgeFactory;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.VertexRef;
import com.pb.spectrum.api.persistence.graph.query.Criteria;
import com.pb.spectrum.api.persistence.graph.query.Match;
import com.pb.spectrum.api.persistence.graph.query.Property;
import com.pb.spectrum.api.persistence.graph.query.Results;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.RelationshipField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.CollectionPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.query.DeleteStatement;
import com.pb.spectrum.platform.server.common.persistence.core.query.UpdateStatement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Saves, finds and removes the vertex trees of entities in a graph. A vertex-valued field (a
 * relationship, or an entity or DataBean value or element) is an edge named by its column; the far
 * vertices of embedded relationships, DataBeans and keyless entities belong to their owner.
 */
public class GraphSupport {

    /**
     * The alias of the root vertex. Path vertices are v0, v1... and path edges r0, r1...
     */
    private static final String ALIAS = "a";

    private GraphProvider graphProvider;
    private EdgeFactory edgeFactory;
    private GraphStatementFactory graphStatementFactory;

    public void setGraphProvider(GraphProvider graphProvider) {
        this.graphProvider = graphProvider;
    }

    public void setEdgeFactory(EdgeFactory edgeFactory) {
        this.edgeFactory = edgeFactory;
    }

    public void setGraphStatementFactory(GraphStatementFactory graphStatementFactory) {
        this.graphStatementFactory = graphStatementFactory;
    }

    /**
     * Saves the in-memory vertex tree the field marshallers built: a keyed entity already stored is
     * updated (what its last save attached is dropped first), anything else is created; then each
     * far vertex is saved the same way and joined by an edge. Each vertex is visited once.
     */
    public void save(Graph graph, Vertex vertex, NodeEntityPersistentType type) {
        // visited compares by identity, so equal but distinct vertices are each saved. edgeOwners
        // records which vertex first reached each edge.
        save(graph, vertex, type, Collections.newSetFromMap(new IdentityHashMap<>()), new HashMap<>());
    }

    /**
     * The stored vertex whose key columns hold the key values (paired by index), or null.
     */
    public Vertex find(Graph graph, List<Serializable> keyValues, NodeEntityPersistentType type) {
        // keyValues needs at least as many entries as there are key columns, in the same order.
        // Any extra values are ignored.
        List<String> columns = type.getKeyPersistentField().getColumnNames();
        Map<String, Object> keys = new LinkedHashMap<>();
        for (int i = 0; i < columns.size(); i++) {
            keys.put(columns.get(i), keyValues.get(i));
        }
        return find(graph, type, keys);
    }

    /**
     * Deletes the vertex with the given key column values, and the far vertices it owns.
     */
    public void remove(Graph graph, Map<String, Object> keys, NodeEntityPersistentType type) {
        // Owned far vertices go first, because the match that reaches them starts from this
        // vertex.
        dropAttached(graph, type, keys, type, Collections.emptyList());
        // The detach delete also takes the remaining edges, such as those pointing in from other
        // entities.
        graph.query(match(type, keys, Collections.emptyList()).delete(true, Results.alias(ALIAS)));
    }

    public void execute(Graph graph, DeleteStatement deleteStatement) {
        graph.query(graphStatementFactory.create(deleteStatement));
    }

    public void execute(Graph graph, UpdateStatement updateStatement) {
        graph.query(graphStatementFactory.create(updateStatement));
    }

    private void save(Graph graph, Vertex vertex, NodeEntityPersistentType type, Set<Vertex> visited,
                      Map<String, Vertex> edgeOwners) {
        // Marked first, so a cycle that leads back here does not save this vertex again.
        visited.add(vertex);
        // A keyless entity is never looked up, so it is always created anew.
        if (type.getKeyPersistentField() != null) {
            Map<String, Object> keys = new LinkedHashMap<>();
            for (String column : type.getKeyPersistentField().getColumnNames()) {
                keys.put(column, vertex.getProperty(column));
            }
            Vertex stored = find(graph, type, keys);
            if (stored != null) {
                // Dropping the old attachments first makes the new tree replace them instead of
                // adding to them.
                dropAttached(graph, type, keys, type, Collections.emptyList());
                // Taking the stored id makes graph.save update that vertex.
                vertex.setId(stored.getId());
            }
        }
        graph.save(vertex);
        // Edges come after the save because the edge key uses the ids of both ends.
        saveEdges(graph, vertex, type, visited, edgeOwners);
    }

    /**
     * Saves the far vertices of the type's edge fields and joins them to the vertex. One edge seen
     * from both its ends (an INCOMING field that maps another's OUTGOING one) is made once.
     */
    private void saveEdges(Graph graph, Vertex vertex, NodeEntityPersistentType type, Set<Vertex> visited,
                           Map<String, Vertex> edgeOwners) {
        for (PersistentField field : getEdgeFields(type, false)) {
            String column = field.getColumnName();
            Direction direction = getDirection(field);
            for (VertexRef vertexRef : vertex.getVertices(column, direction)) {
                Vertex far = (Vertex) vertexRef;
                // A far vertex already visited is not saved again, but the edge to it is still
                // made.
                if (!visited.contains(far)) {
                    PersistentType farType = getFarType(field, far);
                    if (isKeyedEntity(farType)) {
                        save(graph, far, (NodeEntityPersistentType) farType, visited, edgeOwners);
                    } else {
                        // Owned far vertices are always created. Their old copies were removed by
                        // the owner's dropAttached.
                        visited.add(far);
                        graph.save(far);
                        if (farType instanceof NodeEntityPersistentType) {
                            saveEdges(graph, far, (NodeEntityPersistentType) farType, visited, edgeOwners);
                        }
                    }
                }
                Vertex from = direction == Direction.OUTGOING ? vertex : far;
                Vertex to = direction == Direction.OUTGOING ? far : vertex;
                // Example key: LIVES_AT:12:40 for an edge from vertex 12 to vertex 40. It is the
                // same whichever end's field reaches the edge.
                Vertex owner = edgeOwners.putIfAbsent(column + ':' + from.getId() + ':' + to.getId(), vertex);
                // Only the vertex that reached an edge first saves it, so the other end's field
                // skips it.
                if (owner == null || owner == vertex) {
                    graph.save(edgeFactory.edge(column, from, to));
                }
            }
        }
    }

    /**
     * Drops what the edge fields of type (reached from the root vertex along path) attached: the
     * far vertices owned (embedded relationships, DataBeans, keyless entities; what they own first)
     * and, at the root, the edges to referenced keyed entities.
     */
    private void dropAttached(Graph graph, NodeEntityPersistentType rootType, Map<String, Object> keys,
                              NodeEntityPersistentType type, List<PersistentField> path) {
        // Child types' fields are included because the stored vertex may be of a subtype.
        for (PersistentField field : getEdgeFields(type, true)) {
            List<PersistentField> farPath = new ArrayList<>(path);
            farPath.add(field);
            PersistentType farType = getValueType(field);
            // Embedded keyed entities are owned, so they are deleted like keyless ones.
            boolean embedded = field instanceof RelationshipField && ((RelationshipField) field).isEmbedded();
            if (embedded || !isKeyedEntity(farType)) {
                // Deeper only while stored vertices are there, so recursive types end with the data.
                if (farType instanceof NodeEntityPersistentType && exists(graph, match(rootType, keys, farPath))) {
                    dropAttached(graph, rootType, keys, (NodeEntityPersistentType) farType, farPath);
                }
                // Detach-deletes the deepest vertex of farPath, v(path size). At the root the path
                // is empty, so this is v0.
                graph.query(match(rootType, keys, farPath).delete(true, Results.alias("v" + path.size())));
            } else if (path.isEmpty()) {
                // Only edge r0 is deleted, without detaching, so the referenced keyed entity stays
                // stored. Below the root, the owner's detach delete takes such edges.
                graph.query(match(rootType, keys, farPath).delete(false, Results.alias("r0")));
            }
        }
    }

    private Vertex find(Graph graph, NodeEntityPersistentType type, Map<String, Object> keys) {
        return graph.query(match(type, keys, Collections.emptyList()).returnValue(Results.alias(ALIAS)))
                .getOne(ALIAS, Vertex.class);
    }

    private boolean exists(Graph graph, Match match) {
        Number count = graph.query(match.returnValue(Results.count())).getOne("count", Number.class);
        // No count row counts as nothing there.
        return count != null && count.longValue() > 0;
    }

    /**
     * The key match: the vertex "a" with the type's own label and the key column values, then
     * along path each edge "r0", "r1"... to the vertex "v0", "v1"...
     */
    private Match match(NodeEntityPersistentType type, Map<String, Object> keys, List<PersistentField> path) {
        List<Property> properties = new ArrayList<>();
        keys.forEach((column, value) -> properties.add(Property.eq(column, GraphStatementFactory.toGraphValue(value))));
        Criteria criteria = Criteria.match(ALIAS, GraphUtil.createLabel(type))
                .vertexProperties(properties.toArray(new Property[properties.size()]));
        for (int i = 0; i < path.size(); i++) {
            // Each step takes its field's direction, so INCOMING fields are matched backwards.
            criteria.relatesTo(getDirection(path.get(i)), "r" + i, path.get(i).getColumnName()).vertex("v" + i);
        }
        return graphProvider.getGraphStatementBuilder().match(criteria);
    }

    /**
     * The vertex-valued fields of the type (with its child types' too when asked), one per column
     * and direction.
     */
    private static List<PersistentField> getEdgeFields(NodeEntityPersistentType type, boolean withChildTypes) {
        List<NodeEntityPersistentType> types = new ArrayList<>();
        types.add(type);
        if (withChildTypes) {
            types.addAll(type.getChildTypesRecursive());
        }
        Map<String, PersistentField> fields = new LinkedHashMap<>();
        for (NodeEntityPersistentType current : types) {
            for (PersistentField field : current.getFields()) {
                PersistentType valueType = getValueType(field);
                if (field instanceof RelationshipField || (valueType != null
                        && (NodeEntityPersistentType.TYPE_NAME.equals(valueType.getName())
                        || "dataBeanType".equals(valueType.getName())))) {
                    // The first field wins per column and direction, so a child type's field on
                    // the same column adds no second pass.
                    fields.putIfAbsent(field.getColumnName() + ':' + getDirection(field), field);
                }
            }
        }
        return new ArrayList<>(fields.values());
    }

    /**
     * The field's type, or its element type for a collection.
     */
    private static PersistentType getValueType(PersistentField field) {
        PersistentType type = field.getPersistentType();
        // This is why a collection of entities or DataBeans counts as an edge field.
        return type instanceof CollectionPersistentType ? ((CollectionPersistentType) type).getValueType() : type;
    }

    /**
     * The field's (element) type, or the most specific of its child types labelling the far vertex.
     */
    private static PersistentType getFarType(PersistentField field, VertexRef far) {
        PersistentType type = getValueType(field);
        if (type instanceof NodeEntityPersistentType) {
            for (NodeEntityPersistentType childType : ((NodeEntityPersistentType) type).getChildTypesRecursive()) {
                // Child types are tried in getChildTypesRecursive order, and the first label the
                // vertex carries wins.
                if (far.getLabels().contains(GraphUtil.createLabel(childType))) {
                    return childType;
                }
            }
        }
        return type;
    }

    private static boolean isKeyedEntity(PersistentType type) {
        return type instanceof NodeEntityPersistentType
                && ((NodeEntityPersistentType) type).getKeyPersistentField() != null;
    }

    private static Direction getDirection(PersistentField field) {
        // Only a relationship field that is not outgoing is INCOMING. All other vertex-valued
        // fields are OUTGOING.
        return field instanceof RelationshipField && !((RelationshipField) field).isOutgoing()
                ? Direction.INCOMING : Direction.OUTGOING;
    }
}
