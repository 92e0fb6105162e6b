// Stand-in for the Firebase Realtime Database's Query, written for this project.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A location with optional ordering by a child, an equality filter and a limit to the last n.
 */
public class Query {

    final List<String> path;
    private final String orderBy;
    private final Object equal;
    private final int limit;

    Query(List<String> path, String orderBy, Object equal, int limit) {
        this.path = path;
        this.orderBy = orderBy;
        this.equal = equal;
        this.limit = limit;
    }

    public Query orderByChild(String childPath) {
        FirebaseDatabase.split(childPath);
        // A second orderByChild silently replaces the first here, while the public Query throws
        // when orderBy calls are combined.
        return new Query(path, childPath, equal, limit);
    }

    public Query limitToLast(int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Limit must be a positive integer!");
        }
        // A second limit replaces the first here, while the public Query throws when a limit was
        // already set.
        return new Query(path, orderBy, equal, limit);
    }

    public Query equalTo(boolean value) {
        // A second equalTo replaces the first here, while the public Query throws when a start or
        // end point was already set.
        return new Query(path, orderBy, value, limit);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.post(snapshot(), listener, null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.post(snapshot(), listener, FirebaseDatabase.add(this, listener));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.remove(this, listener);
    }

    String spec() {
        return path + " " + orderBy + " " + equal + " " + limit;
    }

    // The data now: children sorted by the child's value (ties by key), filtered, limited.
    DataSnapshot snapshot() {
        Object value = FirebaseDatabase.read(path);
        String key = path.isEmpty() ? null : path.get(path.size() - 1);
        boolean plain = orderBy == null && equal == null && limit == 0;
        if (plain || !(value instanceof Map)) {
            return new DataSnapshot(key, plain ? value : null);
        }
        final List<String> by = FirebaseDatabase.split(orderBy == null ? "" : orderBy);
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<String, Object> e : Mapper.<Map<String, Object>>cast(value).entrySet()) {
            if (equal == null || Mapper.compareValues(at(e.getValue(), by), equal) == 0) {
                children.add(e);
            }
        }
        // The children come in key order, and the sort is stable.
        Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                return Mapper.compareValues(at(a.getValue(), by), at(b.getValue(), by));
            }
        });
        Map<String, Object> result = new LinkedHashMap<>();
        int from = limit == 0 ? 0 : Math.max(0, children.size() - limit);
        for (Map.Entry<String, Object> e : children.subList(from, children.size())) {
            result.put(e.getKey(), e.getValue());
        }
        return new DataSnapshot(key, result.isEmpty() ? null : result);
    }

    private static Object at(Object node, List<String> by) {
        node = by.isEmpty() ? null : node;
        for (String k : by) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(k) : null;
        }
        return node;
    }
}
