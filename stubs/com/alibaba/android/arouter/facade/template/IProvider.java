// Stand-in replacement for ARouter (com.alibaba:arouter-api): the served arouter-api finds routes by scanning
// the APK dex files or through its Gradle plugin, neither of which exists in this build, and its compiler rejects
// @Route on AndroidX fragments. Only the members the app calls.
package com.alibaba.android.arouter.facade.template;

import android.content.Context;

/** A service reached by path; ARouter makes one instance and calls init once. */
public interface IProvider {
    void init(Context context);
}
