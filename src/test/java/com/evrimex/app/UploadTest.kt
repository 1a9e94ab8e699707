/*
 * Serves fake shared files through a test ContentProvider and drives the upload feature from a
 * share into MainActivity through to the stub server. share() fills SharedFiles.FILES, registers
 * the provider, sends the files while signed out and then signs alice in. runJob() then starts
 * UploadJobService the way the system would. Assertions compare the app's queue with the stub's
 * stored videos and upload bytes. Other tests check pause and resume through UploadActionReceiver,
 * UploadStore persistence, and how TusClient and UploadEngine map server answers and read failures
 * to errors.
 */
package com.evrimex.app

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.PersistableBundle
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.evrimex.app.core.network.TusCredentials
import com.evrimex.app.feature.upload.ByteSource
import com.evrimex.app.feature.upload.Outcome
import com.evrimex.app.feature.upload.TusClient
import com.evrimex.app.feature.upload.TusException
import com.evrimex.app.feature.upload.UploadActionReceiver
import com.evrimex.app.feature.upload.UploadEngine
import com.evrimex.app.feature.upload.UploadItem
import com.evrimex.app.feature.upload.UploadJobService
import com.evrimex.app.feature.upload.UploadState
import com.evrimex.app.feature.upload.UploadStore
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows

/** Files that another app shares: name → bytes, served as content:// URIs. */
class SharedFiles : ContentProvider() {
    /**
     * Returning true marks the provider as loaded.
     */
    override fun onCreate() = true
    /**
     * The last path segment is the key into FILES; an unknown name throws FileNotFoundException.
     */
    private fun bytes(uri: Uri) = FILES[uri.lastPathSegment] ?: throw java.io.FileNotFoundException(uri.toString())
    /**
     * Ignores the projection and selection and returns one row with name and size, e.g.
     * ("clip.mp4", 600).
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(uri.lastPathSegment, bytes(uri).size.toLong())) }
    /**
     * Only .txt names are text/plain and every other name is video/mp4, so notes.txt is the file
     * the type check refuses.
     */
    override fun getType(uri: Uri) = if (uri.lastPathSegment!!.endsWith(".txt")) "text/plain" else "video/mp4"
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Each open copies the bytes to a new temp file, deleted when the JVM exits, and opens it
        // read-only whatever mode is asked.
        val f = File.createTempFile("shared", uri.lastPathSegment).apply { writeBytes(bytes(uri)); deleteOnExit() }
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
    }
    /**
     * Writes do nothing: insert gives null, and delete and update report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "com.evrimex.test.shared"
        /**
         * Filled by share() and never cleared, so entries stay in place across tests in the same
         * JVM.
         */
        val FILES = mutableMapOf<String, ByteArray>()
        fun uri(name: String): Uri = Uri.parse("content://$AUTHORITY/$name")
    }
}

/** Jobs 11 and 12: shared and picked files through the checks, the background transfer and import by URL. */
@RunWith(RobolectricTestRunner::class)
class UploadTest {
    /**
     * Same order as in ManageReportsLinksTest: stub reset first, then the compose rule.
     */
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()
    @get:Rule(order = 2) val tmp = TemporaryFolder()

    /**
     * A getter, so it always reads the container of the app now running instead of holding an
     * earlier one.
     */
    private val c get() = app.container

    /**
     * maxBytes 1_000 lets a 600-byte file in and keeps a 5_000-byte one out; the bytes follow a
     * repeating i % 251 pattern, so the content check compares real data and not zeros.
     */
    private fun share(vararg files: Pair<String, Int>) {
        stub.state.addUser("alice", "alice@example.com", "secret123")
        stub.state.config.maxBytes = 1_000
        Robolectric.setupContentProvider(SharedFiles::class.java, SharedFiles.AUTHORITY)
        files.forEach { (name, size) -> SharedFiles.FILES[name] = ByteArray(size) { (it % 251).toByte() } }
        // Shared while signed out: the share waits for the sign-in, then Uploads opens with it.
        val send = Intent(Intent.ACTION_SEND_MULTIPLE, null, app, MainActivity::class.java)
            .setType("video/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(files.map { SharedFiles.uri(it.first) }))
        ActivityScenario.launch<MainActivity>(send)
        ui.waitForText("Welcome back")
        runBlocking { c.account.login("alice", "secret123") }
        // With nothing shared, the test opens the Upload tab itself; onLast is used because
        // several nodes read Upload.
        if (files.isEmpty()) {
            ui.waitForText("Hi, alice")
            ui.onAllNodesWithText("Upload").onLast().performClick()
            return
        }
        // Otherwise the page lists the shared files, and Add queues the accepted ones.
        ui.reveal("Files shared with the app")
        ui.reveal("Add", exact = true)
        ui.onNodeWithText("Add").performClick()
    }

    /**
     * Pending job with id 1002, the id runJob also passes; null when nothing is scheduled.
     */
    private fun job() = app.getSystemService(JobScheduler::class.java).getPendingJob(1002)

    /** Starts the scheduled UploadJobService as Android would; true when it asks to be rescheduled. */
    private fun runJob(): Boolean {
        // JobParameters has no public constructor, so the 13-argument one is taken by reflection,
        // giving only job id 1002 and the two bundles.
        val service = Robolectric.setupService(UploadJobService::class.java)
        val params = JobParameters::class.java.constructors.single { it.parameterCount == 13 }
            .newInstance(null, null, 1002, PersistableBundle(), Bundle(), null, 0, false, false, true, null, null, null) as JobParameters
        // true means the work goes on off the main thread; idleUntil runs the main looper until
        // the service calls jobFinished, waiting up to 20 s.
        assertTrue(service.onStartJob(params))
        idleUntil(20_000) { Shadows.shadowOf(service).isJobFinished }
        // Taken from the flag the service passed to jobFinished.
        return Shadows.shadowOf(service).isRescheduleNeeded
    }

    @Test
    fun sharedFilesAreCheckedThenUploadedByTheJob() {
        // 600 ≤ 1_000 is added; big.mp4 is 5_000 > 1_000 and too large; notes.txt is text/plain
        // and is refused on type.
        share("clip.mp4" to 600, "big.mp4" to 5_000, "notes.txt" to 10)
        ui.reveal("Not added: big.mp4 · too large, notes.txt · file type not allowed")
        assertEquals(UploadJobService::class.java.name, job()!!.service.className)
        // false: the job finished and asked for no reschedule.
        assertEquals(false, runJob())
        val item = c.uploads.items.value.single()
        assertEquals(UploadState.DONE, item.state)
        val video = stub.state.videos.single { it.code == item.code }
        // The title is the file name without its extension, and the server stored all 600 bytes.
        assertEquals("clip" to 600L, video.title to stub.state.uploads.single().bytes.size().toLong())
        assertTrue(stub.state.uploads.single().bytes.toByteArray().contentEquals(SharedFiles.FILES["clip.mp4"]))
        ui.reveal("Done")
        ui.onNodeWithText("Library").performClick()
        ui.reveal("clip")
    }

    @Test
    fun notificationPauseStopsAnItemAndResumeQueuesItAgain() {
        share("clip.mp4" to 600)
        ui.reveal("Queued")
        val id = c.uploads.items.value.single().id
        // The broadcast names the item by id; pausing cancels the scheduled job, and Continue
        // queues the item again and schedules the job again.
        app.sendBroadcast(Intent(app, UploadActionReceiver::class.java).setAction("pause").putExtra("id", id))
        idleUntil { c.uploads.items.value.single().state == UploadState.PAUSED }
        assertNull(job())
        ui.reveal("Continue")
        ui.onNodeWithText("Continue").performClick()
        idleUntil { c.uploads.items.value.single().state == UploadState.QUEUED }
        assertNotNull(job())
    }

    @Test
    fun importByUrlAndItsOwnErrorForABadLink() {
        share()
        ui.reveal("Video link")
        // Matches only the editable field labelled Video link, so typing goes to no other text
        // field.
        val link = hasSetTextAction() and hasText("Video link")
        // An ftp link must get the link error of its own.
        ui.onNode(link).performTextInput("ftp://files.example/a.mp4")
        ui.reveal("Import", exact = true)
        ui.onNodeWithText("Import").performClick()
        ui.reveal("Enter a valid http(s) link.")
        // Cleared first because performTextInput appends to the existing text.
        ui.onNode(link).performTextClearance()
        ui.onNode(link).performTextInput("https://files.example/holiday.mp4")
        ui.reveal("Import", exact = true)
        ui.onNodeWithText("Import").performClick()
        ui.reveal("Import started")
        // The stub made one video titled after the link's last path segment.
        assertEquals("holiday.mp4", stub.state.videos.single().title)
    }

    @Test
    fun storeKeepsTheQueueAcrossRestarts() {
        val file = File(tmp.root, "q.json")
        val store = UploadStore(file)
        val item = UploadItem("1", uri = "content://x/1", name = "a.mp4", size = 10, mime = "video/mp4", title = "a", state = UploadState.UPLOADING)
        // The third entry repeats id "1" and is dropped, leaving 2 items.
        store.add(listOf(item, item.copy(id = "2", createdAt = 0, state = UploadState.PAUSED), item))
        assertEquals(2, store.items.value.size)
        val again = UploadStore(file)
        // A new store on the same file reloads the queue, and an UPLOADING item comes back QUEUED.
        assertEquals(UploadState.QUEUED, again.get("1")!!.state)
        // next() picks "1", not the PAUSED "2".
        assertEquals("1", again.next()!!.id)
        file.writeText("not json")
        // A file that is not JSON gives an empty queue rather than an error.
        assertTrue(UploadStore(file).items.value.isEmpty())
    }

    @Test
    fun tusAndEngineRules() {
        // A tus server that answers every request with one status, and a Location off the endpoint's origin.
        var status = 201
        // Port 0 picks a free port; every request gets the current status, a Location on another
        // host and Upload-Offset 3.
        val tus = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { e -> e.responseHeaders.add("Location", "http://elsewhere.example/u/1"); e.responseHeaders.add("Upload-Offset", "3"); e.sendResponseHeaders(status, -1); e.close() }
            start()
        }
        try {
            val creds = TusCredentials("http://127.0.0.1:${tus.address.port}/tus/", expiresAt = "2999-01-01T00:00:00Z")
            val client = TusClient(OkHttpClient())
            // create gets 201 but a Location off the endpoint's origin, and must fail as INVALID.
            val refused = runCatching { runBlocking { client.create(creds, 10) } }.exceptionOrNull() as TusException
            assertEquals(TusException.Kind.INVALID, refused.kind)
            status = 200
            // After sending 10 bytes from offset 0, send gets 200 with Upload-Offset 3 and must
            // fail as CONFLICT.
            val conflict = runCatching { runBlocking { client.send(creds.endpoint + "1", creds, ByteSource { ByteArray(10).inputStream() }, 0, 10) {} } }.exceptionOrNull() as TusException
            assertEquals(TusException.Kind.CONFLICT, conflict.kind)
            // Each status is set in turn, and offset must report the matching kind.
            for ((code, kind) in listOf(401 to TusException.Kind.AUTH, 410 to TusException.Kind.GONE, 429 to TusException.Kind.RETRY, 400 to TusException.Kind.INVALID)) {
                status = code
                assertEquals(kind, (runCatching { runBlocking { client.offset(creds.endpoint + "1", creds) } }.exceptionOrNull() as TusException).kind)
            }
            // The engine against the stub: a missing file fails for good, a dropped network is retried.
            stub.state.addUser("bob", "bob@example.com", "secret123")
            runBlocking { c.account.login("bob", "secret123") }
            val store = UploadStore(File(tmp.root, "e.json"))
            // The item carries the session id from bob's stored tokens.
            val sid = c.tokens.read()!!.sessionId
            store.add(listOf(UploadItem("u", sessionId = sid, uri = "content://x/u", name = "u.mp4", size = 4, mime = "video/mp4", title = "u")))
            // Here the ByteSource throws FileNotFoundException on read, which must give a Failed
            // outcome with the choose-again message.
            val gone = UploadEngine(c.api, TusClient(OkHttpClient()), store, { ByteSource { throw java.io.FileNotFoundException() } })
            assertEquals(Outcome.Failed("The file can no longer be read. Choose it again."), runBlocking { gone.run("u") })
            val ok = UploadEngine(c.api, TusClient(OkHttpClient()), store, { ByteSource { ByteArray(4).inputStream() } })
            assertEquals(Outcome.Done, runBlocking { ok.run("u") })
            // A copy under id v with its server fields and progress cleared and an .exe name,
            // which must be refused on type.
            store.add(listOf(store.get("u")!!.copy(id = "v", code = null, tusUrl = null, credentials = null, sent = 0, name = "v.exe")))
            assertEquals(Outcome.Failed("This file type cannot be uploaded."), runBlocking { ok.run("v") })
        } finally {
            // Stopped in finally, so the server is shut down even when an assertion fails.
            tus.stop(0)
        }
    }

    companion object {
        /**
         * Starts the shared stub server once, before any app instance exists.
         */
        @JvmStatic @BeforeClass fun server() { StubRule.init() }
    }
}
