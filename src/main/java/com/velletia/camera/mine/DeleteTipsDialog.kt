/*
 * Shows a full-screen dialog with a message and one button that closes it. Callers build it with
 * create(), set the message with setTipsText, then call show(); onViewCreated copies the text into
 * the view. Every lifecycle callback logs under one tag. The full-screen size and immersive flags
 * are applied in onCreate, onCreateView and onStart. show falls back to a commit that allows state
 * loss when the normal show throws.
 */
package com.velletia.camera.mine

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.velletia.camera.R
import timber.log.Timber

/**
 * description ：删除的提示dialog
 */
class DeleteTipsDialog : DialogFragment() {
    /**
     * One tag shared by every log line this dialog writes.
     */
    private val logTag = "ShoesTipsDialog"

    /**
     * Not saved in instance state, so a dialog the system recreates comes back with an empty
     * message.
     */
    private var tipsText: String = ""

    /**
     * Call this before the view is created. A later call changes the field but not the TextView
     * that onViewCreated has already filled.
     */
    fun setTipsText(text: String) {
        tipsText = text
    }

    companion object {
        fun create(): DeleteTipsDialog {
            return DeleteTipsDialog()
        }
    }

    /**
     * Clears the text so a reused instance shows nothing until setTipsText is called again. The
     * tv_know button also closes the dialog through this method.
     */
    override fun dismissAllowingStateLoss() {
        tipsText = ""
        super.dismissAllowingStateLoss()
        Timber.tag(logTag).d("dismissAllowingStateLoss")
    }

    /**
     * The same style is also passed to setStyle in onCreate.
     */
    override fun getTheme(): Int = R.style.NoBackGroundDialog

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Timber.tag(logTag).d("onActivityCreated")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Timber.tag(logTag).d("onAttach")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.tag(logTag).d("onCreate")
        //设置样式与全屏
        setStyle(STYLE_NORMAL, R.style.NoBackGroundDialog)
        // DialogFragment builds its Dialog after onCreate, so dialog is normally still null here
        // and this block is skipped.
        if (dialog != null) {
            dialog!!.window!!.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            val decorView = dialog!!.window!!.decorView
            // The flags are ORed into the existing visibility so earlier bits stay set. They hide
            // the status and navigation bars, and IMMERSIVE keeps them hidden while the user
            // interacts.
            decorView.systemUiVisibility = decorView.systemUiVisibility or
                (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Timber.tag(logTag).d("onCreateView")
        // By onCreateView the Dialog has normally been built, so its window exists and the layout
        // can be set.
        if (dialog != null) {
            dialog!!.window!!.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            val decorView = dialog!!.window!!.decorView
            decorView.systemUiVisibility = decorView.systemUiVisibility or
                (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
        return inflater.inflate(R.layout.dialog_delete_tips, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.tag(logTag).d("onDestroy")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Timber.tag(logTag).d("onDestroyView")
    }

    override fun onDetach() {
        super.onDetach()
        Timber.tag(logTag).d("onDetach")
    }

    override fun onPause() {
        super.onPause()
        Timber.tag(logTag).d("onPause")
    }

    override fun onResume() {
        super.onResume()
        Timber.tag(logTag).d("onResume")
    }

    override fun onStart() {
        super.onStart()
        Timber.tag(logTag).d("onStart")
        // This runs after super.onStart has shown the dialog, so the size and flags apply to the
        // visible window.
        if (dialog != null) {
            dialog!!.window!!.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            val decorView = dialog!!.window!!.decorView
            decorView.systemUiVisibility = decorView.systemUiVisibility or
                (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    override fun onStop() {
        super.onStop()
        Timber.tag(logTag).d("onStop")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Timber.tag(logTag).d("onViewCreated")
        // The text is read once, when the view is created.
        view.findViewById<TextView>(R.id.tv_tips).text = tipsText
        view.findViewById<TextView>(R.id.tv_know)
            .setOnClickListener {
                dismissAllowingStateLoss()
            }
    }

    override fun show(manager: FragmentManager, tag: String?) {

        // super.show commits normally and throws IllegalStateException if the manager has already
        // saved its state. The catch then adds the dialog with commitAllowingStateLoss, and that
        // transaction can be lost if state is restored.
        try {
            super.show(manager, tag)
        } catch (e: IllegalStateException) {
            Timber.tag(logTag).e(e)
            manager.beginTransaction().add(this, tag).commitAllowingStateLoss()
        }
        Timber.tag(logTag).d("show")
    }
}
