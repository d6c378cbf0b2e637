/*
 * Fills the viewModelChangeClothing field of a CustomCameraFragment. It parses the fragment's
 * "viewModelChangeClothing" string argument through ARouter's SerializationService; without that
 * service it only logs and leaves the field unset.
 */
package com.velletia.camera.funnypic.fragment

import android.util.Log
import androidx.lifecycle.ViewModel
import com.alibaba.android.arouter.facade.model.TypeWrapper
import com.alibaba.android.arouter.facade.service.SerializationService
import com.alibaba.android.arouter.facade.template.ISyringe
import com.alibaba.android.arouter.launcher.ARouter

class `CustomCameraFragment$$ARouter$$Autowired` : ISyringe {
  private var serializationService: SerializationService? = null

  /**
   * The target must be a CustomCameraFragment with non-null arguments, or the cast or !! throws.
   */
  override fun inject(target: Any) {
    val service = ARouter.getInstance().navigation(SerializationService::class.java)
    serializationService = service
    val substitute = target as CustomCameraFragment
    if (service != null) {
      substitute.viewModelChangeClothing = service.parseObject(substitute.arguments!!.getString("viewModelChangeClothing"),
        object : TypeWrapper<ViewModel>(){}.type)
    } else {
      Log.e("ARouter::", "You want automatic inject the field 'viewModelChangeClothing' in class 'CustomCameraFragment' , then you should implement 'SerializationService' to support object auto inject!")
    }
  }
}
