package com.ys.peaswalk.entity

/** A bottom-navigation tab of the main screen. */
class NavTabEntity
