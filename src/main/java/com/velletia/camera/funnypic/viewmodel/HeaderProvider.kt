/*
 * Builds headers for signed JSON requests: a millisecond timestamp, an auth token, an app id and a
 * sign computed from the exact request body. The sign is hash(hash(prefix + body + timestamp) +
 * timestamp), so the receiver must see the same body string and timestamp header to reproduce it.
 * Each call reads the clock again, so headers are built per request rather than reused.
 */
package com.velletia.camera.funnypic.viewmodel

import com.wao.common.BaseApplication
import com.velletia.camera.api.util.HashUtil
import com.velletia.camera.funnypic.LogPrinter
import configs.TokenHelper
import okhttp3.Headers

object HeaderProvider {

    fun getHeaders(body: String): Headers {
        return Headers.Builder().apply {
            val timestamp = System.currentTimeMillis().toString()
            val signStep1 = HashUtil.hash("YOUR_SIGN_SECRET" + body + timestamp)
            val sign = HashUtil.hash(signStep1 + timestamp)

            add("Content-Type", "application/json")
            add("Authorization", TokenHelper.getToken(BaseApplication.app))
            add("app-id", "YOUR_APP_ID")
            add("timestamp", timestamp)
            add("sign", sign)

            // Writes every assembled header to LogPrinter before build() returns.
            LogPrinter.print("----------------> header :${this.toString()}")

        }.build()
    }

    /**
     * Produces the same headers as getHeaders, as a map, and logs the signing input and the
     * result.
     */
    private fun buildSignedHeaders(body: String): Map<String, String> {
        val timestamp = System.currentTimeMillis().toString()
        LogPrinter.printChunked("aaa","------------->header sign before --->"+body+" ---  "+timestamp+"  ---  "+timestamp+" ")
        val combined = "YOUR_SIGN_SECRET" + body + timestamp
        val signStep1 = HashUtil.hash(combined)
        val sign = HashUtil.hash(signStep1 + timestamp)

        LogPrinter.printChunked("aaa","------------->header sign after --->"+sign+" ---${HashUtil.hash(combined)}----  $body$timestamp ---  "+timestamp+"  ---  "+timestamp+" ")
        return mapOf(
            "Content-Type" to "application/json",
            "Authorization" to TokenHelper.getToken(BaseApplication.app),
            "app-id" to "YOUR_APP_ID",
            "timestamp" to timestamp,
            "sign" to sign
        )
    }
}
