/*
 * Exercises TencentASRModule and AzureASRModule from JS. Each recognizer is created under an id by
 * initialize, then started, fed base64 PCM through sendPCM, stopped and released, and its results
 * arrive as events tagged with that id. pcm builds the audio. online marks the active network as
 * having internet, which TencentASRModule's start requires. event waits for a named event,
 * optionally for a single recognizer. The Azure tests use an unusable region, so the connection
 * fails locally and the recognizer reports onError.
 */
package com.fenrivia.chinawisdom.jsi

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Base64
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReadableMap
import com.fenrivia.chinawisdom.stub.rn.JsSide
import com.fenrivia.chinawisdom.testing.Wait
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * TencentASRModule through the real-time ASR stand-in, and AzureASRModule over the Speech SDK (its Linux natives):
 * initialize, start, feed 16 kHz PCM, stop, release.
 */
@RunWith(RobolectricTestRunner::class)
class AsrModulesJobsTest {
  private val app = RuntimeEnvironment.getApplication()
  private val js = JsSide((app as ReactApplication).reactNativeHost)

  private fun online() {
    // Gives the active network the internet capability; without it, start rejects with
    // NETWORK_ERROR, as startRejectsWithoutNetworkOrRecognizer shows.
    val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
  }

  /** [ms] of 16 kHz mono PCM16LE: a 440 Hz tone at [amplitude], 0 for silence. */
  private fun pcm(ms: Int, amplitude: Int): String {
    // At 16 kHz there are 16 samples per millisecond and two bytes per sample, so 40 ms gives 640
    // samples and 1280 bytes.
    val n = 16 * ms
    val b = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
    // Each sample is amplitude·sin(2π·440·i/16000). With amplitude 0 every sample is 0, and 8000
    // stays well inside the Short range.
    for (i in 0 until n) b.putShort((amplitude * Math.sin(2 * Math.PI * 440 * i / 16000.0)).toInt().toShort())
    // NO_WRAP keeps the base64 on one line so that it can sit inside the JSON argument string.
    return Base64.encodeToString(b.array(), Base64.NO_WRAP)
  }

  private fun event(name: String, id: String? = null): ReadableMap {
    // Matches on name and, when an id is given, on the recognizerId in the event's data, which
    // must then be a map.
    val of = { e: JsSide.Event -> e.name == name && (id == null || (e.data as ReadableMap).getString("recognizerId") == id) }
    // Waits until any event matches, then returns the latest match, so a repeated event yields its
    // most recent data.
    Wait.until { js.events().any(of) }
    return js.events().last(of).data as ReadableMap
  }

  /** A region no host name holds (a space): the resolver refuses the SDK's wss://<region>.stt… host before any DNS query. */
  private val region = "no region"

  @Test
  fun silenceEndsInAnEmptySuccess() {
    online()
    js.call("TencentASRModule", "initialize", "[\"r1\",\"1250000000\",\"sid\",\"skey\",null]")
    assertTrue(js.call("TencentASRModule", "start", "[\"r1\",{}]").resolved)
    event("onStartRecord") // start resolves before the SDK starts its source
    // Ten 40 ms chunks of zeros give 400 ms of silence.
    repeat(10) { js.call("TencentASRModule", "sendPCM", "[\"r1\",\"${pcm(40, 0)}\"]") }
    js.call("TencentASRModule", "stop", "[\"r1\"]")
    val done = event("onSuccess")
    assertEquals("r1", done.getString("recognizerId"))
    // Silence ends the recognition as a success with empty text.
    assertEquals("", done.getString("text"))
    assertTrue(js.call("TencentASRModule", "release", "[\"r1\"]").resolved)
    // After release the id is unknown, so even an empty sendPCM rejects with NOT_FOUND.
    assertEquals("NOT_FOUND", js.call("TencentASRModule", "sendPCM", "[\"r1\",\"\"]").code)
  }

  @Test
  fun speechIsFoundButUntranscribed() {
    online()
    js.call("TencentASRModule", "initialize", "[\"r2\",\"1250000000\",\"sid\",\"skey\",\"sts\"]")
    js.call("TencentASRModule", "start", "[\"r2\",{}]")
    event("onStartRecord")
    // Twenty-five 40 ms chunks give one second of tone at amplitude 8000, which is enough to
    // produce an interim slice.
    repeat(25) { js.call("TencentASRModule", "sendPCM", "[\"r2\",\"${pcm(40, 8000)}\"]") }
    assertEquals(false, event("onSliceSuccess").getBoolean("isFinal"))
    js.call("TencentASRModule", "stop", "[\"r2\"]")
    // After a non-final slice, stop ends in onError for this recognizer rather than onSuccess.
    assertEquals("r2", event("onError").getString("recognizerId"))
  }

  @Test
  fun startRejectsWithoutNetworkOrRecognizer() {
    // Starting an id that was never initialized rejects with NOT_FOUND.
    assertEquals("NOT_FOUND", js.call("TencentASRModule", "start", "[\"none\",{}]").code)
    js.call("TencentASRModule", "initialize", "[\"r3\",\"1\",\"sid\",\"skey\",null]")
    // r3 exists, but online was not called in this test, so start rejects with NETWORK_ERROR.
    assertEquals("NETWORK_ERROR", js.call("TencentASRModule", "start", "[\"r3\",{}]").code)
  }

  @Test
  fun azureReportsTheUnreachableServiceAsAnError() {
    js.call("AzureASRModule", "initialize", "[\"z1\",\"token\",\"$region\"]")
    assertTrue(js.call("AzureASRModule", "start", "[\"z1\",{\"language\":\"zh-CN\"}]").resolved)
    assertTrue(js.call("AzureASRModule", "sendPCM", "[\"z1\",\"${pcm(100, 8000)}\"]").resolved)
    // The connection error arrives asynchronously after audio is sent, so the test waits for it by
    // recognizer id.
    assertTrue(event("onError", "z1").getString("message")!!.startsWith("Connection failed"))
    assertTrue(js.call("AzureASRModule", "stop", "[\"z1\"]").resolved)
    // interpreter mode translates, with the token and region of the start config
    js.call("AzureASRModule", "initialize", "[\"z2\",\"token\",\"$region\"]")
    // The interpreter config carries its own token and region; start still resolves, and the same
    // connection error follows.
    val interpreter = "{\"transMode\":\"interpreter\",\"targetLanguage\":\"en\",\"token\":\"token\",\"region\":\"$region\"}"
    assertTrue(js.call("AzureASRModule", "start", "[\"z2\",$interpreter]").resolved)
    assertTrue(event("onError", "z2").getString("message")!!.startsWith("Connection failed"))
    assertTrue(js.call("AzureASRModule", "release", "[\"z1\"]").resolved && js.call("AzureASRModule", "release", "[\"z2\"]").resolved)
    // Once z1 is released, sendPCM on it rejects with SEND_PCM_ERROR.
    assertEquals("SEND_PCM_ERROR", js.call("AzureASRModule", "sendPCM", "[\"z1\",\"\"]").code)
  }

  @Test
  fun azureRejectsWithItsCodes() {
    assertEquals("START_ERROR", js.call("AzureASRModule", "start", "[\"none\",{}]").code)
    // An empty token makes initialize reject with INIT_ERROR.
    assertEquals("INIT_ERROR", js.call("AzureASRModule", "initialize", "[\"z3\",\"\",\"$region\"]").code)
    js.call("AzureASRModule", "initialize", "[\"z3\",\"token\",\"$region\"]")
    // z3 is initialized but not started, and an empty sendPCM still rejects with SEND_PCM_ERROR.
    assertEquals("SEND_PCM_ERROR", js.call("AzureASRModule", "sendPCM", "[\"z3\",\"\"]").code)
    // updateToken on an unknown id rejects with UPDATE_TOKEN_ERROR.
    assertEquals("UPDATE_TOKEN_ERROR", js.call("AzureASRModule", "updateToken", "[\"none\",\"token\"]").code)
  }
}
