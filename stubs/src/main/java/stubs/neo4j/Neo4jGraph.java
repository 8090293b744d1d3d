/*
 * Stand-in for the host server's graph provider: an embedded Neo4j database; not the real provider.
 */
package stubs.neo4j;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.graph.Edge;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.VertexRef;
import com.pb.spectrum.api.persistence.graph.query.GraphResult;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * The graph of one transaction, or (without one) a graph that runs each call in its own
 * transaction and commits it. Values read come back as Java values: nodes as stored vertices,
 * integers as Long, floats as Double, arrays as lists.
 */
public class Neo4jGraph implements Graph {

    private final Neo4jGraphProvider provider;
    private final Transaction transaction;

    Neo4jGraph(Neo4jGraphProvider provider, Transaction transaction) {
        this.provider = provider;
        this.transaction = transaction;
    }

    @Override
    public void save(Vertex vertex) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("props", toProperties(vertex.getProperties()));
        StringBuilder labels = new StringBuilder();
        for (String label : vertex.getLabels()) {
            labels.append(":").append(quote(label));
        }
        if (vertex.getId() == null) {
            Object id = single("CREATE (n" + labels + " $props) RETURN id(n) AS id", parameters);
            vertex.setId((Long) id);
        } else {
            parameters.put("id", vertex.getId());
            String text = "MATCH (n) WHERE id(n) = $id SET n = $props"
                    + (labels.length() == 0 ? "" : " SET n" + labels) + " RETURN id(n) AS id";
            if (single(text, parameters) == null) {
                throw new PersistenceException("No stored vertex has the id " + vertex.getId());
            }
        }
    }

    @Override
    public void save(Edge edge) {
        Long from = storedId(edge.getFrom());
        Long to = storedId(edge.getTo());
        if (from == null || to == null) {
            throw new PersistenceException("An edge must join two stored vertices: " + edge);
        }
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("from", from);
        parameters.put("to", to);
        parameters.put("props", toProperties(edge.getProperties()));
        String text = "MATCH (a), (b) WHERE id(a) = $from AND id(b) = $to CREATE (a)-[e:" + quote(edge.getType())
                + " $props]->(b) RETURN id(e) AS id";
        if (single(text, parameters) == null) {
            throw new PersistenceException("An edge must join two stored vertices: " + edge);
        }
    }

    @Override
    public GraphResult query(GraphStatement statement) {
        Map<String, Object> parameters = new HashMap<>();
        for (Map.Entry<String, Object> entry : statement.getParameters().entrySet()) {
            parameters.put(entry.getKey(), toParameter(entry.getValue()));
        }
        return new GraphResult(run(transaction -> rows(transaction, statement.getText(), parameters)));
    }

    private Object single(String text, Map<String, Object> parameters) {
        List<Map<String, Object>> rows = run(transaction -> rows(transaction, text, parameters));
        return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
    }

    private List<Map<String, Object>> rows(Transaction transaction, String text, Map<String, Object> parameters) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Result result = transaction.execute(text, parameters)) {
            List<String> columns = result.columns();
            while (result.hasNext()) {
                Map<String, Object> row = result.next();
                Map<String, Object> values = new LinkedHashMap<>();
                for (String column : columns) {
                    values.put(column, toJava(row.get(column)));
                }
                rows.add(values);
            }
        }
        return rows;
    }

    private <T> T run(Function<Transaction, T> work) {
        if (transaction != null) {
            return work.apply(transaction);
        }
        try (Transaction own = provider.getDatabase().beginTx()) {
            T result = work.apply(own);
            own.commit();
            return result;
        }
    }

    private static Long storedId(VertexRef vertex) {
        return vertex instanceof Vertex ? ((Vertex) vertex).getId() : null;
    }

    /**
     * A database value as a Java value.
     */
    @SuppressWarnings("removal")
    private Object toJava(Object value) {
        if (value instanceof Node) {
            Node node = (Node) value;
            Set<String> labels = new LinkedHashSet<>();
            for (Label label : node.getLabels()) {
                labels.add(label.name());
            }
            return new Neo4jVertex(provider, node.getId(), labels, toJavaMap(node.getAllProperties()));
        }
        if (value instanceof Relationship) {
            Relationship relationship = (Relationship) value;
            return new Neo4jEdge(relationship.getType().name(), (VertexRef) toJava(relationship.getStartNode()),
                    (VertexRef) toJava(relationship.getEndNode()), toJavaMap(relationship.getAllProperties()));
        }
        if (value instanceof Map) {
            return toJavaMap((Map<?, ?>) value);
        }
        if (value instanceof Iterable) {
            List<Object> list = new ArrayList<>();
            for (Object element : (Iterable<?>) value) {
                list.add(toJava(element));
            }
            return list;
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(toJava(Array.get(value, i)));
            }
            return list;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        return value;
    }

    private Map<String, Object> toJavaMap(Map<?, ?> map) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            values.put(String.valueOf(entry.getKey()), toJava(entry.getValue()));
        }
        return values;
    }

    /**
     * Properties as stored: null values left out, lists and sets as arrays.
     */
    private static Map<String, Object> toProperties(Map<String, Object> properties) {
        Map<String, Object> stored = new HashMap<>();
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            if (entry.getValue() != null) {
                Object value = toParameter(entry.getValue());
                if (value instanceof List) {
                    throw new PersistenceException("Cannot store the list property " + entry.getKey()
                            + ": its elements must be all strings, all numbers or all booleans");
                }
                stored.put(entry.getKey(), value);
            }
        }
        return stored;
    }

    /**
     * A list or set of strings, numbers or booleans as an array of that kind (String[], long[],
     * double[] or boolean[]; an empty one as String[0]); any other collection as a list.
     */
    private static Object toParameter(Object value) {
        if (!(value instanceof Collection)) {
            return value;
        }
        Collection<?> collection = (Collection<?>) value;
        boolean strings = true;
        boolean integers = true;
        boolean numbers = true;
        boolean booleans = true;
        for (Object element : collection) {
            strings &= element instanceof String || element instanceof Character;
            integers &= element instanceof Long || element instanceof Integer || element instanceof Short
                    || element instanceof Byte;
            numbers &= element instanceof Number;
            booleans &= element instanceof Boolean;
        }
        if (strings) {
            return collection.stream().map(String::valueOf).toArray(String[]::new);
        }
        if (integers) {
            return collection.stream().mapToLong(element -> ((Number) element).longValue()).toArray();
        }
        if (numbers) {
            return collection.stream().mapToDouble(element -> ((Number) element).doubleValue()).toArray();
        }
        if (booleans) {
            boolean[] array = new boolean[collection.size()];
            int i = 0;
            for (Object element : collection) {
                array[i++] = (Boolean) element;
            }
            return array;
        }
        return new ArrayList<>(collection);
    }

    static String quote(String name) {
        return "`" + name.replace("`", "``") + "`";
    }
}
