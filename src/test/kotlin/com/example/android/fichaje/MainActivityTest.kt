package com.example.android.fichaje

import android.app.NotificationManager
import android.view.View

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startsAsTheLauncherWithItsViewsAndTheChannel() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertNotNull(activity.supportActionBar)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.gifcarga).visibility)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("Fich"))
    }
}
