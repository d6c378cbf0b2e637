/*
 * Keeps the shared in-memory list of checked AddPicEntity items. It can move one item to the front
 * and write the new order back through the AddPic DAO. It also builds placeholder template data.
 */
package com.velletia.camera.funnypic

import android.content.Context
import com.velletia.camera.funnypic.entity.CCTemplateEntity
import com.velletia.camera.funnypic.room.FunnyPicDataBase
import com.velletia.camera.funnypic.room.AddPicEntity
import java.util.ArrayList
import java.util.Collections
import kotlin.concurrent.thread

object Data {

    var checkedData: MutableList<AddPicEntity> = arrayListOf()

    fun getCheckedDataSwapfirst(context: Context, aFrom: Int): MutableList<AddPicEntity> {
        FunnyPicDataBase.getDatabase(context).getAddPicDao()
                .apply {
                    // The items at aFrom and 0 trade places, so the old first item ends up at
                    // aFrom; an index outside the list throws.
                    Collections.swap(checkedData, aFrom, 0)
                    // Rewrite the stored list in the background
                    thread {
                        // This runs on a new thread, so the list is returned before the stored
                        // copy is cleared and refilled.
                        deleteAll()
                        checkedData.forEach { insert(it) }
                    }

                }
        return checkedData
    }

    fun buildTestList(): ArrayList<CCTemplateEntity> {
        var i = 0
        val list: ArrayList<CCTemplateEntity> = arrayListOf()
        // i runs from 0 to 100 inclusive, which gives 101 identical entries.
        while (i <= 100) {
            val item = CCTemplateEntity("http://cdn.example/334//uploads/video/2.mp4")

            list.add(item)
            i++
        }
        return list
    }
}
