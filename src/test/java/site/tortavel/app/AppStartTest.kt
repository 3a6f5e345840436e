/*
 * Drives the launch path in Robolectric. It checks the version text the splash shows, advances the
 * main looper so the splash starts MainActivity and finishes, and then builds MainActivity from
 * that same intent. Finally it checks that the WebView loaded the site URL and carries the bridge.
 */
package site.tortavel.app

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start: the launcher SplashActivity shows the version and opens MainActivity with the site and the bridge. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun splashShowsVersionThenMainActivityLoadsSiteWithBridge() {
        // setup() runs the activity through create, start and resume, so its layout and any posted
        // start work exist.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals("Versão 1.4.1", splash.findViewById<TextView>(R.id.tvAppVersion)!!.text.toString())

        // Moves the paused main looper's clock 1500 ms ahead, so work the splash scheduled runs
        // without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(splash.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // MainActivity's content view is the WebView itself, so it is the only child of the
        // content frame.
        val webView = main.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals(main.getString(R.string.site_url), shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") is WebAppInterface)
    }
}
