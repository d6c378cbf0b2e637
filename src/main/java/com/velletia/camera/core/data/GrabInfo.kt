package com.velletia.camera.core.data

/** A portrait cut-out result (images base64), cached per source image. */
class GrabInfo(
    var resultImage: String = "",
    var resultMask: String = "",
    var hasForeground: Boolean = false,
    var resultImageUrl: String = "",
    var resultMaskUrl: String = "",
    var requestId: String = ""
)
