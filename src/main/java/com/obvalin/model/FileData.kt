package com.obvalin.model

import com.obvalin.appdata.Constants

/**
 * Text to append to the file called name in the folder of its type.
 */
class FileData(val name: String, val type: Constants.FileType, val content: String)
