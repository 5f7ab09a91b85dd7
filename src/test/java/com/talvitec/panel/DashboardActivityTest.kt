package com.talvitec.panel

import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {

    @Test
    fun savedSettingsShowAtTheNextLogin() {
        val dashboard = openDashboard(SEPID)
        dashboard.findViewById<EditText>(R.id.editDailyBudget).setText("55")
        dashboard.findViewById<Spinner>(R.id.spinnerAutoBid).setSelection(2)
        dashboard.findViewById<Button>(R.id.buttonSaveSettings).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "تنظیمات ذخیره شد" }

        val again = openDashboard(SEPID)
        assertEquals("بودجه روزانه: 55 $", again.findViewById<TextView>(R.id.textDailyBudget).string())
        assertEquals(2, again.findViewById<Spinner>(R.id.spinnerAutoBid).selectedItemPosition)
    }

    @Test
    fun saveRefusedByTheServerIsNotReportedAsSaved() {
        // the password was changed on the panel after this login
        val intent = login(NOVIN)
        intent.putExtra("api_response", intent.getStringExtra("api_response")!!.replace(NOVIN.password, "old-password"))
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java, intent).setup().get()
        dashboard.findViewById<EditText>(R.id.editDailyBudget).setText("30")
        dashboard.findViewById<Button>(R.id.buttonSaveSettings).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "تنظیمات ذخیره نشد" }
    }

    @Test
    fun invalidDailyBudgetIsRefused() {
        val dashboard = openDashboard(NOVIN)
        for (budget in listOf("", "abc", "0")) {
            ShadowToast.reset()
            dashboard.findViewById<EditText>(R.id.editDailyBudget).setText(budget)
            dashboard.findViewById<Button>(R.id.buttonSaveSettings).performClick()
            assertEquals(budget, "بودجه روزانه معتبر نیست", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun switchingTheAccountOffIsStored() {
        val dashboard = openDashboard(BARAN)
        dashboard.findViewById<Switch>(R.id.switchEnableAccount).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast()?.contains("\"success\":true") == true }

        val again = openDashboard(BARAN)
        assertEquals("وضعیت اکانت: غیر فعال", again.findViewById<TextView>(R.id.textEnableAcc).string())
    }
}
