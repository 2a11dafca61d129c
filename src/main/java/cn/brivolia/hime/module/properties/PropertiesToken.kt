/*
 * Ties a java.util.Properties map to one file path and loads it once during construction. set
 * writes the whole map back to the file, while get, keys and remove touch only the in-memory copy.
 */
package cn.brivolia.hime.module.properties

import cn.brivolia.hime.lexer.Tag
import cn.brivolia.hime.lexer.Token
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.Properties

open class PropertiesToken(private val path: String) : Token(Tag.PROPERTIES) {
    private var properties: Properties? = null

    init {
        load()
    }

    private fun load() {
        val file = File(path)
        // a bare file name has no parent directory to create
        val parent = file.parentFile
        // If the directories cannot be created, load returns early with properties still null, so
        // every later accessor's !! throws NullPointerException.
        if (parent != null && !parent.exists()) {
            if (!parent.mkdirs()) {
                return
            }
        }
        if (!file.exists()) {
            file.createNewFile()
        }
        InputStreamReader(FileInputStream(path), StandardCharsets.UTF_8).use { reader ->
            properties = Properties()
            properties!!.load(reader)
        }
    }

    operator fun set(key: String, value: String, comments: String): String {
        properties!!.setProperty(key, value)
        // FileOutputStream truncates the file, so its whole contents are replaced by the current
        // map, including any earlier removals.
        FileOutputStream(path).use {
            properties!!.store(it, comments)
        }
        return value
    }

    operator fun get(key: String, defaultValue: String): String {
        return properties!!.getProperty(key, defaultValue)
    }

    fun keys(): MutableSet<Any> {
        return properties!!.keys
    }

    fun remove(key: String) {
        properties!!.remove(key)
    }
}
