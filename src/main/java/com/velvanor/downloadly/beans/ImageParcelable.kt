package com.velvanor.downloadly.beans

/** A saved file of the gallery: its name and absolute path. */
class ImageParcelable(val name: String, val path: String)
