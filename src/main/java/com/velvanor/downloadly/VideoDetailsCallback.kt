/*
 * Receives a Gson JsonObject response, re-parses its text as an org.json JSONObject, and reads the
 * "result" object only when "success" is true; a null result is skipped and JSON errors are
 * printed.
 */
package com.velvanor.downloadly

import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback

import org.json.JSONException
import org.json.JSONObject

internal class VideoDetailsCallback : FutureCallback<JsonObject> {


    override fun onCompleted(e: Exception?, result: JsonObject?) {
        if (result != null) {
            try {
                val jsonObject = JSONObject(result.toString())
                if (jsonObject.optBoolean("success")) {
                    jsonObject.getJSONObject("result")
                }
            } catch (e1: JSONException) {
                e1.printStackTrace()
            }
        }
    }
}
