/*
 * Reports a purchase click and opens the membership route with source 5.
 */
package com.velletia.camera

import android.view.View
import com.wao.common.router.KueRouter
import datareport.DataReporter

object PurchaseClickListener : View.OnClickListener {

    override fun onClick(view: View?) {
        DataReporter.instance.report("mi_pur")
        KueRouter.push("/qmdr_mine/vip", mapOf("source" to 5))
    }

}
