/*
 * Stores lists of cloned questions, question counts and answers as JSON files in a test_cache
 * folder under the app's files directory, with Gson converting both ways. Each public save and
 * load pair shares one file name, and a save overwrites that whole file. Loading a file that was
 * never saved gives an empty mutable list, and clearAll deletes the folder so every later load
 * starts empty again.
 */
package fenritra.testmaker

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import fenritra.testmaker.database.Question
import fenritra.testmaker.utils.Answer
import fenritra.testmaker.utils.NumberOfQuestions

object QuestionStorageHelper {
    private val gson = Gson()

    fun saveClonedQuestions(context: Context, list: List<Question>) =
        saveList(context, "cloned.json", list)

    fun loadClonedQuestions(context: Context): MutableList<Question> =
        loadList<Question>(context, "cloned.json")

    fun saveNumberOfQuestions(context: Context, list: List<NumberOfQuestions>) =
        saveList(context, "numbers.json", list)

    fun loadNumberOfQuestions(context: Context): MutableList<NumberOfQuestions> =
        loadList<NumberOfQuestions>(context, "numbers.json")


    fun saveAnswers(context: Context, list: List<Answer>) =
        saveList(context, "answers.json", list)

    fun loadAnswers(context: Context): MutableList<Answer> =
        loadList<Answer>(context, "answers.json")

    /**
     * Removes the folder and all it holds; the next save recreates it through mkdirs.
     */
    fun clearAll(context: Context) {
        val cacheDir = File(context.filesDir, "test_cache")
        cacheDir.deleteRecursively()
    }

    // --- Внутренние обобщенные методы ---
    private inline fun <reified T> loadList(context: Context, filename: String): MutableList<T> {
        val file = File(context.filesDir, "test_cache/$filename")
        if (!file.exists()) return mutableListOf()
        // Because the function is inline with a reified T, the TypeToken carries the real element
        // type, so Gson can build T objects for the list.
        val listType = object : TypeToken<List<T>>() {}.type
        return gson.fromJson(file.readText(), listType)
    }

    private fun <T> saveList(context: Context, filename: String, list: List<T>) {
        val file = File(context.filesDir, "test_cache/$filename")
        // Creates test_cache on the first save or after clearAll; without it writeText would fail
        // because the folder does not exist.
        file.parentFile?.mkdirs()
        file.writeText(gson.toJson(list))
    }
}
