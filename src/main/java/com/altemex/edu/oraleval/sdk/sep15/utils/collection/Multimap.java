/*
 * Contract for a map that holds several values per key.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils.collection;

import java.util.Collection;

public interface Multimap<K, V> {
    void put(K k, V v);

    Collection<V> get(K k);

    boolean containsKey(K k);
}
