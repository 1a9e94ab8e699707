package com.evrimex.app

import android.content.Context
import android.net.Uri
import android.os.Build
import com.evrimex.app.ads.AdCoordinator
import com.evrimex.app.core.auth.KeystoreTokenStore
import com.evrimex.app.core.auth.SessionManager
import com.evrimex.app.core.auth.SessionState
import com.evrimex.app.core.auth.installationId
import com.evrimex.app.core.network.ApiClient
import com.evrimex.app.core.network.ClientInfo
import com.evrimex.app.feature.auth.AccountRepository
import com.evrimex.app.feature.library.LibraryRepository
import com.evrimex.app.feature.manage.PayoutIntentStore
import com.evrimex.app.feature.upload.TusClient
import com.evrimex.app.feature.upload.UploadEngine
import com.evrimex.app.feature.upload.UploadManager
import com.evrimex.app.feature.upload.UploadStore
import com.evrimex.app.feature.upload.uploadStoreFile
import com.evrimex.app.push.PushRegistration
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import okhttp3.OkHttpClient

/** Holds the app-wide services and shared state. */
class AppContainer(context: Context) {
    val ads = AdCoordinator(context)
    val tokens = KeystoreTokenStore(context)
    val session = SessionManager(tokens)
    /**
     * Property initializers run in order, so tokens and session must exist before the client that
     * takes them. The system property layar.baseUrl points the client at another server.
     */
    val api = ApiClient(System.getProperty("layar.baseUrl", "https://media-host.example"), ClientInfo("0.8.7 (21)", installationId(context)), tokens, session)

    val push = PushRegistration()

    /**
     * deviceName() reads only Build fields, so calling it during construction is fine.
     */
    val account = AccountRepository(api, tokens, session, deviceName(), push)

    /** Backing instance of [library], replaced whenever the signed-in session changes. */
    private var libraryInstance = LibraryRepository(api)

    /**
     * Starts null, so a first read while signed out (no session id) keeps the initial repository.
     */
    private var libraryOwner: String? = null

    val library: LibraryRepository
        /** Returns a fresh repository whenever the current session id differs from the last one seen. */
        @Synchronized get() {
            val sessionId = tokens.read()?.sessionId
            // A sign-out, or a switch to another account, drops the previous session's repository.
            if (libraryOwner != sessionId) {
                libraryOwner = sessionId
                libraryInstance = LibraryRepository(api)
            }
            return libraryInstance
        }
    val payoutIntents = PayoutIntentStore(File(context.noBackupFilesDir, "payout-intent"))
    /** An in-app link waiting to be opened; null when there is none. */
    val internalLink = MutableStateFlow<String?>(null)

    /**
     * The lambda reads the session id on every call, so it follows later sign-ins.
     */
    val uploads = UploadManager(context, UploadStore(uploadStoreFile(context)), api) { tokens.read()?.sessionId }
    val uploadMutex = Mutex()
    /**
     * Shares uploads.store so the manager and the engine see the same upload records.
     */
    val uploadEngine = UploadEngine(api, TusClient(OkHttpClient()), uploads.store, uploads::source)
    /** Uris shared into the app. */
    val shared = MutableStateFlow<List<Uri>>(emptyList())
    /** Whether the uploads screen should be opened. */
    val openUploads = MutableStateFlow(false)

    init {
        // Tell the upload manager whenever the session signs out.
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            // The scope is never cancelled here, so this collection lasts as long as the process.
            session.state.collect { if (it is SessionState.SignedOut) uploads.signedOut() }
        }
    }

    /** Manufacturer and model, capitalized, without repeating the manufacturer, at most 80 characters. */
    private fun deviceName(): String {
        val maker = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        val model = Build.MODEL
        // Example: "samsung" and "SM-G991B" give "Samsung SM-G991B"; "Google" and "google Pixel"
        // give "google Pixel".
        val joined = if (model.startsWith(maker, ignoreCase = true)) model else "$maker $model"
        return joined.take(80)
    }
}
