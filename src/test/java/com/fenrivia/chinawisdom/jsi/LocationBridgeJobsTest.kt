/*
 * Exercises LocationBridge's permission, location and reverse-geocoding calls from the JS side.
 * Robolectric's LocationManager shadow supplies the GPS fix, and ShadowGeocoderPlaces supplies the
 * addresses. grant() gives both location permissions and turns the GPS provider on. fixSoon()
 * posts a fix to the main looper 200 ms ahead, so it arrives after a request has begun listening.
 * Missing permission, a missing activity and an expired wait come back as promise rejection codes,
 * which the last two tests read.
 */
package com.fenrivia.chinawisdom.jsi

import android.Manifest
import android.content.Context
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import com.fenrivia.chinawisdom.stub.ShadowGeocoderPlaces
import com.fenrivia.chinawisdom.stub.rn.JsSide
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** LocationBridge through the Tencent location stand-in, fed by Robolectric's LocationManager. */
@RunWith(RobolectricTestRunner::class)
class LocationBridgeJobsTest {
  private val app = RuntimeEnvironment.getApplication()
  private val js = JsSide((app as ReactApplication).reactNativeHost)
  private val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

  private fun grant() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
  }

  /** The fix comes once the request listens, as a phone's GPS answers. */
  private fun fixSoon() {
    // The fix is stamped with the current time, not left at zero.
    val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.2304; longitude = 121.4737; time = System.currentTimeMillis() }
    Handler(Looper.getMainLooper()).postDelayed({ shadowOf(lm).simulateLocation(fix) }, 200)
  }

  @Test
  fun currentLocationFromAFreshFix() {
    // Before grant() neither permission is held, and the bridge reports not_determined rather than
    // denied.
    assertEquals("not_determined", js.call("LocationBridge", "checkPermission", "[]").value)
    grant()
    assertEquals("granted", js.call("LocationBridge", "checkPermission", "[]").value)
    fixSoon()
    // The argument bounds how long the bridge waits for a fix. Coordinates come back as strings,
    // so they are parsed and compared within 1e-6.
    val r = js.call("LocationBridge", "getCurrentLocation", "[10000]").value as ReadableMap
    assertEquals(31.2304, r.getString("latitude")!!.toDouble(), 1e-6)
    assertEquals(121.4737, r.getString("longitude")!!.toDouble(), 1e-6)
  }

  /**
   * The place lies 0.0001 degree from the fix on each axis, close enough for the geocoder lookup
   * on the fix's coordinates to return it.
   */
  private fun addNanjingRoad() = ShadowGeocoderPlaces.addPlace(Address(Locale.CHINA).apply {
    latitude = 31.2305; longitude = 121.4736; countryName = "中国"; adminArea = "上海市"; locality = "上海市"
    thoroughfare = "南京东路"; featureName = "南京东路"
  })

  @Test
  @Config(shadows = [ShadowGeocoderPlaces::class])
  fun locationWithTheAddressTheGeocoderGives() {
    grant()
    addNanjingRoad()
    fixSoon()
    val r = js.call("LocationBridge", "getLocationWithAddress", "[10000]").value as ReadableMap
    // no district from the geocoder ("Unknown" from the SDK) and a name that repeats the street are ""
    val want = mapOf("latitude" to "31.2304", "longitude" to "121.4737", "country" to "中国", "province" to "上海市",
      "city" to "上海市", "district" to "", "street" to "南京东路", "name" to "")
    // The whole map is compared, so any extra or missing key fails the test. The coordinates are
    // those of the fix, not of the geocoded place.
    assertEquals(want, r.toHashMap())
  }

  @Test
  @Config(shadows = [ShadowGeocoderPlaces::class])
  fun addressAskedWhileCoordinatesAreComingGetsTheAddress() {
    grant()
    addNanjingRoad()
    var coordinates: Any? = null
    (js.module("LocationBridge") as LocationBridge).getCurrentLocation(10000.0, PromiseImpl({ coordinates = it[0] }, null))
    // A coordinates-only request is already waiting when the address request starts. A second fix,
    // posted 200 ms after the first, keeps the GPS reporting for the later request.
    fixSoon()
    Handler(Looper.getMainLooper()).postDelayed({ fixSoon() }, 200) // the GPS keeps reporting
    // The address request gets a city, while the earlier coordinates-only request resolves with no
    // city key. Each request is answered in its own shape even though both listen at the same
    // time.
    val r = js.call("LocationBridge", "getLocationWithAddress", "[10000]").value as ReadableMap
    assertEquals("上海市", r.getString("city"))
    assertEquals(false, (coordinates as ReadableMap).hasKey("city"))
  }

  @Test
  fun noFixBeforeTheTimeout() {
    grant()
    // No fix is simulated, so once the 1000 ms pass the promise is rejected with code TIMEOUT.
    val r = js.call("LocationBridge", "getCurrentLocation", "[1000]")
    assertEquals("TIMEOUT", r.code)
  }

  @Test
  fun withoutPermissionDeniedAndNoActivityToAsk() {
    // Without grant(), getLocationWithAddress rejects with PERMISSION_DENIED. requestPermission
    // rejects with NO_ACTIVITY, since the test runs no activity that could show a permission
    // dialog.
    assertEquals("PERMISSION_DENIED", js.call("LocationBridge", "getLocationWithAddress", "[1000]").code)
    assertEquals("NO_ACTIVITY", js.call("LocationBridge", "requestPermission", "[]").code)
  }
}
