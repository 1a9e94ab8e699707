/* The stand-in backend's account pages: payouts, notifications, referral, premium, DMCA, rates (see StubServer.kt). */
package com.evrimex.stub

class StoredNotice(val id: String, val userId: String, val title: String, var read: Boolean = false)

fun StubState.balanceMicros(userId: String): Long = 0

internal fun installManage(server: StubServer) {
}
