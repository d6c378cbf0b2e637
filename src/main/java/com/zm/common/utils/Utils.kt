/*
 * Typealiases only: each name is the com.wao.common.utils object itself.
 */
package com.zm.common.utils

// The older package name of the same utilities (com.wao.common.utils).

typealias LogUtils = com.wao.common.utils.LogUtils
typealias ScreenUtils = com.wao.common.utils.ScreenUtils
typealias ToastUtils = com.wao.common.utils.ToastUtils
typealias ZMThreadUtils = com.wao.common.utils.ZMThreadUtils
