/*
 * Checks that alarm commands are handled on the watch without the chat server: parsing text into
 * create, list and cancel commands, scheduling through AlarmManager, the stored alarm list, and
 * what a fired alarm does. Scheduling and storing are separate calls on WatchAlarms, so tests that
 * bypass the assistant call both. The Robolectric AlarmManager shadow lets a test fire an alarm
 * and inspect the PendingIntents that remain.
 */
package com.ralledor.assistant.wear

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Alarmas por voz o por texto, en el reloj: programar, listar, cancelar y sonar. */
@RunWith(RobolectricTestRunner::class)
class AlarmsTest : MainLooperTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val alarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val nova = FakeNova()

    @After
    fun tearDown() = nova.shutdown()

    /**
     * Reads back each pending alarm's hour and minute from the intent extras it would deliver; -1
     * means the extra is missing.
     */
    private fun scheduledTimes() = alarmManager.scheduledAlarms.map {
        val fire = shadowOf(it.operation).savedIntent
        fire.getIntExtra(WatchAlarms.EXTRA_HOUR, -1) to fire.getIntExtra(WatchAlarms.EXTRA_MINUTE, -1)
    }

    @Test
    fun alarmsAreSetListedAndCancelledWithoutTheServer() {
        val activity = launchAssistant(nova.url)
        // The activity creates its TextToSpeech on launch, so it must be marked ready before any
        // reply can be spoken.
        val tts = ttsReady()

        activity.ask("Pon una alarma a las 8:30")
        assertEquals(listOf(8 to 30), scheduledTimes())
        assertEquals(listOf(WatchAlarms.Alarm(8, 30, "pon una")), WatchAlarms.list(app))
        assertEquals("Alarma puesta a las 08:30", tts.lastSpokenText)
        assertTrue("Alarma puesta a las 08:30" in activity.texts())

        activity.ask("que alarmas tengo")
        assertEquals("08:30 pon una", tts.lastSpokenText)

        activity.ask("cancela la alarma de las 8:30")
        assertEquals("Alarma de las 08:30 cancelada", tts.lastSpokenText)
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
        assertTrue(WatchAlarms.list(app).isEmpty())
        // No /v1/chat request proves all three commands were answered locally.
        assertTrue(nova.requests("/v1/chat").isEmpty())
    }

    @Test
    fun aFiredAlarmNotifiesSpeaksAndIsRescheduledOrRemoved() {
        WatchAlarms.schedule(app, 7, 0, "tomar la medicina", repeatDaily = true)
        WatchAlarms.add(app, WatchAlarms.Alarm(7, 0, "tomar la medicina", true))
        // Firing runs the pending intent; settle lets the main looper deliver it before the
        // notification and reschedule are checked.
        alarmManager.fireAlarm(alarmManager.scheduledAlarms.single())
        settle()

        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(WatchAlarms.CHANNEL_ID, notification.channelId)
        val open = shadowOf(notification.fullScreenIntent).savedIntent
        assertEquals(WearAssistActivity::class.java.name, open.component!!.className)
        ttsReady()
        assertEquals("tomar la medicina", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        // A daily alarm is scheduled again for the same 07:00 after it fires.
        assertEquals(listOf(7 to 0), scheduledTimes())

        // Una alarma única se quita del almacén y no se vuelve a programar.
        WatchAlarms.schedule(app, 9, 15, "", repeatDaily = false)
        WatchAlarms.add(app, WatchAlarms.Alarm(9, 15, "", false))
        // Two alarms are pending now, so the 09:15 one is picked by its index in scheduledTimes.
        alarmManager.fireAlarm(alarmManager.scheduledAlarms[scheduledTimes().indexOf(9 to 15)])
        settle()
        assertEquals(listOf(7 to 0), WatchAlarms.list(app).map { it.hour to it.minute })
        assertEquals(listOf(7 to 0), scheduledTimes())

        // La pantalla completa abre el asistente, que dice el texto.
        launchAssistant(nova.url, intent = open)
        assertEquals("tomar la medicina", ttsReady().lastSpokenText)
    }

    @Test
    fun parseRecognisesTimesListsAndCancels() {
        assertEquals(WatchAlarms.Command.Create(8, 30, "pon una"), WatchAlarms.parse("Pon una alarma a las 8:30"))
        // Afternoon shifts the hour by 12: "8 de la tarde" parses to 20:00, while "12 de la
        // manana" parses to hour 0.
        assertEquals(20 to 0, (WatchAlarms.parse("despiertame a las 8 de la tarde") as WatchAlarms.Command.Create).let { it.hour to it.minute })
        assertEquals(0, (WatchAlarms.parse("alarma a las 12 de la manana") as WatchAlarms.Command.Create).hour)

        // The relative expectation is computed from the current clock, 20 minutes ahead, and a
        // relative alarm is one-shot.
        val in20 = Calendar.getInstance().apply { add(Calendar.MINUTE, 20) }
        val relative = WatchAlarms.parse("avisame en 20 minutos") as WatchAlarms.Command.Create
        assertEquals(in20.get(Calendar.HOUR_OF_DAY) to in20.get(Calendar.MINUTE), relative.hour to relative.minute)
        assertFalse(relative.repeatDaily)

        assertEquals(WatchAlarms.Command.List, WatchAlarms.parse("que alarmas tengo"))
        assertEquals(WatchAlarms.Command.Cancel(7, 5), WatchAlarms.parse("borra la alarma de las 7.05"))
        // parse returns null for a cancel with no time, a sentence that is not an alarm command,
        // and blank input.
        assertNull(WatchAlarms.parse("cancela la alarma"))
        assertNull(WatchAlarms.parse("quedamos a las 8"))
        assertNull(WatchAlarms.parse("   "))
    }

    @Test
    fun theStoreKeepsOneAlarmPerTimeInOrder() {
        WatchAlarms.add(app, WatchAlarms.Alarm(9, 0, "primera"))
        WatchAlarms.add(app, WatchAlarms.Alarm(6, 45, "temprano"))
        // Adding at an existing time replaces that alarm, and list comes back ordered by time:
        // 06:45 before 09:00.
        WatchAlarms.add(app, WatchAlarms.Alarm(9, 0, "cambiada"))
        assertEquals(listOf("temprano", "cambiada"), WatchAlarms.list(app).map { it.label })

        // cancel reports false when nothing is stored at that time.
        assertFalse(WatchAlarms.cancel(app, 10, 0))
        WatchAlarms.remove(app, 6, 45)
        assertEquals(listOf(WatchAlarms.Alarm(9, 0, "cambiada")), WatchAlarms.list(app))
    }
}
