package com.obvalin.model

/**
 * The value of a table location cell: address ("add") and coordinates, stored as JSON in the cell.
 */
class CustomFieldTableValue(val add: String?, val lat: Any?, val lng: Any?)
