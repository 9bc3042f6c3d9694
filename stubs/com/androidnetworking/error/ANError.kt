// Stand-in for the networking library's error (see AndroidNetworking.kt).
package com.androidnetworking.error

/**
 * Only wraps the cause; the library's ANError also carries an error code, body and detail.
 */
class ANError(cause: Throwable) : Exception(cause)
