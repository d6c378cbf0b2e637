package com.velletia.camera.core.data

/** An age-change result (ResultImage is base64), cached per source image and age. */
class AgeInfo(
    var resultImage: String = "",
    var resultUrl: String = "",
    var requestId: String = "",
    var age: Int = 0
)
