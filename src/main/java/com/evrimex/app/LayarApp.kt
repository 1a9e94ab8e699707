/*
 * Creates the app-wide AppContainer in onCreate and gives WorkManager a custom configuration.
 */
package com.evrimex.app

import android.app.Application
import androidx.work.Configuration

class LayarApp : Application(), Configuration.Provider {

    lateinit var container: AppContainer
        private set

    /**
     * Confines WorkManager's JobScheduler job IDs to 20000–29999, keeping them apart from other
     * job IDs.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setJobSchedulerJobIdRange(20000, 29999)
            .build()

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
