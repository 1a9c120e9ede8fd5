/*
 * Drives the whole app under Robolectric against a MockWebServer that serves files from
 * stubs/server. The tests check loading, search, category chips, favourites, the failure fallback,
 * playback and the update dialog. Each test waits for playlist text before acting. The activity's
 * LiveTvViewModel is read through ViewModelProvider, which returns the same instance the Compose
 * content got from viewModel(). The failing flag switches the server to errors in the middle of a
 * test.
 */
package com.example

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import com.example.viewmodel.AppUpdate
import com.example.viewmodel.LiveTvViewModel
import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class MainActivityTest {
    // Serves the stand-in server's files, and fails every request while failing is set.
    private var failing = false
    /**
     * The request path is appended to stubs/server, so /logos/x.png reads
     * stubs/server/logos/x.png, and a missing file or the failing flag both give a 500.
     */
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val file = File("stubs/server" + request.path)
                if (failing || !file.isFile) return MockResponse().setResponseCode(500)
                return MockResponse().setBody(Buffer().write(file.readBytes()))
            }
        }
        // The base URL property is set while the test object is built, before the rule launches
        // MainActivity.
        System.setProperty("livetv.baseUrl", url("/").toString())
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * This is a getter because rule.activity exists only once the rule has started the activity.
     */
    private val viewModel get() = ViewModelProvider(rule.activity)[LiveTvViewModel::class.java]

    @After
    fun stopServer() = server.shutdown()

    /**
     * Polls until a node with exactly this text exists and fails after 5 seconds, with waitForIdle
     * letting loaded results recompose between checks.
     */
    private fun waitForText(text: String) = rule.waitUntil(5_000) {
        rule.waitForIdle()
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Searches the view tree depth-first for the first VideoView, which AndroidView places inside
     * the Compose hierarchy.
     */
    private fun View.findVideoView(): VideoView? =
        this as? VideoView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.findVideoView() }

    @Test
    fun startsOnTheRemotePlaylistWithEachKeyAsCategory() {
        waitForText("Sports Arena")
        listOf("Cricket Plus", "Dhaka Live", "Padma TV", "World Desk").forEach { rule.onNodeWithText(it).assertExists() }
        // The first channel's logo is expected as an absolute URL left unchanged, while the other
        // logos are expected to be resolved against the server base.
        val base = server.url("/").toString()
        assertEquals(
            listOf(
                "Sports" to "http://127.0.0.1:8000/logos/arena.png",
                "Sports" to base + "logos/cricket.png",
                "Bangla" to base + "logos/dhaka.png",
                "Bangla" to base + "logos/padma.png",
                "News" to base + "logos/world.png"
            ),
            viewModel.channels.value.map { it.category to it.logoUrl }
        )
        // All and Favorites are expected ahead of the categories, which come in sorted order
        // rather than playlist order.
        assertEquals(listOf("All", "Favorites", "Bangla", "News", "Sports"), viewModel.getCategories())
    }

    @Test
    fun searchNarrowsTheListByNameOrDescription() {
        waitForText("Cricket Plus")
        // Surrounding spaces and upper case still match, so the query is expected to be trimmed
        // and compared without case.
        rule.onNodeWithText("Search channels").performTextInput(" ARENA ")
        rule.onNodeWithText("Sports Arena").assertExists()
        rule.onNodeWithText("Cricket Plus").assertDoesNotExist()
        rule.onNodeWithText("Search channels").performTextReplacement("High-Definition")
        // No channel is a favourite yet, so counting Add to favorites icons counts the listed
        // cards.
        rule.onAllNodesWithContentDescription("Add to favorites").assertCountEquals(5)
        rule.onNodeWithText("Search channels").performTextReplacement("zzz")
        rule.onAllNodesWithContentDescription("Add to favorites").assertCountEquals(0)
    }

    @Test
    fun categoryChipShowsOnlyThatCategory() {
        waitForText("Sports Arena")
        rule.onNodeWithText("Bangla").performClick()
        rule.onNodeWithText("Dhaka Live").assertExists()
        rule.onNodeWithText("Padma TV").assertExists()
        rule.onNodeWithText("Sports Arena").assertDoesNotExist()
    }

    @Test
    fun favoriteShowsUnderFavoritesAndLastsIntoANewViewModel() {
        waitForText("Cricket Plus")
        // Index 1 is the second card, Cricket Plus. A fresh view model on the same application
        // must read back its id "2", so favourites outlive the instance.
        rule.onAllNodesWithContentDescription("Add to favorites")[1].performClick()
        rule.onNodeWithText("Favorites").performClick()
        rule.onNodeWithText("Cricket Plus").assertExists()
        rule.onNodeWithText("Sports Arena").assertDoesNotExist()
        assertEquals(setOf("2"), LiveTvViewModel(viewModel.getApplication()).favorites.value)
        rule.onNodeWithContentDescription("Remove from favorites").performClick()
        rule.onNodeWithText("Cricket Plus").assertDoesNotExist()
    }

    @Test
    fun failedLoadShowsTheErrorAndBuiltInChannelsUntilRetrySucceeds() {
        waitForText("Sports Arena")
        // From here every request fails, so the refetch falls back to the built-in channels, whose
        // stream URLs are expected to be built on the server base.
        failing = true
        viewModel.fetchRemoteChannels()
        waitForText("T-Sports")
        rule.onNodeWithText("Star Sports 1").assertExists()
        rule.onNodeWithText("Failed to synchronize remote playlist", substring = true).assertExists()
        assertEquals(server.url("/CH-1/index.m3u8").toString(), viewModel.channels.value[0].streamUrl)
        failing = false
        // Retry runs the fetch again, and once it succeeds the error row disappears together with
        // Retry.
        rule.onNodeWithText("Retry").performClick()
        waitForText("Sports Arena")
        rule.onNodeWithText("Retry").assertDoesNotExist()
    }

    @Test
    fun tappingAChannelPlaysItUntilBack() {
        waitForText("Sports Arena")
        rule.onNodeWithText("Sports Arena").performClick()
        rule.onNodeWithText(viewModel.channels.value[0].description).assertExists()
        // Robolectric's shadow records the URI given to the VideoView and whether it was started
        // or stopped.
        val video = shadowOf(rule.activity.window.decorView.findVideoView())
        assertEquals("http://127.0.0.1:8000/streams/1.m3u8", video.videoURIString)
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Search channels").assertExists()
        assertEquals(ShadowVideoView.STOP, video.currentVideoState)

        rule.onNodeWithText("World Desk").performClick()
        rule.onNodeWithText("Search channels").assertDoesNotExist()
        // Waiting for idle lets the player compose and register its BackHandler before system Back
        // is sent.
        rule.waitForIdle()
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.onNodeWithText("Search channels").assertExists()
    }

    /**
     * Recreating the activity checks that the dismissal held by rememberSaveable survives, not
     * just the current composition.
     */
    private fun assertUpdateDialogStaysClosed() {
        rule.onNodeWithText("Update Now").assertDoesNotExist()
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Search channels").assertExists()
        rule.onNodeWithText("Update Now").assertDoesNotExist()
    }

    @Test
    fun updateNowOpensTheDownloadAndClosesTheDialog() {
        waitForText("New Version Available (v1.2)")
        rule.onNodeWithText("Update Now").performClick()
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://127.0.0.1:8000/download/livetv-1.2.apk", intent.dataString)
        assertUpdateDialogStaysClosed()
    }

    @Test
    fun notNowClosesTheDialog() {
        waitForText("New Version Available (v1.2)")
        rule.onNodeWithText("Not Now").performClick()
        assertUpdateDialogStaysClosed()
    }

    @Test
    fun updateIsAvailableByCodeElseByFlag() {
        // Only the first and fourth arguments vary. A code of 3 means an update whatever the flag,
        // 2 means none, and with no code the flag decides, with null counting as no update.
        fun available(code: Int?, flag: Boolean?) = viewModel.isUpdateAvailable(AppUpdate(code, null, "", flag, null))
        assertFalse(available(2, true))
        assertTrue(available(3, false))
        assertTrue(available(null, true))
        assertFalse(available(null, null))
    }
}
