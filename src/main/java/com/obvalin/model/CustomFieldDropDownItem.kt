package com.obvalin.model

/**
 * One option of a Dropdown or Conditional-Dropdown custom field, as the server sends it.
 */
class CustomFieldDropDownItem(var id: String? = null, var value: String? = null)
