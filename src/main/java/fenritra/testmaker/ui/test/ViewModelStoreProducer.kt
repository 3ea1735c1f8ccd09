/*
 * Hands out the activity's ViewModelStore, so ViewModels fetched through it share the activity's
 * lifetime.
 */
package fenritra.testmaker.ui.test

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

private class ViewModelStoreProducer(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
