package com.obvalin.model

/**
 * One fleet right shown in the settings menu.
 */
class Rights(var rightText: String? = null, var rightType: Int = 0)
