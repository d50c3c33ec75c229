package com.solrivia.app.data.recordings

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.solrivia.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps the process alive while recordings run, so the copy jobs on the
 * recorder's scope aren't killed with a backgrounded app. It shows one ongoing notification with
 * the number of running recordings and stops itself once the recorder's list is empty.
 */
class RecorderService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground must follow startForegroundService promptly, whatever the list holds.
        show(watched?.value?.size ?: 0)
        val active = watched
        if (active == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        scope.coroutineContext[kotlinx.coroutines.Job]?.children?.forEach { it.cancel() }
        scope.launch {
            active.collect { list ->
                if (list.isEmpty()) {
                    ServiceCompat.stopForeground(this@RecorderService, ServiceCompat.STOP_FOREGROUND_REMOVE)
                    stopSelf()
                } else {
                    show(list.size)
                }
            }
        }
        // Not restarted by the system: the recordings it kept alive are gone with the process.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun show(count: Int) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, "Recordings", NotificationManager.IMPORTANCE_LOW),
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_rail_dvr)
            .setContentTitle(if (count == 1) "Recording 1 channel" else "Recording $count channels")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0,
        )
    }

    companion object {
        private const val CHANNEL = "recordings"
        private const val NOTIFICATION_ID = 4301

        /** The recorder's running list, which the service follows to know when to stop. */
        @Volatile private var watched: StateFlow<List<RecordingManager.Active>>? = null

        /**
         * Starts (or refreshes) the service for the recordings in [active]. Throws when the system
         * refuses a foreground start, so the caller can refuse the recording.
         */
        fun start(app: Application, active: StateFlow<List<RecordingManager.Active>>) {
            watched = active
            ContextCompat.startForegroundService(app, Intent(app, RecorderService::class.java))
        }
    }
}
