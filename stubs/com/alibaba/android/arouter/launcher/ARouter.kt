// Stand-in replacement for ARouter (com.alibaba:arouter-api): the served arouter-api finds routes by scanning
// the APK dex files or through its Gradle plugin, neither of which exists in this build, and its compiler rejects
// @Route on AndroidX fragments. This one finds the @Route classes on the class path (the directory or jar that
// holds the application class and this class), and injects @Autowired fields by reflection unless a checked-in
// "<Class>$$ARouter$$Autowired" injector exists. Only the members the app calls.
package com.alibaba.android.arouter.launcher

import android.app.Activity
import android.app.Application
import androidx.fragment.app.Fragment
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.facade.service.SerializationService
import com.alibaba.android.arouter.facade.template.IProvider
import com.alibaba.android.arouter.facade.template.ISyringe
import java.io.File
import java.net.URL
import java.util.jar.JarFile

class ARouter private constructor() {

    fun build(path: String) = Postcard(path)

    /** The provider whose class is (or implements) [service], or null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> navigation(service: Class<T>): T? =
        routes.values.firstOrNull { service.isAssignableFrom(it) }?.let { provider(it) as T }

    /** Fills the target's @Autowired fields from its fragment arguments or activity extras. */
    fun inject(target: Any) {
        val cls = target.javaClass
        val syringe = runCatching { Class.forName(cls.name + "\$\$ARouter\$\$Autowired", true, cls.classLoader) }.getOrNull()
        if (syringe != null) return (syringe.getDeclaredConstructor().newInstance() as ISyringe).inject(target)
        // Without a generated injector, fields are filled by reflection here, whereas ARouter
        // leaves them unset.
        val args = (target as? Fragment)?.arguments ?: (target as? Activity)?.intent?.extras ?: return
        var c: Class<*>? = cls
        while (c != null) {
            for (f in c.declaredFields) {
                val key = f.getAnnotation(Autowired::class.java)?.name?.ifEmpty { f.name } ?: continue
                @Suppress("DEPRECATION")
                var value = args.get(key) ?: continue
                // Objects travel as JSON strings, read back through the app's SerializationService.
                if (value is String && f.type != String::class.java) {
                    value = navigation(SerializationService::class.java)?.parseObject<Any>(value, f.genericType) ?: continue
                }
                f.isAccessible = true
                f.set(target, value)
            }
            c = c.superclass
        }
    }

    companion object {
        private val instance = ARouter()
        private val providers = HashMap<Class<*>, Any>()
        internal lateinit var app: Application

        /** Route path to class, read once from the class files that carry @Route. */
        internal val routes: Map<String, Class<*>> by lazy {
            val loader = ARouter::class.java.classLoader!!
            val table = HashMap<String, Class<*>>()
            listOf(app.javaClass, ARouter::class.java).map { it.name.replace('.', '/') + ".class" }
                .mapNotNull { res -> loader.getResource(res)?.let { root(res, it) } }
                .distinct().flatMap { classNames(it) }.sorted()
                .forEach { name ->
                    val cls = Class.forName(name, false, loader)
                    cls.getAnnotation(Route::class.java)?.let { table.putIfAbsent(it.path, cls) }
                }
            table
        }

        /** The directory or jar that holds the class file [res] found at [url]. */
        private fun root(res: String, url: URL): File =
            if (url.protocol == "jar") File(URL(url.path.substringBefore("!/")).toURI())
            else File(File(url.toURI()).path.removeSuffix(res.replace('/', File.separatorChar)))

        /** Names of the classes under [root] (R classes aside) whose bytes mention @Route, read without loading them. */
        private fun classNames(root: File): List<String> {
            val files: Sequence<Pair<String, () -> ByteArray>> =
                if (root.isDirectory) root.walk().filter { it.isFile }.map { it.relativeTo(root).invariantSeparatorsPath to it::readBytes }
                else JarFile(root).let { jar -> jar.entries().asSequence().map { e -> e.name to { jar.getInputStream(e).use { it.readBytes() } } } }
            return files.filter { (name, _) -> name.endsWith(".class") && !name.substringAfterLast('/').matches(Regex("R(\\$.*)?\\.class")) }
                .filter { (_, bytes) -> String(bytes(), Charsets.ISO_8859_1).contains(ROUTE) }
                .map { it.first.removeSuffix(".class").replace('/', '.') }.toList()
        }

        private const val ROUTE = "Lcom/alibaba/android/arouter/facade/annotation/Route;"

        /**
         * getInstance works before init in this stub, unlike ARouter, which throws InitException.
         * Here the failure comes later, when routes first reads the unset app.
         */
        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        fun init(application: Application) {
            // Only stores the application; routes are read at first use, unlike ARouter, whose
            // init loads its route index at once.
            app = application
        }

        /** The single instance of a provider class (a Kotlin object's own), init called once. */
        internal fun provider(cls: Class<*>): Any = synchronized(providers) {
            providers.getOrPut(cls) {
                (runCatching { cls.getField("INSTANCE").get(null) }.getOrNull() ?: cls.getDeclaredConstructor().newInstance())
                    .also { (it as? IProvider)?.init(app) }
            }
        }
    }
}
