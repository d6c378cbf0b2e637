/*
 * Shows a tips dialog whose single button closes it and then notifies a listener.
 */
package com.velletia.camera.funnypic.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import com.velletia.camera.R

class AuthorizaDialog(context: Context) :Dialog(context) {

    private lateinit var knowBtn: Button

    /**
     * Must be set through updateAuthDialogInterface before the button is tapped; otherwise the
     * click throws because this lateinit is unset.
     */
    private lateinit var mAuthDialogInterface: AuthorizaDialogInterface

    fun updateAuthDialogInterface(authorizaDialogInterface: AuthorizaDialogInterface) {
        this.mAuthDialogInterface = authorizaDialogInterface
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_authoriza_tips)
        // Outside taps no longer close the dialog, but the back key still does, and that path
        // skips onKnow.
        setCanceledOnTouchOutside(false)


        knowBtn = findViewById(R.id.dialog_authoriza_know_btn)

        knowBtn.setOnClickListener {
            dismiss()
            mAuthDialogInterface.onKnow()
        }

    }


    interface AuthorizaDialogInterface {
        fun onKnow()
    }

}
