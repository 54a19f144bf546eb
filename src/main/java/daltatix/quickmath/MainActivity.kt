/*
 * A timed arithmetic game: each round shows a sum or difference of two numbers under 100, and the
 * player has five seconds to type its result on a digit keypad. A background Timer task runs each
 * round. It picks the question in onPreExecute and drives the progress bar while it sleeps. When
 * it runs out, it ends the game, saves the high score and sometimes shows an interstitial ad.
 * checkResult handles every key press on the UI thread, and a correct entry cancels the running
 * timer and starts a new one. The answer, operands and endGame flag are fields shared by the timer
 * callbacks and the key handlers.
 */
package daltatix.quickmath

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import java.text.DecimalFormat

class MainActivity : AppCompatActivity() {

    private lateinit var correctMediaPlayer: MediaPlayer
    /**
     * Round length in seconds, read by the Timer loop and by the progress calculation.
     */
    val maxTime = 5.0f //seconds
    /**
     * An AsyncTask runs only once, so each new round assigns a fresh Timer here.
     */
    private var timer = Timer(this)
    /**
     * Holds -1 until the first Timer's onPreExecute sets a real answer.
     */
    private var answer = -1
    private var counter = 0
    private var endGame = false
    private var num_1 = -1
    private var num_2 = -1
    private var signPlus = true
    private val adUnitId = "YOUR_AD_UNIT_ID"
    private lateinit var mInterstitialAd: InterstitialAd
    private val decFormatter = DecimalFormat("#.##")


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.my_toolbar))

        findViewById<TextView>(R.id.highest_score_textview).text = getPreferences(Context.MODE_PRIVATE).getInt("HighScore", 0).toString()

        // The sound is looked up by resource name at runtime, not through a generated R.raw
        // constant.
        correctMediaPlayer = MediaPlayer.create(this, resources.getIdentifier("super_mario_coin_sound", "raw", packageName))


        initializeAd()
        writeHighestScore()

        // The first round starts as soon as the screen is built.
        timer.execute(System.currentTimeMillis())

        findViewById<Button>(R.id.button_0).setOnClickListener {
            checkResult(0, answer)
        }
        findViewById<Button>(R.id.button_1).setOnClickListener {
            checkResult(1, answer)
        }
        findViewById<Button>(R.id.button_2).setOnClickListener {
            checkResult(2, answer)
        }
        findViewById<Button>(R.id.button_3).setOnClickListener {
            checkResult(3, answer)
        }
        findViewById<Button>(R.id.button_4).setOnClickListener {
            checkResult(4, answer)
        }
        findViewById<Button>(R.id.button_5).setOnClickListener {
            checkResult(5, answer)
        }
        findViewById<Button>(R.id.button_6).setOnClickListener {
            checkResult(6, answer)
        }
        findViewById<Button>(R.id.button_7).setOnClickListener {
            checkResult(7, answer)
        }
        findViewById<Button>(R.id.button_8).setOnClickListener {
            checkResult(8, answer)
        }
        findViewById<Button>(R.id.button_9).setOnClickListener {
            checkResult(9, answer)
        }

        // Sends -1, which restarts the game only after it has ended; during play it just rechecks
        // the current entry.
        findViewById<Button>(R.id.button_delete).setOnClickListener {
            checkResult(-1, answer)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.action_menu, menu)
        return true
    }

    private fun checkResult(value: Int, answer: Int) {

        // Digits are appended while the entry is shorter than two characters; a third press
        // replaces it, so "45" followed by 7 becomes "7". Digits are ignored once the game has
        // ended.
        if (value >= 0 && !endGame) {
            findViewById<TextView>(R.id.result_textvew).text = if (findViewById<TextView>(R.id.result_textvew).text.toString().length < 2) findViewById<TextView>(R.id.result_textvew).text.toString() + value.toString() else value.toString()
        }

        if (value == -1 && endGame) {
            endGame = false
            findViewById<TextView>(R.id.result_textvew).text = ""
            findViewById<TextView>(R.id.question_textview).text = ""
            counter = 0
            findViewById<TextView>(R.id.counter_textview).text = counter.toString()
            timer = Timer(this)
            timer.execute(System.currentTimeMillis())
            return
        }

        val eqnText = findViewById<TextView>(R.id.result_textvew)
        val len = eqnText.text.toString().length
        // Answers are 0 to 99, so at most two digits are compared, and the check runs after every
        // press. With answer 7, typing 7 scores at once; with answer 75, the 7 alone does not
        // match and the 5 completes it.
        if (len > 0 && len <= 2 && findViewById<TextView>(R.id.result_textvew).text.toString().toInt() == answer) {
            // Cancelling stops the countdown loop, so onCancelled runs instead of onPostExecute
            // and the game does not end.
            timer.cancel(true)
            findViewById<TextView>(R.id.result_textvew).text = ""
            findViewById<TextView>(R.id.question_textview).text = ""
            counter += 1
            findViewById<TextView>(R.id.counter_textview).text = counter.toString()
            correctMediaPlayer.start()
            timer = Timer(this)
            timer.execute(System.currentTimeMillis())
        }

    }

    private fun writeHighestScore() {
        val sharedPref = getPreferences(Context.MODE_PRIVATE)
        val old_high_score = sharedPref.getInt("HighScore", 0)
        if (counter > old_high_score) {
            val editor = sharedPref.edit()
            editor.putInt("HighScore", counter)
            // commit writes synchronously, so the stored value is updated before the screen shows
            // it.
            editor.commit()
        }

        val high_score = Math.max(old_high_score, counter)
        // The lookup index is capped at 199, so every score of 199 or more uses the same entry.
        val rank = getRankConstant()[Math.min(199, high_score)]
        findViewById<TextView>(R.id.world_rank_textview).text = decFormatter.format(rank) + "%"
        findViewById<TextView>(R.id.highest_score_textview).text = high_score.toString()
    }

    private fun initializeAd() {

        MobileAds.initialize(this, OnInitializationCompleteListener {})


        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = adUnitId
        // Requests a new ad after each one closes, so a later showAds call can find one loaded.
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                mInterstitialAd.loadAd(AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build())
                Log.v("New ads loaded, ", System.currentTimeMillis().toString())
            }
        }

        mInterstitialAd.loadAd(AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build())
    }


    /**
     * Shows nothing if no ad has loaded yet; the call is only logged.
     */
    private fun showAds() {
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        } else {
            Log.v("not loaded when called", System.currentTimeMillis().toString())
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // A cancelled countdown cannot end the game on a destroyed activity.
        timer.cancel(true)
        correctMediaPlayer.release()
    }

    private class Timer(val activity: MainActivity) : AsyncTask<Long, Int, Unit>() {

        var beginTime = 0L

        /**
         * beginTime comes from the timestamp passed to execute. The loop polls every 20 ms and
         * publishes progress until maxTime has passed; returning normally leads to onPostExecute.
         */
        override fun doInBackground(vararg params: Long?) {
            beginTime = params[0]!!
            while (System.currentTimeMillis() - beginTime < activity.maxTime * 1000) {
                Thread.sleep(20)
                publishProgress(0)
            }
        }


        override fun onPreExecute() {
            super.onPreExecute()

            val rand_1 = (Math.random() * 100).toInt()
            val rand_2 = (Math.random() * 100).toInt()


            // The shown question always evaluates to rand_1
            if (rand_2 >= rand_1) {
                // Example: rand_1 = 18 and rand_2 = 30 gives signPlus false and num_2 = 12, so the
                // screen shows "30 - 12" with answer 18.
                activity.signPlus = false
                activity.num_2 = rand_2 - rand_1
            } else {
                activity.signPlus = true
                activity.num_2 = rand_1 - rand_2
            }


            activity.num_1 = rand_2
            activity.answer = rand_1


            val sign = if (activity.signPlus) " + " else " - "
            activity.findViewById<TextView>(R.id.question_textview).text = activity.num_1.toString() + sign + activity.num_2
        }


        override fun onProgressUpdate(vararg values: Int?) {
            // Counts down linearly from 500 to 0; after 2.5 of 5 seconds, (1 - 0.5) * 500 = 250.
            val currentProgress = ((1 - (System.currentTimeMillis() - beginTime) / 1000.0 / activity.maxTime) * 500).toInt()
            activity.findViewById<ProgressBar>(R.id.progress_bar).progress = currentProgress
        }

        override fun onCancelled() {
            activity.findViewById<ProgressBar>(R.id.progress_bar).progress = 0
        }

        override fun onPostExecute(result: Unit) {
            super.onPostExecute(result)

            // This runs only when the time has run out, never after cancel, so the delete key now
            // restarts and digits are ignored.
            activity.endGame = true
            activity.writeHighestScore()

            // Offers an ad on about one in four game endings.
            if (Math.random() < 0.25) {
                activity.showAds()
            }
        }
    }


    override fun onOptionsItemSelected(item: MenuItem) =

            when (item.itemId) {
                R.id.action_favorite -> {
                    val appPackageName = packageName

                    try {
                        // Opens the store app first; if no activity handles the market link, the
                        // web page is opened instead.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)))
                    } catch (anfe: ActivityNotFoundException) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)))
                    }
                    true
                }

                else -> super.onOptionsItemSelected(item)

            }
}
