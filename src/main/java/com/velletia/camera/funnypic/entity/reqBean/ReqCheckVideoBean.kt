/*
 * Request data holding a single mutable job_id string.
 */
package com.velletia.camera.funnypic.entity.reqBean

data class ReqCheckVideoBean(var job_id: String)
