/*
 * Reads the sensor's CameraInfo for the given id on every call and derives the angles from its
 * facing and orientation. initialize turns the live preview for the activity's current rotation.
 * applyEffect turns a captured bitmap by the sensor orientation alone and mirrors front-camera
 * shots. bindCamera and processImage only forward to those two.
 */
package com.velletia.camera.utils

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Matrix
import android.hardware.Camera
import android.view.Surface

/** Orientation of the legacy camera: the preview for the activity, and the shot made upright. */
object CameraHelper {
    fun getInstance() = this

    private fun info(cameraId: Int) = Camera.CameraInfo().also { Camera.getCameraInfo(cameraId, it) }

    /** Turns the preview to match the activity's rotation (mirrored for the front camera). */
    fun initialize(activity: Activity, cameraId: Int, camera: Camera?) {
        val info = info(cameraId)
        val degrees = when (activity.windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        // A front camera at 270 with rotation 0 gives (360 - 270) % 360 = 90; a back camera at 90
        // with rotation 90 gives (90 - 90 + 360) % 360 = 0.
        camera?.setDisplayOrientation(
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) (360 - (info.orientation + degrees) % 360) % 360
            else (info.orientation - degrees + 360) % 360
        )
    }

    fun bindCamera(activity: Activity, cameraId: Int, camera: Camera?) = initialize(activity, cameraId, camera)

    /** Rotates a shot by the sensor orientation and mirrors front-camera shots, as the preview shows them. */
    fun applyEffect(cameraId: Int, bitmap: Bitmap): Bitmap? {
        val info = info(cameraId)
        val matrix = Matrix().apply {
            postRotate(info.orientation.toFloat())
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) postScale(-1f, 1f)
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    fun processImage(cameraId: Int, bitmap: Bitmap) = applyEffect(cameraId, bitmap)
}
