package service

import com.alibaba.android.arouter.facade.template.IProvider

/** Provider "/mine/service". */
interface IMineService : IProvider {
    /** Creates a tourist user (blocking); type 2 = first try, 3 = retry. */
    fun initUserTemp(type: Int): Boolean
}
