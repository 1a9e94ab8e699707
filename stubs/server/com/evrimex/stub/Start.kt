/*
 * The start: runs the real app (LayarApp and MainActivity from the manifest) under Robolectric as
 * its host, against the stub server on 127.0.0.1, then prints what the screen shows and writes a
 * screenshot to target/start.png. It does only the host's part. Options (system properties):
 *   start.user=name:password      an account that exists on the server and is signed in
 *   start.maintenance=message     the server is under maintenance
 *   start.minVersion=N            the server wants at least version code N
 *   start.link=URL                the app is opened with this ACTION_VIEW link
 *   start.seconds=N               how long to let the app run before the screenshot (default 3)
 *   start.runJobs=true            run the jobs the app scheduled (the upload job) before the screenshot
 */
package com.evrimex.stub

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evrimex.app.MainActivity
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val ui = createEmptyComposeRule()

    @Test
    fun run() {
        val state = server.state
        System.getProperty("start.maintenance")?.let { state.config.maintenance = true; state.config.maintenanceMessage = it }
        System.getProperty("start.minVersion")?.let { state.config.minVersionCode = it.toInt() }
        val user = System.getProperty("start.user")?.split(":", limit = 2)
        if (user != null && state.users.none { it.username == user[0] }) state.addUser(user[0], "${user[0]}@example.com", user[1])

        // The host's part: Android starts the manifest's content providers before the app runs.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.evrimex.app.androidx-startup")
        val link = System.getProperty("start.link")
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .setAction(if (link != null) Intent.ACTION_VIEW else Intent.ACTION_MAIN)
            .also { if (link != null) it.data = Uri.parse(link) }
        ActivityScenario.launch<MainActivity>(intent)
        settle(2)
        if (user != null) {
            ui.onNode(hasSetTextAction() and hasText("Username or e-mail")).performScrollTo().performTextInput(user[0])
            ui.onNode(hasSetTextAction() and hasText("Password")).performScrollTo().performTextInput(user[1])
            ui.onNodeWithText("Sign in").performScrollTo().performClick()
        }
        settle(System.getProperty("start.seconds", "3").toLong())
        if (System.getProperty("start.runJobs") != null) runJobs()

        println("== The app's screen ==")
        println(ui.onRoot(useUnmergedTree = true).printToString())
        val out = File("target/start.png").absoluteFile
        out.parentFile.mkdirs()
        out.outputStream().use { ui.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screenshot: $out ==")
    }

    /** Starts each pending job's JobService as Android would, and waits for it to finish. */
    @Suppress("UNCHECKED_CAST")
    private fun runJobs() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        app.getSystemService(JobScheduler::class.java).allPendingJobs.forEach { job ->
            val service = Robolectric.setupService(Class.forName(job.service.className) as Class<JobService>)
            val params = JobParameters::class.java.constructors.single { it.parameterCount == 13 }
                .newInstance(null, null, job.id, job.extras, Bundle(), null, 0, false, false, job.isUserInitiated, null, null, null) as JobParameters
            println("== Job ${job.id}: ${job.service.className} ==")
            if (service.onStartJob(params)) while (!Shadows.shadowOf(service).isJobFinished) settle(1)
        }
        settle(2)
    }

    /** Lets the app and its network calls run for [seconds]. */
    private fun settle(seconds: Long) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle()
            ui.waitForIdle()
            Thread.sleep(50)
        }
    }

    companion object {
        private lateinit var server: StubServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            AndroidKeyStoreStandIn.install()
            server = StubServer(System.getProperty("stub.port", "0").toInt()).start()
            System.setProperty("layar.baseUrl", server.baseUrl)
            println("== Stub server at ${server.baseUrl} ==")
        }
    }
}
