/*
 * isMobile matches the whole string, so spaces or a +86 prefix fail.
 */
package com.wao.common.utils

object StringUtils {

    fun isEmpty(s: CharSequence?) = s.isNullOrEmpty()

    fun isNotEmpty(s: CharSequence?) = !s.isNullOrEmpty()

    /** A mainland China mobile number: 11 digits starting with 13-19. */
    fun isMobile(s: String?) = s != null && Regex("1[3-9]\\d{9}").matches(s)
}
