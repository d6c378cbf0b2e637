package com.velletia.camera.utils

import com.google.gson.reflect.TypeToken
import com.velletia.camera.funnypic.entity.CCTemplatePicEntity

/**
 * Keeps the full generic list type so Gson can build CCTemplatePicEntity lists.
 */
class TemplatePicListTypeToken : TypeToken<MutableList<CCTemplatePicEntity>?>() {

}
