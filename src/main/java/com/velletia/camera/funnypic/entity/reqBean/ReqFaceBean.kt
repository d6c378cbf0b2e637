/*
 * Request data carrying one image as a base64_img string.
 */
package com.velletia.camera.funnypic.entity.reqBean

data class ReqFaceBean(var base64_img: String)
