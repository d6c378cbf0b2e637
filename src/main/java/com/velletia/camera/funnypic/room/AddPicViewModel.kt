/*
 * Exposes all stored pictures, newest first, as LiveData that outlives configuration changes and
 * updates when the table changes.
 */
package com.velletia.camera.funnypic.room

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

class AddPicViewModel(application: Application) : AndroidViewModel(application) {


    val database = FunnyPicDataBase.getDatabase(application)

    val pics: LiveData<MutableList<AddPicEntity>> = database.getAddPicDao().observeAllByTimestamp()

}
