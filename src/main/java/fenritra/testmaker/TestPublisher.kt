/*
 * Publishes a locally stored test to Firebase and reports each step as a PublishState through a
 * cold Flow run on the IO dispatcher. publishTest reads the test's questions through the DAO,
 * checks connectivity with isOnline, and uploads each question image that has only a local URI to
 * Firebase Storage. It then writes the question list and test settings under one key in the
 * Realtime Database. Connectivity and upload failures emit an Error and end the flow, while
 * exceptions elsewhere, such as in the database writes, propagate to the collector.
 */
package fenritra.testmaker

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.util.Log
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageException
import com.google.firebase.storage.ktx.storage
import java.io.FileNotFoundException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull
import fenritra.testmaker.database.AppDataBase
import fenritra.testmaker.database.QuestionDAO
import fenritra.testmaker.database.Test

// Проверка состояния сети (используем современный подход с NetworkCapabilities)
internal fun Context.isOnline(): Boolean {
    // Получаем доступ к системному сервису подключений
    val connectivityManager = getSystemService(ConnectivityManager::class.java) ?: return false

    // Получаем активную сеть (Network объект)
    val activeNetwork = connectivityManager.activeNetwork ?: return false

    // Получаем возможности (Capabilities) конкретной сети
    val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false

    // Проверяем, есть ли флаг интернета
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

/**
 * Each publishTest call returns a new cold flow: nothing is read or uploaded until it is
 * collected, and collecting it twice repeats the whole publication.
 */
class TestPublisher(private val context: Context) {

    companion object {
        private const val TAG = "TestPublisher"
    }

    private val db = AppDataBase.getInstance(context)
    private val questionDao = db.questionDAO()
    private val firebaseDb = FirebaseDatabase.getInstance()
    private val firebaseStorage = Firebase.storage("gs://YOUR_STORAGE_BUCKET")

    /**
     * Опубликовать тест с помощью Flow для обратной связи.
     * @param test Тест для публикации.
     * @param userId ID пользователя-владельца.
     */
    fun publishTest(test: Test, userId: String): Flow<PublishState> = flow {
        // --- Шаг 1: Подготовка и начальные проверки ---
        val testkey = if (test.testkey == "none") firebaseDb.getReference("tests").push().key
        else test.testkey
        // The value "none" marks a test that was never published, which gets a fresh push key. The
        // key type is nullable, and a null here throws IllegalArgumentException out of the flow
        // instead of emitting an Error.
        requireNotNull(testkey) { "Failed to get Firebase key" }

        // Loaded before the connectivity check, so Started carries the real count even when the
        // flow then ends offline.
        val questions = questionDao.getQuestionsFromTest(test.id)
        val totalQuestions = questions.size
        val testName = test.title
        emit(PublishState.Started(testName, totalQuestions))
        emit(PublishState.InProgress(context.getString(R.string.publication_starting)))
        delay(200)

        if (!context.isOnline()) {
            emit(PublishState.InProgress(context.getString(R.string.internet_required_for_publish)))
            emit(PublishState.Error(IllegalStateException(context.getString(R.string.no_internet))))
            return@flow
        }

        // Only questions with no remote URL but a local URI need an upload; for example, 5
        // questions of which 2 have only a local image give the progress texts 1 of 2 and 2 of 2.
        val imageQuestionsToUpload = questions.count {
            it.remoteImageUrl.isEmpty() && it.localImageUri.isNotEmpty()
        }
        var uploadedImageCount = 0
        for ((index, question) in questions.withIndex()) {
            emit(PublishState.InProgress(context.getString(R.string.processing_question, index + 1, totalQuestions)))
            delay(100)

            if (question.remoteImageUrl.isEmpty() && question.localImageUri.isNotEmpty()) {
                try {
                    uploadedImageCount++
                    emit(
                        PublishState.InProgress(
                            context.getString(
                                R.string.uploading_image_progress,
                                uploadedImageCount,
                                imageQuestionsToUpload
                            )
                        )
                    )

                    val localUri = Uri.parse(question.localImageUri)
                    val fileName = "${UUID.randomUUID()}.webp"
                    val storageRef = firebaseStorage.reference.child("images/$userId/$testkey/$fileName")

                    // Connectivity is checked again before each upload, since the network can drop
                    // partway through the loop.
                    if (!context.isOnline()) {
                        emit(PublishState.InProgress(context.getString(R.string.internet_lost_abort_publish)))
                        emit(PublishState.Error(IllegalStateException(context.getString(R.string.internet_lost_during_upload))))
                        return@flow
                    }

                    try {
                        // putFile is awaited for at most 20 seconds; on timeout withTimeoutOrNull
                        // gives null, and the run block emits a timeout Error and ends the flow.
                        val snapshot = withTimeoutOrNull(20000) { storageRef.putFile(localUri).await() }
                            ?: run {
                                emit(PublishState.InProgress(context.getString(R.string.internet_lost_abort_publish)))
                                emit(PublishState.Error(IllegalStateException(context.getString(R.string.upload_timeout))))
                                return@flow
                            }

                        // The download URL has its own 10 second limit; a timeout gives null, and
                        // a null or blank URL ends the flow with an Error.
                        val downloadUrl = withTimeoutOrNull(10000) { snapshot.storage.downloadUrl.await() }
                        val uploadedUrl = downloadUrl?.toString()

                        if (uploadedUrl.isNullOrBlank()) {
                            emit(PublishState.InProgress(context.getString(R.string.internet_lost_abort_publish)))
                            emit(PublishState.Error(IllegalStateException(context.getString(R.string.download_url_timeout))))
                            return@flow
                        }

                        // The remote URL is saved to the local database while the local URI is
                        // still set, so the stored row keeps both; only the in-memory copy about
                        // to be published loses its local URI.
                        question.remoteImageUrl = uploadedUrl
                        questionDao.updateQuestion(question)
                        question.localImageUri = ""
                    } catch (e: Exception) {
                        // Any failure during upload aborts the whole publication
                        emit(PublishState.InProgress(context.getString(R.string.internet_lost_abort_publish)))
                        emit(PublishState.Error(e))
                        return@flow
                    }
                } catch (error: StorageException) {
                    val cause = error.cause
                    if (cause is FileNotFoundException) {
                        Log.w(
                            TAG,
                            context.getString(R.string.image_file_not_found_skipping, question.localImageUri),
                            error
                        )
                    } else {
                        throw error
                    }
                }
            } else {
                // Questions that already have a remote image, or have no image, also drop their
                // local URI, so no device-local path reaches the Realtime Database.
                question.localImageUri = ""
            }
        }

        // --- Шаг 4: Сохранение данных теста в Firebase Realtime Database ---
        emit(PublishState.InProgress(context.getString(R.string.saving_test_data)))
        val testsRef = firebaseDb.getReference("tests")
        // setValue on the test node replaces everything under it with the question list, so the
        // settings must be written after it or they would be erased.
        testsRef.child(testkey).setValue(questions).await()
        testsRef.child(testkey).child("name").setValue(test.title).await()
        testsRef.child(testkey).child("password").setValue(test.password).await()
        testsRef.child(testkey).child("timer").setValue(test.timer).await()
        testsRef.child(testkey).child("mixed_questions").setValue(test.mixed_questions).await()
        testsRef.child(testkey).child("mixed_answers").setValue(test.mixed_answers).await()
        testsRef.child(testkey).child("attempts").setValue(test.attempts).await()
        // Each write is awaited before the next; an exception from any of them propagates to the
        // collector and the later fields are not written.
        testsRef.child(testkey).child("ownerId").setValue(userId).await()

        // The key is stored locally only after all writes finish, so a later publish of this test
        // reuses the same node instead of pushing a new one.
        test.testkey = testkey
        questionDao.updateTest(test)
        // --- Шаг 5: Финал ---
        emit(PublishState.InProgress(context.getString(R.string.done)))
        delay(200)
        emit(PublishState.Success(testkey, test.title))

    }.flowOn(Dispatchers.IO) // Все операции, включая Flow, будут выполняться в IO потоке

}
