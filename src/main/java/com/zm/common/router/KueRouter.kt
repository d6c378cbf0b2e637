package com.zm.common.router

// The older package name of the same router (com.wao.common.router).

typealias KueRouter = com.wao.common.router.KueRouter
