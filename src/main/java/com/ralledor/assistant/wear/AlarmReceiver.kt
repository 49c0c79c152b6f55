/*
 * Handles a scheduled alarm broadcast by building a text from the intent's hour, minute and label,
 * posting a full-screen alarm notification that opens WearAssistActivity, speaking the text
 * through AlarmTts, then rescheduling or removing the alarm through WatchAlarms. The notification
 * id and the PendingIntent request code are both hour * 60 + minute, so each minute of the day has
 * one slot.
 */
package com.ralledor.assistant.wear

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.Locale

/** Recibe la alarma programada y la notifica anunciando el texto por voz. */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val hour = intent.getIntExtra(WatchAlarms.EXTRA_HOUR, 0)
        val minute = intent.getIntExtra(WatchAlarms.EXTRA_MINUTE, 0)
        val label = intent.getStringExtra(WatchAlarms.EXTRA_LABEL).orEmpty()
        // The repeat flag defaults to true, so an intent without it is rescheduled daily.
        val repeatDaily = intent.getBooleanExtra(WatchAlarms.EXTRA_REPEAT, true)

        // A blank label yields a generated text, e.g. hour 7 and minute 5 give "Alarma: son las
        // 07:05".
        val text = if (label.isBlank()) {
            "Alarma: son las ${"%02d:%02d".format(Locale.getDefault(), hour, minute)}"
        } else {
            label
        }
        WatchAlarms.ensureChannel(context)
        val open = Intent(context, WearAssistActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("label", text)
            putExtra("hour", hour)
            putExtra("minute", minute)
        }
        // Request code for 7:05 is 7 * 60 + 5 = 425; FLAG_UPDATE_CURRENT replaces the extras of an
        // existing PendingIntent with that code.
        val pi = PendingIntent.getActivity(
            context, hour * 60 + minute, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification: Notification = NotificationCompat.Builder(context, WatchAlarms.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("Alarma de NOVA")
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setAutoCancel(true)
            .setFullScreenIntent(pi, true)
            .build()

        // A failure to notify is only logged, so speech and rescheduling still run.
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(hour * 60 + minute, notification)
        } catch (e: Exception) {
            Log.e("AlarmReceiver", "No se pudo mostrar la notificacion", e)
        }

        AlarmTts.speak(context, text)

        // Repeticion diaria: se reprograma. Las unicas se eliminan.
        if (repeatDaily) {
            // The original label is passed, not the generated text, so a blank label stays blank.
            WatchAlarms.schedule(context, hour, minute, label, repeatDaily = true)
        } else {
            WatchAlarms.remove(context, hour, minute)
        }
    }
}
