package com.evrimex.app

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.evrimex.stub.AndroidKeyStoreStandIn
import com.evrimex.stub.StubServer
import com.evrimex.stub.StubState
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows

/**
 * Points the app at one stub server for the whole run and gives every test fresh server state.
 * Order it before the activity's rule, so the app starts against the fresh state.
 */
class StubRule : ExternalResource() {
    val server: StubServer get() = shared
    val state: StubState get() = shared.state

    override fun before() {
        AndroidKeyStoreStandIn.install()
        shared.state.reset()
    }

    companion object {
        private val shared: StubServer by lazy {
            StubServer().start().also { System.setProperty("layar.baseUrl", it.baseUrl) }
        }

        /** Starts the server before any app is created, so the app's base URL points at it. */
        fun init() = shared
    }
}

/** Waits until a node with [text] (substring) is in the tree; network answers arrive on other threads. */
fun ComposeTestRule.waitForText(text: String, timeout: Long = 10_000) {
    try {
        waitUntil(timeout) { hasNode(text) }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("No \"$text\" on screen:\n" + screenText(), e)
    }
}

/** Every text on the screen, one per line, for failure messages. */
fun ComposeTestRule.screenText(): String =
    onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { n -> (if (SemanticsProperties.Text in n.config) n.config[SemanticsProperties.Text] else emptyList()).map { it.text } }
        .joinToString("\n")

fun SemanticsNodeInteractionsProvider.hasNode(text: String): Boolean =
    onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

/** Runs the main looper, moving its clock on, until [done] holds; for work that waits on delays or is not tied to a composition. */
fun idleUntil(timeout: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeout
    while (!done()) {
        check(System.currentTimeMillis() < end) { "Condition still not met after $timeout ms" }
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250))
        Thread.sleep(20)
    }
}

/** Scrolls whichever list holds a node with [text] (substring) until it is shown; waits for it to arrive. */
fun ComposeTestRule.reveal(text: String, timeout: Long = 10_000, exact: Boolean = false) {
    val end = System.currentTimeMillis() + timeout
    while (true) {
        val lists = onAllNodes(hasScrollAction()).fetchSemanticsNodes().size
        for (i in 0 until lists) {
            val shown = runCatching { onAllNodes(hasScrollAction())[i].performScrollToNode(hasText(text, substring = !exact)) }.isSuccess
            if (shown && hasNode(text)) return
        }
        if (System.currentTimeMillis() > end) throw AssertionError("No \"$text\" in any list:\n" + screenText())
        waitForIdle()
        Thread.sleep(100)
    }
}

/** The app under test. */
val app: LayarApp get() = ApplicationProvider.getApplicationContext<android.app.Application>() as LayarApp

/** Starts the app and signs alice in through the app's own repository, as the sign-in screen would. */
fun ComposeTestRule.launchSignedIn(): ActivityScenario<MainActivity> {
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    waitForText("Welcome back")
    runBlocking { app.container.account.login("alice", "secret123") }
    waitForText("Hi, alice")
    return scenario
}
