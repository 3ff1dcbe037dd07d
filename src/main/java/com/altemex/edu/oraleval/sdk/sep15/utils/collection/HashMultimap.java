/*
 * Keeps a HashMap from each key to a HashSet of values, creating the set on the first put for that
 * key, so duplicate values under one key collapse and get returns null for a key never put.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils.collection;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class HashMultimap<K, V> implements Multimap<K, V> {
    HashMap<K, Collection<V>> map = new HashMap<>();
    @Override
    public void put(K k, V v) {
        // Reuses get, so the set handed to callers is the same live set this put adds to.
        Collection<V> list = get(k);
        if (list == null) {
            list = new HashSet<V>();
            map.put(k, list);
        }
        list.add(v);
    }

    @Override
    public Collection<V> get(K k) {
        return map.get(k);
    }
    @Override
    public boolean containsKey(K k) {
        return map.containsKey(k);
    }


    public static <K, V> HashMultimap<K, V> create() {
        return new HashMultimap<K, V>();
    }
}
