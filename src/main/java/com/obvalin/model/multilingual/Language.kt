package com.obvalin.model.multilingual

/**
 * A language the server offers: its code, English name and name in that language.
 */
class Language(var code: String? = null, var name: String? = null, var localName: String? = null)
