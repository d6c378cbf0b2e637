/*
 * Receives the outcome of a picture picker. On cancel it only logs; on a result it takes the first
 * item's compressed path, stores it as the view model's image_path, reports an event and saves the
 * path in the database.
 */
package com.velletia.camera.funnypic.clothing

import android.content.Context
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.velletia.camera.funnypic.LogPrinter
import com.velletia.camera.funnypic.room.FunnyPicDataBase
import com.velletia.camera.funnypic.room.AddPicEntity
import com.velletia.camera.funnypic.viewmodel.ChangeClothingVM
import datareport.DataReporter

class PicResultCallback(
    val context: Context,
    val viewModelChangeClothing: ChangeClothingVM,
    val name: String,
    val type: String
) :OnResultCallbackListener<LocalMedia> {

    override fun onCancel() {
        LogPrinter.print("---------- > onCancel !")
    }

    /**
     * A null or empty list is ignored, and any entries after the first are dropped.
     */
    override fun onResult(result: MutableList<LocalMedia>?) {
        //result Callback
        if (result!= null && result.size>0) {
            val media: LocalMedia = result[0]
            val realPath = media.compressPath
            viewModelChangeClothing.image_path = realPath
            LogPrinter.print("------------> $realPath")
            // Only type "1" gets the first-type event with "5"; every other type gets the other
            // event with "3".
            if (type == "1")DataReporter.reportFirstTypeEvent("c", "5", name)
            else DataReporter.reportOtherTypeEvent("c", "3", name)

            // the fourth entity field keeps its default value
            FunnyPicDataBase.getDatabase(context).getAddPicDao().insert(AddPicEntity(2,realPath,System.currentTimeMillis()))

            LogPrinter.print("------------> ${viewModelChangeClothing.image_path}")
        }
    }
}
