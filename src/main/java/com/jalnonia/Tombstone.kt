package com.jalnonia

import java.io.ByteArrayOutputStream

/**
 * Tombstone auto-slimmer. Drops the top-level fields in DROP; each thread map
 * entry (field 16) is rebuilt instead, keeping only the thread's id and name,
 * plus the backtrace of the crashed thread. Everything else is kept verbatim.
 * Operates on raw protobuf bytes.
 */
object Tombstone {
    private const val F_TID = 6               // crashed thread id (varint)
    private const val F_THREADS = 16          // thread map entries
    private const val T_ID = 1                // thread id
    private const val T_NAME = 2              // thread name
    private const val T_FRAMES = 4            // thread backtrace
    internal val DROP = setOf(16, 17, 18, 19) // top-level fields that are not copied

    fun slim(b: ByteArray): ByteArray {
        // 1. which thread crashed
        var tid = -1L
        // With no crashed-id field, tid stays -1; if the field repeats, the last value wins.
        walk(b, 0, b.size) { f, wt, _, vs, _ -> if (f == F_TID && wt == 0) tid = varintAt(b, vs) }
        // 2. rebuild top-level, dropping DROP fields and slimming thread entries
        val out = ByteArrayOutputStream(1 shl 14)
        walk(b, 0, b.size) { f, wt, start, vs, end ->
            when {
                // This must be tested before the DROP check, since 16 is in DROP; a field 16 that
                // is not length-delimited is dropped.
                f == F_THREADS && wt == 2 -> writeField(out, F_THREADS, slimThreadEntry(b, vs, end, tid))
                f !in DROP -> out.write(b, start, end - start)
            }
        }
        return out.toByteArray()
    }

    // Rebuild one Thread map entry, keeping frames only for the crashed thread.
    internal fun slimThreadEntry(b: ByteArray, from: Int, to: Int, tid: Long): ByteArray {
        val out = ByteArrayOutputStream()
        walk(b, from, to) { f, wt, start, vs, end ->
            if (f == 2 && wt == 2) {
                var id = -1L
                // A separate pass finds the id first because the frames field may come before it
                // on the wire.
                walk(b, vs, end) { tf, twt, _, tvs, _ -> if (tf == T_ID && twt == 0) id = varintAt(b, tvs) }
                val t = ByteArrayOutputStream()
                walk(b, vs, end) { tf, twt, ts, _, te ->
                    if (tf == T_ID || tf == T_NAME || (tf == T_FRAMES && twt == 2 && id == tid)) t.write(b, ts, te - ts)
                }
                writeField(out, 2, t.toByteArray())
            } else out.write(b, start, end - start)   // other entry fields, e.g. the map key (field 1)
        }
        return out.toByteArray()
    }

    // write a length-delimited field with the new length
    internal fun writeField(out: ByteArrayOutputStream, field: Int, value: ByteArray) {
        // The tag is field shl 3 or 2; for field 16 that is 130, written as 0x82 0x01.
        writeVarint(out, (field shl 3 or 2).toLong()); writeVarint(out, value.size.toLong()); out.write(value)
    }
    private fun writeVarint(out: ByteArrayOutputStream, v: Long) {
        // Seven bits per byte, low bits first, with the high bit marking continuation: 300 becomes
        // 0xAC 0x02.
        var x = v; while (x and 0x7FL.inv() != 0L) { out.write(((x and 0x7F) or 0x80).toInt()); x = x ushr 7 }; out.write(x.toInt())
    }
    internal fun varintAt(b: ByteArray, pos: Int): Long = varint(b, IntArray(1) { pos })
    private fun varint(b: ByteArray, p: IntArray): Long {
        var n = 0L; var shift = 0
        while (true) { val c = b[p[0]++].toInt() and 0xFF; n = n or ((c and 0x7F).toLong() shl shift); if (c < 0x80) return n; shift += 7 }
    }
    // wire-generic walker. f(field, wiretype, fieldStart, valueStart, fieldEnd)
    internal fun walk(b: ByteArray, from: Int, to: Int, f: (Int, Int, Int, Int, Int) -> Unit) {
        val p = intArrayOf(from)
        try {
            while (p[0] < to) {
                val start = p[0]
                val key = varint(b, p); val field = (key shr 3).toInt(); val wt = (key and 7).toInt()
                val vs = p[0]
                when (wt) {
                    0 -> varint(b, p); 1 -> p[0] += 8
                    2 -> {
                        // length-delimited: the value starts after the length prefix
                        val len = varint(b, p); val dataStart = p[0]
                        // A length running past `to` ends the walk quietly, so fields already
                        // written stay and the output is cut short.
                        if (len < 0 || len > (to - dataStart).toLong()) return
                        p[0] += len.toInt()
                        f(field, wt, start, dataStart, p[0]); continue
                    }
                    // Group wire types (3, 4) and 6, 7 stop the walk.
                    5 -> p[0] += 4; else -> return
                }
                if (p[0] > to) return; f(field, wt, start, vs, p[0])
            }
        } catch (e: IndexOutOfBoundsException) { }
    }
}
