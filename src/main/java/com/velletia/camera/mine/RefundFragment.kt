/*
 * Shows a refund application form for one order and posts it to the server. The route injects the
 * order number, amount and order id into the three fields before the form is wired. Wiring happens
 * on first visibility rather than in onCreateView. A local reason variable is shared by the
 * radio-group listener and the submit listener, so submit always sends the latest choice. Submit
 * validates the name and phone, reports an event and posts the form. A zero error code then shows
 * a dialog whose dismissal navigates back; any other result toasts the server message.
 */
package com.velletia.camera.mine

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.wao.common.BaseFragment
import com.wao.common.Kue
import com.wao.common.utils.StringUtils
import com.wao.common.utils.ToastUtils
import com.velletia.camera.R
import com.velletia.camera.component.ApplyRefundDialog
import configs.Constants
import configs.getErrorCode
import configs.getErrorMessage
import configs.getHttp
import datareport.DataReporter
import device.oaid.OaidUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Route(path = "/qmdr_mine/refund")
class RefundFragment : BaseFragment(){
    /**
     * Injected under the route key "order" rather than the field name; it stays empty if the
     * caller passes nothing.
     */
    @JvmField
    @Autowired(name = "order")
    var orderNo:String=""
    @JvmField
    @Autowired
    var money:String=""
    /**
     * Stays -1 when the route supplies no id, and is sent as order_id unchanged.
     */
    @JvmField
    @Autowired
    var orderId:Int=-1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_refund,container,false)
    }
    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        view!!.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            router.back()
        }
        view!!.findViewById<TextView>(R.id.order_txt).text=orderNo
        view!!.findViewById<TextView>(R.id.money_txt).text=money
        // Starts with the first option's text, so a submit made without touching the group still
        // sends a reason.
        var refund_reasons=view!!.findViewById<RadioButton>(R.id.rd1).text.toString()
        // Any checked id other than rd1 or rd2 falls through to the third option's text.
        view!!.findViewById<RadioGroup>(R.id.group).setOnCheckedChangeListener { _, checkedId ->
            when(checkedId){
                R.id.rd1-> refund_reasons=view!!.findViewById<RadioButton>(R.id.rd1).text.toString()
                R.id.rd2->refund_reasons=view!!.findViewById<RadioButton>(R.id.rd2).text.toString()
                else->refund_reasons=view!!.findViewById<RadioButton>(R.id.rd3).text.toString()
            }
        }
        view!!.findViewById<TextView>(R.id.submit).setOnClickListener {
            // The checks run in order and the first failure toasts and returns. The phone format
            // is checked only once the field is non-empty.
            if(StringUtils.isEmpty(view!!.findViewById<EditText>(R.id.name).text)){
                ToastUtils.toast("请输入您的称呼")
                return@setOnClickListener
            }
            if(StringUtils.isEmpty(view!!.findViewById<EditText>(R.id.phone).text)){
                ToastUtils.toast("请输入您的手机号")
                return@setOnClickListener
            }
            if(!StringUtils.isMobile(view!!.findViewById<EditText>(R.id.phone).text.toString())){
                ToastUtils.toast("请检查您的手机号是否填写正确")
                return@setOnClickListener
            }
            // The event is reported before the request is sent, so it counts every attempt that
            // passes validation, including ones the server rejects.
            DataReporter.reportEvent("tk_c")
            getHttp(Kue.kue).post {
                setUrl("common/order/apply_refund")
                setData(
                    mapOf(
                        "udi" to Constants.UDI,
                        "oaid" to  OaidUtils.getOaid(context),
                        "order_id" to orderId,
                        "mobile" to view!!.findViewById<EditText>(R.id.phone).text.toString(),
                        "user_name" to view!!.findViewById<EditText>(R.id.name).text.toString(),
                        "refund_reason" to refund_reasons,
                        "suggestion" to view!!.findViewById<EditText>(R.id.content).text.toString(),
                    )
                )
                setSynch(false)
                then {
                    try {
                        val code= it.getErrorCode()
                        // Only a code of exactly 0 counts as success. A null code goes to the
                        // error-message toast.
                        if(code!=null&&code==0){
                            // The dialog is built and shown on the main dispatcher because the
                            // response callback is not assumed to run on the UI thread.
                            CoroutineScope(Dispatchers.Main).launch {
                                val ed= ApplyRefundDialog(this@RefundFragment, context = requireActivity() )
                                ed.show()
                                ed.setOnDismissListener {
                                    router.back()
                                }
                            }
                        }else{
                            ToastUtils.toast(it.getErrorMessage())
                        }
                    }catch (e:Exception){
                        // Any exception while reading the response or showing the result is
                        // printed and swallowed, so the user gets no feedback.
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
