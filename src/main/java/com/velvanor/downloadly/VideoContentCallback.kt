/*
 * Turns the HTML of a fetched video page into screen content and a download action. onCompleted
 * parses the page with Jsoup, pulls the video address out of an inline script's data object and
 * the thumbnail from the og:image meta tag, then reads the author's name, username and song text
 * from a div with class text. It stores name and username on the activity, fills the detail views,
 * loads both images with Glide, dismisses the activity's progress dialog and wires the download
 * button to activity.downloadVideo. Any exception in parsing or view setup falls to one catch that
 * dismisses the dialog and shows a check-URL snackbar.
 */
package com.velvanor.downloadly

import android.content.Intent
import android.support.design.widget.Snackbar
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.koushikdutta.async.future.FutureCallback

import de.hdodenhof.circleimageview.CircleImageView

import java.util.regex.Pattern

import org.jsoup.Jsoup

internal class VideoContentCallback(private val activity: MainActivity) :
    FutureCallback<String> {


    /**
     * A failed fetch or a page that does not parse closes the progress dialog and says so.
     */
    override fun onCompleted(e: Exception?, result: String?) {
        Log.d("RRRTTRG3r34", "RESULT IS:$result")
        // A null result is handled by the else branch, which shows a no-internet snackbar.
        if (result != null) {
            try {
                val doc = Jsoup.parse(result)
                var downloadURL = ""
                var imgUrl = ""
                var metaTags = doc.head().getElementsByTag("meta")
                val body = doc.body()
                Log.d("RRRTTRG3r", body.text())
                // Both URLs are built inside this loop over meta tags, so downloadURL keeps the
                // value from the last tag and imgUrl the og:image content; with no meta tags
                // downloadURL stays empty and the download button only shows a toast.
                for (tag in metaTags) {
                    val content = tag.attr("content")
                    val propertyName = tag.attr("name")
                    Log.d("RRRTTRG", propertyName)
                    Log.d("RRRTTRGr", content)
                    var dataJsonStr = ""
                    val scriptTags = body.getElementsByTag("script")
                    // Keeps the captured group of the latest script matching "var data = ...;" and
                    // stops at the first one holding play_addr; with no match dataJsonStr stays
                    // empty, the split below yields no second part, and the index error reaches
                    // the catch.
                    for (script in scriptTags) {
                        val p = Pattern.compile(".*var data = ([^;]*);")
                        val m = p.matcher(script.data())
                        if (m.find()) {
                            Log.d("Amal", m.group(1))
                            dataJsonStr = m.group(1)
                        } else {
                            Log.d("Amal", "No match found!")
                        }
                        if (!dataJsonStr.isEmpty() && dataJsonStr.contains("play_addr")) {
                            break
                        }
                    }
                    var parts = dataJsonStr.split("play_addr\":{\"url_list\"")
                        .dropLastWhile { it.isEmpty() }.toTypedArray()
                    var playAddr = parts[1]
                    Log.d("TTend6TT", playAddr)
                    var urlListParts = playAddr.split("]").dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                    var urlList = urlListParts[0]
                    Log.d("TTfirstURLTT", urlList)
                    parts = urlList.split(",").dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                    playAddr = parts[1].replace("\"", "")
                    Log.d("TTfirstURT", playAddr)
                    Log.d(
                        "TT67886TT7",
                        dataJsonStr.indexOf("play_addr\":{\"url_list\"").toString() + ""
                    )
                    playAddr = playAddr.replace("\\/", "/")
                    playAddr = playAddr.replace("\\u0026", "&")
                    Log.d("TT6788TT", playAddr)
                    downloadURL = if (Patterns.WEB_URL.matcher(playAddr).matches()) playAddr else "https:$playAddr"

                    // Cut the URL at the first '&' sign
                    if (downloadURL.contains("&")) {
                        val endIndex = downloadURL.indexOf("&")
                        downloadURL = downloadURL.substring(0, endIndex)
                    }

                    if ("og:image" == propertyName) {
                        imgUrl = content
                    }
                }

                // Positional lookups: the first div whose class attribute is exactly text, its
                // first img for the avatar, and its second and third links for name and username;
                // a missing element throws and ends in the check-URL snackbar.
                val detailsElem = doc.select("div[class=text]")[0]
                val profilePicSrc = detailsElem.select("img")[0].attr("src")

                val nameElem = detailsElem.select("a")[1]
                val nameElemH1 = nameElem.select("h1")
                // Html.fromHtml renders the selected h1 markup to plain text, dropping tags and
                // decoding entities.
                activity.name = Html.fromHtml(nameElemH1.toString()).toString()
                Log.d("RRRTTname", activity.name)
                Log.d("RRRTTname89", nameElem.toString())

                val usernameElem = detailsElem.select("a")[2]
                val usernameElemP = usernameElem.select("p")
                activity.username = Html.fromHtml(usernameElemP.toString()).toString()
                Log.d("RRRTTuserName", activity.username)

                // Selects every p element in the div at any depth, joined as one HTML string
                // before rendering.
                val songNameTxt = detailsElem.select("p").toString()

                @Suppress("DEPRECATION")
                val songNameStr = Html.fromHtml(songNameTxt).toString()
                Log.d("RRRTTsongName", songNameStr)

                Log.d("RRRTTR2G43", nameElem.toString())
                Log.d("RRRTTR2G436", profilePicSrc)
                Log.d("RRTTR436", activity.name)
                Log.d("RRRTTRG67", imgUrl)
                Log.d("RRRTTRGr", downloadURL)

                Log.d("RRRTOPGr", "https:$profilePicSrc")


                val profilePicUrl = "https:$profilePicSrc"

                val nameTV = activity.findViewById<TextView>(R.id.nameTV)
                val usernameTV = activity.findViewById<TextView>(R.id.usernameTV)
                val songNameTV = activity.findViewById<TextView>(R.id.songNameTV)
                val thumbnailIMG = activity.findViewById<ImageView>(R.id.thumbnailIMG)
                val userProfilePic = activity.findViewById<CircleImageView>(R.id.userProfilePic)

                //Animation
                val rotation = AnimationUtils.loadAnimation(activity, R.anim.rotate)
                // fillAfter keeps the avatar in the rotation's end state once it finishes.
                rotation.fillAfter = true
                userProfilePic.startAnimation(rotation)
                // The profile screen gets the avatar URL plus the name and username just stored on
                // the activity.
                userProfilePic.setOnClickListener {
                    val intent = Intent(activity, UserProfileActivity::class.java)
                    intent.putExtra("imgUrl", profilePicUrl)
                    intent.putExtra("name", activity.name)
                    intent.putExtra("username", activity.username)
                    activity.startActivity(intent)
                }


                usernameTV.text = activity.username
                nameTV.text = activity.name
                songNameTV.text = songNameStr

                // The marquee scrolls only while the view is single-line and selected, and repeats
                // five times.
                songNameTV.ellipsize = TextUtils.TruncateAt.MARQUEE
                songNameTV.isSingleLine = true

                songNameTV.marqueeRepeatLimit = 5
                songNameTV.isSelected = true

                Glide.with(activity).load(imgUrl).into(thumbnailIMG!!)
                Glide.with(activity).load(profilePicUrl).into(userProfilePic!!)
                // The dialog is dismissed only after every view is filled, and the download button
                // appears at the same moment.
                activity.mProgressDialog!!.dismiss()
                activity.downloadBTN.visibility = View.VISIBLE

                // The lambda reads downloadURL when tapped; the literal text "null" is treated the
                // same as an empty address.
                activity.downloadBTN.setOnClickListener {
                    if (downloadURL.isNotEmpty() && downloadURL != "null") {
                        activity.downloadVideo(downloadURL)
                    } else {
                        Toast.makeText(
                            activity,
                            "musical.ly server down please try after sometime..",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } catch (ex: Exception) {
                // Parse, index and view errors all land here.
                ex.printStackTrace()
                activity.mProgressDialog!!.dismiss()
                Snackbar.make(activity.parentLayout, activity.resources.getString(R.string.checkUrl), Snackbar.LENGTH_LONG).show()
            }

        } else {
            activity.mProgressDialog!!.dismiss()
            Snackbar.make(activity.parentLayout, activity.resources.getString(R.string.noInternet), Snackbar.LENGTH_LONG).show()
        }
    }

}
