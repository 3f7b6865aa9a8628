/*
 * Holds one text value, which defaults to an empty string.
 */
package com.obvalin.model

class ImageText(val text: String = "")
