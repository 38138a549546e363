package com.jalnonia

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/** Один файл = одна картинка, найти и взять обложку можно строго по её id. */
class CoverStore(private val dir: File) {
    init { dir.mkdirs() }

    fun file(id: String) = File(dir, "$id.jpg")

    fun has(id: String): Boolean {
        val f = file(id)
        return f.isFile && f.length() > 0
    }

    /** Подмножество переданных id, обложки для которых ещё не на диске. */
    fun missing(ids: Collection<String>): List<String> = ids.filterNot { has(it) }

    val count: Int
        get() = dir.listFiles()?.count { it.name.endsWith(".jpg") } ?: 0

    /** Пишет во временный .part-файл и затем переименовывает его в итоговый. */
    fun save(id: String, jpeg: ByteArray) {
        if (jpeg.isEmpty()) return
        val tmp = File(dir, "$id.jpg.part")
        tmp.writeBytes(jpeg)
        // If rename fails, the target is deleted and rename retried once; a leftover .part is
        // removed by prune.
        if (!tmp.renameTo(file(id))) {
            file(id).delete()
            tmp.renameTo(file(id))
        }
    }

    /** Обложка с диска, уменьшенная под нужный для показа размер, а не в полном размере. */
    @Suppress("DEPRECATION")
    fun load(id: String, minW: Int, minH: Int): Bitmap? {
        val f = file(id)
        if (!f.isFile) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.path, bounds)
        // An undecodable file is deleted, so missing() reports its id again.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) { f.delete(); return null }
        var sample = 1
        // Largest power-of-two sample keeping both sides at least minW×minH: 1600×1200 with
        // 400×300 gives 2, then 4 (400×300), and stops before 8.
        while (bounds.outWidth / (sample * 2) >= minW && bounds.outHeight / (sample * 2) >= minH) sample *= 2
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return BitmapFactory.decodeFile(f.path, opts)
    }

    /** Удаляет обложки, чьих id нет в keep, а также недописанные .part-файлы. */
    fun prune(keep: Collection<String>) {
        val keepSet = keep.toHashSet()
        dir.listFiles()?.forEach { f ->
            val id = f.name.removeSuffix(".jpg")
            // .part files are removed whatever keep holds.
            if ((f.name.endsWith(".jpg") && id !in keepSet) || f.name.endsWith(".part")) f.delete()
        }
    }

    fun clear() {
        dir.listFiles()?.forEach { it.delete() }
    }
}
