/*
 * Keeps template picture data and first-run flags in the shared preferences reached through
 * kue.sp. saveImageList stores the list in memory and as Gson JSON. getImageList returns that
 * JSON, and parseImageList turns it back into entities through the type token. The first-run
 * checks use the install times together with stored flags that default to true until cleared.
 */
package com.velletia.camera.utils

import android.content.Context
import com.google.gson.Gson
import com.wao.common.Kue.Companion.kue
import com.velletia.camera.funnypic.entity.CCTemplatePicEntity
import configs.sp

object TemplatePicCache {
    private const val frist_add_pic = "frist_add_pic"

    val instance get() = this
    val gson = Gson()
    var templatePics:MutableList<CCTemplatePicEntity> = mutableListOf()
    fun saveCheckPic(imageStr:String){
        with(kue.sp.edit()) {
            putString("ADD_CHECK_PIC", imageStr)
            apply()
        }
    }
    fun saveImageList(imageData:MutableList<CCTemplatePicEntity>) {
        // The caller's list itself is kept, so later edits to it show in templatePics but not in
        // the saved JSON.
        templatePics = imageData
        val json = gson.toJson(imageData)
        with(kue.sp.edit()) {
            putString("ADD_IMAGE_LIST", json)
            apply()
        }
    }

    /**
     * The two times are equal only until the app is first updated, which moves lastUpdateTime past
     * firstInstallTime.
     */
    fun isFirstInstall(context: Context): Boolean {
        val packageManager = context.packageManager
        val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
        val firstInstallTime = packageInfo.firstInstallTime
        val lastUpdateTime = packageInfo.lastUpdateTime

        // 判断是否是首次安装
        return firstInstallTime == lastUpdateTime
    }

    fun getCheckPic(): String {
        return kue.sp.getString("ADD_CHECK_PIC", "") ?: ""
    }

    fun getImageList(): String {
        // The fallback is used only when nothing has been saved yet; an empty in-memory list gives
        // "[]".
        return kue.sp.getString("ADD_IMAGE_LIST", gson.toJson(templatePics))!!
    }

    fun parseImageList(str:String): MutableList<CCTemplatePicEntity> {
        // Malformed JSON throws JsonSyntaxException.
        return gson.fromJson(str, TemplatePicListTypeToken().getType())
    }

    fun isFirstOpen(context: Context): Boolean {
        return isFirstInstall(context) && kue.sp.getBoolean("IS_FIRST_OPEN", true)
    }

    fun isFirstAddPic(): Boolean {
        return kue.sp.getBoolean(frist_add_pic,true)
    }

    fun clearFirstAddPic() {
        with(kue.sp.edit()) {
            putBoolean(frist_add_pic, false)
            commit()
            apply()
        }
    }
}
