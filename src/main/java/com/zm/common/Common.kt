/*
 * Typealiases, so com.zm.common names compile against the com.wao.common classes with no copies.
 */
package com.zm.common

// The older package name of the same base library: one library, one state (com.wao.common).

typealias BaseActivity = com.wao.common.BaseActivity
typealias BaseFragment = com.wao.common.BaseFragment
typealias ImmersiveModeUtil = com.wao.common.ImmersiveModeUtil
typealias Kue = com.wao.common.Kue
