/*
 * Memoizes another Dict's lookups in a bounded, access-ordered map.
 */
package com.jalnonia.jp

/**
 * Caches the candidates of [inner], misses included (deinflection probes many forms that are no
 * word). Bounded LRU, shared between threads.
 */
class MemoDict(private val inner: Dict, private val capacity: Int = 20_000) : Dict {
    /**
     * Access order plus removeEldestEntry gives LRU eviction. Once an insertion brings the size
     * past capacity, the least recently used term is dropped.
     */
    private val cache = object : LinkedHashMap<String, List<DictEntry>>(1024, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<DictEntry>>?) = size > capacity
    }

    override fun candidates(term: String): List<DictEntry> {
        // Reads also hold the lock, because get() reorders entries in an access-ordered map.
        synchronized(cache) { cache[term]?.let { return it } }
        // The inner lookup runs outside the lock. Concurrent misses on the same term may each
        // query inner, and the last write is the one kept.
        val got = inner.candidates(term)
        synchronized(cache) { cache[term] = got }
        return got
    }
}
