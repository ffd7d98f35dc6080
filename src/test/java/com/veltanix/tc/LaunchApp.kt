package com.veltanix.tc

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.google.android.material.appbar.CollapsingToolbarLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.WebserviceStub
import java.io.File

/**
 * The app's start (README): Robolectric plays the phone and launches the app as the launcher does,
 * with the server stand-in from stubs/ on 127.0.0.1 and the app's `webservice_url` setting pointed
 * at it. Each screen shown is left as a PNG in target/screens and its visible texts are printed.
 * The TANs the server accepts come from -Dtans=A,B.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp {

    @Test
    fun launch() {
        TestSupport.resetApp()
        val app = RuntimeEnvironment.getApplication()
        val server = WebserviceStub(*System.getProperty("tans", "").split(",").filter { it.isNotEmpty() }.toTypedArray())
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("webservice_url", server.url).commit()
        println("server stand-in: ${server.url}")
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen = 1
        while (intent != null) {
            show(Robolectric.buildActivity(activityClass(intent), intent).setup().get(), screen++)
            intent = shadowOf(app).nextStartedActivity
        }
        server.stop()
    }

    @Suppress("UNCHECKED_CAST")
    private fun activityClass(intent: Intent) = Class.forName(intent.component!!.className) as Class<Activity>

    private fun show(activity: Activity, screen: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$screen-${activity.javaClass.simpleName}.png")
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== ${activity.javaClass.simpleName}: $file")
        texts(root).forEach { println("   $it") }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is CollapsingToolbarLayout -> listOfNotNull(view.title?.toString()) + children(view)
        else -> children(view)
    }

    private fun children(view: View) =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else emptyList()
}
