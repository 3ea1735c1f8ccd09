/*
 * Returns the activity's default ViewModelProvider.Factory on each call, for use where a
 * factory-producing lambda is expected.
 */
package fenritra.testmaker.ui.test

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

private class ViewModelFactoryProducer(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
