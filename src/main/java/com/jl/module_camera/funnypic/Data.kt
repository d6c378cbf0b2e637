package com.jl.module_camera.funnypic

import android.content.Context
import com.velletia.camera.funnypic.entity.CCTemplateEntity
import com.velletia.camera.funnypic.room.AddPicEntity
import com.velletia.camera.funnypic.room.FunnyPicDataBase
import java.util.Collections
import kotlin.concurrent.thread

object Data {
    var checkedList = mutableListOf<AddPicEntity>() //用于选中的list

    /**
     * Swaps the item at position with index 0, so position must be a valid index or
     * IndexOutOfBoundsException is thrown. Returns the same list instance while the table is
     * rewritten from a copy on another thread, one rewrite at a time.
     */
    fun getCheckedDataSwapfirst(context: Context, position: Int): List<AddPicEntity> {
        val db = FunnyPicDataBase.getDatabase(context);
        val entityDao = db.getAddPicDao();
        Collections.swap(checkedList, position, 0);
        val rows = checkedList.toList()
        //在子线程中重新写入数据库
        thread {
            db.runInTransaction {
                entityDao.deleteAll();
                rows.forEach {
                    entityDao.insert(it);
                }
            }
        }
        return checkedList;
    }

    /**
     * 模拟 模板
     */
    fun createTestTemplates(): ArrayList<CCTemplateEntity> {

        val list = ArrayList<CCTemplateEntity>()
        // 0..100 is inclusive, so 101 entries are created.
        for (i in 0..100) {
            list.add(
                CCTemplateEntity("http://media.example/334//uploads/video/2.mp4")
            )
        }
        return list
    }

}
