// Stand-in replacement for ARouter (com.alibaba:arouter-api): the served arouter-api finds routes by scanning
// the APK dex files or through its Gradle plugin, neither of which exists in this build, and its compiler rejects
// @Route on AndroidX fragments. Only the members the app calls.
package com.alibaba.android.arouter.facade.model;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/** Captures the generic type T of an anonymous subclass. */
public abstract class TypeWrapper<T> {
    protected final Type type;

    protected TypeWrapper() {
        type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public Type getType() {
        return type;
    }
}
