/*
 * Imports a test from a JSON file that was opened in or shared to the app. onCreate resolves the
 * file URI, reads at most 5 MiB of UTF-8 text and hands it to importJson. importJson parses and
 * validates the whole document on the disc executor and builds every Question in memory. Only then
 * does it write the test, its questions and their links inside one runInTransaction call. Results
 * and errors are shown as toasts posted to the main executor, after which the activity finishes; a
 * successful import also opens MainActivity.
 */
package fenritra.testmaker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Base64
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject
import fenritra.testmaker.database.AppDataBase
import fenritra.testmaker.database.AppExecuter
import fenritra.testmaker.database.Question
import fenritra.testmaker.database.Test
import fenritra.testmaker.database.TestQuestion
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.util.Locale

/**
 * Character-length caps checked by requireLen for titles, question and answer texts and
 * explanations; MAX_COUNT caps the number of questions.
 */
private const val MAX_TITLE = 50
private const val MAX_QA = 1500
private const val MAX_EXPL = 500
private const val MAX_COUNT = 250

class ImportJsonActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ACTION_VIEW carries the file as the intent data and ACTION_SEND as the EXTRA_STREAM
        // extra. From API 33 the typed getParcelableExtra overload is used, and older versions
        // fall back to the deprecated one.
        val uri: Uri? = when (intent?.action) {
            Intent.ACTION_VIEW -> intent.data
            Intent.ACTION_SEND -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                }
            }
            else -> null
        }
        if (uri == null) {
            Toast.makeText(this, getString(R.string.no_file_to_import), Toast.LENGTH_SHORT).show(); finish(); return
        }

        var json: String? = null
        try {
            // 5 MiB, which is 5,242,880 bytes.
            val MAX_BYTES = 5L * 1024 * 1024
            // The provider-reported size lets an oversize file be rejected without opening it. The
            // size is null when the query fails or lacks the column, so the capped read below
            // still enforces the limit.
            val size = runCatching {
                contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { c ->
                    val idx = c.getColumnIndex(OpenableColumns.SIZE)
                    if (idx >= 0 && c.moveToFirst()) c.getLong(idx) else null
                }
            }.getOrNull()
            if (size != null && size > MAX_BYTES) {
                Toast.makeText(this, "Error: File is too large", Toast.LENGTH_LONG).show()
            } else {
                // Returns null when the content exceeds capBytes
                fun readTextCapped(uri: Uri, capBytes: Long): String? {
                    val input = contentResolver.openInputStream(uri) ?: return null
                    input.use { s ->
                        val bis = BufferedInputStream(s)
                        val buf = ByteArrayOutputStream(16 * 1024)
                        val tmp = ByteArray(16 * 1024)
                        var total = 0L
                        while (true) {
                            val n = bis.read(tmp)
                            if (n <= 0) break
                            // The total is checked before copying, so a file even one byte over
                            // the cap is rejected without buffering that last chunk.
                            total += n
                            if (total > capBytes) return null
                            buf.write(tmp, 0, n)
                        }
                        // Decoding happens only after the full read, so a multi-byte UTF-8
                        // character split across two chunks is not broken.
                        return String(buf.toByteArray(), Charsets.UTF_8)
                    }
                }
                val read = readTextCapped(uri, MAX_BYTES)
                if (read == null) {
                    Toast.makeText(this, "Error: File is too large", Toast.LENGTH_LONG).show()
                } else {
                    json = read
                }
            }
        } catch (e: Exception) {
            // Read failures are only logged; json stays null and the blank check below ends the
            // activity.
            e.printStackTrace()
        }

        // Null, empty or whitespace-only content is treated as unreadable.
        if (json.isNullOrBlank()) {
            Toast.makeText(this, getString(R.string.cant_read_json), Toast.LENGTH_SHORT).show(); finish(); return
        }
        importJson(json)
    }

    private fun importJson(json: String) {
        val db = AppDataBase.getInstance(this)
        val dao = db.questionDAO()

        val executor = AppExecuter.getInstance()
        // Parsing and database work run on the disc executor, and every UI update is posted back
        // through mainIO.
        executor.discIO.execute {
            try {
                val obj = JSONObject(json)

                fun isOnlineUrl(raw: String): Boolean {
                    if (raw.isBlank()) return false
                    val u = runCatching { Uri.parse(raw) }.getOrNull()
                    val scheme = u?.scheme?.lowercase(Locale.ROOT)
                    return (scheme == "http" || scheme == "https") || raw.startsWith("www.", ignoreCase = true)
                }

                // A missing title defaults to "Imported test" and is trimmed before the length
                // check.
                val title = obj.optString("title", "Imported test").trim()
                requireLen("title", title, MAX_TITLE)

                // Only a 1-4 digit password is kept; a single space means no password
                val pwRaw = obj.optString("password", "no").trim()
                val password = if (pwRaw.matches(Regex("^\\d{1,4}$"))) decryptPwdSimple(pwRaw) else " "

                // Example: "30" gives 30, while "no", "1" or "200" all fall back to 9999.
                val timeVal = obj.optString("timer", "no").toIntOrNull()
                val testTime = timeVal?.takeIf { it in 2..180 } ?: 9999

                // Any value other than "no" (case ignored), including a missing key, turns mixing
                // on.
                val mixQJson = obj.optString("mixed_questions", "yes")
                val mixedQuestions = if (mixQJson.equals("no", true)) 0 else 1
                val mixAJson = obj.optString("mixed_answers", "yes")
                val mixedAnswers = if (mixAJson.equals("no", true)) 0 else 1

                // Only "yes" (case ignored) allows a second attempt.
                val twoAttempts = obj.optString("attempts", "no").equals("yes", true)
                val maxAttempts = if (twoAttempts) 2 else 1

                // The message of each IllegalArgumentException is shown to the user as-is by the
                // handler below.
                val qa = obj.optJSONArray("questions") ?: throw IllegalArgumentException("Error questions: array missing")
                if (qa.length() == 0) throw IllegalArgumentException("Error questions: empty")
                if (qa.length() > MAX_COUNT) throw IllegalArgumentException("Error questions: >${MAX_COUNT}")

                // All questions are validated and built before any database write, so a bad entry
                // anywhere aborts the import with nothing stored.
                val staged = ArrayList<Question>(qa.length())

                for (i in 0 until qa.length()) {
                    val qo = qa.optJSONObject(i) ?: throw IllegalArgumentException("Error questions[$i]: not an object")

                    val questionText = qo.optString("question", "").trim()
                    // Question text is trimmed before the check, but answers and the explanation
                    // are checked and stored untrimmed; empty strings pass.
                    requireLen("question", questionText, MAX_QA)

                    val a1 = qo.optString("answer1", "")
                    val a2 = qo.optString("answer2", "")
                    val a3 = qo.optString("answer3", "")
                    val a4 = qo.optString("answer4", "")
                    val a5 = qo.optString("answer5", "")
                    val a6 = qo.optString("answer6", "")
                    val a7 = qo.optString("answer7", "")
                    requireLen("answer1", a1, MAX_QA)
                    requireLen("answer2", a2, MAX_QA)
                    requireLen("answer3", a3, MAX_QA)
                    requireLen("answer4", a4, MAX_QA)
                    requireLen("answer5", a5, MAX_QA)
                    requireLen("answer6", a6, MAX_QA)
                    requireLen("answer7", a7, MAX_QA)

                    val explanation = qo.optString("explanation", "")
                    requireLen("explanation", explanation, MAX_EXPL)

                    val local = qo.optString("localImageUri", "").trim()
                    val remote = qo.optString("remoteImageUrl", "").trim()
                    // The remote URL is kept exactly as given.
                    val finalLocal = if (isOnlineUrl(local)) "" else local

                    // Stored answer code: 8 = exact input, "9" followed by zero-based indices = multiple choice,
                    // otherwise a single zero-based index
                    val type = qo.optString("type", "").lowercase(Locale.ROOT)
                    val rightStored: Int = when (type) {
                        "exact" -> 8
                        "multi" -> {
                            // rightanswer may be an array, a string whose digit runs are read as
                            // numbers, or a single number. Non-integer array entries become -1 and
                            // are dropped by the range filter.
                            val intsOrNumbers: List<Int> = when (val rr = qo.opt("rightanswer")) {
                                is JSONArray -> (0 until rr.length()).map { idx -> rr.optInt(idx, -1) }
                                is String -> Regex("\\d+").findAll(rr).map { it.value.toInt() }.toList()
                                is Number -> listOf(rr.toInt())
                                else -> emptyList()
                            }
                            if (intsOrNumbers.isEmpty())
                                throw IllegalArgumentException("Error rightanswer: empty for type=multi")

                            // Example: [3, 1, 3] maps to [2, 0, 2], then to [0, 2] after
                            // filtering, dedup and sorting, giving 902. At most seven digits
                            // follow the 9, so the largest code, 90123456, fits in an Int.
                            val zeroBased = intsOrNumbers.map { it - 1 }
                                .filter { it in 0..6 }
                                .distinct()
                                .sorted()

                            if (zeroBased.isEmpty())
                                throw IllegalArgumentException("Error rightanswer: indices must be 1..7 for type=multi")

                            ("9" + zeroBased.joinToString("")).toInt()
                        }
                        else -> {
                            // Example: 3 gives index 2. A missing or non-numeric key gives 0, and
                            // out-of-range values such as 0 or 9 also fall back to 0.
                            val displayIndex = qo.optInt("rightanswer", 1)
                            val answerIndex = displayIndex - 1
                            if (answerIndex !in 0..6) 0 else answerIndex
                        }
                    }

                    val q = Question(
                        questionText,
                        a1, a2, a3,
                        a4, a5, a6, a7,
                        rightStored,
                        explanation,
                        finalLocal,
                        remote
                    )
                    staged.add(q)
                }

                // The new test's id is taken from the last entry of getTestList. Each question's
                // id is taken from the last entry of getQuestionList right after its insert, so
                // these reads rely on those lists ending with the newest row.
                db.runInTransaction {
                    // The question count starts at 0 and is set by the update once every question
                    // is linked.
                    dao.insertTest(Test(title, "---", 0, password, testTime, mixedQuestions, mixedAnswers, maxAttempts))
                    val test = dao.getTestList().last()
                    val testId = test.id

                    var qCount = 0
                    for (q in staged) {
                        dao.insertQuestion(q)
                        val qId = dao.getQuestionList().last().id
                        dao.insertTestQuestion(TestQuestion(testId, qId))
                        qCount++
                    }

                    test.numberofquestions = qCount
                    dao.updateTest(test)
                }

                executor.mainIO.execute {
                    Toast.makeText(this, getString(R.string.done), Toast.LENGTH_LONG).show()
                    val i = Intent(this, MainActivity::class.java)
                    // CLEAR_TOP brings an existing MainActivity to the front and removes the
                    // activities above it.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(i); finish()
                }

            } catch (ve: IllegalArgumentException) {
                // Validation errors show their own message. JSON syntax errors are JSONException
                // rather than IllegalArgumentException, so they get the generic message below.
                executor.mainIO.execute {
                    Toast.makeText(this, ve.message ?: getString(R.string.error), Toast.LENGTH_LONG).show()
                    finish()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                executor.mainIO.execute {
                    Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }
    }

    /**
     * Length counts UTF-16 chars, so a character outside the Basic Multilingual Plane counts as
     * two.
     */
    private fun requireLen(field: String, text: String, max: Int) {
        if (text.length > max) throw IllegalArgumentException("Error $field: length>${max}")
    }
}

// A trailing 'a', 'b' or 'c' marks a Base64 value XOR-masked with that character
private fun ImportJsonActivity.decryptPwdSimple(stored: String?): String {
    // A null input yields an empty string; empty input and input without a marker are returned
    // unchanged.
    val s0 = stored ?: return ""
    if (s0.isEmpty()) return s0
    val m = s0.last()
    if (m != 'a' && m != 'b' && m != 'c') return s0
    // The marker character's code is the XOR mask; for example, 'a' gives 97.
    val mask = m.code.toByte()
    val b64 = s0.dropLast(1)
    // If the remaining text is not valid Base64, the original string is returned with its marker.
    return try {
        val enc = Base64.decode(b64, Base64.NO_WRAP)
        val dec = ByteArray(enc.size) { i -> (enc[i].toInt() xor mask.toInt()).toByte() }
        String(dec, Charsets.UTF_8)
    } catch (_: Exception) { s0 }
}
