/*
 * Tests MainActivity under Robolectric by seeding the stored high score, launching the activity,
 * clicking its buttons by view id and reading its TextViews back. Private state (the round timer,
 * the coin MediaPlayer, the interstitial ad and showAds) is reached by reflection. Round ends are
 * forced by waiting on the timer and then draining the main looper.
 */
package daltatix.quickmath

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.media.MediaPlayer
import android.net.Uri
import android.os.AsyncTask
import android.os.Looper
import android.widget.TextView
import com.google.android.gms.ads.InterstitialAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Gives every data source a default media info so that the activity's MediaPlayers can be
     * prepared and played under ShadowMediaPlayer.
     */
    @Before
    fun mediaInfo() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }

    /** The preferences that MainActivity's getPreferences opens. */
    private fun preferences() = app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)

    private fun launch(storedHighScore: Int = 0): MainActivity {
        // commit writes synchronously, so the value is stored before setupActivity runs onCreate
        // and reads it.
        preferences().edit().putInt("HighScore", storedHighScore).commit()
        return Robolectric.setupActivity(MainActivity::class.java)
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.press(vararg keys: Int) = keys.forEach { findViewById<TextView>(it).performClick() }

    /**
     * Maps each decimal character to its button through DIGITS, so it handles only non-negative
     * numbers: a '-' would index outside the array.
     */
    private fun MainActivity.pressNumber(number: Int) = number.toString().forEach { press(DIGITS[it - '0']) }

    private fun MainActivity.questionValue(): Int {
        // Expects exactly three space-separated tokens, such as "12 - 5" giving 7; any sign other
        // than "+" is taken as subtraction.
        val (a, sign, b) = text(R.id.question_textview).split(" ")
        return if (sign == "+") a.toInt() + b.toInt() else a.toInt() - b.toInt()
    }

    private fun <T> MainActivity.field(name: String) =
        MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    /** Waits for the running round's 5 s to pass and delivers the timer's end on the main thread. */
    private fun MainActivity.timeOut() {
        // get blocks until the AsyncTask finishes, but its result is posted to the main looper, so
        // the looper must be idled afterwards for the activity to see the timeout.
        field<AsyncTask<*, *, *>>("timer").get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The default of -1 tells a missing key apart from a stored 0.
     */
    private fun storedHighScore() = preferences().getInt("HighScore", -1)

    @Test
    fun launchShowsQuestionAndStoredHighScoreWithRank() {
        val activity = launch(storedHighScore = 20)
        assertTrue(activity.questionValue() in 0..99)
        assertEquals("20", activity.text(R.id.highest_score_textview))
        // 100 * 0.95^20 is about 35.848, shown rounded as 35.85%.
        assertEquals("35.85%", activity.text(R.id.world_rank_textview))
    }

    @Test
    fun rightAnswerScoresPlaysCoinAndAsksAgain() {
        val activity = launch()
        val firstTimer = activity.field<Any>("timer")
        activity.pressNumber(activity.questionValue())
        assertEquals("1", activity.text(R.id.counter_textview))
        assertEquals("", activity.text(R.id.result_textvew))
        assertTrue(activity.field<MediaPlayer>("correctMediaPlayer").isPlaying)
        assertTrue(activity.questionValue() in 0..99)
        // A right answer starts a new round, so the timer field must now hold a different object.
        assertNotEquals(firstTimer, activity.field<Any>("timer"))
    }

    @Test
    fun wrongEntryScoresNothingKeepsTwoDigitsAndDeleteDuringPlayChangesNothing() {
        val activity = launch()
        val question = activity.text(R.id.question_textview)
        // Avoids digit 1 when the answer is 1 or 11, because pressing 1 or 1,1 would then be a
        // right answer. After two digits, a third press starts a fresh entry.
        val digit = if (activity.questionValue() in setOf(1, 11)) 2 else 1
        activity.press(DIGITS[digit], DIGITS[digit])
        assertEquals("$digit$digit", activity.text(R.id.result_textvew))
        activity.press(DIGITS[digit])
        assertEquals("$digit", activity.text(R.id.result_textvew))
        activity.press(R.id.button_delete)
        assertEquals("$digit", activity.text(R.id.result_textvew))
        assertEquals("0", activity.text(R.id.counter_textview))
        assertEquals(question, activity.text(R.id.question_textview))
    }

    @Test
    fun timeOutSavesBeatenHighScoreIgnoresDigitsAndDeleteRestarts() {
        val activity = launch()
        activity.pressNumber(activity.questionValue())
        activity.timeOut()
        assertEquals(1, storedHighScore())
        assertEquals("1", activity.text(R.id.highest_score_textview))
        // The new high score of 1 gives 100 * 0.95^1 = 95.
        assertEquals("95%", activity.text(R.id.world_rank_textview))
        activity.press(R.id.button_1)
        assertEquals("", activity.text(R.id.result_textvew))

        activity.press(R.id.button_delete)
        assertEquals("0", activity.text(R.id.counter_textview))
        assertTrue(activity.questionValue() in 0..99)
        activity.pressNumber(activity.questionValue())
        assertEquals("1", activity.text(R.id.counter_textview))

        // A second activity reads the preferences again, which shows the score was saved rather
        // than only displayed.
        val next = Robolectric.setupActivity(MainActivity::class.java)
        assertEquals("1", next.text(R.id.highest_score_textview))
    }

    @Test
    fun worseGameKeepsHighScoreAndScoresPast199TakeTheLastRank() {
        val activity = launch(storedHighScore = 250)
        // 250 is past the table's last index of 199, and the rank expected is "0%".
        assertEquals("0%", activity.text(R.id.world_rank_textview))
        activity.timeOut()
        assertEquals(250, storedHighScore())
        assertEquals("250", activity.text(R.id.highest_score_textview))
    }

    @Test
    fun rateOpensStorePageOrWebPageWithoutStoreApp() {
        val activity = launch()
        shadowOf(activity).clickMenuItem(R.id.action_favorite)
        assertEquals(Uri.parse("market://details?id=daltatix.quickmath"), shadowOf(app).nextStartedActivity.data)

        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=daltatix.quickmath"))
        // From here on, startActivity fails for intents that nothing resolves. Only the web intent
        // is registered, so the market intent fails and the web page is opened instead.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo())
        shadowOf(activity).clickMenuItem(R.id.action_favorite)
        assertEquals(web.data, shadowOf(app).nextStartedActivity.data)
        // An item the menu handler does not know returns false.
        assertFalse(activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home)))
    }

    @Test
    fun loadedAdIsShownAndNextLoadedOnCloseUnloadedIsSkipped() {
        val activity = launch()
        val ad = activity.field<InterstitialAd>("mInterstitialAd")
        assertEquals("YOUR_AD_UNIT_ID", ad.adUnitId)
        assertTrue(ad.isLoaded)
        val showAds = MainActivity::class.java.getDeclaredMethod("showAds").apply { isAccessible = true }
        showAds.invoke(activity)
        // In the stub, show closes the ad at once, which calls the listener; the listener logs
        // under this tag and loads the next ad.
        assertEquals(1, ShadowLog.getLogsForTag("New ads loaded, ").size)
        assertTrue(ad.isLoaded)

        // Without a listener, show uses up the ad and nothing reloads it, so showAds then finds no
        // loaded ad.
        ad.adListener = null
        ad.show()
        showAds.invoke(activity)
        assertEquals(1, ShadowLog.getLogsForTag("not loaded when called").size)
    }

    private companion object {
        /**
         * Each button's index equals its digit, which pressNumber relies on.
         */
        val DIGITS = intArrayOf(R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4,
            R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9)
    }
}
