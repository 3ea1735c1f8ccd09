// A small working replacement of Firebase Realtime Database (com.google.firebase.database) that
// keeps the whole tree in one JSON file on this machine: <dir>/database.json, where <dir> is the
// Java system property firebase.stub.dir, by default <java.io.tmpdir>/firebase-stub. The property
// is read at each write. Writes finish before setValue returns, and its Task is already complete.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.File
import java.lang.reflect.Modifier
import java.security.SecureRandom

class FirebaseDatabase private constructor() {

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, splitPath(path))

    /** The file that holds the tree, under the folder currently named by the system property. */
    internal fun file(): File {
        val dir = System.getProperty(DIR_PROPERTY)
            ?: File(System.getProperty("java.io.tmpdir"), "firebase-stub").path
        return File(dir, "database.json")
    }

    /** Puts value (already JSON, null to remove) at path, rewriting the file. */
    internal fun write(path: List<String>, value: JsonElement?) = synchronized(LOCK) {
        val file = file()
        val root = if (file.isFile) JsonParser.parseString(file.readText()) else null
        val newRoot = putAt(root?.takeUnless { it.isJsonNull }, path, value) ?: JsonObject()
        file.absoluteFile.parentFile.mkdirs()
        file.writeText(GSON.toJson(newRoot))
    }

    companion object {
        private const val DIR_PROPERTY = "firebase.stub.dir"
        private val LOCK = Any()
        private val GSON = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}

class DatabaseReference internal constructor(
    private val database: FirebaseDatabase,
    private val path: List<String>
) {
    /** The last part of the path; null for the root. */
    val key: String?
        get() = path.lastOrNull()

    fun child(pathString: String): DatabaseReference =
        DatabaseReference(database, path + splitPath(pathString))

    /** A child under a new unique key; nothing is written until a value is set there. */
    fun push(): DatabaseReference = DatabaseReference(database, path + PushKeys.next())

    /**
     * Stores value here, replacing what was here; null removes it. Maps and lists become JSON
     * objects and arrays, strings, numbers and booleans stay themselves, enums become their names,
     * and other objects become objects of their bean properties (public getX/isX getters and
     * public fields). Null entries and empty maps or lists are not stored.
     */
    fun setValue(value: Any?): Task<Void> = try {
        database.write(path, toJson(value))
        Tasks.forResult<Void>(null)
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}

private fun splitPath(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }

/** Returns node with value put at path. Lists on the way become objects keyed by index. */
private fun putAt(node: JsonElement?, path: List<String>, value: JsonElement?): JsonElement? {
    if (path.isEmpty()) return value
    val obj = when {
        node is JsonObject -> node
        node is JsonArray -> JsonObject().also { o -> node.forEachIndexed { i, e -> o.add(i.toString(), e) } }
        else -> JsonObject()
    }
    val child = putAt(obj.get(path[0]), path.subList(1, path.size), value)
    if (child == null) obj.remove(path[0]) else obj.add(path[0], child)
    return if (obj.size() == 0) null else obj
}

private fun toJson(value: Any?): JsonElement? {
    return when (value) {
        null -> null
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Char -> JsonPrimitive(value.toString())
        is Enum<*> -> JsonPrimitive(value.name)
        is Map<*, *> -> objectToJson(value.entries.map { it.key.toString() to it.value })
        is Collection<*> -> listToJson(value.toList())
        is Array<*> -> listToJson(value.toList())
        else -> objectToJson(beanProperties(value).toList())
    }
}

private fun objectToJson(entries: List<Pair<String, Any?>>): JsonElement? {
    val obj = JsonObject()
    for ((k, v) in entries) toJson(v)?.let { obj.add(k, it) }
    return if (obj.size() == 0) null else obj
}

/** A list without nulls is an array; one with nulls keeps only the others, keyed by index. */
private fun listToJson(items: List<Any?>): JsonElement? {
    val converted = items.map { toJson(it) }
    if (converted.all { it == null }) return null
    if (converted.none { it == null }) return JsonArray().also { a -> converted.forEach { a.add(it) } }
    return JsonObject().also { o -> converted.forEachIndexed { i, e -> if (e != null) o.add(i.toString(), e) } }
}

/** Public fields and public getters (getX, or isX for booleans), named as x, sorted by name. */
private fun beanProperties(bean: Any): Map<String, Any?> {
    val props = sortedMapOf<String, Any?>()
    for (f in bean.javaClass.fields) {
        if (!Modifier.isStatic(f.modifiers) && !Modifier.isTransient(f.modifiers)) props[f.name] = f.get(bean)
    }
    for (m in bean.javaClass.methods) {
        if (Modifier.isStatic(m.modifiers) || m.parameterCount != 0 || m.declaringClass == Any::class.java) continue
        val name = m.name
        val rest = when {
            name.length > 3 && name.startsWith("get") && m.returnType != Void.TYPE -> name.substring(3)
            name.length > 2 && name.startsWith("is") &&
                (m.returnType == java.lang.Boolean.TYPE || m.returnType == java.lang.Boolean::class.java) -> name.substring(2)
            else -> continue
        }
        props[rest[0].lowercaseChar() + rest.substring(1)] = m.invoke(bean)
    }
    return props
}

/**
 * Keys of 20 characters from an alphabet in ASCII order, so later keys sort after earlier ones:
 * 8 for the time in ms, 3 for a count within that ms, 9 random.
 */
private object PushKeys {
    private const val ALPHABET = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
    private const val MAX_COUNT = 64 * 64 * 64
    private val random = SecureRandom()
    private var lastTime = 0L
    private var count = 0

    @Synchronized
    fun next(): String {
        val now = System.currentTimeMillis()
        if (now > lastTime) {
            lastTime = now
            count = 0
        } else if (++count == MAX_COUNT) {
            lastTime++
            count = 0
        }
        val sb = StringBuilder(20)
        append(sb, lastTime, 8)
        append(sb, count.toLong(), 3)
        repeat(9) { sb.append(ALPHABET[random.nextInt(64)]) }
        return sb.toString()
    }

    private fun append(sb: StringBuilder, value: Long, digits: Int) {
        for (i in digits - 1 downTo 0) sb.append(ALPHABET[((value shr (6 * i)) and 63).toInt()])
    }
}
