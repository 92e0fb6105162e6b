// Stand-in for the Firebase Realtime Database's DatabaseReference, written for this project.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A location in the tree. Writes apply at once; listeners hear of them on the main looper.
 */
public class DatabaseReference extends Query {

    DatabaseReference(List<String> path) {
        super(path, null, null, 0);
    }

    public DatabaseReference child(String pathString) {
        List<String> p = new ArrayList<>(path);
        p.addAll(FirebaseDatabase.split(pathString));
        return new DatabaseReference(p);
    }

    // A child with a new key; keys made later sort after keys made earlier.
    public DatabaseReference push() {
        return child(FirebaseDatabase.pushKey());
    }

    // Replaces the data here; null (or nothing to store) removes it.
    public void setValue(Object value) {
        Map<String, Object> write = new HashMap<>();
        write.put("", Mapper.toData(value));
        FirebaseDatabase.write(path, write);
    }

    // Sets each relative path (such as "/users/uid") to its value, all at once.
    public void updateChildren(Map<String, Object> update) {
        Map<String, Object> write = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            write.put(e.getKey(), Mapper.toData(e.getValue()));
        }
        FirebaseDatabase.write(path, write);
    }

    public void keepSynced(boolean keepSynced) {
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }
}
