/*
 * Look up resource ids by name at run time; an unknown name gives 0.
 */
package utils

import android.content.Context

/** Resource ids looked up by name in the context's package. */
fun Context.getLayoutId(name: String): Int = resources.getIdentifier(name, "layout", packageName)

fun Context.getViewId(name: String): Int = resources.getIdentifier(name, "id", packageName)
