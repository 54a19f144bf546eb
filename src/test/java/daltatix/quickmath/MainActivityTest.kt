package daltatix.quickmath

import android.content.Context
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun mediaInfo() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }

    private fun launch(storedHighScore: Int = 0): MainActivity {
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putInt("HighScore", storedHighScore).commit()
        return Robolectric.setupActivity(MainActivity::class.java)
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.questionValue(): Int {
        val (a, sign, b) = text(R.id.question_textview).split(" ")
        return if (sign == "+") a.toInt() + b.toInt() else a.toInt() - b.toInt()
    }

    @Test
    fun launchShowsQuestionAndStoredHighScoreWithRank() {
        val activity = launch(storedHighScore = 20)
        assertTrue(activity.questionValue() in 0..99)
        assertEquals("20", activity.text(R.id.highest_score_textview))
        assertEquals("35.85%", activity.text(R.id.world_rank_textview))
    }
}
