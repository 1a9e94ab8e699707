/*
 * Declares the sign-in contract: sign-ins return the account as ApiResult<Me>, and forgot returns
 * the server's message text.
 */
package com.evrimex.app.feature.auth

import com.evrimex.app.core.network.ApiResult
import com.evrimex.app.core.network.Me

/** Sign-in / register entry points. */
interface AuthRepository {
    suspend fun login(login: String, password: String): ApiResult<Me>
    /**
     * AccountRepository leaves a null or blank ref out of the request.
     */
    suspend fun register(username: String, email: String, password: String, ref: String?): ApiResult<Me>
    suspend fun google(idToken: String, ref: String?): ApiResult<Me>
    suspend fun forgot(email: String): ApiResult<String>
}
