package com.velletia.camera.core.data.template

import java.io.Serializable

/** A second-level category and the index of its first template in the selection. */
class SubTitleInfo(
    var firstLevelId: Int = 0,
    var secondLevelId: Int = 0,
    var subTitle: String = "",
    var startIndex: Int = 0
) : Serializable
