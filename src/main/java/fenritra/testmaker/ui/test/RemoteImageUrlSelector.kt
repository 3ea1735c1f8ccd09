package fenritra.testmaker.ui.test

import fenritra.testmaker.database.Question

// A blank remote URL counts as no image.
private object RemoteImageUrlSelector : (Question) -> String? {
    override fun invoke(it: Question): String? {
        val url = it.remoteImageUrl
        // Null, empty and whitespace-only URLs all become null; any other URL passes through
        // unchanged.
        return if (url.isNullOrBlank()) null else url
    }
}
