/*
 * Starts the app's launcher activity inside Robolectric, prints its visible texts and draws it to
 * a PNG file. It first points firebase.stub.dir at target/firebase-stub unless the property is
 * already set. It then runs AiServerStub on the port taken from ai_server_url for as long as the
 * screen is captured.
 */
package fenritra.testmaker

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import aiserver.AiServerStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.URI

/**
 * The start command: launches the manifest's launcher activity with the stand-ins of stubs/
 * running, prints the texts on its screen and saves target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartMain {
    @Test
    fun start() {
        if (System.getProperty("firebase.stub.dir") == null)
            System.setProperty("firebase.stub.dir", File("target/firebase-stub").absolutePath)
        val app = RuntimeEnvironment.getApplication()
        // use() closes the server once the screen has been captured or if capturing fails.
        AiServerStub(URI(app.getString(R.string.ai_server_url)).port).start().use {
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
            // The sleeps give background work time to finish between main-looper idles before the
            // screen is read.
            repeat(5) { Thread.sleep(200); shadowOf(Looper.getMainLooper()).idle() }
            val root = activity.window.decorView
            println("Screen of ${activityClass.name}:")
            printTexts(root)
            // The bitmap takes the size of the laid-out decor view. Native graphics mode is what
            // makes draw() produce real pixels.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/main-screen.png")
        }
    }

    private fun printTexts(view: View) {
        // Prints only shown, non-blank texts, walking the tree depth first in child order.
        if (view is TextView && view.isShown && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
