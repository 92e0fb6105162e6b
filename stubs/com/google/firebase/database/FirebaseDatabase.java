// Stand-in for the Firebase Realtime Database (FirebaseDatabase), written for this project.
// The server is one in-memory tree per process, held in the static field root.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FirebaseDatabase {

    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    // The data (String keys; leaves String, Long, Double, Boolean). Assigning a new map (or null)
    // empties the database and drops every value listener.
    static Map<String, Object> root = new HashMap<>();

    // Value listeners, each bound to the root it was added on.
    private static final List<Registration> listeners = new ArrayList<>();
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static long pushCount;

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public void setPersistenceEnabled(boolean isEnabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new ArrayList<String>());
    }

    static List<String> split(String path) {
        if (path.matches(".*[.#$\\[\\]].*")) {
            throw new DatabaseException("Invalid Firebase Database path: " + path);
        }
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    private static synchronized Map<String, Object> tree() {
        if (root == null) {
            root = new HashMap<>();
        }
        return root;
    }

    static synchronized Object read(List<String> path) {
        Object node = tree();
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return Mapper.copy(node, true);
    }

    // Stores each value at base + its key, then posts a snapshot to each value listener at, above
    // or below a written path.
    static synchronized void write(List<String> base, Map<String, Object> values) {
        Map<String, Object> tree = tree();
        List<List<String>> written = new ArrayList<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            List<String> path = new ArrayList<>(base);
            path.addAll(split(e.getKey()));
            written.add(path);
            if (!path.isEmpty()) {
                put(tree, path, 0, e.getValue());
            } else {
                tree.clear();
                tree.putAll(e.getValue() instanceof Map ? Mapper.<Map<String, Object>>cast(e.getValue())
                        : new HashMap<String, Object>());
            }
        }
        for (Registration r : new ArrayList<>(listeners)) {
            for (List<String> path : written) {
                int n = Math.min(path.size(), r.query.path.size());
                if (r.root == tree && path.subList(0, n).equals(r.query.path.subList(0, n))) {
                    post(r.query.snapshot(), r.listener, r);
                    break;
                }
            }
        }
    }

    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        Map<String, Object> map = node instanceof Map ? Mapper.<Map<String, Object>>cast(node)
                : new HashMap<String, Object>();
        Object child = put(map.get(path.get(i)), path, i + 1, value);
        if (child == null) {
            map.remove(path.get(i));
        } else {
            map.put(path.get(i), child);
        }
        return map.isEmpty() ? null : map;
    }

    static synchronized Registration add(Query query, ValueEventListener listener) {
        Registration r = new Registration(query, listener);
        listeners.add(r);
        return r;
    }

    static synchronized void remove(Query query, ValueEventListener listener) {
        for (Iterator<Registration> it = listeners.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if (r.listener == listener && r.query.spec().equals(query.spec())) {
                r.root = null;
                it.remove();
            }
        }
    }

    // Calls the listener on the main looper, unless its registration was removed or reset by then.
    static void post(final DataSnapshot snapshot, final ValueEventListener listener, final Registration r) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (r == null || r.root == root) {
                    listener.onDataChange(snapshot);
                }
            }
        });
    }

    // 8 characters of time, then a count: later keys sort after earlier ones.
    static synchronized String pushKey() {
        char[] time = new char[8];
        long now = System.currentTimeMillis();
        for (int i = 7; i >= 0; i--, now >>= 6) {
            time[i] = PUSH_CHARS.charAt((int) now & 63);
        }
        return new String(time) + String.format(Locale.US, "%012d", ++pushCount);
    }

    static final class Registration {
        final Query query;
        final ValueEventListener listener;
        Map<String, Object> root = tree();

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }
}
