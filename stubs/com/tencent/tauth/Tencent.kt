// Stand-in for the QQ open SDK (com.tencent.tauth): QQ is not installed here, so every share reports an error.
package com.tencent.tauth

import android.app.Activity
import android.content.Context
import android.os.Bundle

class Tencent private constructor() {

    fun shareToQQ(activity: Activity?, params: Bundle, listener: IUiListener) {
        // Params are ignored; the real SDK opens QQ's share screen instead.
        listener.onError(UiError(-1, "QQ未安装"))
    }

    companion object {
        @JvmStatic
        fun createInstance(appId: String, context: Context): Tencent? = Tencent()
    }
}

interface IUiListener {
    fun onComplete(response: Any?)
    fun onError(error: UiError?)
    fun onCancel()
}

class UiError(val errorCode: Int, val errorMessage: String?)
