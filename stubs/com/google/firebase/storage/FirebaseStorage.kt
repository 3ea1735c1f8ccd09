// A small working replacement of Cloud Storage for Firebase (com.google.firebase.storage) that
// keeps files on this machine: <dir>/storage/<bucket>/<path>, where <dir> is the Java system
// property firebase.stub.dir, by default <java.io.tmpdir>/firebase-stub (read at each use).
// Uploads finish before putFile/putBytes return, and their tasks are already complete.
package com.google.firebase.storage

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.Executor

/** The storage of one bucket, from a "gs://<bucket>" URL. */
fun Firebase.storage(url: String): FirebaseStorage = FirebaseStorage.forUrl(url)

class FirebaseStorage private constructor(val bucket: String) {

    /** The bucket's root. */
    val reference: StorageReference
        get() = StorageReference(this, emptyList())

    internal fun folder(): File {
        val dir = System.getProperty(DIR_PROPERTY)
            ?: File(System.getProperty("java.io.tmpdir"), "firebase-stub").path
        return File(File(dir, "storage"), bucket)
    }

    companion object {
        private const val DIR_PROPERTY = "firebase.stub.dir"

        internal fun forUrl(url: String): FirebaseStorage {
            require(url.startsWith("gs://")) { "Storage URL must start with gs://: $url" }
            val bucket = url.removePrefix("gs://").substringBefore('/')
            require(bucket.isNotEmpty() && bucket != "." && bucket != "..") { "No bucket in $url" }
            return FirebaseStorage(bucket)
        }
    }
}

class StorageReference internal constructor(
    val storage: FirebaseStorage,
    private val path: List<String>
) {
    /** A reference below this one; path parts are separated by '/'. */
    fun child(pathString: String): StorageReference {
        val parts = pathString.split('/').filter { it.isNotEmpty() && it != "." }
        require(".." !in parts) { "'..' is not allowed in a storage path: $pathString" }
        return StorageReference(storage, path + parts)
    }

    /** Stores the bytes as this reference's file. */
    fun putBytes(bytes: ByteArray): UploadTask = upload { bytes }

    /**
     * Stores the content of a file:// URI (or a plain path), or of a content:// URI read through
     * the running app's ContentResolver. A source that cannot be read fails the task with a
     * StorageException whose cause is the IOException saying why.
     */
    fun putFile(uri: Uri): UploadTask = upload { readUri(uri) }

    /** A file:// URI of the stored file; fails with a StorageException if nothing is stored here. */
    val downloadUrl: Task<Uri>
        get() {
            val file = file()
            return if (file.isFile) Tasks.forResult(Uri.fromFile(file.absoluteFile))
            else Tasks.forException(
                StorageException("Object does not exist at location.", FileNotFoundException(file.path))
            )
        }

    private fun file(): File = path.fold(storage.folder()) { dir, part -> File(dir, part) }

    private fun upload(content: () -> ByteArray): UploadTask {
        val task: Task<UploadTask.TaskSnapshot> = try {
            if (path.isEmpty()) throw IOException("Cannot upload to the root of a bucket")
            val bytes = content()
            val file = file()
            file.parentFile.mkdirs()
            file.writeBytes(bytes)
            Tasks.forResult(UploadTask.TaskSnapshot(this))
        } catch (e: Exception) {
            Tasks.forException(StorageException("Upload to ${path.joinToString("/")} failed: ${e.message}", e))
        }
        return UploadTask(task)
    }

    private fun readUri(uri: Uri): ByteArray = when (uri.scheme) {
        null, "file" -> File(uri.path ?: throw FileNotFoundException("No path in $uri")).readBytes()
        "content" -> {
            val context = currentApplication() ?: throw IOException("No running app to read $uri")
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw FileNotFoundException("Cannot open $uri")
        }
        else -> throw IOException("Unsupported URI scheme: $uri")
    }

    /** The running app, found without FirebaseApp through the framework's current ActivityThread. */
    private fun currentApplication(): Context? = try {
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
    } catch (e: ReflectiveOperationException) {
        null
    }
}

/** A failed storage operation; cause says why. */
class StorageException internal constructor(message: String, cause: Throwable?) : Exception(message, cause)

/** The task of an upload; it only passes everything on to a task that is already complete. */
class UploadTask internal constructor(private val done: Task<TaskSnapshot>) : Task<UploadTask.TaskSnapshot>() {

    /** The state of a finished upload. */
    class TaskSnapshot internal constructor(val storage: StorageReference)

    override fun isComplete(): Boolean = done.isComplete
    override fun isSuccessful(): Boolean = done.isSuccessful
    override fun isCanceled(): Boolean = done.isCanceled
    override fun getResult(): TaskSnapshot = done.result
    override fun <X : Throwable> getResult(exceptionType: Class<X>): TaskSnapshot = done.getResult(exceptionType)
    override fun getException(): Exception? = done.exception

    override fun addOnSuccessListener(listener: OnSuccessListener<in TaskSnapshot>): Task<TaskSnapshot> =
        apply { done.addOnSuccessListener(listener) }
    override fun addOnSuccessListener(activity: android.app.Activity, listener: OnSuccessListener<in TaskSnapshot>): Task<TaskSnapshot> =
        apply { done.addOnSuccessListener(activity, listener) }
    override fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in TaskSnapshot>): Task<TaskSnapshot> =
        apply { done.addOnSuccessListener(executor, listener) }

    override fun addOnFailureListener(listener: OnFailureListener): Task<TaskSnapshot> =
        apply { done.addOnFailureListener(listener) }
    override fun addOnFailureListener(activity: android.app.Activity, listener: OnFailureListener): Task<TaskSnapshot> =
        apply { done.addOnFailureListener(activity, listener) }
    override fun addOnFailureListener(executor: Executor, listener: OnFailureListener): Task<TaskSnapshot> =
        apply { done.addOnFailureListener(executor, listener) }

    override fun addOnCompleteListener(listener: OnCompleteListener<TaskSnapshot>): Task<TaskSnapshot> =
        apply { done.addOnCompleteListener { listener.onComplete(this) } }
    override fun addOnCompleteListener(activity: android.app.Activity, listener: OnCompleteListener<TaskSnapshot>): Task<TaskSnapshot> =
        apply { done.addOnCompleteListener(activity) { listener.onComplete(this) } }
    override fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<TaskSnapshot>): Task<TaskSnapshot> =
        apply { done.addOnCompleteListener(executor) { listener.onComplete(this) } }

    override fun addOnCanceledListener(listener: OnCanceledListener): Task<TaskSnapshot> =
        apply { done.addOnCanceledListener(listener) }
    override fun addOnCanceledListener(activity: android.app.Activity, listener: OnCanceledListener): Task<TaskSnapshot> =
        apply { done.addOnCanceledListener(activity, listener) }
    override fun addOnCanceledListener(executor: Executor, listener: OnCanceledListener): Task<TaskSnapshot> =
        apply { done.addOnCanceledListener(executor, listener) }
}
