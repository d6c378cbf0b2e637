/*
 * Shows the change-clothing tips. Confirming clears the cached first added picture, closes the
 * dialog and then tells the listener.
 */
package com.velletia.camera.funnypic.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import com.velletia.camera.R
import com.velletia.camera.utils.TemplatePicCache

/**
 * Tips dialog for the change clothing feature.
 */
class ChangeClothingDialog(context: Context) : Dialog(context) {

    private var tipsInterface: ChangeClothingDialogListener? = null
    private var tipsBtn: Button? = null

    /**
     * Only the first listener is kept; later calls are ignored, so a different listener cannot
     * replace it.
     */
    fun initTipsInterface(tipsDialogInterface: ChangeClothingDialogListener) {
        if (tipsInterface == null) {
            tipsInterface = tipsDialogInterface
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_change_clothing)
        setCanceledOnTouchOutside(false)

        tipsBtn = findViewById(R.id.dialog_change_clothing_tips_btn)
        // Because of the safe calls, a layout without this button leaves the dialog with no
        // confirm action, and a missing listener means the tap only dismisses.
        tipsBtn?.setOnClickListener {
            TemplatePicCache.clearFirstAddPic()
            dismiss()
            tipsInterface?.onTipsConfirmed()
        }
    }

    interface ChangeClothingDialogListener {
        fun onTipsConfirmed()
    }

}
