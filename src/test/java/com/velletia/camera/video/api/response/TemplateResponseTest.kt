/*
 * Checks that TemplateResponse, parsed from a JSON envelope with one first-level category, three
 * second-level categories and three image templates, builds a selection group whose list starts
 * with the chosen template.
 */
package com.velletia.camera.video.api.response

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TemplateResponseTest {

    /** The chosen template leads, its sub title's other templates follow it, whatever category came first. */
    @Test
    fun sameSubTitleTemplatesStayTogetherBehindTheChosenOne() {
        val response = TemplateResponse("""{"error_code": 0, "data": {
            "level_one_category": [{"id": 1, "name": "热门"}],
            "level_two_category": [{"id": 11, "name": "节日", "pid": 1}, {"id": 12, "name": "情侣", "pid": 1}, {"id": 13, "name": "萌宠", "pid": 1}],
            "image_template": [{"id": 1, "name": "节日1", "cid": 11}, {"id": 2, "name": "情侣1", "cid": 12}, {"id": 3, "name": "情侣2", "cid": 12}]}}""")
        // The second template of cid 12 is picked, so the expected order 3, 2, 1 differs from the
        // input order 1, 2, 3.
        val chosen = response.pickTemplates(response.titles[0], 0).first { it.templateName == "情侣2" }
        val group = response.buildSelection(chosen, 2)
        // The chosen template comes first, then its cid 12 sibling, and the cid 11 template comes
        // last even though it appears first in the input.
        assertEquals(listOf("情侣2", "情侣1", "节日1"), group.subTemplateList.map { it.templateName })
    }
}
