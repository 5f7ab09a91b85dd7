package com.talvitec.panel

import android.webkit.WebView
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReportActivityTest {

    private fun openReport(): ReportActivity =
        Robolectric.buildActivity(ReportActivity::class.java, openFromDashboard(NOVIN, R.id.buttonReport)).setup().get()

    private fun shownHtml(report: ReportActivity): String? =
        shadowOf(report.findViewById<WebView>(R.id.webReport)).lastLoadDataWithBaseURL?.data

    @Test
    fun reportShowsYesterdaysKeywordsAndTotals() {
        val report = openReport()
        waitUntil { shownHtml(report) != null }
        val html = shownHtml(report)!!

        assertEquals(3, Regex("<td>NovinShop</td>").findAll(html).count())
        assertTrue(html.contains(Regex("<td>خرید کفش</td>\\s*<td>فعال</td>\\s*<td>82</td>\\s*<td>0.40</td>\\s*<td>120</td>\\s*<td>8</td>\\s*<td>3.20</td>")))
        assertTrue(html.contains(Regex("<td>240</td>\\s*<td>15</td>\\s*<td>\\$ 5.58</td>")))
    }

    @Test
    fun choosingSevenDaysShowsTheirFigures() {
        val report = openReport()
        waitUntil { shownHtml(report) != null }
        report.findViewById<Spinner>(R.id.spinnerReportDays).setSelection(2)
        waitUntil { shownHtml(report)!!.contains(Regex("<td>530</td>\\s*<td>33</td>\\s*<td>\\$ 12.53</td>")) }
    }

    @Test
    fun refusedAccountShowsTheServersError() {
        val intent = openFromDashboard(NOVIN, R.id.buttonReport).putExtra("Text101", "not-the-password")
        Robolectric.buildActivity(ReportActivity::class.java, intent).setup()
        waitUntil { ShadowToast.getTextOfLatestToast() == "اطلاعات اکانت معتبر نیست" }
    }
}
