/*
 * Checks the creator's library through the signed-in app against the stub: search and status
 * filters, selecting several videos to move or delete, and folder management, including a deletion
 * the server refuses. It also covers the video page's edit, catalogue switch, download, delete and
 * player. Pure helpers follow for query building, media checks, quality choice and chart scaling.
 * start() creates alice lazily, keeps the launched scenario for DownloadManager lookups and
 * switches tab, while folder() writes folders straight into stub state.
 */
package com.evrimex.app

import android.app.DownloadManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.evrimex.app.feature.library.MediaSafety
import com.evrimex.app.feature.library.MediaSource
import com.evrimex.app.feature.library.VideoFilter
import com.evrimex.app.feature.library.chartCeiling
import com.evrimex.app.feature.library.chartIndex
import com.evrimex.app.feature.library.mp4Qualities
import com.evrimex.app.feature.library.pickQuality
import com.evrimex.stub.StoredFolder
import com.evrimex.stub.addVideo
import com.evrimex.stub.newId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows

/** Jobs 8, 9 and 10: the library, folders and the video page. */
@RunWith(RobolectricTestRunner::class)
class LibraryVideoTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()

    private val alice by lazy { stub.state.addUser("alice", "alice@example.com", "secret123") }

    /**
     * Kept after start() so the download test can reach the activity's DownloadManager.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun start(tab: String) {
        alice
        scenario = ui.launchSignedIn()
        ui.onAllNodesWithText(tab).onLast().performClick()
    }

    /**
     * Builds a folder owned by alice with a fresh id and adds it to stub state without going
     * through the app.
     */
    private fun folder(name: String) = StoredFolder(newId(), alice.id, name).also { stub.state.folders += it }

    @Test
    fun filtersBySearchAndStatus() {
        stub.state.addVideo(alice, "Beach day")
        stub.state.addVideo(alice, "Beach night", status = "failed")
        stub.state.addVideo(alice, "Mountain")
        start("Library")
        ui.waitForText("3 videos")
        // Takes the first node labelled Failed when the label appears more than once.
        ui.onAllNodesWithText("Failed").onFirst().performClick()
        ui.waitForText("1 video")
        ui.onNodeWithText("Beach night").assertExists()
        // Resetting the status to All before searching lets both beach videos, including the
        // failed one, match.
        ui.onNodeWithText("All").performClick()
        ui.onNode(hasSetTextAction()).performTextInput("beach")
        ui.waitForText("2 videos")
        assertFalse(ui.hasNode("Mountain"))
        // The search is sent to the server as q=beach together with the page limit of 20.
        assertTrue(stub.server.log.any { it.contains("videos?limit=20&q=beach") })
    }

    @Test
    fun bulkMoveThenTheFolderCountsThem() {
        val trips = folder("Trips")
        stub.state.addVideo(alice, "Beach day")
        stub.state.addVideo(alice, "Beach night")
        start("Library")
        ui.reveal("Beach day")
        // A long press starts selection with this video; a plain tap then adds the second, giving
        // "2 selected".
        ui.onNodeWithText("Beach day").performTouchInput { longClick() }
        ui.reveal("Beach night")
        ui.onNodeWithText("Beach night").performClick()
        ui.waitForText("2 selected")
        ui.onNodeWithText("Move").performClick()
        ui.onNodeWithText("Trips").performClick()
        ui.onNodeWithText("Save").performClick()
        ui.waitForText("2 videos done.")
        // Mapping every stored video shows that both ended up in Trips.
        assertEquals(listOf(trips.id, trips.id), stub.state.videos.map { it.folderId })
        ui.onNode(hasContentDescription("Manage folders")).performClick()
        ui.reveal("Trips")
        ui.reveal("2 videos")
    }

    @Test
    fun bulkDeleteAfterConfirming() {
        stub.state.addVideo(alice, "Beach day")
        stub.state.addVideo(alice, "Keep me")
        start("Library")
        ui.reveal("Beach day")
        ui.onNodeWithText("Beach day").performTouchInput { longClick() }
        // The toolbar icon is found by content description; onLast below picks the dialog's
        // confirming button among nodes with the same text.
        ui.onNode(hasContentDescription("Delete")).performClick()
        ui.waitForText("Delete 1 video?")
        ui.onAllNodesWithText("Delete").onLast().performClick()
        ui.waitForText("1 video done.")
        assertEquals(listOf("Keep me"), stub.state.videos.map { it.title })
    }

    @Test
    fun foldersAreCreatedRenamedOpenedAndKeptWhileTheyHoldVideos() {
        start("Library")
        ui.waitForText("Your library is empty")
        ui.onNode(hasContentDescription("Manage folders")).performClick()
        ui.onNode(hasContentDescription("New folder")).performClick()
        ui.onNode(hasSetTextAction()).performTextInput("Trips")
        ui.onNodeWithText("Save").performClick()
        ui.reveal("Trips")
        ui.onNode(hasContentDescription("Rename folder")).performClick()
        ui.onNode(hasSetTextAction()).performTextClearance()
        ui.onNode(hasSetTextAction()).performTextInput("Travel")
        ui.onNodeWithText("Save").performClick()
        // The wait ends only after the folder list has been reloaded and the stub holds one folder
        // under the new name, so the rename cannot have created a second folder.
        idleUntil { stub.server.log.last() == "GET /api/mobile/v1/folders" && stub.state.folders.single().name == "Travel" }
        val travel = stub.state.folders.single()
        // The server gets a video in the folder after the list was loaded: it refuses the deletion.
        stub.state.addVideo(alice, "Late arrival", folderId = travel.id)
        ui.reveal("Travel")
        ui.onNode(hasContentDescription("Delete")).performClick()
        ui.waitForText("Delete \"Travel\"?")
        ui.onAllNodesWithText("Delete").onLast().performClick()
        // The server's refusal appears as a message, and the folder stays in stub state.
        ui.waitForText("This folder still holds videos.")
        assertEquals(1, stub.state.folders.size)
        ui.onNodeWithText("Travel").performClick()
        // Opening the folder lists the video added after the folder list was loaded.
        ui.reveal("Late arrival")
    }

    @Test
    fun videoPageEditsListsDownloadsAndDeletes() {
        val v = stub.state.addVideo(alice, "Old title")
        start("Library")
        ui.reveal("Old title")
        ui.onNodeWithText("Old title").performClick()
        ui.waitForText("Listed in the public catalogue")
        ui.onNodeWithText("Edit video").performScrollTo().performClick()
        // The title field is found by its current text to clear it, then by its label once it is
        // empty.
        ui.onNode(hasSetTextAction() and hasText("Old title")).performTextClearance()
        ui.onNode(hasSetTextAction() and hasText("Title")).performTextInput("New title")
        ui.onNodeWithText("Save").performClick()
        // v is the stored object itself, so the wait ends when the server has applied the edit.
        ui.waitUntil(10_000) { v.title == "New title" }
        ui.waitUntil(10_000) { !ui.hasNode("Description") } // the dialog closed after the save

        ui.reveal("Listed in the public catalogue")
        // The catalogue switch is the only toggleable node on the page.
        ui.onNode(isToggleable()).performClick()
        ui.waitForText("Listed in the catalogue")
        assertTrue(v.inCatalog)
        ui.reveal("Download")
        ui.onNodeWithText("Download").performClick()
        ui.waitForText("Waiting to download")
        lateinit var downloads: DownloadManager
        scenario.onActivity { downloads = it.getSystemService(DownloadManager::class.java) }
        assertEquals(1, Shadows.shadowOf(downloads).requestCount)
        // The downloads preferences hold a single entry, the DownloadManager id of this request.
        val id = app.getSharedPreferences("downloads", 0).all.values.single() as Long
        val request = Shadows.shadowOf(Shadows.shadowOf(downloads).getRequest(id))
        assertEquals("https://vz-stub.b-cdn.net/${v.code}/play_720p.mp4", request.uri.toString())
        // The file name uses the edited title, not the original one.
        assertEquals("New title.mp4", request.title)

        ui.waitUntil(10_000) { !ui.hasNode("Listed in the catalogue") } // the notice sits over the buttons
        ui.reveal("Delete")
        ui.onNodeWithText("Delete").performClick()
        ui.waitForText("Delete this video?")
        ui.onAllNodesWithText("Delete").onLast().performClick()
        ui.waitForText("Your library is empty")
        assertTrue(stub.state.videos.isEmpty())
    }

    @Test
    fun videoPagePlaysThePickedQualityAndShowsTheFailureItself() {
        stub.state.addVideo(alice, "Clip")
        start("Library")
        ui.reveal("Clip")
        ui.onNodeWithText("Clip").performClick()
        ui.reveal("720p")
        // Picking 720p requests a download URL for that quality; choosing Auto afterwards goes
        // through the playback endpoint.
        ui.onNodeWithText("720p").performClick()
        // No media can be fetched here: the player reports its own failure.
        ui.waitForText("Retry", 20_000)
        assertTrue(stub.server.log.any { it.endsWith("/download?quality=720p") })
        ui.onAllNodesWithText("Auto").onFirst().performClick()
        ui.waitUntil(10_000) { stub.server.log.any { it.endsWith("/playback") } }
    }

    @Test
    fun libraryRules() {
        // With no filter, only the limit is sent.
        assertEquals("limit=20", VideoFilter().toQuery(null, 20))
        // The query is trimmed and sent with + for spaces, the cursor's slash becomes %2F, ROOT is
        // sent as folder_id=0, and the parameters keep this fixed order.
        assertEquals(
            "limit=5&cursor=a%2Fb&q=two+words&status=failed&folder_id=0&sort=views&dir=asc",
            VideoFilter(" two words ", "failed", VideoFilter.ROOT, "views", "asc").toQuery("a/b", 5),
        )
        // A query of only spaces is dropped.
        assertEquals("limit=20", VideoFilter(query = "   ").toQuery(null, 20))

        // valid accepts https on this exact host with a video MIME type and a Referer header; each
        // rejected case differs by scheme, a longer host, a port, the MIME type or a Cookie
        // header.
        val ok = MediaSource("https://vz.b-cdn.net/x/play_720p.mp4", "video/mp4", "t")
        assertTrue(MediaSafety.valid(ok))
        assertTrue(MediaSafety.valid(ok.copy(headers = mapOf("Referer" to "https://media.example/"))))
        assertFalse(MediaSafety.valid(ok.copy(url = "http://vz.b-cdn.net/x.mp4")))
        assertFalse(MediaSafety.valid(ok.copy(url = "https://vz.b-cdn.net.evil.example/x.mp4")))
        assertFalse(MediaSafety.valid(ok.copy(url = "https://vz.b-cdn.net:8443/x.mp4")))
        assertFalse(MediaSafety.valid(ok.copy(mimeType = "text/html")))
        assertFalse(MediaSafety.valid(ok.copy(headers = mapOf("Cookie" to "a"))))
        // filename drops the directory part and turns ? into _; a name with nothing usable left
        // falls back to video.mp4.
        assertEquals("My clip_.mp4", MediaSafety.filename("dir/My clip?.mp4"))
        assertEquals("video.mp4", MediaSafety.filename("..."))

        // Only named p-heights are kept, sorted from low to high, so hls is dropped.
        assertEquals(listOf("360p", "1080p"), mp4Qualities(listOf("1080p", "hls", "360p")))
        // 480p is chosen when present, 1080p when it is the only option, and a list holding only
        // 4k gives null.
        assertEquals("480p", pickQuality(listOf("1080p", "480p")))
        assertEquals("1080p", pickQuality(listOf("1080p")))
        assertNull(pickQuality(listOf("4k")))

        // The ceiling rounds up to the next step (37 to 50, 201 to 250), and 0 becomes 1.
        assertEquals(50.0, chartCeiling(37.0), 0.0)
        assertEquals(250.0, chartCeiling(201.0), 0.0)
        assertEquals(1.0, chartCeiling(0.0), 0.0)
        // A fraction gives an index among 6 points (0.4 gives 2), values past the end are held at
        // the last index 5, and NaN gives 0.
        assertEquals(2, chartIndex(0.4f, 6))
        assertEquals(5, chartIndex(7f, 6))
        assertEquals(0, chartIndex(Float.NaN, 6))
    }

    companion object {
        @JvmStatic @BeforeClass fun server() { StubRule.init() }
    }
}
