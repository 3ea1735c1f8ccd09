/*
 * Lists the states a publication flow emits: started, a progress message, success with the test
 * key, or an error.
 */
package fenritra.testmaker

sealed class PublishState {
    data class Started(val testName: String, val totalQuestions: Int) : PublishState()
    data class InProgress(val message: String) : PublishState()
    data class Success(val testKey: String, val testName: String) : PublishState()
    data class Error(val exception: Exception) : PublishState()
}
