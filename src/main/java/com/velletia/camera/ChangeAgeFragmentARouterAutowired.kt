/*
 * Copies the route arguments path, type and isTry into a ChangeAgeFragment.
 */
package com.velletia.camera

import com.alibaba.android.arouter.facade.service.SerializationService
import com.alibaba.android.arouter.facade.template.ISyringe
import com.alibaba.android.arouter.launcher.ARouter

// ARouter resolves this injector by the "$$ARouter$$Autowired" class name suffix.
class `ChangeAgeFragment$$ARouter$$Autowired` : ISyringe {

    private var serializationService: SerializationService? = null

    override fun inject(`object`: Any) {
        serializationService = ARouter.getInstance().navigation(SerializationService::class.java)
        val substitute = `object` as ChangeAgeFragment
        // Throws if the fragment has no arguments or no path, because getString returns null.
        substitute.imagePath = substitute.arguments?.getString("path")!!
        // A missing type or isTry gives 0 or false, not an error.
        substitute.changeType = substitute.arguments?.getInt("type")!!
        substitute.isTry = substitute.arguments?.getBoolean("isTry")!!
    }
}
