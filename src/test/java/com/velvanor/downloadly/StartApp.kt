/*
 * Opens the app as the launcher does under Robolectric, advances the main looper 2 s past the
 * splash, starts the activity the splash asked for, and prints it with its visible texts. The
 * companion's launch, start and visibleTexts also back the helpers in TestSupport.
 */
package com.velvanor.downloadly

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start (see README): opens the app as the launcher does, lets the splash's 2 s pass and prints
 * the screen it reaches with that screen's visible texts.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val screen = launch()
        val app = RuntimeEnvironment.getApplication()
        // For an activity in the app's own package, shortClassName reads like ".SplashActivity",
        // so the leading dot is removed before printing.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.shortClassName
        println(launcher.removePrefix(".") + " (the launcher's) reached " + screen.javaClass.simpleName)
        visibleTexts(screen.window.decorView).forEach { println("  " + it) }
    }

    companion object {
        /** Starts the launcher intent's activity, waits out its 2 s and starts what it opens. */
        fun launch(): Activity {
            val app = RuntimeEnvironment.getApplication()
            val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val splash = start(launcher)
            // Without this the splash's delayed start has not run, nextStartedActivity is null and
            // start fails on it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            return start(shadowOf(splash).nextStartedActivity)
        }

        @Suppress("UNCHECKED_CAST")
        fun start(intent: android.content.Intent): Activity {
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            // setup() creates, starts, resumes and shows the activity, so its views are attached
            // and visibleTexts can read them.
            return Robolectric.buildActivity(type, intent).setup().get()
        }

        fun visibleTexts(view: View): List<String> {
            if (!view.isShown) return emptyList()
            if (view is ViewGroup) return (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
            // An empty TextView or EditText counts by its hint; other leaf views add nothing.
            val text = (view as? TextView)?.let { if (it.text.isNullOrEmpty()) it.hint else it.text }?.toString()
            return if (text.isNullOrEmpty()) emptyList() else listOf(text)
        }
    }
}
