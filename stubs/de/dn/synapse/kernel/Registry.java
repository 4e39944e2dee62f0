package de.dn.synapse.kernel;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Stand-in for the host's registry: string values under keys split at "/", kept in memory. */
public final class Registry {

    private final Map<String, String> values = new TreeMap<>();

    public synchronized String getString(String key, String fallback) {
        return values.getOrDefault(key, fallback);
    }

    public synchronized void put(String key, String value) {
        values.put(key, value);
    }

    /** Removes the key and every key below it; returns how many entries went. */
    public synchronized int delete(String key) {
        int before = values.size();
        values.keySet().removeIf(name -> name.equals(key) || name.startsWith(key + "/"));
        return before - values.size();
    }

    /** The names of the direct children below the key, in key order. */
    public synchronized List<String> folders(String key) {
        Set<String> names = new LinkedHashSet<>();
        for (String name : values.keySet()) {
            if (name.startsWith(key + "/")) {
                names.add(name.substring(key.length() + 1).split("/")[0]);
            }
        }
        return List.copyOf(names);
    }
}
