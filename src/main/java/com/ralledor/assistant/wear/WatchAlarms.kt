/*
 * Turns spoken Spanish text into alarm commands, schedules them with AlarmManager and keeps a JSON
 * copy of the alarms in SharedPreferences so they can be listed and cancelled. parse yields a
 * Command, and a Create carries the same fields that schedule and add take. list, save, add,
 * remove and cancel all read or rewrite one JSON string under a single preferences key. schedule
 * and cancel derive the PendingIntent request code from hour*60+minute, so there is at most one
 * scheduled alarm per minute of the day. ensureChannel sets up the high-importance notification
 * channel.
 */
package com.ralledor.assistant.wear

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.provider.Settings
import android.util.Log
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * ALARMAS en el reloj:
 *
 *  · Pilla intenciones con REGEX (crear, listar, cancelar).
 *  · Programa de verdad con AlarmManager exacto.
 *  · Guarda las alarmas en SharedPreferences para listarlas y cancelarlas.
 */
object WatchAlarms {

    private const val TAG = "WatchAlarms"
    private const val PREFS = "nova_watch_alarms"
    private const val KEY_LIST = "alarms"
    /**
     * The broadcast action and these extra keys are what the scheduled Intent carries to
     * AlarmReceiver.
     */
    const val ACTION_FIRE = "com.ralledor.assistant.wear.ALARM_FIRE"
    const val EXTRA_HOUR = "hour"
    const val EXTRA_MINUTE = "minute"
    const val EXTRA_LABEL = "label"
    const val EXTRA_REPEAT = "repeat_daily"
    const val CHANNEL_ID = "nova_alarms"

    data class Alarm(
        val hour: Int,
        val minute: Int,
        val label: String,
        val repeatDaily: Boolean = true
    ) {
        /**
         * Zero-pads both fields, e.g. 7 and 5 give "07:05".
         */
        fun timeText(): String = "%02d:%02d".format(Locale.getDefault(), hour, minute)
    }

    sealed class Command {
        data class Create(val hour: Int, val minute: Int, val label: String, val repeatDaily: Boolean = true) : Command()
        object List : Command()
        data class Cancel(val hour: Int, val minute: Int) : Command()
    }

    // ── Reconocimiento local ────────────────────────────────────────────
    private val NUM   = "(\\d{1,2})"
    /**
     * Group 1 is the hour, and group 2 wraps NUM so groupValues[2] is the minutes, e.g. "a las
     * 8:30" gives 8 and 30; a dot separator also works.
     */
    private val TIME_HHMM = Regex("(?:a\\s+las?|\\blas?)\\s*$NUM\\s*[:.]\\s*($NUM)")
    private val TIME_HOUR = Regex("(?:a\\s+las?|\\blas?)\\s*$NUM\\b")
    /**
     * Matches relative phrases such as "en 10 minutos" or "en 2 horas".
     */
    private val RELATIVE  = Regex("en\\s*$NUM\\s*(minutos?|horas?)")
    /**
     * Only unaccented forms match, because the input is lowercased but accents are kept.
     */
    private val LIST_RE   = Regex("(que|quales|cuantas)\\s+(alarmas|temporizadores|avisos)")
    private val CANCEL_RE = Regex("(quita|borra|cancela|elimina)\\s+(la\\s+|el\\s+)?(alarma|aviso|temporizador)")
    private val ALARM_WORD = Regex("(alarma|despertador|despiertame|avisame|recuerdame)")

    /**
     * The order of checks matters: listing first, then cancelling, then creating. Because of this,
     * "cancela la alarma a las 8" becomes Cancel even though it contains an alarm word. Returns
     * null for blank text, for a cancel without an hour, for text without an alarm word and for
     * text with no time.
     */
    fun parse(text: String): Command? {
        val s = text.trim()
        val t = s.lowercase(Locale.getDefault())
        if (t.isBlank()) return null
        // Listado.
        if (LIST_RE.containsMatchIn(t)) return Command.List

        // Cancelacion por hora.
        if (CANCEL_RE.containsMatchIn(t)) {
            // A cancel request with no recognisable hour returns null instead of falling through
            // to creation.
            val h = extractHour(t) ?: return null
            return Command.Cancel(h, extractMinute(t))
        }

        // Necesitamos palabra de alarma + hora concreta o relativa.
        if (!ALARM_WORD.containsMatchIn(t)) return null

        // A relative time wins over a clock time and is counted from now. For example, at 23:50
        // "en 20 minutos" gives 00:10, and it does not repeat.
        RELATIVE.find(t)?.let { rm ->
            val n = rm.groupValues[1].toIntOrNull() ?: 0
            val unit = rm.groupValues[2]
            val cal = Calendar.getInstance()
            if (unit.startsWith("hora")) cal.add(Calendar.HOUR_OF_DAY, n)
            else cal.add(Calendar.MINUTE, n)
            return Command.Create(
                hour = cal.get(Calendar.HOUR_OF_DAY),
                minute = cal.get(Calendar.MINUTE),
                label = labelFrom(t),
                repeatDaily = false
            )
        }

        // Clock times keep the default repeatDaily = true.
        val h = extractHour(t) ?: return null
        return Command.Create(h, extractMinute(t), labelFrom(t))
    }

    /** Extrae la hora: "a las 8", "a las 8:30", "a las 8 de la manana/tarde". */
    private fun extractHour(t: String): Int? {
        // The hour-and-minute form is tried before the hour-only form, so "a las 8:30" is not read
        // as just 8.
        TIME_HHMM.find(t)?.let {
            val h = it.groupValues[1].toIntOrNull() ?: return null
            val m = it.groupValues[2].toIntOrNull() ?: 0
            return applyMeridiem(h, m, t)
        }
        TIME_HOUR.find(t)?.let {
            val h = it.groupValues[1].toIntOrNull() ?: return null
            return applyMeridiem(h, 0, t)
        }
        return null
    }

    /** Minutos de "a las 8:30"; 0 si no hay. */
    private fun extractMinute(t: String): Int {
        TIME_HHMM.find(t)?.let {
            return it.groupValues[2].toIntOrNull() ?: 0
        }
        return 0
    }

    /** "a las 8 de la tarde/noche" -> 20:00; "a las 12 de la manana" -> 00:00. */
    private fun applyMeridiem(hour: Int, minute: Int, text: String): Int {
        // A bare "tarde" anywhere in the text also counts. "a las 8 de la tarde" gives 20, while
        // "a las 12 de la tarde" stays 12. With a morning phrase, only 12 changes, to 0.
        val tarde = "de la tarde" in text || "de la noche" in text || "tarde" in text
        val manana = "de la manana" in text || "de la mañana" in text || "mañana a las" in text ||
            "manana a las" in text
        return if (tarde) { if (hour < 12) hour + 12 else hour }
        else if (manana && hour == 12) 0
        else hour
    }

    /**
     * Strips the time phrases, the alarm words and "por favor", then collapses the spaces. For
     * example, "alarma a las 7 para el gimnasio" leaves "para el gimnasio".
     */
    private fun labelFrom(t: String): String {
        var s = t
        TIME_HHMM.find(t)?.let { s = s.replace(it.value, " ") }
        TIME_HOUR.find(t)?.let { s = s.replace(it.value, " ") }
        RELATIVE.find(t)?.let { s = s.replace(it.value, " ") }
        s = s.replace(ALARM_WORD, " ")
        s = s.replace("por favor", " ").replace("favor", " ")
        return s.replace(Regex("\\s+"), " ").trim()
    }

    // ── Programacion ────────────────────────────────────────────────────
    /** Programa una alarma exacta (o inexacta si no se permite la exacta). */
    fun schedule(context: Context, hour: Int, minute: Int, label: String, repeatDaily: Boolean = true): Boolean {
        // Builds today's date at the given hour and minute with the seconds cleared.
        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        // A time that is not in the future moves to tomorrow. For example, asking for 08:30 at
        // 09:00 schedules tomorrow at 08:30.
        if (cal.timeInMillis <= System.currentTimeMillis()) cal.add(Calendar.DAY_OF_YEAR, 1)

        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, AlarmReceiver::class.java).apply {
            action = ACTION_FIRE
            putExtra(EXTRA_HOUR, hour)
            putExtra(EXTRA_MINUTE, minute)
            putExtra(EXTRA_LABEL, label)
            putExtra(EXTRA_REPEAT, repeatDaily)
        }
        // The request code is the minute of the day, e.g. 8:30 gives 510. FLAG_UPDATE_CURRENT
        // means a second alarm at the same minute replaces the extras of the first. cancel
        // rebuilds this same code and action.
        val pi = PendingIntent.getBroadcast(
            context, hour * 60 + minute, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The alarm is set to fire once; repeatDaily travels only as an extra. If exact alarms are
        // refused with a SecurityException, it falls back to an inexact alarm. It returns false
        // only when that fallback also throws.
        return try {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.timeInMillis, pi)
            true
        } catch (_: SecurityException) {
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.timeInMillis, pi); true }
            catch (e: Exception) { Log.e(TAG, "No se pudo programar la alarma", e); false }
        }
    }

    // ── Almacen ─────────────────────────────────────────────────────────
    fun list(context: Context): List<Alarm> {
        // A missing key reads as an empty array.
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_LIST, "[]") ?: "[]"
        val out = ArrayList<Alarm>()
        // On a parse error it logs and returns whatever entries were read before the failure.
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                out.add(
                    Alarm(
                        hour = o.getInt("h"),
                        minute = o.getInt("m"),
                        label = o.optString("label"),
                        repeatDaily = o.optBoolean("repeat", true)
                    )
                )
            }
        } catch (e: Exception) { Log.e(TAG, "No se pudieron leer las alarmas", e) }
        return out
    }

    fun save(context: Context, alarms: List<Alarm>) {
        val arr = JSONArray()
        for (a in alarms) arr.put(JSONObject().put("h", a.hour).put("m", a.minute)
            .put("label", a.label).put("repeat", a.repeatDaily))
        // Replaces the whole stored list; apply() writes in the background.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LIST, arr.toString()).apply()
    }

    /**
     * Stores the alarm but does not schedule it.
     */
    fun add(context: Context, alarm: Alarm) {
        val cur = list(context).toMutableList()
        // Keeps one entry per hour and minute, the same rule the request code enforces for
        // PendingIntents.
        cur.removeAll { it.hour == alarm.hour && it.minute == alarm.minute }
        cur.add(alarm)
        // The list is kept sorted by minute of the day.
        cur.sortBy { it.hour * 60 + it.minute }
        save(context, cur)
    }

    /**
     * Removes the alarm only from the store; any scheduled PendingIntent stays.
     */
    fun remove(context: Context, hour: Int, minute: Int) {
        val cur = list(context)
        // Skips the write when nothing matches.
        if (cur.none { it.hour == hour && it.minute == minute }) return
        save(context, cur.filter { !(it.hour == hour && it.minute == minute) })
    }

    /** Cancela una alarma programada (quita el PendingIntent + la borra del almacen). */
    fun cancel(context: Context, hour: Int, minute: Int): Boolean {
        val cur = list(context)
        val elegida = cur.filter { it.hour == hour && it.minute == minute }
        // Returns false when the store has no such alarm, without touching AlarmManager.
        if (elegida.isEmpty()) return false
        save(context, cur.filter { !(it.hour == hour && it.minute == minute) })
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // No extras are needed, because PendingIntent matching ignores extras and uses the action,
        // component and request code.
        val intent = Intent(context, AlarmReceiver::class.java).apply { action = ACTION_FIRE }
        val pi = PendingIntent.getBroadcast(
            context, hour * 60 + minute, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        am.cancel(pi)
        return true
    }

    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only when missing, so later changes to these settings do not
        // reach an existing channel.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val ch = NotificationChannel(CHANNEL_ID, "Alarmas de NOVA", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Alarmas habladas del reloj"
                enableVibration(true)
                // The pattern is a 0 ms delay, then three 500 ms pulses separated by 250 ms
                // pauses.
                vibrationPattern = longArrayOf(0, 500, 250, 500, 250, 500)
                setSound(
                    Settings.System.DEFAULT_NOTIFICATION_URI,
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM).build()
                )
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            nm.createNotificationChannel(ch)
        }
    }
}
