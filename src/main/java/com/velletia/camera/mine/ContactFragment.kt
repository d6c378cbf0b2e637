/*
 * Collects user feedback and sends it to the server. A radio group picks a category, and two text
 * fields hold the content and a phone number. The submit button checks both fields and posts all
 * three values to the feedback endpoint, then goes back through the router when the error code is
 * 0. The chosen category is a local variable shared by the group listener and the submit handler,
 * so a submit always sends the label of the last checked button. A separate copy button puts a
 * fixed contact string on the clipboard.
 */
package com.velletia.camera.mine

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.alibaba.android.arouter.facade.annotation.Route
import com.wao.common.BaseActivity
import com.wao.common.BaseFragment
import com.wao.common.Kue
import com.wao.common.utils.StringUtils
import com.wao.common.utils.ToastUtils
import com.velletia.camera.R
import configs.Constants
import configs.getErrorCode
import configs.getErrorMessage
import configs.getHttp

/**
 * description ：联系我们
 */
@Route(path = "/qmdr_mine/contact")
class ContactFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_contact, container, false)
    }

    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()

        // 标题栏的点击事件
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            router.back()
        }

        requireView().findViewById<ImageView>(R.id.copy).setOnClickListener {
            val clipboard =
                BaseActivity.activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The clip label is the package-name constant; only the second argument is the text
            // that gets pasted.
            clipboard.setPrimaryClip(
                ClipData.newPlainText(
                    Constants.PACKAGE_NAME,
                    "feedback@mail.example"
                )
            )
            toast("复制QQ号成功")
        }

        // Starts as rd1's label, so a submit made without touching the group sends rd1's category.
        var category = requireView().findViewById<RadioButton>(R.id.rd1).text.toString()
        requireView().findViewById<RadioGroup>(R.id.group)
            .setOnCheckedChangeListener { group, checkedId ->
                if (checkedId == R.id.rd1) {
                    category = requireView().findViewById<RadioButton>(R.id.rd1).text.toString()
                } else if (checkedId == R.id.rd2) {
                    category = requireView().findViewById<RadioButton>(R.id.rd2).text.toString()
                } else {
                    // Any id other than rd1 or rd2 falls through to rd3's label, including -1,
                    // which RadioGroup reports when its check is cleared.
                    category = requireView().findViewById<RadioButton>(R.id.rd3).text.toString()
                }
            }

        requireView().findViewById<TextView>(R.id.submit).setOnClickListener {
            // The checks run in order: content empty, phone empty, phone format. The first failure
            // shows a toast and returns, so no request is sent.
            if (StringUtils.isEmpty(requireView().findViewById<EditText>(R.id.content).text)) {
                ToastUtils.toast("内容不能为空")
                return@setOnClickListener
            }
            if (StringUtils.isEmpty(requireView().findViewById<EditText>(R.id.phone).text)) {
                ToastUtils.toast("手机号不能为空")
                return@setOnClickListener
            }
            if (!StringUtils.isMobile(requireView().findViewById<EditText>(R.id.phone).text.toString())) {
                ToastUtils.toast("请检查您的手机号是否填写正确")
                return@setOnClickListener
            }
            // The content and phone fields are read again here when the request is built, so the
            // body carries their current text.
            getHttp(Kue.kue).post {
                url = "video/feedback/add"
                data = mapOf(
                    "category" to category,
                    "content" to requireView().findViewById<EditText>(R.id.content).text.toString(),
                    "mobile" to requireView().findViewById<EditText>(R.id.phone).text.toString()
                )
                synch = false
                then {
                    // Any exception raised while reading the response or going back is caught and
                    // only printed. The user then stays on the screen with no toast.
                    try {
                        // Code 0 thanks the user and leaves the screen; any other code shows the
                        // server's message instead.
                        when (it.getErrorCode()) {
                            0 -> {
                                ToastUtils.toast("感谢您的反馈，我们会在48小时内给您回复，请耐心等待~")
                                router.back()
                            }
                            else -> ToastUtils.toast(it.getErrorMessage())
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
