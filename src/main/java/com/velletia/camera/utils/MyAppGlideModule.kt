/*
 * Configures Glide for the whole app: the annotation lets Glide find this module, and applyOptions
 * keeps the default options, then swaps in a 30 MB LRU memory cache.
 */
package com.velletia.camera.utils

import android.content.Context
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class MyAppGlideModule : AppGlideModule() {

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        super.applyOptions(context, builder)
        // 缓存大小 30MB
        builder.setMemoryCache(LruResourceCache(31457280))
    }

}
