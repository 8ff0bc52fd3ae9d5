package com.draberix.aitennis

import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The example: starts MainActivity, loads a folder of frames as the video, sends one call as the
 * Dart side would and prints the reply. Not part of the plain test run; see the README:
 * mvn test -Dtest=Example -Dframes=DIR -Dmethod=NAME -Dargs='{"key": value}'
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val folder = File(System.getProperty("frames") ?: error("give the frame folder: -Dframes=DIR"))
        val method = System.getProperty("method") ?: "detectSwings"
        val json = JSONObject(System.getProperty("args") ?: "{}")
        val arguments = mutableMapOf<String, Any?>("videoPath" to folder.absolutePath)
        for (key in json.keys()) arguments[key] = json.get(key)

        DartSide.loadFrameFolder(folder.absolutePath, folder)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("$method -> ${DartSide.call(activity, method, arguments)}")
    }
}
