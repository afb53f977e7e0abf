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

/** TencentASRModule through the real-time ASR stand-in: initialize, start, feed 16 kHz PCM, stop, release. */
@RunWith(RobolectricTestRunner::class)
class AsrModulesJobsTest {
  private val app = RuntimeEnvironment.getApplication()
  private val js = JsSide((app as ReactApplication).reactNativeHost)

  private fun online() {
    val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
  }

  /** [ms] of 16 kHz mono PCM16LE: a 440 Hz tone at [amplitude], 0 for silence. */
  private fun pcm(ms: Int, amplitude: Int): String {
    val n = 16 * ms
    val b = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until n) b.putShort((amplitude * Math.sin(2 * Math.PI * 440 * i / 16000.0)).toInt().toShort())
    return Base64.encodeToString(b.array(), Base64.NO_WRAP)
  }

  private fun event(name: String): ReadableMap {
    Wait.until { js.events().any { it.name == name } }
    return js.events().last { it.name == name }.data as ReadableMap
  }

  @Test
  fun silenceEndsInAnEmptySuccess() {
    online()
    js.call("TencentASRModule", "initialize", "[\"r1\",\"1250000000\",\"sid\",\"skey\",null]")
    assertTrue(js.call("TencentASRModule", "start", "[\"r1\",{}]").resolved)
    repeat(10) { js.call("TencentASRModule", "sendPCM", "[\"r1\",\"${pcm(40, 0)}\"]") }
    js.call("TencentASRModule", "stop", "[\"r1\"]")
    val done = event("onSuccess")
    assertEquals("r1", done.getString("recognizerId"))
    assertEquals("", done.getString("text"))
    assertTrue(js.call("TencentASRModule", "release", "[\"r1\"]").resolved)
    assertEquals("NOT_FOUND", js.call("TencentASRModule", "sendPCM", "[\"r1\",\"\"]").code)
  }

  @Test
  fun speechIsFoundButUntranscribed() {
    online()
    js.call("TencentASRModule", "initialize", "[\"r2\",\"1250000000\",\"sid\",\"skey\",\"sts\"]")
    js.call("TencentASRModule", "start", "[\"r2\",{}]")
    repeat(25) { js.call("TencentASRModule", "sendPCM", "[\"r2\",\"${pcm(40, 8000)}\"]") }
    assertEquals(false, event("onSliceSuccess").getBoolean("isFinal"))
    js.call("TencentASRModule", "stop", "[\"r2\"]")
    assertEquals("r2", event("onError").getString("recognizerId"))
  }

  @Test
  fun startRejectsWithoutNetworkOrRecognizer() {
    assertEquals("NOT_FOUND", js.call("TencentASRModule", "start", "[\"none\",{}]").code)
    js.call("TencentASRModule", "initialize", "[\"r3\",\"1\",\"sid\",\"skey\",null]")
    assertEquals("NETWORK_ERROR", js.call("TencentASRModule", "start", "[\"r3\",{}]").code)
  }
}
