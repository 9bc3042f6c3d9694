/*
 * Sends a GET for a JSON object and reports the parsed object or the Volley error to the callback.
 * Volley delivers both callbacks on the main thread. The first instance creates one app-wide
 * RequestQueue in the companion, and callers fetch it with getRequestQueue() to pass to
 * sendRequest.
 */
package com.velvanor.downloadly.utils

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import org.json.JSONObject

/**
 * A Volley GET of the JSON object at url, answered through the callback.
 */
class MakeNetworkRequest(context: Context, private val url: String, private val callback: GetVolleyRequestCallback) {

    interface GetVolleyRequestCallback {
        fun onGetResponse(response: JSONObject?)
        fun onGetError(error: VolleyError?)
    }

    /**
     * The queue is built from the application context, so a short-lived activity passed in as
     * context is not held by the static field. Later instances reuse the queue.
     */
    init {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.applicationContext)
        }
    }

    /**
     * The request goes to the queue passed in, not to the companion's queue. A null argument fails
     * at `!!` before anything is sent.
     */
    fun sendRequest(queue: RequestQueue?) {
        // The null body is cast to JSONObject to pick the JsonObjectRequest constructor overload
        // that takes a JSON body.
        queue!!.add(JsonObjectRequest(Request.Method.GET, url, null as JSONObject?,
            { response -> callback.onGetResponse(response) },
            { error -> callback.onGetError(error) }))
    }

    companion object {
        private var requestQueue: RequestQueue? = null

        fun getRequestQueue(): RequestQueue? {
            return requestQueue
        }
    }
}
