package com.obvalin.model

/**
 * The app-update popup sent with the login data. is_force "1" makes the update mandatory.
 */
class Popup(var title: String? = null, var text: String? = null, var app_url: String? = null, var is_force: String? = null)
