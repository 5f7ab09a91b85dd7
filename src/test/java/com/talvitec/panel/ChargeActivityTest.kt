package com.talvitec.panel

import android.content.Intent
import android.widget.Button
import android.widget.RadioButton
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChargeActivityTest {

    private fun openCharge(): ChargeActivity =
        Robolectric.buildActivity(ChargeActivity::class.java, openFromDashboard(NOVIN, R.id.buttonCharge)).setup().get()

    @Test
    fun payOpensTheBrowserWithTheChosenAmount() {
        val charge = openCharge()
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).isShowing)

        val spinner = charge.findViewById<Spinner>(R.id.spinnerAmount)
        waitUntil { spinner.adapter.count == 4 }
        assertEquals("ریال 10,200,000 / $10 / 36 درهم / 300 بات", spinner.adapter.getItem(0))
        spinner.setSelection(1)
        charge.findViewById<Button>(R.id.buttonPay).performClick()

        val browser = shadowOf(charge).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        val uri = browser.data!!
        assertEquals("/GooglePanel/Zarinpal/StartPayListApp.php", uri.path)
        assertEquals("20400000", uri.getQueryParameter("totalAmont"))
        assertEquals("علی رضایی", uri.getQueryParameter("NameText"))
        assertEquals(NOVIN.email, uri.getQueryParameter("EmailText"))
        assertEquals(NOVIN.website, uri.getQueryParameter("WebSiteText"))
        assertEquals(NOVIN.campaign, uri.getQueryParameter("CampaginName"))
        assertNull(uri.getQueryParameter("Text101"))
        assertEquals("5", uri.getQueryParameter("PreDiscountPercent"))
    }

    @Test
    fun pasargadGatewayIsRefused() {
        val charge = openCharge()
        val spinner = charge.findViewById<Spinner>(R.id.spinnerAmount)
        waitUntil { spinner.adapter.count == 4 }
        charge.findViewById<RadioButton>(R.id.radioPasargad).isChecked = true
        charge.findViewById<Button>(R.id.buttonPay).performClick()

        assertEquals("درگاه پاسارگاد موقتاً غیرفعال است", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(charge).nextStartedActivity)
    }
}
