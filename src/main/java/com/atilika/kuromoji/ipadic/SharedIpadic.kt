package com.atilika.kuromoji.ipadic

import com.atilika.kuromoji.dict.CharacterDefinitions
import com.atilika.kuromoji.dict.ConnectionCosts
import com.atilika.kuromoji.dict.InsertedDictionary
import com.atilika.kuromoji.dict.TokenInfoDictionary
import com.atilika.kuromoji.dict.UnknownDictionary
import com.atilika.kuromoji.trie.DoubleArrayTrie
import java.io.IOException
import java.io.InputStream

/**
 * A Kuromoji IPAdic tokenizer that SHARES ITS DICTIONARIES across instances.
 *
 * The first tokenizer built loads the dictionaries; every later one reuses that
 * same set instead of loading its own.
 */
object SharedIpadic {
    /**
     * One complete dictionary set, kept together so a builder never mixes parts of different
     * loads.
     */
    private class Loaded(
        val trie: DoubleArrayTrie,
        val connectionCosts: ConnectionCosts,
        val tokenInfo: TokenInfoDictionary,
        val unknown: UnknownDictionary,
        val characters: CharacterDefinitions,
        val inserted: InsertedDictionary,
    )

    private val lock = Any()
    private var shared: Loaded? = null

    /** True once a dictionary set is cached. */
    val loaded: Boolean get() = synchronized(lock) { shared != null }

    /** Same contract as `Tokenizer.Builder().build()`: the first call loads the
     *  dictionaries, every call after that shares them. */
    @Throws(IOException::class)
    fun tokenizer(userDictionary: InputStream? = null): Tokenizer {
        val builder = SharingBuilder()
        if (userDictionary != null) builder.userDictionary(userDictionary)
        return builder.build()
    }

    private class SharingBuilder : Tokenizer.Builder() {
        /**
         * Hydrates the builder's dictionary fields from the cache; on a miss,
         * loads them normally and publishes them for later builders.
         */
        override fun loadDictionaries() {
            // Read under the lock so a set published by another thread is seen whole.
            val cached = synchronized(lock) { shared }
            if (cached != null) {
                doubleArrayTrie = cached.trie
                connectionCosts = cached.connectionCosts
                tokenInfoDictionary = cached.tokenInfo
                unknownDictionary = cached.unknown
                characterDefinitions = cached.characters
                insertedDictionary = cached.inserted
                return
            }
            // Loading happens outside the lock, so builders that miss the cache at the same time
            // each load their own set and keep it.
            super.loadDictionaries()
            synchronized(lock) {
                // Only the first finished set is published and never replaced, so every later
                // cache hit gets that same set.
                if (shared == null) shared = Loaded(
                    doubleArrayTrie, connectionCosts, tokenInfoDictionary,
                    unknownDictionary, characterDefinitions, insertedDictionary,
                )
            }
        }
    }
}
