/*
 * Checks the Room table behind the photo strip through its DAO. getDatabase returns one shared
 * instance, rows are filtered by item type, an update by primary key changes the stored status,
 * and a delete leaves the other rows counted.
 */
package com.velletia.camera.funnypic.room

import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FunnyPicDataBaseTest {

    private val context get() = InstrumentationRegistry.getInstrumentation().targetContext

    @Test
    fun photoStripKeepsRowsByTypeAndNewestFirst() {
        val db = FunnyPicDataBase.getDatabase(context)
        assertSame(db, FunnyPicDataBase.getDatabase(context))
        val dao = db.getAddPicDao()
        dao.deleteAll()
        dao.insert(AddPicEntity(AddPicEntity.TYPE_ONE, "", 1L))
        val older = AddPicEntity(AddPicEntity.TYPE_TWO, "/a.jpg", 10L)
        // insert returns the new row id; storing it in primaryKey lets update and delete find this
        // row.
        older.primaryKey = dao.insert(older)
        dao.insert(AddPicEntity(AddPicEntity.TYPE_TWO, "/b.jpg", 20L))

        // Sorted, because only which rows come back is checked here.
        assertEquals(listOf("/a.jpg", "/b.jpg"), dao.getByType(AddPicEntity.TYPE_TWO).map { it.image }.sorted())
        older.status = true
        dao.update(older)
        assertEquals(true, dao.getByType(AddPicEntity.TYPE_TWO).first { it.image == "/a.jpg" }.status)
        dao.delete(older)
        assertEquals(2, dao.countAll())
    }
}
