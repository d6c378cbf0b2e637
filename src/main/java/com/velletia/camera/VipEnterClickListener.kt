/*
 * Opens the VIP screen with source 2 and reports the tap.
 */
package com.velletia.camera

import android.view.View
import com.wao.common.router.KueRouter
import datareport.DataReporter

internal object VipEnterClickListener : View.OnClickListener {
    override fun onClick(v: View) {

        KueRouter.push("/qmdr_mine/vip", mapOf("source" to 2))
        DataReporter.v("c", "5")
    }

}
