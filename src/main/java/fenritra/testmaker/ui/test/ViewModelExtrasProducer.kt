/*
 * Supplies CreationExtras for a ViewModel: the caller's producer result when that producer exists
 * and returns non-null, otherwise the activity's default extras.
 */
package fenritra.testmaker.ui.test

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

private class ViewModelExtrasProducer(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        val extrasCandidate = extrasProducer?.invoke()
        return extrasCandidate ?: activity.defaultViewModelCreationExtras
    }
}
