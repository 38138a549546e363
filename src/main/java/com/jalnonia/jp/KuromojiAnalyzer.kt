/*
 * Runs Kuromoji's IPADIC tokenizer and converts each token into a Tok. IPADIC's "*" placeholders
 * become the surface form or an empty string.
 */
package com.jalnonia.jp

import com.atilika.kuromoji.ipadic.SharedIpadic
import com.atilika.kuromoji.ipadic.Token
import com.atilika.kuromoji.ipadic.Tokenizer

/** Kuromoji IPADIC tokenizer (dictionaries shared), with an optional series user dictionary CSV. */
class KuromojiAnalyzer(userDictCsv: String?) : Analyzer {
    /**
     * The optional user dictionary is passed to the tokenizer as a stream of the CSV text.
     */
    private val tokenizer: Tokenizer = SharedIpadic.tokenizer(userDictCsv?.byteInputStream())

    /**
     * IPADIC uses "*" for a missing field. A missing base form falls back to the surface, and a
     * missing reading or conjugation form becomes "".
     */
    override fun tokenize(text: String): List<Tok> = tokenizer.tokenize(text).map { t: Token ->
        Tok(
            surface = t.surface,
            base = t.baseForm.let { if (it == null || it == "*") t.surface else it },
            reading = t.reading.let { if (it == null || it == "*") "" else it },
            pos = t.partOfSpeechLevel1,
            pos2 = t.partOfSpeechLevel2,
            conj = t.conjugationForm.let { if (it == null || it == "*") "" else it },
        )
    }

    companion object {
        val dictionaryLoaded: Boolean get() = SharedIpadic.loaded

        /** Loads the IPADIC dictionaries by building one tokenizer. */
        fun preload() { SharedIpadic.tokenizer() }
    }
}
