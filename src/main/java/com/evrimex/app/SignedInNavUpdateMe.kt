/*
 * Function object that passes each received Me straight to the session manager's updateMe.
 */
package com.evrimex.app

import com.evrimex.app.core.auth.SessionManager
import com.evrimex.app.core.network.Me

internal class SignedInNavUpdateMe(private val session: SessionManager) : (Me) -> Unit {
    override fun invoke(me: Me) = session.updateMe(me)
}
