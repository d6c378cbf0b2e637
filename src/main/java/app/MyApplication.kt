/*
 * Sets process-wide state once at startup: the instance, the cold-start flag, the server address,
 * the device id, the version name and one shared video cache. getContext and
 * getCacheDataSourceFactory read fields that onCreate fills, so they need onCreate to have run
 * first. The cold-start flag starts true and stays true until clearColdStart or
 * setHasReportedColdStartState sets it false.
 */
package app

import android.content.Context
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.velletia.camera.api.TemplateApi
import com.velletia.camera.api.service.TemplateService
import com.wao.common.BaseApplication
import configs.Constants
import configs.serverUrl
import magicx.device.DeviceHelper
import java.io.File

class MyApplication : BaseApplication() {
    /** Risk-control verdicts (local blacklist, absolute whitelist, black show-id): none here. */
    var isLocalBB = false
    var isAbsoluteWhite = false
    var hasBlackShowID = false

    override fun onCreate() {
        super.onCreate()
        instance = this
        isColdStart = true
        // The one server setting: every base URL the code names goes to it.
        val server = System.getProperty("camera.server")?.removeSuffix("/")
        // removeSuffix strips one trailing slash, so a property of x/ or x gives serverUrl x/ and
        // baseUrl x; with no property set, both keep their earlier values.
        serverUrl = server?.let { "$it/" }
        server?.let { TemplateService.baseUrl = it }
        Constants.UDI = DeviceHelper.id(this)
        // A package without a versionName leaves VERSION as empty text rather than null.
        Constants.VERSION = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        TemplateApi.init(this)
        // All video reads share one least-recently-used cache in cacheDir/video capped at 200 MiB
        // (209,715,200 bytes), with the oldest-used entries evicted past that.
        val cache = SimpleCache(
            File(cacheDir, "video"), LeastRecentlyUsedCacheEvictor(200L * 1024 * 1024), ExoDatabaseProvider(this)
        )
        // FLAG_IGNORE_CACHE_ON_ERROR makes a cache failure fall back to the upstream source
        // instead of failing the read.
        cacheDataSourceFactory = CacheDataSource.Factory().setCache(cache)
            .setUpstreamDataSourceFactory(DefaultDataSourceFactory(this))
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    companion object {
        var instance: MyApplication? = null

        /** true until the cold start has been reported. */
        @JvmField
        var isColdStart = true

        @JvmField
        var cacheDataSourceFactory: CacheDataSource.Factory? = null

        /**
         * Throws NullPointerException when called before onCreate has set instance.
         */
        fun getContext(): Context = instance!!

        fun isColdStart() = isColdStart

        fun clearColdStart() {
            isColdStart = false
        }

        fun setHasReportedColdStartState() = clearColdStart()

        fun getCacheDataSourceFactory() = cacheDataSourceFactory
    }
}
