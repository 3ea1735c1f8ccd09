/*
 * Keeps test state in a ViewModel so it survives activity recreation: original and cloned question
 * lists, answers, NumberOfQuestions entries, a timer end time and an auto-progress flag.
 */
package fenritra.testmaker.ui.test

import androidx.lifecycle.ViewModel

import fenritra.testmaker.database.Question
import fenritra.testmaker.utils.Answer
import fenritra.testmaker.utils.NumberOfQuestions

class TestViewModel : ViewModel() {
    var clonedQuestionList: MutableList<Question> = ArrayList()
    var answersList: MutableList<Answer> = ArrayList()
    var numberOfQuestions: MutableList<NumberOfQuestions> = ArrayList()
    var originalQuestionList: MutableList<Question> = ArrayList()
    var timerEndTime: Long = 0L
    var isAutoProgressRunning: Boolean = false
}
