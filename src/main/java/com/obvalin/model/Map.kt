package com.obvalin.model

/**
 * The fleet's map keys.
 */
class Map(var googleKey: String? = null)
