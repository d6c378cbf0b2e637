/*
 * Shows the account log-off screen: it inflates a fixed layout and, once the fragment is first
 * visible, makes the toolbar's navigation button go back through the router. It keeps no state and
 * sends no request.
 */
package com.velletia.camera.mine

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.alibaba.android.arouter.facade.annotation.Route
import com.wao.common.BaseFragment
import com.velletia.camera.R

/**
 * description ：注销
 */
@Route(path = "/qmdr_mine/logoff")
class AccountLogOffFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_account_logoff, container, false)
    }

    /**
     * The listener is attached here rather than in onCreateView. requireView() throws
     * IllegalStateException if the fragment's view does not exist when this runs.
     */
    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()

        // 标题栏的点击事件
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            router.back()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
