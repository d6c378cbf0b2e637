/*
 * Compile-time debug switch; being const, its value is inlined wherever it is read.
 */
package com.velletia.camera.funnypic

object BuildFlags {
   const val DEBUG :Boolean = false
}
