// Stand-in replacement for ARouter (com.alibaba:arouter-api): the served arouter-api finds routes by scanning
// the APK dex files or through its Gradle plugin, neither of which exists in this build, and its compiler rejects
// @Route on AndroidX fragments. Only the members the app calls.
package com.alibaba.android.arouter.facade.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a page or provider reachable by path; kept at run time so ARouter finds it on the class path. */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Route {
    String path();
}
