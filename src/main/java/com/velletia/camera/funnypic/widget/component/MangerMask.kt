/*
 * Shows full-screen guide overlays that highlight a target view inside an Activity. Both functions
 * set up a GuideBuilder the same way: a rounded highlight, padding, margin and the framework
 * fade-out animation. Each then attaches a listener whose callbacks are empty, adds a single
 * component, builds the guide and shows it as non-cancelable. The two functions differ only in
 * that component: showFaceTipsMask adds a FaceTipsComponent with an empty video path, and
 * showFirstMask adds a LottieComponent.
 */
package com.velletia.camera.funnypic.widget.component

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View

import com.velletia.camera.funnypic.widget.masking.GuideBuilder

object MangerMask {
    @SuppressLint("ResourceType")
    fun showFaceTipsMask(context: Activity, targetView: View) {

        val builder = GuideBuilder()
        builder.setTargetView(targetView)
            .setRadius(150) //设置高亮区域的圆角
            .setPadding(20) //设置高亮区域内容和边框间距
            .setMargin(10) //设置提示框内容和边框（context）间距
            .setFullScreen(true)
            .setFadeOutAnimation(android.R.anim.fade_out)
        builder.setListener(object : GuideBuilder.GuideListener {
            override fun onShown() {
            }

            override fun onDismiss() {
            }
        })
        builder.addComponent(FaceTipsComponent(""))

        val guideView = builder.build()
        guideView.setCancelable(false)
        guideView.show(context)
    }

    @SuppressLint("ResourceType")
    fun showFirstMask(context: Activity, targetView: View) {

        val builder = GuideBuilder()
        builder.setTargetView(targetView)
            .setRadius(150) //设置高亮区域的圆角
            .setPadding(20) //设置高亮区域内容和边框间距
            .setMargin(10) //设置提示框内容和边框（context）间距
            .setFullScreen(true)
            .setFadeOutAnimation(android.R.anim.fade_out)
        builder.setListener(object : GuideBuilder.GuideListener {
            override fun onShown() {
            }

            override fun onDismiss() {
            }
        })
        // The only difference from showFaceTipsMask is this component.
        builder.addComponent(LottieComponent())

        val guideView = builder.build()
        guideView.setCancelable(false)
        guideView.show(context)
    }

}
