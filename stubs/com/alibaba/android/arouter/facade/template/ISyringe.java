// Stand-in replacement for ARouter (com.alibaba:arouter-api): the served arouter-api finds routes by scanning
// the APK dex files or through its Gradle plugin, neither of which exists in this build, and its compiler rejects
// @Route on AndroidX fragments. Only the members the app calls.
package com.alibaba.android.arouter.facade.template;

/** Injector of a class's @Autowired fields, named "<Class>$$ARouter$$Autowired". */
public interface ISyringe {
    void inject(Object target);
}
