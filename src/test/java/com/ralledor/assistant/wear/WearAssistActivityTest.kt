package com.ralledor.assistant.wear

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WearAssistActivityTest : MainLooperTest() {

    @Test
    fun launcherIntentComposesTheAvatarPage() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertTrue(launch.component!!.className == WearAssistActivity::class.java.name)
        val activity = Robolectric.buildActivity(WearAssistActivity::class.java, launch).setup().get()
        settle()
        activity.node("Nova")
    }
}
