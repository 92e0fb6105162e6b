// Stand-in for the Firebase Realtime Database's DataSnapshot, written for this project.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A copy of the data at a location when the event was raised; children in query (or key) order.
 */
public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    // Plain data: String, Long, Double, Boolean, Map<String, Object> or null.
    public Object getValue() {
        return Mapper.copy(value, false);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Mapper.fromData(value, valueType);
    }

    public boolean hasChildren() {
        return value instanceof Map && !((Map<?, ?>) value).isEmpty();
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return children;
    }
}
