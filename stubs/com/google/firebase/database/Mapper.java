// Stand-in for the Firebase Realtime Database's class mapping, written for this project.
package com.google.firebase.database;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Turns objects into plain data (maps of bean properties) and back, and orders values.
final class Mapper {

    private Mapper() {
    }

    @SuppressWarnings("unchecked")
    static <T> T cast(Object o) {
        return (T) o;
    }

    // Absent first, then booleans, numbers, strings and maps.
    static int compareValues(Object a, Object b) {
        int d = rank(a) - rank(b);
        if (d != 0 || a == null || a instanceof Map) {
            return d;
        }
        if (a instanceof Long && b instanceof Long || !(a instanceof Number)) {
            return Mapper.<Comparable<Object>>cast(a).compareTo(b);
        }
        return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2
                : v instanceof String ? 3 : 4;
    }

    // A deep copy of plain data, sorted by key or in the same order.
    static Object copy(Object value, boolean sort) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> from = cast(value);
        List<String> keys = new ArrayList<>(from.keySet());
        if (sort) {
            Collections.sort(keys);
        }
        Map<String, Object> to = new LinkedHashMap<>();
        for (String key : keys) {
            to.put(key, copy(from.get(key), sort));
        }
        return to;
    }

    // Plain data for an object (null for nothing, an empty map or bean); integral numbers as Long.
    static Object toData(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean) {
            return o;
        }
        if (o instanceof Number) {
            double d = ((Number) o).doubleValue();
            if (o instanceof Long || o instanceof Integer || d == Math.floor(d) && Math.abs(d) < 9.2e18) {
                return ((Number) o).longValue();
            }
            return d;
        }
        Map<String, Object> data = new HashMap<>();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                putData(data, (String) e.getKey(), e.getValue());
            }
        } else if (o instanceof Iterable || o instanceof Character || o.getClass().isArray()) {
            // Lists and other iterables are refused here, while the public mapper writes a List as
            // a list; it refuses arrays and Character as well.
            throw new DatabaseException("Serializing " + o.getClass().getName() + " is not supported");
        } else {
            // Only public getters are read here, whereas the public mapper also writes a bean's
            // public fields.
            for (Method m : o.getClass().getMethods()) {
                String name = m.getName();
                int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                if (prefix > 0 && name.length() > prefix && m.getParameterTypes().length == 0 && usable(m)) {
                    try {
                        putData(data, property(name.substring(prefix)), m.invoke(o));
                    } catch (ReflectiveOperationException e) {
                        throw new DatabaseException("Failed to read property " + name, e);
                    }
                }
            }
        }
        return data.isEmpty() ? null : data;
    }

    private static void putData(Map<String, Object> data, String key, Object value) {
        Object v = toData(value);
        if (v != null) {
            data.put(key, v);
        }
    }

    // "Username" becomes "username", "URL" becomes "url".
    private static String property(String name) {
        // The name comes from the method alone; the public mapper's @PropertyName annotation is
        // not read in this stub.
        char[] c = name.toCharArray();
        for (int i = 0; i < c.length && Character.isUpperCase(c[i]); i++) {
            c[i] = Character.toLowerCase(c[i]);
        }
        return new String(c);
    }

    // Plain data as the type; a bean gets each property through its setter, else its field.
    static Object fromData(Object data, Type type) {
        Type item = Object.class;
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            item = args[args.length - 1];
            type = ((ParameterizedType) type).getRawType();
        }
        Class<?> c = type instanceof Class ? (Class<?>) type : Object.class;
        if (data == null || c == Object.class) {
            return copy(data, false);
        }
        if (c.isInstance(data) && !(data instanceof Map) || c == boolean.class && data instanceof Boolean) {
            return data;
        }
        Number n = data instanceof Number ? (Number) data : null;
        if (n != null && (c == long.class || c == Long.class)) {
            return n.longValue();
        } else if (n != null && (c == double.class || c == Double.class)) {
            return n.doubleValue();
        } else if (n != null && (c == int.class || c == Integer.class) && n.longValue() == n.intValue()) {
            return n.intValue();
        }
        boolean isMap = Map.class.isAssignableFrom(c);
        // A List target, or any interface but Map, throws here, while the public mapper fills a
        // List from the data.
        if (!(data instanceof Map) || c.isInterface() && !isMap || c.isPrimitive()
                || c.getName().startsWith("java.lang.")) {
            throw new DatabaseException("Can't convert object of type " + data.getClass().getName()
                    + " to type " + c.getName());
        }
        try {
            Map<String, Object> map = new HashMap<>();
            Object bean = isMap ? map : construct(c);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
                if (bean == map) {
                    map.put((String) e.getKey(), fromData(e.getValue(), item));
                } else {
                    set(bean, (String) e.getKey(), e.getValue());
                }
            }
            return bean;
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new DatabaseException("Could not map to " + c.getName() + ": " + e, e);
        }
    }

    private static Object construct(Class<?> c) throws ReflectiveOperationException {
        Constructor<?> constructor = c.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static void set(Object bean, String name, Object value) throws ReflectiveOperationException {
        Field field = null;
        for (Class<?> k = bean.getClass(); k != Object.class; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().startsWith("set") && property(m.getName().substring(3)).equals(name)
                        && m.getParameterTypes().length == 1 && usable(m)) {
                    m.setAccessible(true);
                    m.invoke(bean, fromData(value, m.getGenericParameterTypes()[0]));
                    return;
                }
            }
            for (Field f : k.getDeclaredFields()) {
                field = field == null && f.getName().equals(name) && usable(f) ? f : field;
            }
        }
        // A key with no matching setter or field is dropped silently here, while the public mapper
        // logs a warning for it unless the class has @IgnoreExtraProperties.
        if (field != null) {
            field.setAccessible(true);
            field.set(bean, fromData(value, field.getGenericType()));
        }
    }

    // Not static, not @Exclude, not from the platform (such as Parcelable.getStability).
    private static <M extends AnnotatedElement & Member> boolean usable(M m) {
        return !Modifier.isStatic(m.getModifiers()) && !m.isAnnotationPresent(Exclude.class)
                && !m.getDeclaringClass().getName().matches("(java|android)\\..*");
    }
}
