/*
 * Sends every analytics call through send, which builds one label joined with "|", logs it under
 * the tag DataReporter and posts one Umeng event. The many wrappers only fix the event name and
 * pass their values on unchanged. Several of them therefore share one event name, such as "pick"
 * or "event".
 */
package datareport

import android.util.Log
import com.umeng.analytics.MobclickAgent
import com.wao.common.BaseApplication

/**
 * The app's analytics events: each call is logged and handed to Umeng as one event with its
 * values joined by "|" as the label. Reached directly or as DataReporter.instance.
 */
object DataReporter {
    val instance get() = this

    fun send(name: String, vararg values: String?) {
        // Trailing nulls are dropped and nulls in between become empty slots: ("s_1", "2", null)
        // gives "s_1|2", while (null, "2") gives "|2".
        val label = values.dropLastWhile { it == null }.joinToString("|") { it ?: "" }
        Log.i("DataReporter", "$name $label")
        // With no values, or with values that all join to an empty string, the event is sent
        // without a label.
        if (label.isEmpty()) MobclickAgent.onEvent(BaseApplication.app, name)
        else MobclickAgent.onEvent(BaseApplication.app, name, label)
    }

    /**
     * Values keep their positions, so a source with no p1–p4 still leaves empty slots: report("p",
     * "a", source = "s") logs "p a|||||s".
     */
    fun report(
        page: String, action: String? = null, p1: String? = null, p2: String? = null,
        p3: String? = null, p4: String? = null, source: String? = null
    ) = send(page, action, p1, p2, p3, p4, source)

    /**
     * reportEvent and reportEventWithValue send the same event name, and so do the two value
     * methods and the two pick methods.
     */
    fun reportEvent(vararg v: String?) = send("event", *v)
    fun reportEventWithValue(vararg v: String?) = send("event", *v)
    fun reportWithList(name: String, list: List<String>) = send(name, *list.toTypedArray())
    fun reportWithValue(vararg v: String?) = send("value", *v)
    fun reportWithValues(vararg v: String?) = send("value", *v)
    fun reportFKResult(vararg v: String?) = send("fk", *v)
    fun onEvent(name: String, value: String?) = send(name, value)
    fun onEventValue(name: String, vararg v: String?) = send(name, *v)
    fun e(vararg v: String?) = send("dress", *v)
    fun v(vararg v: String?) = send("vip", *v)
    fun reportTemplate(vararg v: String?) = send("template", *v)
    /**
     * The action goes first, then the array's values, so ("open", ["a", null]) gives the label
     * "open|a".
     */
    fun reportTemplate(action: String, v: Array<out String?>) = send("template", action, *v)
    fun reportChangeClothingDialog(action: String, v: Array<out String?>) = send("clothing_dialog", action, *v)
    fun reportPicSource(action: String, v: Array<out String?>) = send("pic_source", action, *v)
    fun reportAuthorizeTips(action: String, v: Array<out String?>) = send("authorize_tips", action, *v)
    fun reportCamera(action: String, v: Array<out String?>) = send("camera", action, *v)
    fun reportAlbum(action: String, v: Array<out String?>) = send("album", action, *v)
    fun push(vararg v: String?) = send("push", *v)
    fun reportFirstTypeEvent(vararg v: String?) = send("first_type", *v)
    fun reportOtherTypeEvent(vararg v: String?) = send("other_type", *v)
    fun reportSuccessDialog(vararg v: String?) = send("success_dialog", *v)
    fun reportBackDialog(vararg v: String?) = send("back_dialog", *v)
    fun logClick(vararg v: String?) = send("make_click", *v)
    fun logStart(vararg v: String?) = send("make_start", *v)
    fun logPlay(vararg v: String?) = send("make_play", *v)
    fun logAction(vararg v: String?) = send("make_action", *v)
    fun logShow(vararg v: String?) = send("make_show", *v)
    fun reportPickEvent(vararg v: String?) = send("pick", *v)
    fun reportPickDetail(vararg v: String?) = send("pick", *v)
    fun reportAgeChoice(vararg v: String?) = send("age_choice", *v)
    fun trackVip(vararg v: String?) = send("vip_state", *v)
    fun trackPage(vararg v: String?) = send("page", *v)
}
