/*
 * String helpers that follow Python str behavior, working by code point where Python does, so that
 * checks and trimming here match Python's results.
 */
package com.jalnonia.jp.builder

import java.text.Normalizer

/**
 * Python str 메서드와 같은 의미론을 내는 문자열 유틸리티.
 */
object Py {

    fun nfkc(s: String): String = Normalizer.normalize(s, Normalizer.Form.NFKC)

    // isDigit(): Python isdigit() = Nd + 숫자값 0..9 인 No
    fun isDigit(s: String): Boolean {
        // An empty string is not a digit string, as in Python.
        if (s.isEmpty()) return false
        var i = 0
        while (i < s.length) {
            // Steps by code point so that a surrogate pair is tested as one character.
            val cp = s.codePointAt(i)
            val ok = Character.isDigit(cp) ||
                (Character.getType(cp) == Character.OTHER_NUMBER.toInt() && Character.getNumericValue(cp) in 0..9)
            if (!ok) return false
            i += Character.charCount(cp)
        }
        return true
    }

    // isascii()
    fun isAscii(s: String): Boolean { for (c in s) if (c.code >= 128) return false; return true }

    // len() = code points
    fun length(s: String): Int = s.codePointCount(0, s.length)

    // str.isspace() 근사: Java 공백 + Zs + U+0085
    private fun isSpace(c: Char): Boolean =
        Character.isWhitespace(c) || Character.getType(c) == Character.SPACE_SEPARATOR.toInt() || c == '\u0085'
    fun strip(s: String): String {
        var a = 0; var b = s.length
        while (a < b && isSpace(s[a])) a++
        while (b > a && isSpace(s[b - 1])) b--
        return s.substring(a, b)
    }
    /**
     * Each char of chars is trimmed on its own, not as a substring, so strip("xyhix", "xy") gives
     * "hi".
     */
    fun strip(s: String, chars: String): String {
        var a = 0; var b = s.length
        while (a < b && s[a] in chars) a++
        while (b > a && s[b - 1] in chars) b--
        return s.substring(a, b)
    }

    // 카타카나 U+30A1–U+30F6 → 히라가나(-0x60), 그 외 문자는 그대로
    fun hira(s: String): String {
        // The copy is made only at the first katakana, so a string with none is returned as the
        // same instance.
        var out: CharArray? = null
        for (i in s.indices) {
            val c = s[i]
            // For example, 'カ' (U+30AB) becomes 'か' (U+304B).
            if (c in '\u30A1'..'\u30F6') { val a = out ?: s.toCharArray(); out = a; a[i] = c - 0x60 }
        }
        return if (out != null) String(out) else s
    }

    fun isKana(s: String): Boolean = s.isNotEmpty() && s.all { it in '\u3041'..'\u30FF' || it == 'ー' || it == '々' }
    fun hasKatakana(s: String): Boolean = s.any { it in '\u30A1'..'\u30F6' }

    /**
     * For example, 5 gives 3 and 0 gives 0, but a negative value gives 32.
     */
    fun bitLength(v: Int): Int = 32 - Integer.numberOfLeadingZeros(v)
}
