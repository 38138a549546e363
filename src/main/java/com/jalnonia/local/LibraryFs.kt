package com.jalnonia.local

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import java.io.InputStream

/**
 * Остальной код не знает, что под ногами: обычная папка, дерево Storage
 * Access Framework или SMB. У каждого вида источника — своя реализация,
 * а сеть и диск в этом слое просто исчезают за одним интерфейсом.
 *
 * Пути здесь — всегда строки в формате источника; формат задаёт сама
 * реализация.
 *
 * Что умеет:
 *  • walk — обойти дерево
 *  • openAt — читать байты с позиции
 *  • readText / writeText — короткие текстовые файлы
 *  • size / exists — размер и наличие
 *  • openExtractor / openRetriever / uri — подключить поток к плееру
 */
interface LibraryFs {

    /** Все файлы и папки до глубины `maxDepth`. */
    fun walk(maxDepth: Int = 3): List<SeriesScanner.Entry>

    /** Поток байтов, начиная с `offset`. */
    fun openAt(path: String, offset: Long): InputStream

    /** Текстовый файл целиком в UTF-8. */
    fun readText(path: String): String = openAt(path, 0).use { it.readBytes().toString(Charsets.UTF_8) }

    /** Записать короткий текстовый файл. */
    fun writeText(path: String, text: String)

    fun size(path: String): Long
    fun exists(path: String): Boolean

    /** Подключить MediaExtractor к файлу. */
    fun openExtractor(extractor: MediaExtractor, path: String)

    /** Подключить MediaMetadataRetriever к файлу. */
    fun openRetriever(retriever: MediaMetadataRetriever, path: String)

    /** Uri файла, понятный плееру. */
    fun uri(path: String): Uri

    companion object {
        /** Нужен для SafFs, когда путь папки — content:// URI. */
        @Volatile
        lateinit var context: Context

        const val FOLDER_TYPE = "folder"

        /**
         * HashMap is not thread-safe, so every access goes through synchronized(folders).
         */
        private val folders = hashMapOf<String, LibraryFs>()

        /** Файловая система для источника либо null, если тип неизвестен. Папки кэшируются по id источника. */
        fun of(source: LibraryDb.Source): LibraryFs? = when (source.type) {
            "smb" -> SmbFs(SmbSources.register(source.host, source.share, source.user, source.password), source.path)
            // Only folder sources are cached; each "smb" call builds a fresh SmbFs.
            FOLDER_TYPE -> synchronized(folders) {
                // Cached by source id only, so a changed path for the same id keeps the old
                // instance until forget removes it.
                folders.getOrPut(source.id) {
                    if (source.path.startsWith("content://")) SafFs(context, Uri.parse(source.path))
                    else FileFs(File(source.path))
                }
            }
            else -> null
        }

        /** Источник удалён — убрать его папку из кэша, если она там была. */
        fun forget(sourceId: String): LibraryFs? = synchronized(folders) { folders.remove(sourceId) }
    }
}
