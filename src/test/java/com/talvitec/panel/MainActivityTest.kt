package com.talvitec.panel

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launcherActivityRefusesAnEmptyOrBlankField() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()

        activity.findViewById<Button>(R.id.buttonLogin).performClick()
        assertEquals("تمام فیلدها را وارد کنید", ShadowToast.getTextOfLatestToast())

        activity.findViewById<EditText>(R.id.editEmail).setText(NOVIN.email)
        activity.findViewById<EditText>(R.id.editWebsite).setText(NOVIN.website)
        activity.findViewById<EditText>(R.id.editCampaign).setText(NOVIN.campaign)
        activity.findViewById<EditText>(R.id.editPassword).setText("   ")
        activity.findViewById<Button>(R.id.buttonLogin).performClick()
        settle()
        assertEquals("تمام فیلدها را وارد کنید", ShadowToast.getTextOfLatestToast())
        assertEquals(2, ShadowToast.shownToastCount())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun loginOpensTheDashboardOfTheAccount() {
        val intent = login(NOVIN)
        assertEquals(DashboardActivity::class.java.name, intent.component!!.className)

        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java, intent).setup().get()
        assertEquals("NovinShop", dashboard.findViewById<TextView>(R.id.textCampaign).string())
        assertEquals(NOVIN.email, dashboard.findViewById<TextView>(R.id.textEmail).string())
        assertEquals("بودجه اکانت: 500 $", dashboard.findViewById<TextView>(R.id.textBudget).string())
        assertEquals("بودجه روزانه: 25 $", dashboard.findViewById<TextView>(R.id.textDailyBudget).string())
        assertEquals("باقی مانده: 312.40 $", dashboard.findViewById<TextView>(R.id.textRemain).string())
        assertEquals("مصرف امروز: 1.90 $", dashboard.findViewById<TextView>(R.id.textTodaySpend).string())
    }

    @Test
    fun wrongPasswordOrUnknownAccountStaysOnLogin() {
        val wrongPassword = loginScreen()
        submitLogin(wrongPassword, NOVIN, "not-the-password")
        waitUntil { ShadowToast.getTextOfLatestToast() == "رمز عبور صحیح نیست" }
        assertNull(shadowOf(wrongPassword).nextStartedActivity)

        val unknown = loginScreen()
        submitLogin(unknown, Account("NoSuchCampaign", NOVIN.email, NOVIN.website, NOVIN.password))
        waitUntil { ShadowToast.getTextOfLatestToast() == "اطلاعات وارد شده در سیستم وجود ندارد" }
        assertNull(shadowOf(unknown).nextStartedActivity)

        val errorPage = loginScreen()
        answerWith(errorPage, 502, "<html><body>502 Bad Gateway</body></html>".toResponseBody())
        submitLogin(errorPage, NOVIN)
        waitUntil { ShadowToast.getTextOfLatestToast() == "خطا در ورود به برنامه" }
        assertNull(shadowOf(errorPage).nextStartedActivity)
    }

    @Test
    fun outdatedInstallGetsTheUpdateDialogInsteadOfLogin() {
        val activity = loginScreen()
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).longVersionCode = 0
        submitLogin(activity, NOVIN)

        waitUntil { ShadowDialog.getLatestDialog() != null }
        settle()
        assertNull(shadowOf(activity).nextStartedActivity)

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertTrue(browser.data.toString().startsWith("https://"))
    }
}
