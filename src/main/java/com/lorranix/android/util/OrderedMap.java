package com.lorranix.android.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A serializable map that iterates its keys either in natural (sorted) order or in the order they
 * were put.
 */
public class OrderedMap<K, V> implements Serializable {

    private final Map<K, V> map;

    public OrderedMap(boolean naturalOrdering) {
        map = naturalOrdering ? new TreeMap<K, V>() : new LinkedHashMap<K, V>();
    }

    public V get(K key) {
        return map.get(key);
    }

    public V put(K key, V value) {
        return map.put(key, value);
    }

    public V remove(K key) {
        return map.remove(key);
    }

    public int size() {
        return map.size();
    }

    public Set<K> keySet() {
        return map.keySet();
    }

    public Collection<V> values() {
        return map.values();
    }

    public Set<Map.Entry<K, V>> entrySet() {
        return map.entrySet();
    }

    /**
     * Removes every entry; the ordering stays as chosen.
     */
    public void reset() {
        map.clear();
    }
}
