/*
 * Passes max + 1 because Random.nextInt excludes its upper bound; a min above max throws.
 */
package com.velletia.camera.video.util

import kotlin.random.Random

object RandomUtil {
    /** A random int from min to max, both included. */
    @JvmStatic
    fun randomInt(min: Int, max: Int): Int = Random.nextInt(min, max + 1)
}
