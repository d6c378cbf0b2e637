/*
 * isFinish and the public finish field hold one shared value, which both Kotlin and Java can
 * reach.
 */
package entity

/** The VIP page's close event: whether it finished, and from where. */
class CloseInfo {
    @JvmField var finish = false
    var isFinish: Boolean
        get() = finish
        set(value) { finish = value }
    var flag = ""
}
