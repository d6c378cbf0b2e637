// Stand-in for the "ent" SDK's splash settings (com.android.sdk.ent): how long the splash lasts and its progress bar look.
package com.android.sdk.ent

object SplashConfig {
    internal var duration = 1000L
    internal var builder = SplashConfigBuilder()

    class SplashConfigBuilder {
        internal var progressDrawable = 0

        fun setProgressDrawable(id: Int) {
            progressDrawable = id
        }
    }

    fun setDuration(ms: Int) {
        duration = ms.toLong()
    }

    fun setBuilder(builder: SplashConfigBuilder) {
        this.builder = builder
    }
}
