/*
 * Plays the file at the path given in the "uri" extra. The gallery sends an absolute file path
 * there. Playback starts as soon as the screen is created, and the system MediaController supplies
 * the play, pause and seek controls.
 */
package com.velvanor.downloadly

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.MediaController
import android.widget.VideoView

/**
 * Plays the file whose path comes in the "uri" extra.
 */
class VideoPlayerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)
        val videoView = findViewById<VideoView>(R.id.videoView)
        val mediaController = MediaController(this)
        // The controller is anchored to the video view so that its controls are drawn over the
        // video.
        mediaController.setAnchorView(videoView)
        videoView.setMediaController(mediaController)
        videoView.setVideoPath(intent.getStringExtra("uri"))
        videoView.start()
    }
}
