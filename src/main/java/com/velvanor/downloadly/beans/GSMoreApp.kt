package com.velvanor.downloadly.beans

/** One app of the exit dialog's list: its name, icon URL and store URL. */
class GSMoreApp(val name: String, val img: String, val url: String)
