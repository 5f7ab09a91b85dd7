package com.talvitec.panel

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import java.io.IOException
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SupportActivityTest {

    private fun openSupport(account: Account): SupportActivity =
        Robolectric.buildActivity(SupportActivity::class.java, openFromDashboard(account, R.id.buttonTicket)).setup().get()

    private fun history(support: SupportActivity): LinearLayout =
        support.findViewById(R.id.ticketHistoryContainer)

    /** Fills in a complete ticket and taps send. */
    private fun sendTicket(support: SupportActivity): Button {
        support.findViewById<Spinner>(R.id.spinnerRelation).setSelection(3)
        support.findViewById<EditText>(R.id.editSubject).setText("بودجه تمام شد")
        support.findViewById<EditText>(R.id.editTicket).setText("بودجه روزانه زود تمام می‌شود")
        return support.findViewById<Button>(R.id.buttonSendTicket).apply { performClick() }
    }

    /** The header lines of the card at index (the title line comes first in the container). */
    private fun cardLines(support: SupportActivity, index: Int): List<String> {
        val header = (history(support).getChildAt(index + 1) as LinearLayout).getChildAt(0) as LinearLayout
        return (0 until header.childCount).map { (header.getChildAt(it) as TextView).string() }
    }

    @Test
    fun historyListsTicketsNewestFirst() {
        val support = openSupport(NOVIN)
        waitUntil { history(support).childCount == 3 }
        assertEquals("شماره درخواست: #2#", cardLines(support, 0)[0])
        assertEquals("وضعیت درخواست: در حال انجام", cardLines(support, 0)[4])
        assertEquals("شماره درخواست: #1#", cardLines(support, 1)[0])
        assertEquals("وضعیت درخواست: انجام شده", cardLines(support, 1)[4])

        val card = history(support).getChildAt(2) as LinearLayout
        val toggle = card.getChildAt(1) as Button
        val details = card.getChildAt(2) as LinearLayout
        toggle.performClick()
        assertEquals("-", toggle.text.toString())
        assertEquals(View.VISIBLE, details.visibility)
        assertEquals("پاسخ:\nرمز جدید به ایمیل شما ارسال شد", (details.getChildAt(1) as TextView).string())

        val empty = openSupport(BARAN)
        waitUntil { history(empty).childCount == 2 }
        assertEquals("درخواست قبلی وجود ندارد", (history(empty).getChildAt(1) as TextView).string())
    }

    @Test
    fun incompleteTicketIsRefused() {
        val support = openSupport(NOVIN)
        val send = support.findViewById<Button>(R.id.buttonSendTicket)
        send.performClick()
        assertEquals("لطفاً موضوع مرتبط را انتخاب کنید", ShadowToast.getTextOfLatestToast())

        support.findViewById<Spinner>(R.id.spinnerRelation).setSelection(2)
        send.performClick()
        assertEquals("لطفاً عنوان درخواست را وارد کنید", ShadowToast.getTextOfLatestToast())

        support.findViewById<EditText>(R.id.editSubject).setText("گزارش امروز")
        send.performClick()
        assertEquals("لطفاً متن درخواست را وارد کنید", ShadowToast.getTextOfLatestToast())
        assertTrue(send.isEnabled)
    }

    @Test
    fun sentTicketIsStoredAndListedFirst() {
        val support = openSupport(SEPID)
        val send = sendTicket(support)

        waitUntil { ShadowToast.getTextOfLatestToast() == "درخواست ثبت شد\n2" }
        assertEquals("", support.findViewById<EditText>(R.id.editSubject).string())
        assertEquals("", support.findViewById<EditText>(R.id.editTicket).string())
        assertTrue(send.isEnabled)
        waitUntil { history(support).childCount == 3 }
        assertEquals("عنوان درخواست: بودجه تمام شد", cardLines(support, 0)[2])
        assertEquals("وضعیت درخواست: ثبت شده", cardLines(support, 0)[4])
    }

    @Test
    fun replyLostWhileReadGivesTheSendButtonBack() {
        val support = openSupport(SEPID)
        val dropped = object : ForwardingSource(Buffer()) {
            override fun read(sink: Buffer, byteCount: Long): Long = throw IOException("connection dropped")
        }
        answerWith(support, 200, dropped.buffer().asResponseBody())
        val send = sendTicket(support)

        waitUntil { ShadowToast.getTextOfLatestToast() == "خطا در ارسال درخواست" }
        assertTrue(send.isEnabled)
        assertEquals("ارسال درخواست", send.string())
    }
}
