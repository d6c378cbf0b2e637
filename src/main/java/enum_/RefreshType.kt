/*
 * Two constants, REFRESH and LOADMORE; neither has any behaviour attached.
 */
package enum_

enum class RefreshType { REFRESH, LOADMORE }
