/*
 * Player listener that overrides nothing, keeping every default callback.
 */
package com.jl.module_camera.funnypic.fragment

import com.google.android.exoplayer2.Player

class PlayerEventListener : Player.EventListener
