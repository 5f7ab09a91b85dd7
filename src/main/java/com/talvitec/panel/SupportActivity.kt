/*
 * Lets an account holder open a support request and browse earlier ones. onCreate reads the
 * account fields from the launching intent, fills the topic spinner, asks the server for the
 * dashboard and wires the send button. loadTicketHistory posts a form and passes the Ticket string
 * from data.Grow to showTicketHistory, which parses it into expandable cards. The send button
 * checks the inputs, disables itself and calls createTicket, which posts the new request and, on
 * success, clears the form and reloads the history. Both requests run on OkHttp's background
 * threads and switch to runOnUiThread before touching any view.
 */
package com.talvitec.panel

import android.os.Bundle
import android.util.Log
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class SupportActivity : AppCompatActivity() {

    /**
     * Bound in onCreate after setContentView; as lateinit fields, reading them before that point
     * throws.
     */
    private lateinit var spinnerRelation: Spinner
    private lateinit var editSubject: EditText
    private lateinit var editTicket: EditText
    private lateinit var buttonSendTicket: Button

    /**
     * Filled from intent extras at the start of onCreate. A missing extra becomes an empty string,
     * except counterRequest, which becomes "-1", so none of these stays uninitialized.
     */
    private lateinit var campaign: String
    private lateinit var email: String
    private lateinit var website: String
    private lateinit var counterRequest: String
    private lateinit var pass: String
    /**
     * One client serves both requests, so they share its connection pool and dispatcher.
     */
    private val client = OkHttpClient()

    /**
     * Spinner labels. Position i here pairs with relationValues[i], so the two arrays must keep
     * the same length and order. Entry 0 is a prompt, not a topic.
     */
    private val relationTitles = arrayOf(
        "لطفا ابتدا موضوع را انتخاب کنید",
        "عدم نمایش پیوسته",
        "مشکل در پنل",
        "اتمام سریع بودجه روزانه",
        "انجام نشدن تغییرات در پنل",
        "اعمال نشدن شارژ اخیر",
        "تنظیم اکانت روی کشورهای زیر",
        "حذف ای پی های زیر از اکانت",
        "تغییر ایمیل اکانت",
        "عدم دسترسی به گزارش امروز اکانت",
        "سایر موارد"
    )

    /**
     * Codes sent as TicketRelation. They are not the positions themselves: position 8 sends "10"
     * and the last position sends "L". "0" marks the prompt, and the click handler rejects it.
     */
    private val relationValues = arrayOf(
        "0",
        "1",
        "2",
        "3",
        "4",
        "5",
        "6",
        "7",
        "10",
        "11",
        "L"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support)

        // Each extra key must match the spelling the sender uses, including "CampaginName", or the
        // field silently falls back to its default.
        campaign = intent.getStringExtra("CampaginName") ?: ""
        email = intent.getStringExtra("Email") ?: ""
        website = intent.getStringExtra("WebSite") ?: ""

        counterRequest = intent.getStringExtra("CounterRequest") ?: "-1"
        pass = intent.getStringExtra("Text101") ?: ""
        spinnerRelation = findViewById(R.id.spinnerRelation)
        editSubject = findViewById(R.id.editSubject)
        editTicket = findViewById(R.id.editTicket)
        buttonSendTicket = findViewById(R.id.buttonSendTicket)

        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            relationTitles
        )

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerRelation.adapter = adapter
        // Runs after the fields above are read, because its form carries campaign, email, website
        // and pass.
        loadTicketHistory()
        buttonSendTicket.setOnClickListener {

            val subject = editSubject.text.toString().trim()
            val ticket = editTicket.text.toString().trim()

            // A new spinner starts at position 0, which maps to "0" and is caught by the first
            // check below.
            val selectedIndex = spinnerRelation.selectedItemPosition
            val relation = relationValues[selectedIndex]

            // The checks run in order and stop at the first failure, so the user sees one message
            // at a time and no request is sent.
            if (relation == "0") {
                Toast.makeText(
                    this,
                    "لطفاً موضوع مرتبط را انتخاب کنید",
                    Toast.LENGTH_LONG
                ).show()

                return@setOnClickListener
            }

            if (subject.isEmpty()) {
                Toast.makeText(
                    this,
                    "لطفاً عنوان درخواست را وارد کنید",
                    Toast.LENGTH_LONG
                ).show()

                return@setOnClickListener
            }

            if (ticket.isEmpty()) {
                Toast.makeText(
                    this,
                    "لطفاً متن درخواست را وارد کنید",
                    Toast.LENGTH_LONG
                ).show()

                return@setOnClickListener
            }

            // Empty campaign or email means the intent lacked those extras. website is not checked
            // and may be sent empty.
            if (campaign.isEmpty() || email.isEmpty()) {
                Toast.makeText(
                    this,
                    "اطلاعات اکانت کامل نیست",
                    Toast.LENGTH_LONG
                ).show()

                return@setOnClickListener
            }

            // Disabled before the request so a second tap cannot post the same ticket again. Every
            // outcome of createTicket, whether success, server error, bad JSON or network failure,
            // calls resetSendButton to undo this.
            buttonSendTicket.isEnabled = false
            buttonSendTicket.text = "در حال ارسال..."

            createTicket(
                relation,
                subject,
                ticket
            )
        }
    }
        /**
         * Formats the current device time as year-month-day and 24-hour time with seconds.
         * Locale.US keeps the digits ASCII whatever the device language is.
         */
        private fun getNowDateTime(): String {
            val sdf = java.text.SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss",
                java.util.Locale.US
            )

            return sdf.format(java.util.Date())
        }
    /**
     * Posts the dashboard action with the account fields and the app's version code, then renders
     * data.Grow.Ticket. A reply without success true is dropped silently and leaves the container
     * as it was. A missing data or Grow object throws inside the try and shows the
     * processing-error toast.
     */
    private fun loadTicketHistory() {
        val appVersionCode = packageManager.getPackageInfo(packageName, 0).longVersionCode

        val form = FormBody.Builder()
            .add("key", "YOUR_API_KEY")
            .add("action", "dashboard")
            .add("CampaginName", campaign)
            .add("Text2", email)
            .add("Text3", website)
            .add("Text101", pass)
            .add("app_version_code", appVersionCode.toString())
            .build()

        val request = Request.Builder()
            .url("https://api.example/GooglePanel/app-api.php")
            .post(form)
            .build()

        // enqueue returns at once, and OkHttp runs the callbacks on a worker thread, so the views
        // are touched only inside runOnUiThread.
        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(
                        this@SupportActivity,
                        "خطا در دریافت لیست تیکت‌ها",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read here on the worker thread, because string() performs I/O that
                // must stay off the UI thread.
                val text = response.body?.string() ?: ""

                runOnUiThread {
                    try {
                        val json = JSONObject(text)

                        if (!json.optBoolean("success")) {
                            return@runOnUiThread
                        }

                        val grow = json
                            .getJSONObject("data")
                            .getJSONObject("Grow")

                        val ticketText = grow.optString("Ticket", "")
                        showTicketHistory(ticketText)

                    } catch (e: Exception) {
                        Toast.makeText(
                            this@SupportActivity,
                            "خطا در پردازش لیست تیکت‌ها",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        })
    }
    /**
     * Rebuilds the history list from a delimited string. Records are separated by "{{" and fields
     * by "{,", and the body is split once at "{a," into question and answer. For example,
     * "{{7{,Panel{,Hi{,D{,1{,Q{a,A" yields ticket 7 with status 1, shown in normal weight,
     * question Q and answer A.
     */
    private fun showTicketHistory(ticketData: String) {

        val container =
            findViewById<android.widget.LinearLayout>(
                R.id.ticketHistoryContainer
            )

        // Clears the old cards, so reloading after a new ticket replaces the list instead of
        // appending to it.
        container.removeAllViews()

        val title = android.widget.TextView(this)
        title.text = "درخواست‌های قبلی"
        title.textSize = 18f
        title.setTypeface(
            null,
            android.graphics.Typeface.BOLD
        )
        title.setPadding(0, 10, 0, 16)
        container.addView(title)

        if (ticketData.trim().isEmpty()) {

            val empty = android.widget.TextView(this)
            empty.text = "درخواست قبلی وجود ندارد"
            empty.textSize = 15f
            empty.setPadding(0, 8, 0, 8)

            container.addView(empty)
            return
        }

        // A leading "{{" produces an empty first piece, which the filter drops. reversed() puts
        // the last record in the string at the top.
        val items = ticketData
            .split("{{")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .reversed()

        for (item in items) {

            val parts = item.split("{,")

            // A record with fewer than six fields has no body and is skipped without notice.
            if (parts.size < 6) {
                continue
            }

            val ticketNo = parts[0]
            val relation = parts[1]
            val ticketTitle = parts[2]
            val date = parts[3]
            val statusText = parts[4]

            // Rejoins the remaining pieces with the same delimiter, so a body that itself contains
            // "{," survives intact.
            val body = parts
                .subList(5, parts.size)
                .joinToString("{,")

            // Done or closed tickets are shown in normal weight, open ones in bold
            val isClosed = statusText.trim() == "1" || statusText.trim() == "5"

            // Any code outside 0–5, including an empty one, is shown with the fallback label.
            val status = when (statusText.trim()) {
                "0" -> "در حال بررسی"
                "1" -> "انجام شده"
                "2" -> "ثبت شده"
                "3" -> "در حال انجام"
                "4" -> "نیاز به زمان بیشتری دارد"
                "5" -> "بسته شده"
                else -> "نامشخص"
            }

            // limit = 2 splits only at the first "{a,". Later occurrences stay inside the answer.
            // With no marker at all, the list has one element, atext is empty and no answer view
            // is added.
            val split = body.split("{a,", limit = 2)

            val qtext = split.getOrNull(0) ?: ""
            val atext = split.getOrNull(1) ?: ""

            // کارت اصلی هر آیتم
            val cardWrapper =
                android.widget.LinearLayout(this)

            cardWrapper.orientation =
                android.widget.LinearLayout.VERTICAL

            cardWrapper.setPadding(0, 0, 0, 18)

            // بخش قابل مشاهده
            val headerLayout =
                android.widget.LinearLayout(this)

            headerLayout.orientation =
                android.widget.LinearLayout.VERTICAL

            headerLayout.setPadding(18, 18, 18, 18)
            headerLayout.setBackgroundResource(R.drawable.card_white)

            // A local function that captures this iteration's headerLayout and isClosed, so each
            // card's lines get that card's weight.
            fun addLine(text: String) {

                val tv = android.widget.TextView(this)
                tv.text = text
                tv.textSize = 15f
                if (isClosed)  tv.setTypeface(null,  android.graphics.Typeface.NORMAL) else  tv.setTypeface(null,  android.graphics.Typeface.BOLD)

                tv.setPadding(0, 4, 0, 4)

                headerLayout.addView(tv)
            }

            addLine("شماره درخواست: #$ticketNo#")
            addLine("مرتبط با: $relation")
            addLine("عنوان درخواست: $ticketTitle")
            addLine("تاریخ: $date")
            addLine("وضعیت درخواست: $status")

            // دکمه باز و بسته کردن
            val toggleButton =
                android.widget.Button(this)

            toggleButton.text = "+"
            toggleButton.textSize = 18f

            // بخش جزئیات
            val detailLayout =
                android.widget.LinearLayout(this)

            detailLayout.orientation =
                android.widget.LinearLayout.VERTICAL

            // Details start collapsed. The toggle button shows "+" while they are hidden.
            detailLayout.visibility =
                android.view.View.GONE

            detailLayout.setPadding(18, 18, 18, 18)
            detailLayout.setBackgroundResource(R.drawable.card_white)

            val question =
                android.widget.TextView(this)

            question.text =
                "متن درخواست:\n$qtext"

            question.textSize = 15f
            question.setPadding(0, 8, 0, 12)

            detailLayout.addView(question)

            // The answer view is added only when the server supplied an answer.
            if (atext.trim().isNotEmpty()) {

                val answer =
                    android.widget.TextView(this)

                answer.text =
                    "پاسخ:\n$atext"

                answer.textSize = 15f
                answer.setPadding(0, 8, 0, 12)

                detailLayout.addView(answer)
            }

            // Each listener captures its own card's detailLayout and button, so one toggle never
            // opens another card.
            toggleButton.setOnClickListener {

                if (detailLayout.visibility ==
                    android.view.View.VISIBLE
                ) {

                    detailLayout.visibility =
                        android.view.View.GONE

                    toggleButton.text = "+"

                } else {

                    detailLayout.visibility =
                        android.view.View.VISIBLE

                    toggleButton.text = "-"
                }
            }

            cardWrapper.addView(headerLayout)
            cardWrapper.addView(toggleButton)
            cardWrapper.addView(detailLayout)

            container.addView(cardWrapper)
        }
    }
    /**
     * Posts the new ticket with the account fields, the topic code, subject, body and app version
     * code. Every branch of the callback ends in resetSendButton. Only a success reply clears the
     * form and refreshes the history.
     */
    private fun createTicket(
        relation: String,
        subject: String,
        ticket: String
    ) {

        val appVersionCode =
            packageManager.getPackageInfo(
                packageName,
                0
            ).longVersionCode

        val form = FormBody.Builder()
            .add(
                "key",
                "YOUR_API_KEY"
            )
            .add(
                "action",
                "ticket_create_from_app"
            )
            .add(
                "Campagin",
                campaign
            )
            .add(
                "Email",
                email
            )
            .add(
                "WebSite",
                website
            )
            .add(
                "TicketNote",
                ticket
            )
            .add(
                "TicketRelation",
                relation
            )
            .add(
                "Ticketsubject",
                subject
            )
            .add(
                "app_version_code",
                appVersionCode.toString()
            )
            .build()

        val request = Request.Builder()
            .url("https://api.example/GooglePanel/app-api.php")
            .post(form)
            .build()

        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {

                runOnUiThread {

                    resetSendButton()

                    Toast.makeText(
                        this@SupportActivity,
                        "خطا در ارسال درخواست",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            override fun onResponse(
                call: Call,
                response: Response
            ) {

                // A connection lost while the reply is read ends as a failed send.
                val result =
                    try {
                        response.body?.string() ?: ""
                    } catch (e: IOException) {
                        onFailure(call, e)
                        return
                    }

                Log.e("CREATE_TICKET", result)

                runOnUiThread {

                    try {

                        val json =
                            JSONObject(result)

                        // On success, the form is reset to its starting state and the history is
                        // fetched again so the new request appears.
                        if (json.optBoolean("success")) {

                            val data =
                                json.optJSONObject("data")

                            // optString returns an empty string when RequestNO is absent from
                            // data.
                            val requestNo =
                                data?.optString(
                                    "RequestNO",
                                    ""
                                )

                            Toast.makeText(
                                this@SupportActivity,
                                "درخواست ثبت شد\n$requestNo",
                                Toast.LENGTH_LONG
                            ).show()

                            editSubject.setText("")

                            editTicket.setText("")

                            // Position 0 is the prompt, so a resend without picking a topic is
                            // rejected again.
                            spinnerRelation.setSelection(0)
                            resetSendButton()
                            loadTicketHistory()

                        } else {
                            // optString yields an empty string when the reply has no error field,
                            // so the toast may carry only the prefix.
                            resetSendButton()
                            Toast.makeText(
                                this@SupportActivity,
                                "خطا: ${json.optString("error")}",
                                Toast.LENGTH_LONG
                            ).show()
                        }

                    } catch (e: Exception) {
                        // Reached when the reply is not valid JSON, for example an empty body or
                        // an HTML error page.
                        resetSendButton()

                        Toast.makeText(
                            this@SupportActivity,
                            "خطا در پردازش پاسخ سرور",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        })
    }
    /**
     * Restores the label and enabled state that the click handler changed. It touches a view, so
     * it must run on the UI thread, as every caller here does through runOnUiThread.
     */
    private fun resetSendButton() {

        buttonSendTicket.isEnabled = true
        buttonSendTicket.text = "ارسال درخواست"
    }
}
