/*
 * Opens the VIP screen with source 2 and reports the click; instance is one shared listener.
 */
package com.jl.module_camera

import android.view.View

import com.zm.common.router.KueRouter

import datareport.ReportHelper

internal class VipClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        KueRouter.push("/qmdr_mine/vip", mapOf("source" to 2))
        ReportHelper.reportValue("c", "5")
    }

    companion object {
        val instance = VipClickListener()
    }
}
