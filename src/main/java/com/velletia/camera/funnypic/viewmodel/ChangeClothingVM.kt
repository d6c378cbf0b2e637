/*
 * Holds a video id and an image path for the change-clothing screen, and can build signed JSON
 * request headers with the same scheme as HeaderProvider.
 */
package com.velletia.camera.funnypic.viewmodel

import androidx.lifecycle.ViewModel
import com.wao.common.BaseApplication
import com.velletia.camera.api.util.HashUtil
import configs.TokenHelper

class ChangeClothingVM: ViewModel(){

    /**
     * Both must be assigned before they are read, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var video_Id : String
    lateinit var image_path : String


    private fun buildSignedHeaders(body: String): Map<String, String> {
        val timestamp = System.currentTimeMillis().toString()
        val combined = "YOUR_SIGN_SECRET" + body + timestamp
        val signStep1 = HashUtil.hash(combined)
        val sign = HashUtil.hash(signStep1 + timestamp)
        return mapOf(
            "Content-Type" to "application/json",
            "Authorization" to TokenHelper.getToken(BaseApplication.app),
            "app-id" to "YOUR_APP_ID",
            "timestamp" to timestamp,
            "sign" to sign
        )
    }



}
