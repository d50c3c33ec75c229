/*
 * Hosts the Compose UI behind a required-update gate and passes program-reminder intents to
 * openEpgReminder. Reminder intents from onCreate, onNewIntent and each onStart all go through
 * openReminder, which keeps at most one open job and ignores a repeat of the reminder it is
 * already opening. A lifecycle observer sets foreground flags on the app graph at each start and,
 * except during configuration changes, clears them at each stop; it also re-runs the update check
 * after a stop. The composed tree reads branding and theme preferences as state and shows a blank
 * box, the update screen or UiModeNav.
 */
package com.solrivia.app

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.solrivia.app.data.reminders.EpgReminderAction
import com.solrivia.app.data.reminders.openEpgReminder
import com.solrivia.app.ui.home.reappliesLanding
import com.solrivia.app.ui.mobile.UiModeNav
import com.solrivia.app.ui.theme.TandemTheme
import com.solrivia.app.ui.update.UpdateRequiredScreen

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private var reminderOpenJob: Job? = null
    /**
     * Holds the action the current reminderOpenJob was started for, so a new request can be
     * compared with it using ==.
     */
    private var openingReminderAction: EpgReminderAction? = null

    private fun openReminder(intent: Intent?) {
        val reminderId = intent?.getStringExtra("epg_reminder_id") ?: return
        // A missing generation becomes an empty string, so the comparison inside the launched
        // block uses the same value.
        val generation = intent.getStringExtra("epg_reminder_generation").orEmpty()
        val action = EpgReminderAction(reminderId, generation)
        // onCreate and onStart both pass the same intent, so without this check the second call
        // would cancel the first open and restart it.
        if (reminderOpenJob?.isActive == true && openingReminderAction == action) return
        // A request for a different reminder or generation replaces any open that is still
        // running.
        reminderOpenJob?.cancel()
        openingReminderAction = action
        reminderOpenJob = lifecycleScope.launch {
            openEpgReminder(
                reminderId,
                { id ->
                    getAppGraph(this@MainActivity).epgReminders.watch(id, generation)
                },
                {
                    // Removing the extras stops later onStart calls from opening this reminder
                    // again. They are removed only while the intent still carries this id and
                    // generation.
                    if (intent.getStringExtra("epg_reminder_id") == reminderId &&
                        intent.getStringExtra("epg_reminder_generation").orEmpty() == generation
                    ) {
                        intent.removeExtra("epg_reminder_id")
                        intent.removeExtra("epg_reminder_generation")
                    }
                },
                {
                    // openReminder runs on every onStart, so after returning to the app it is
                    // tried again if the intent still holds the extras.
                    Toast.makeText(
                        this@MainActivity,
                        "Couldn't open the reminder. Return to ${getString(R.string.app_name)} to retry.",
                        Toast.LENGTH_LONG,
                    ).show()
                },
                {
                    Toast.makeText(
                        this@MainActivity,
                        "This program reminder is no longer available.",
                        Toast.LENGTH_LONG,
                    ).show()
                },
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the activity intent lets later onStart calls read the new reminder extras
        // rather than the old ones.
        setIntent(intent)
        openReminder(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is read before the launched open can remove the extras, so the landing decision
        // reflects how the activity was launched.
        val reminderLaunched = intent?.getStringExtra("epg_reminder_id") != null
        // This is set before openReminder, so the reminder store is already marked foreground when
        // the open begins.
        getAppGraph(this).epgReminders.setForeground(true)
        openReminder(intent)
        // Check for a required update on a fresh launch.
        if (savedInstanceState == null) {
            getAppGraph(this).checkRequiredUpdateOnOpen()
        }
        // Whether landing is reapplied depends on restoration and on a
        // reminder launch.
        getAppGraph(this).setLandingApplied(
            !reappliesLanding(
                savedInstanceState != null,
                reminderLaunched,
            ),
        )
        // Warm up the VLC fonts 30 seconds after each start.
        lifecycleScope.launch {
            // repeatOnLifecycle cancels this block at each stop and starts it again at each start,
            // so warmUp runs only after 30 uninterrupted seconds in the started state.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                delay(30_000L)
                getAppGraph(this@MainActivity).vlcFonts.warmUp()
            }
        }

        lifecycle.addObserver(object : DefaultLifecycleObserver {
            // This stays false until the first onStop, so the first onStart skips the update check
            // that onCreate already ran on a fresh launch.
            private var stopped = false

            override fun onStop(owner: LifecycleOwner) {
                if (!isChangingConfigurations) {
                    getAppGraph(this@MainActivity).epgReminders.setForeground(false)
                }
                // This is set even during a configuration change, so the update check also runs
                // again after a restart caused by a configuration change.
                stopped = true
                // Drop the cloud TV foreground flag when the app leaves the
                // foreground.
                if (!isChangingConfigurations) {
                    getAppGraph(this@MainActivity).setCloudTvForeground(false)
                }
                // Clear parental unlock state on app leave.
                if (!isChangingConfigurations) {
                    getAppGraph(this@MainActivity).parentalSession.clear()
                }
                // Tell the diagnostic logger the app was left; skipped on a
                // configuration change.
                if (!isChangingConfigurations) {
                    getAppGraph(this@MainActivity).diag.onAppLeft()
                }
            }

            override fun onStart(owner: LifecycleOwner) {
                // Tell the diagnostic logger the app returned to the foreground.
                getAppGraph(this@MainActivity).diag.onAppReturned()
                getAppGraph(this@MainActivity).epgReminders.setForeground(true)
                // After an onNewIntent, the intent read here is the new one, so its reminder opens
                // from this call as well.
                openReminder(intent)
                getAppGraph(this@MainActivity).setCloudTvForeground(true)
                if (stopped) {
                    stopped = false
                    // Re-check for a required update when the app is reopened.
                    getAppGraph(this@MainActivity).checkRequiredUpdateOnOpen()
                }
            }
        })

        setContent {
            // The initial values are shown until each flow emits.
            val branding by getAppGraph(this).portal.branding
                .collectAsState(initial = null)
            val fontScale by getAppGraph(this).prefs.fontScale
                .collectAsState(initial = 1.0f)
            val themeBackground by getAppGraph(this).prefs.themeBackground
                .collectAsState(initial = "dark")
            val themeAccent by getAppGraph(this).prefs.themeAccent
                .collectAsState(initial = "blue")
            val themeSelection by getAppGraph(this).prefs.themeSelection
                .collectAsState(initial = "white")
            TandemTheme(
                branding?.accentColorHex,
                fontScale,
                themeBackground,
                themeAccent,
                themeSelection,
            ) {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // While the update check is in flight, render a blank
                    // background instead of AppNav.
                    when (val req = getAppGraph(this@MainActivity).requiredUpdate.collectAsState().value) {
                        is AppGraph.RequiredUpdate.Checking -> Box(Modifier.fillMaxSize())
                        is AppGraph.RequiredUpdate.Required ->
                            UpdateRequiredScreen(getAppGraph(this@MainActivity), req.manifest)
                        is AppGraph.RequiredUpdate.None -> UiModeNav(getAppGraph(this@MainActivity))
                    }
                }
            }
        }
    }
}
