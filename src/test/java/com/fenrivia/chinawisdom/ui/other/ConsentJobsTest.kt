/*
 * Walks the consent screen shown at first launch. It checks the two clickable links in its text
 * and the pages they open. It then shows that disagreeing closes the screen without storing
 * anything, and that agreeing once makes the next start go from the splash screen straight to the
 * main screen.
 */
package com.fenrivia.chinawisdom.ui.other

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.fenrivia.chinawisdom.MainActivity
import com.fenrivia.chinawisdom.R
import com.fenrivia.chinawisdom.SplashActivity
import com.fenrivia.chinawisdom.stub.Launcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The consent screen from the app's start: its two links, leaving without consent, and the next starts. */
@RunWith(RobolectricTestRunner::class)
class ConsentJobsTest {

  @Test
  fun linksOpenTheirPagesDisagreeLeavesAndAgreedConsentIsSkippedNextStart() {
    val app = RuntimeEnvironment.getApplication()
    // With nothing stored yet, launching the app stops at the consent screen.
    val consent = Launcher().launch()
    assertTrue(consent is PrivacyConsentActivity)

    val text = consent.findViewById<TextView>(R.id.tv_privacy_content_2)!!
    val spanned = text.text as Spanned
    // The spans are sorted by where they start, so the list follows their order in the text.
    val links = spanned.getSpans(0, spanned.length, ClickableSpan::class.java).sortedBy { spanned.getSpanStart(it) }
    assertEquals(listOf(app.getString(R.string.user_agreement), app.getString(R.string.privacy_policy)),
      links.map { spanned.subSequence(spanned.getSpanStart(it), spanned.getSpanEnd(it)).toString() })
    val opened = links.map { link ->
      link.onClick(text)
      val page = shadowOf(app).nextStartedActivity
      assertEquals(DirectionActivity::class.java.name, page.component!!.className)
      page.getStringExtra(DirectionActivity.DATA_TITLE) to page.getStringExtra(DirectionActivity.DATA_URL)
    }
    assertEquals(listOf(
      app.getString(R.string.user_agreement_title) to "https://www.vendor.example/china/user_china.html",
      app.getString(R.string.privacy_policy_title) to "https://www.vendor.example/china/privacy_china.html"), opened)

    consent.findViewById<View>(R.id.btn_disagree)!!.performClick()
    assertTrue(consent.isFinishing)
    // Disagreeing finishes the screen without starting any other.
    assertEquals(null, shadowOf(app).nextStartedActivity)

    val again = Launcher()
    again.launch().findViewById<View>(R.id.btn_agree)!!.performClick() // still asked: nothing was stored
    again.follow()
    val next = Launcher()
    // A fresh launch after agreeing skips consent and shows the splash screen, then the main
    // screen.
    assertTrue(next.launch() is MainActivity)
    assertEquals(listOf(SplashActivity::class.java, MainActivity::class.java), next.shown.map { it.javaClass })
  }
}
