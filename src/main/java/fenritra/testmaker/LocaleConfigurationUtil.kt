/*
 * Returns a context whose font scale is 1.2 when the "is_increased_font" flag in the "ad"
 * preferences is set, and 1.0 otherwise.
 */
package fenritra.testmaker

import android.content.Context

object LocaleConfigurationUtil {
    fun adjustFontSize(context: Context): Context {
        val preferences = context.getSharedPreferences("ad", Context.MODE_PRIVATE)
        val value = preferences.getBoolean("is_increased_font", false)
        val configuration = context.resources.configuration
        configuration.fontScale = if (value) 1.2f else 1.0f
        return context.createConfigurationContext(configuration)
    }
}
