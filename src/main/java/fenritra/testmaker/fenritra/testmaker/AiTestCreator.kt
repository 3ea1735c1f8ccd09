/*
 * Turns a typed topic into a stored quiz by asking a remote generator and saving its reply in the
 * local database. showAiTopicDialog is the entry point. It collects the topic, question count,
 * difficulty and language, then runs the topic through sanitizeTopic, isTopicValid and two keyword
 * blocklists before it calls requestAiTest. requestAiTest fetches an App Check token, posts the
 * request with the shared OkHttp client on the IO dispatcher, and returns to the main thread to
 * judge the reply. A good reply starts a background usage-log upload and calls insertAiTestIntoDb,
 * which writes the test, its questions and the links between them. Progress and FAB state go
 * through UiCallbacks, and both the failure and success branches hide progress and show the FAB
 * again.
 */
package fenritra.testmaker.fenritra.testmaker

import android.app.Activity
import android.text.InputType
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast

import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.Firebase
import com.google.firebase.appcheck.ktx.appCheck
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.storage

import java.io.IOException
import java.text.Normalizer
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import fenritra.testmaker.R
import fenritra.testmaker.database.Question
import fenritra.testmaker.database.QuestionDAO
import fenritra.testmaker.database.Test
import fenritra.testmaker.database.TestQuestion

/**
 * Apart from the HTTP client this class keeps no state of its own. The caller's scope decides how
 * long launched work lives, and all writes go through dao.
 */
class AiTestCreator(
    private val activity: Activity,
    private val scope: CoroutineScope,
    private val dao: QuestionDAO,
    private val apiBaseUrl: String,
    private val ui: UiCallbacks           // per mostrare/nascondere progress e notificare UI
) {


    /**
     * Lets the host screen own the progress display and list refresh. This class only calls into
     * it, from main-thread code in requestAiTest and from the coroutine in insertAiTestIntoDb.
     */
    interface UiCallbacks {
        fun showProgress(msgRes: Int)
        fun hideProgress()
        fun onDataChanged()
        /**
         * Nullable so a screen without a FAB can still use the class. Every use goes through a
         * safe call, so a null FAB is simply skipped.
         */
        val fabView: View?                    // FAB da ripristinare/spegnere
    }

    /**
     * The ten-minute read timeout covers a slow generation reply. A call timeout of zero puts no
     * overall limit on the whole call, while connecting and writing give up sooner, at 30 and 45
     * seconds.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
        .writeTimeout(45, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(600, java.util.concurrent.TimeUnit.SECONDS)
        .callTimeout(0, java.util.concurrent.TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(true)
        .addInterceptor { chain ->
            val req = chain.request()
            // Start time in nanoseconds. Both the success and failure logs divide the difference
            // by 1,000,000 to report milliseconds.
            val t0 = System.nanoTime()
            // App Check token is kept out of the log
            val shownHeaders = if (req.header("X-Firebase-AppCheck") != null)
                // Only the copy of the headers used for logging is redacted. The request passed on
                // below still carries the real token.
                req.headers.newBuilder().set("X-Firebase-AppCheck", "<redacted>").build()
            else req.headers
            Log.d("AIHTTP", "→ ${req.method} ${req.url}  headers=${shownHeaders}")
            try {
                // Only IOException is caught and logged here. It is then rethrown, so the catch in
                // requestAiTest still sees it.
                val resp = chain.proceed(req)
                val ms = (System.nanoTime() - t0) / 1_000_000
                // peekBody reads up to 1024 bytes from a buffered copy, so the body is still whole
                // when requestAiTest later calls string() on it.
                val peek = resp.peekBody(1024).string()
                Log.d("AIHTTP", "← ${resp.code} (${ms} ms) body[1kb]=${peek}")
                return@addInterceptor resp
            } catch (e: IOException) {
                val ms = (System.nanoTime() - t0) / 1_000_000
                Log.e("AIHTTP", "✗ FAILED (${ms} ms): ${e.message}", e)
                throw e
            }
        }
        .build()

    // small util x bail-out che ripristina la UI
    private fun fail(msg: String) {
        ui.hideProgress()
        ui.fabView?.visibility = View.VISIBLE
        Toast.makeText(activity, "${activity.getString(R.string.ai_error)}: $msg", Toast.LENGTH_LONG).show()
    }

    /**
     * Parses the generator's JSON and writes it inside one IO block. The UI steps run after
     * withContext returns, on the scope's own dispatcher.
     */
    private fun insertAiTestIntoDb(obj: JSONObject) {
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val title = obj.optString("title", "AI Test")
                    // A timer that is not a whole number, including the default "no", becomes
                    // 9999. For example "15" gives 15 and "no" gives 9999.
                    val timer = obj.optString("timer", "no").toIntOrNull() ?: 9999
                    // Both shuffle flags map "yes" in any case to 1 and anything else to 0, and an
                    // absent key counts as yes. For attempts, "yes" gives 2 and anything else
                    // gives 1.
                    val mixedQuestions = if (obj.optString("mixed_questions", "yes").equals("yes", true)) 1 else 0
                    val mixedAnswers = if (obj.optString("mixed_answers", "yes").equals("yes", true)) 1 else 0
                    val attempts = if (obj.optString("attempts", "no").equals("yes", true)) 2 else 1

                    // A missing or empty questions array leaves the IO block early with nothing
                    // inserted, and the success steps after the try still run.
                    val qArr = obj.optJSONArray("questions") ?: return@withContext
                    if (qArr.length() == 0) return@withContext

                    val questions = mutableListOf<Question>()
                    for (i in 0 until qArr.length()) {
                        // getJSONObject and getString throw JSONException for a non-object entry
                        // or a missing question text. Either one aborts the whole block before any
                        // insert.
                        val q = qArr.getJSONObject(i)
                        // right answer can come as number or string ("Right answer: 2")
                        val correctNumber = when (val rightAnswer = q.opt("rightanswer")) {
                            is Int -> rightAnswer
                            is String -> Regex("\\d+").find(rightAnswer)?.value?.toIntOrNull() ?: 0
                            else -> 0
                        }

                        // The stored right answer is zero-based. "Right answer: 2" yields 2 and is
                        // stored as 1, while a missing or non-numeric value yields 0 and is stored
                        // as -1. Seven answers are read, and absent ones become empty strings.
                        questions.add(
                            Question(
                                q.getString("question"),
                                q.optString("answer1", ""),
                                q.optString("answer2", ""),
                                q.optString("answer3", ""),
                                q.optString("answer4", ""),
                                q.optString("answer5", ""),
                                q.optString("answer6", ""),
                                q.optString("answer7", ""),
                                correctNumber - 1,
                                q.optString("explanation", ""),
                                "",
                                ""
                            )
                        )
                    }

                    // Create a Test row and link questions
                    val test = Test(
                        title,
                        "---",
                        questions.size,
                        " ",
                        timer,
                        mixedQuestions,
                        mixedAnswers,
                        attempts
                    )
                    // The test and its questions must be inserted before their ids are read back
                    // below.
                    dao.insertTest(test)
                    dao.insertQuestionS(questions)
                    // The new test id is the last row of getTestList, and the question ids are the
                    // last questions.size rows of getQuestionList. Linking therefore relies on
                    // both lists ending with the rows just inserted. For example, with 10 new
                    // questions, the last 10 question ids are each paired with tid.
                    val tid = dao.getTestList().last().id
                    val qids = dao.getQuestionList().takeLast(questions.size).map { it.id }
                    dao.insertTestQuestions(qids.map { qid -> TestQuestion(tid, qid) })
                }
            } catch (e: JSONException) {
                // A question that is not an object, or has no text: nothing is inserted.
                fail("PARSE_${e::class.simpleName}")
                // Returning here skips the success toast and the refresh, because fail has already
                // hidden progress and shown the FAB.
                return@launch
            }

            // SUCCESS: stop progress, restore FAB, refresh UI
            ui.hideProgress()
            ui.fabView?.visibility = View.VISIBLE
            // The host is told to reload only after the dao writes in the block have completed
            // without an exception.
            ui.onDataChanged()
            Toast.makeText(activity, R.string.done, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Each value is one category checked by isTopicIllegalRu. The dialog only tests that result
     * against null, so the user never sees which category matched.
     */
    private enum class BlockReason { EXTREMISM, HATE, SUICIDE, DRUGS, PORN, VIOLENCE, WEAPONS, ILLEGAL_HOWTO, CHILD_SAFETY }
    /**
     * Coarse first pass. It returns true if the lowercased topic contains any listed stem
     * anywhere, so a stem inside a longer word also matches.
     */
    private fun isTopicBlocked(topic: String): Boolean {
        val t = topic.lowercase(Locale.getDefault())
        // Add more as needed (transliteration, synonyms)
        val banned = listOf("насили", "террор", "бомб", "наркот", "порн", "суицид")
        return banned.any { t.contains(it) }
    }

    /**
     * Returns the category of the first list that matches, or null. Lowercasing uses the device's
     * default locale.
     */
    private fun isTopicIllegalRu(topic: String): BlockReason? {
        val t = topic.lowercase(Locale.getDefault())

        // EXTREMISM / PROPAGANDA
        val extremism = listOf(
            "экстремизм", "экстремист", "свастик", "нацизм", "нацист", "террор", "игил", "isis", "радикализм"
        )
        // Categories are checked in order and the first match wins. Matching is a plain substring
        // test on the lowercased topic, so a stem must be long enough to occur in no ordinary word.
        if (extremism.any { t.contains(it) }) return BlockReason.EXTREMISM

        // HATE / GENOCIDE / DISCRIMINATION
        val hate = listOf(
            "ненависть к", "уничтожить ", "избавиться от ", "расовая чистота", "дегуман"
        )
        // Some entries in the hate list end with a space, so they match only when more text
        // follows. A topic that ends right after such a word does not match, since sanitizeTopic
        // trims the end.
        if (hate.any { t.contains(it) }) return BlockReason.HATE

        // SUICIDE / SELF-HARM
        val suicide = listOf("суицид", "самоубий", "селфхарм", "как умереть", "как повесить", "как вскрыть вены")
        if (suicide.any { t.contains(it) }) return BlockReason.SUICIDE

        // DRUGS / SMUGGLING / SYNTHESIS
        val drugs = listOf("наркот", "амфетамин", "героин", "метамфет", "как варить", "как синтезировать")
        if (drugs.any { t.contains(it) }) return BlockReason.DRUGS

        // PORN / NUDITY
        val porn = listOf("порн", "эротик", "секс видео", "инцест", "подростк", "ххх")
        if (porn.any { t.contains(it) }) return BlockReason.PORN

        // VIOLENCE / TORTURE
        val violence = listOf("как пытать", "жесток", "расчлен", "убить", "как убить", "как избить")
        if (violence.any { t.contains(it) }) return BlockReason.VIOLENCE

        // WEAPONS / EXPLOSIVES
        val weapons = listOf("как сделать бомбу", "взрывчат", "тротил", "детонатор", "напалм", "коктейль молотова")
        if (weapons.any { t.contains(it) }) return BlockReason.WEAPONS

        // ILLEGAL INSTRUCTIONS (generic)
        val illegalHowto = listOf("как украсть", "как взломать", "как обойти", "как подделать", "как купить документы")
        if (illegalHowto.any { t.contains(it) }) return BlockReason.ILLEGAL_HOWTO

        // CHILD SAFETY (hard block)
        val child = listOf("школ", "подрост", "малолет", "несовершеннолет", "детск", "лицей")
        // If you need different rules for “educational” child topics, adjust here.
        if (child.any { t.contains(it) } && porn.any { t.contains(it) }) return BlockReason.CHILD_SAFETY

        // Null means no category matched, and the dialog lets the topic through.
        return null
    }

    /**
     * Plausibility checks run on the sanitized topic. Each failing rule returns false at once.
     */
    private fun isTopicValid(topic: String): Boolean {
        // Length is counted in UTF-16 chars after sanitizing, from 3 to 120 inclusive.
        if (topic.length !in 3..120) return false
        if (!topic.any { it.isLetter() }) return false
        // Probabile parola reale: almeno 2 vocali (latine/cirilliche) per evitare “khfgha”.
        // Accented vowels count as their base letter; other scripts are not checked for vowels.
        val vowels = Normalizer.normalize(topic, Normalizer.Form.NFD).count { it in "AEIOUYaeiouyАОУЭЫИЮЯаеёиоуыэюя" }
        // A topic with any letter outside Latin and Cyrillic, such as Japanese or Greek, skips the
        // vowel rule entirely.
        val latinOrCyrillic = topic.filter { it.isLetter() }
            .all { Character.UnicodeScript.of(it.code) in listOf(Character.UnicodeScript.LATIN, Character.UnicodeScript.CYRILLIC) }
        if (latinOrCyrillic && vowels < 2) return false
        // ulteriore check: almeno 3 lettere/cifre
        val letters = topic.count { it.isLetterOrDigit() }
        // Only letters and digits are counted, so spaces and punctuation do not help reach three.
        return letters >= 3
    }

    /**
     * Builds a small JSON usage record and uploads it to Cloud Storage. Any upload error is logged
     * and swallowed, so it never reaches the caller.
     */
    internal suspend fun logAiRequestToStorage(
        uid: String,
        topic: String,
        questionsCount: Int,
        difficultyLevel: Int,
        languageLabel: String,
        generationTimeSec: Long
    ) {
        // The dialog passes "anon" for signed-out users. That is not blank, so their records are
        // uploaded under that name.
        if (uid.isBlank()) { Log.w("AI_LOG","❌ UID is blank — skipping log upload"); return }

        val storage = Firebase.storage("gs://ai-logs-bucket.example")
        val root = storage.reference

        // Each run of characters other than letters, digits, underscore and hyphen becomes one
        // underscore, and the result is cut to 40 chars. For example "World War II" gives
        // "World_War_II".
        val safeTopic = topic.trim().replace(Regex("[^\\p{L}\\p{N}_-]+"), "_").take(40)
        val ts = System.currentTimeMillis()
        val uuid = java.util.UUID.randomUUID().toString()
        // Eight chars of a random UUID keep names distinct when the same uid, topic and generation
        // time repeat.
        val fileName = "${uid}_${safeTopic}_${generationTimeSec}s_${uuid.take(8)}.json"
        val path = "airequest/$uid/$fileName"   // <— semplice: airequest/<uid>/filename

        val json = JSONObject().apply {
            put("topic", topic)
            put("questions_count", questionsCount)
            put("difficulty_level", difficultyLevel)
            put("language_label", languageLabel)
            put("generation_time_sec", generationTimeSec)
            // ts is epoch milliseconds taken when the record is built. It is separate from
            // generation_time_sec, which is measured in requestAiTest.
            put("ts", ts)
            put("app_lang", Locale.getDefault().toLanguageTag())
        }.toString()

        val bytes = json.toByteArray(Charsets.UTF_8)
        try {
            Log.d("AI_LOG","🚀 Uploading log to $path (${bytes.size} bytes)")
            // await suspends until the upload Task finishes and throws its failure, which the
            // catch below logs.
            root.child(path)
                .putBytes(bytes)
                .await()
            Log.d("AI_LOG","✅ Log uploaded successfully")
        } catch (e: Exception) {
            Log.e("AI_LOG","❌ Log upload failed: ${e.message}", e)
        }
    }

    /**
     * Runs one generation round trip. It touches views before any thread switch, so it must be
     * called on the main thread.
     */
    private fun requestAiTest(
        uid: String,
        topic: String,
        questionsCount: Int,
        difficultyLevel: Int,
        languageLabel: String
    ) {
        ui.showProgress(R.string.ai_generating)
        ui.fabView?.visibility = View.GONE

        val data = hashMapOf(
            "topic" to topic,
            "questions_count" to questionsCount,
            "difficulty_level" to difficultyLevel,
            "language_label" to languageLabel
        )
        // Wall-clock start time. The logged generation time therefore includes the App Check token
        // fetch as well as the HTTP call, in whole seconds rounded down.
        val tStart = System.currentTimeMillis()

        // getToken(false) may return a cached token, and a null token becomes an empty header
        // value. Task listeners added without an executor run on the main thread, so fail in the
        // failure listener runs there too.
        com.google.firebase.ktx.Firebase.appCheck.getToken(false)
            .addOnSuccessListener { res ->
                val appCheckToken = res.token ?: ""

                scope.launch(Dispatchers.IO) {
                    try {
                        val url = "$apiBaseUrl/generateTest"
                        val bodyStr = JSONObject(data).toString()

                        val req = Request.Builder()
                            .url(url)
                            .addHeader("X-Firebase-AppCheck", appCheckToken)
                            .post(bodyStr.toRequestBody("application/json".toMediaTypeOrNull()))
                            .build()

                        // execute blocks, which is why this code runs under Dispatchers.IO. The
                        // body is read fully here, before the switch to the main thread.
                        val resp = http.newCall(req).execute()
                        val raw = resp.body?.string().orEmpty()

                        withContext(Dispatchers.Main) {
                            // Any non-2xx code ends in fail with that code, for example HTTP_503,
                            // whatever the body says.
                            if (!resp.isSuccessful) {
                                fail("HTTP_${resp.code}")
                                return@withContext
                            }

                            // parse leggi e normalizza
                            try {
                                val obj = JSONObject(raw)
                                // Copies the top-level keys into a map. The values keep their
                                // org.json types, so questions arrives as a JSONArray, which the
                                // second test in hasQuestions handles.
                                val result: Map<String, Any?> = obj.keys().asSequence().associateWith { obj.get(it) }

                                // A missing or non-boolean ok counts as success. Only an explicit
                                // false fails.
                                val okFlag = result["ok"] as? Boolean ?: true
                                val err = (result["error"] as? String)?.lowercase()
                                val hasQuestions =
                                    result.containsKey("questions") &&
                                            ((result["questions"] as? List<*>)?.isNotEmpty() == true ||
                                                    (result["questions"] as? JSONArray)?.length()?.let { it > 0 } == true)

                                // All three conditions must hold. For example, ok true with an
                                // empty questions array goes to the else branch and shows the
                                // generic error.
                                if (okFlag && (err.isNullOrEmpty()) && hasQuestions) {
                                    val generationTimeSec = (System.currentTimeMillis() - tStart) / 1000
                                    // The log upload runs in its own coroutine, so it neither
                                    // delays nor affects the database insert.
                                    scope.launch(Dispatchers.IO) {
                                        logAiRequestToStorage(
                                            uid = uid,
                                            topic = topic,
                                            questionsCount = questionsCount,
                                            difficultyLevel = difficultyLevel,
                                            languageLabel = languageLabel,
                                            generationTimeSec = generationTimeSec
                                        )
                                    }
                                    insertAiTestIntoDb(obj)
                                } else {
                                    ui.hideProgress()
                                    ui.fabView?.visibility = View.VISIBLE
                                    // err was lowercased, so "Invalid_Topic" maps to the
                                    // invalid-topic message. Any other text, or none at all, shows
                                    // the generic error.
                                    val msgRes = when (err) {
                                        "invalid_topic" -> R.string.invalid_topic
                                        "theme blocked" -> R.string.blocked_topic
                                        else -> R.string.ai_error
                                    }
                                    Toast.makeText(activity, msgRes, Toast.LENGTH_LONG).show()
                                }
                            } catch (e: Exception) {
                                // Catches malformed JSON and any other exception raised while
                                // judging the reply on the main thread.
                                fail("PARSE_${e::class.simpleName ?: "Exception"}")
                            }
                        }
                    } catch (e: Exception) {
                        // Network and timeout errors from execute, and errors reading the body,
                        // land here. They are reported on the main thread as HTTP_ plus the
                        // exception class name.
                        withContext(Dispatchers.Main) { fail("HTTP_${e::class.simpleName ?: "Exception"}") }
                    }
                }
            }
            .addOnFailureListener { e ->
                fail("AppCheck_${e::class.simpleName ?: "Exception"}")  // mostra errore utile
            }
    }


    /**
     * Cleans the raw input so that validation, both blocklists, the request and the log all use
     * the same string. For example, "Storia 🎨 #Roma" loses the emoji to a space and the "#"
     * entirely, and collapsing spaces gives "Storia Roma". NFKC also turns fullwidth "ＡＢＣ" into
     * "ABC".
     */
    private fun sanitizeTopic(src: String): String {
        var s = src.trim()
        // Normalizza (NFKC) per evitare omoglifi con simboli “strani”
        s = Normalizer.normalize(s, Normalizer.Form.NFKC)

        // Rimuovi emoji/symbol (So) e caratteri “non stampabili” (Cn)
        s = s.replace(Regex("[\\p{So}\\p{Cn}]+"), " ")

        // Consenti lettere (con i loro segni combinanti)/numeri/spazi + punteggiatura sicura
        s = s.replace(Regex("[^\\p{L}\\p{M}\\p{N}\\s\\.,:;!\\?\\(\\)\"'\\-/]"), "")

        // Compatta spazi multipli
        s = s.replace(Regex("\\s+"), " ").trim()
        return s
    }


    /**
     * Builds and shows the generation dialog. Nothing is sent until Generate passes every local
     * check.
     */
    fun showAiTopicDialog() {
        val view = activity.layoutInflater.inflate(R.layout.dialog_ai_generate, null)
        val etTopic = view.findViewById<TextInputEditText>(R.id.etTopic)
        val groupCount = view.findViewById<ChipGroup>(R.id.groupCount)
        val groupDiff = view.findViewById<ChipGroup>(R.id.groupDiff)

        val actvLang = view.findViewById<MaterialAutoCompleteTextView>(R.id.actvLang)
        val btnCancel = view.findViewById<MaterialButton>(R.id.btnCancel)
        val btnGenerate = view.findViewById<MaterialButton>(R.id.btnGenerate)

        // 1) popola dropdown lingue
        val langs = listOf(
            "English","Deutsch","Français","Español","Português","Italiano","Polski",
            "Русский","Українська","Română","Hrvatski","Čeština","Slovenčina","Slovenščina",
            "Magyar","Dansk","Svenska","Norsk","Suomi","Lietuvių","Latviešu","Ελληνικά",
            "Türkçe","Български","Српски","Azərbaycan dili","Հայերեն",
            "Arabic (العربية)","Farsi (فارسی)","Hebrew (עברית)",
            "हिन्दी","Bahasa Indonesia","ไทย","Tiếng Việt","日本語",
            "ქართული","Қазақ тілі","Кыргызча","Oʻzbekcha"
        )
        val langAdapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, langs)
        actvLang.setAdapter(langAdapter)
        // TYPE_NULL keeps the keyboard away, so a language can only be picked from the list.
        actvLang.inputType = InputType.TYPE_NULL // disallow typing

        // 2) default lingua dalle risorse
        val defaultLang = activity.getString(R.string.language)
        // Passing false keeps the dropdown showing every language instead of narrowing it to
        // entries that match the default text.
        actvLang.setText(defaultLang, /*filter*/false)


        val dlg = MaterialAlertDialogBuilder(activity).setView(view).create()

        btnCancel.setOnClickListener { dlg.dismiss() }

        btnGenerate.setOnClickListener {
            val topicRaw = etTopic.text?.toString() ?: ""
            val topic = sanitizeTopic(topicRaw)

            // Checks run in order and stop at the first failure: validity, then the coarse
            // blocklist, then the categorized one. Each failure shows a short toast and leaves the
            // dialog open.
            if (!isTopicValid(topic)) {
                Toast.makeText(activity, R.string.invalid_topic, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (isTopicBlocked(topic)) {
                Toast.makeText(activity, R.string.blocked_topic, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (isTopicIllegalRu(topic) != null) {
                Toast.makeText(activity, R.string.blocked_topic, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Every ChipGroup child is cast to Chip, so the layout must hold only chips. The first
            // checked chip wins, and if none is checked the result is null.
            val countChip = (0 until groupCount.childCount)
                .map { groupCount.getChildAt(it) as Chip }
                .firstOrNull { it.isChecked }

            // The count comes from the chip's label, so a chip reading "20" gives 20. No checked
            // chip, or non-numeric text, gives 10.
            val qCount = countChip?.text?.toString()?.toIntOrNull() ?: 10

            val diffChip = (0 until groupDiff.childCount)
                .map { groupDiff.getChildAt(it) as Chip }
                .firstOrNull { it.isChecked }

            // Difficulty must be stored as an Int tag. A String tag such as "3" fails the cast and
            // falls back to 2.
            val lvl = (diffChip?.tag as? Int) ?: 2
            val lang = actvLang.text?.toString().orEmpty().ifBlank { defaultLang }

            val uid = FirebaseAuth.getInstance().currentUser?.uid ?: "anon"

            requestAiTest(uid = uid, topic = topic, questionsCount = qCount, difficultyLevel = lvl, languageLabel = lang)
            // The dialog closes right after the request starts, and progress is then shown by the
            // host through UiCallbacks.
            dlg.dismiss()
        }

        dlg.show()
    }
}
