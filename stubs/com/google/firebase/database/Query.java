// Stand-in for Firebase Realtime Database's Query (not served on Maven Central): a path plus an order
// (orderByChild/Key/Value) and startAt/equalTo bounds, compared in Firebase's order: missing, false,
// true, numbers, strings, objects; ties by key.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private final String orderBy, start, equal;

    Query(FirebaseDatabase db, List<String> path, String orderBy, String start, String equal) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
        this.equal = equal;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener, false, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.listen(this, listener, false, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.listen(this, listener, true, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(this, listener, false);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unlisten(this, listener, true);
    }

    public void keepSynced(boolean keepSynced) {
        // Everything is already held in memory.
    }

    public Query startAt(String value) {
        // A second startAt or equalTo call simply replaces or adds a bound here, whereas Firebase
        // throws IllegalArgumentException when a start bound is already set.
        return new Query(db, path, orderBy, value, equal);
    }

    public Query equalTo(String value) {
        return new Query(db, path, orderBy, start, value);
    }

    public Query orderByChild(String path) {
        // A later orderBy call replaces the earlier one here, whereas Firebase throws when orderBy
        // calls are combined.
        return new Query(db, this.path, path, start, equal);
    }

    public Query orderByKey() {
        return new Query(db, path, "$key", start, equal);
    }

    public Query orderByValue() {
        return new Query(db, path, "$value", start, equal);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((Query) o).db == db && ((Query) o).spec().equals(spec());
    }

    @Override
    public int hashCode() {
        return spec().hashCode();
    }

    private List<Object> spec() {
        return Arrays.<Object>asList(path, orderBy, start, equal);
    }

    /** The children this query keeps, in its order; the node itself when it has no order or bounds. */
    @SuppressWarnings("unchecked")
    Object view(Object node) {
        if (orderBy == null && start == null && equal == null) return node;
        if (!(node instanceof Map)) return null;
        List<Map.Entry<String, Object>> kept = new ArrayList<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) node).entrySet()) {
            if ((start == null || compare(entry, start) >= 0) && (equal == null || compare(entry, equal) == 0)) kept.add(entry);
        }
        Collections.sort(kept, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int c = byKey() ? 0 : compareValues(indexValue(a.getValue()), indexValue(b.getValue()));
                return c != 0 ? c : FirebaseDatabase.KEY_ORDER.compare(a.getKey(), b.getKey());
            }
        });
        Map<String, Object> view = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : kept) view.put(entry.getKey(), entry.getValue());
        return view.isEmpty() ? null : view;
    }

    private boolean byKey() {
        // A bound on a query with no order is compared with keys here, whereas Firebase orders
        // such a query by priority.
        return orderBy == null || orderBy.equals("$key");
    }

    private int compare(Map.Entry<String, Object> entry, String bound) {
        return byKey() ? FirebaseDatabase.KEY_ORDER.compare(entry.getKey(), bound) : compareValues(indexValue(entry.getValue()), bound);
    }

    private Object indexValue(Object node) {
        if (orderBy.equals("$value")) return node;
        for (String key : orderBy.split("/")) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    private static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) return c;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return (Boolean) value ? 2 : 1;
        return value instanceof Number ? 3 : value instanceof String ? 4 : 5;
    }
}
