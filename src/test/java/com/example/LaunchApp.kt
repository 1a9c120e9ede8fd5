/*
 * Launches MainActivity under Robolectric with native graphics and waits for the view model to
 * finish loading. It then prints every text on screen and renders the window to target/screen.png.
 * The view model is read from the activity so its loading flag can be polled.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.example.viewmodel.LiveTvViewModel
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric, as a device would start MainActivity, against the server that
 * the system property livetv.baseUrl names (the stand-in on 127.0.0.1:8000 by default). Once the
 * playlist has loaded it prints the texts on screen and writes target/screen.png.
 * Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp {
    /**
     * A livetv.baseUrl given on the command line wins. Otherwise the local default is set before
     * the rule launches the activity.
     */
    init {
        System.setProperty("livetv.baseUrl", System.getProperty("livetv.baseUrl") ?: "http://127.0.0.1:8000/")
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        val viewModel = ViewModelProvider(rule.activity)[LiveTvViewModel::class.java]
        // waitForIdle inside the condition lets pending work recompose between polls, and the test
        // fails if loading has not ended within 10 seconds.
        rule.waitUntil(10_000) {
            rule.waitForIdle()
            !viewModel.isLoading.value
        }
        // Gives Coil time to fetch the logos.
        Thread.sleep(1_000)
        rule.waitForIdle()
        // The unmerged tree lists each Text node on its own instead of merging texts into their
        // clickable parents.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .forEach { println(it.config[SemanticsProperties.Text].joinToString(" ")) }
        val view = rule.activity.window.decorView
        // The decor view is drawn into an ARGB bitmap of its own size, and PNG ignores the quality
        // argument.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
