package com.velletia.camera.core.data.template

import java.io.Serializable

/** A first-level category (tab) of the home catalogue. */
class TitleInfo(var firstLevelId: Int = 0, var title: String = "") : Serializable
