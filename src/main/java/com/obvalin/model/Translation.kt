package com.obvalin.model

/**
 * Server strings for the chosen language, keyed by resource name.
 */
class Translation(var messages: kotlin.collections.Map<String, String>? = null)
