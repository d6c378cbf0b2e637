/*
 * Base view holder carrying a nullable adapter reference that other code may set.
 */
package com.velletia.camera.funnypic.widget

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class RecyclerItemBaseHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var adapter: RecyclerView.Adapter<*>? = null
}
