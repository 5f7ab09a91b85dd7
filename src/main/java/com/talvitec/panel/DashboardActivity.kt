/*
 * Shows one campaign account's settings from a JSON payload passed in the launching intent, and
 * lets the user change its bidding settings or its enabled state. onCreate parses the Grow object
 * once, copies the fields later actions need into lateinit properties, fills the views and wires
 * listeners, so those properties are set before any handler can run. Saving settings and toggling
 * the account each post a form to the same endpoint through one shared OkHttpClient, and their
 * callbacks return to the UI thread only to show a toast. The report, support and charge buttons
 * forward the stored fields as intent extras to other screens.
 */
package com.talvitec.panel

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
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

class DashboardActivity : AppCompatActivity() {

    /**
     * One client is shared by both network calls, so they reuse its connection pool and
     * dispatcher.
     */
    private val client = OkHttpClient()

    /**
     * Assigned from the payload in onCreate and read later by button handlers and the form
     * builders; reading any of them before onCreate assigns it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var customerName: String
    private lateinit var counterRequest: String
    private lateinit var pass: String
    private lateinit var email: String
    private lateinit var website: String
    private lateinit var campaign: String
    private lateinit var accountName: String
    private lateinit var budget: String
    private lateinit var preDiscountPercent: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)

        // A missing extra becomes an empty string, and JSONObject then throws, as it does on any
        // text that is not a JSON object; getJSONObject also throws if data or Grow is absent, so
        // the screen needs a complete payload.
        val rawResponse = intent.getStringExtra("api_response").orEmpty()
        val root = JSONObject(rawResponse)
        val grow = root.getJSONObject("data").getJSONObject("Grow")

        // optString yields an empty string for an absent key, so these fields are never null, only
        // possibly blank.
        budget = grow.optString("Bugest")
        pass = grow.optString("Pass")
        campaign = grow.optString("Campagin")
        email = grow.optString("Email")
        website = grow.optString("WebSite")

        // Fall back to other fields when the website is missing
        if (website.isBlank()) {
            website = grow.optString("Site")
        }

        // Checked again so Text3 is used only when both WebSite and Site are blank.
        if (website.isBlank()) {
            website = grow.optString("Text3")
        }

        accountName = grow.optString("AccountName")

        val currency = grow.optString("Currency")
        val enableAcc = grow.optString("EnableAcc")
        customerName = grow.optString("CustomerName")
        preDiscountPercent = grow.optString("PreDiscountPercent")

        // Unlike the other fields, a missing CounterRequest defaults to "-1"; it is only forwarded
        // to the support screen.
        counterRequest = grow.optString("CounterRequest", "-1")

        val editDailyBudget = findViewById<EditText>(R.id.editDailyBudget)
        val editMaxCpc = findViewById<EditText>(R.id.editMaxCpc)
        val spinnerAutoBid = findViewById<Spinner>(R.id.spinnerAutoBid)

        // The editable fields start from the server values; the budget labels below read the same
        // keys again on their own.
        editDailyBudget.setText(grow.optString("DailyBugest"))
        editMaxCpc.setText(grow.optString("MaxCpc"))

        // Item order matters: positions are mapped to server AutoBid codes both when loading and
        // when saving, so reordering or inserting items changes what is sent.
        val autoBidItems = arrayOf(
            "ارزش گذاری دستی",
            "ارزش گذاری اتوماتیک جهت بیشترین کلیک",
            "نمایش در صفحه اول",
            "نمایش بالای صفحه اول",
            "مدیریت توسط شرکت نمونه"
        )

        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            autoBidItems
        )

        adapter.setDropDownViewResource(
            android.R.layout.simple_spinner_dropdown_item
        )

        spinnerAutoBid.adapter = adapter

        // Code 2 has no position, so it shows as position 0, like any unknown or empty value, and
        // a later save then sends "0" for it.
        val currentAutoBid = grow.optString("AutoBid")

        // Server AutoBid codes to spinner positions
        val selectedIndex = when (currentAutoBid) {
            "0" -> 0
            "1" -> 1
            "3" -> 2
            "4" -> 3
            "5" -> 4
            else -> 0
        }

        // The initial Max CPC state is applied by the explicit updateMaxCpcState call below, not
        // by the selection listener.
        spinnerAutoBid.setSelection(selectedIndex)

        // Max CPC is only editable for manual bidding
        fun updateMaxCpcState() {
            val isManual = spinnerAutoBid.selectedItemPosition == 0
            editMaxCpc.isEnabled = isManual

            editMaxCpc.hint = if (isManual) {
                "حداکثر ارزش هر کلیک"
            } else {
                "ارزش گذاری شناور توسط سیستم"
            }

            // Clearing happens on every non-manual state, including the first call in onCreate, so
            // a MaxCpc loaded from the server is dropped when the account starts in automatic
            // bidding, even if the user then switches to manual.
            if (!isManual) {
                editMaxCpc.setText("")
            }
        }

        updateMaxCpcState()

        // Each selection change reruns the same rule, so the field's enabled state and hint follow
        // the spinner.
        spinnerAutoBid.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {

                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    updateMaxCpcState()
                }

                override fun onNothingSelected(
                    parent: AdapterView<*>?
                ) {}
            }

        findViewById<TextView>(R.id.textCampaign).text =
            campaign

        findViewById<TextView>(R.id.textEmail).text =
            email

        // These labels are built once from the payload and are not refreshed after a save;
        // RemainBugest and SumTodayReport are read only here.
        findViewById<TextView>(R.id.textBudget).text =
            "بودجه اکانت: " + grow.optString("Bugest") + " " + currency

        findViewById<TextView>(R.id.textDailyBudget).text =
            "بودجه روزانه: " + grow.optString("DailyBugest") + " " + currency

        findViewById<TextView>(R.id.textRemain).text =
            "باقی مانده: " + grow.optString("RemainBugest") + " " + currency

        findViewById<TextView>(R.id.textTodaySpend).text =
            "مصرف امروز: " + grow.optString("SumTodayReport") + " " + currency

        val switchAccount = findViewById<Switch>(R.id.switchEnableAccount)
        val accountStatusText = findViewById<TextView>(R.id.textAccountStatus)
        val enableAccText = findViewById<TextView>(R.id.textEnableAcc)

        // Enabled when EnableAcc is either the code "1" or the enabled label text; any other
        // value, including empty, shows as disabled.
        val isEnabled =
            enableAcc == "1" || enableAcc == "فعال"

        // isChecked is set before the change listener is attached, so loading the state does not
        // send a request.
        switchAccount.isChecked = isEnabled

        switchAccount.text =
            if (isEnabled) "فعال" else "غیر فعال"

        accountStatusText.text =
            if (isEnabled) "اکانت فعال است" else "اکانت غیر فعال است"

        enableAccText.text =
            if (isEnabled) "وضعیت اکانت: فعال" else "وضعیت اکانت: غیر فعال"

        // Each user toggle updates the three labels at once and then posts the change; the labels
        // are not reverted if the request fails.
        switchAccount.setOnCheckedChangeListener { _, checked ->

            switchAccount.text =
                if (checked) "فعال" else "غیر فعال"

            accountStatusText.text =
                if (checked) "اکانت فعال است" else "اکانت غیر فعال است"

            enableAccText.text =
                if (checked) "وضعیت اکانت: فعال" else "وضعیت اکانت: غیر فعال"

            changeAccountStatus(checked)
        }

        // Text101 carries pass; the ticket is read from the captured payload at click time rather
        // than kept in a field.
        findViewById<Button>(R.id.buttonReport).setOnClickListener {

            val intent =
                Intent(this, ReportActivity::class.java)

            intent.putExtra("CampaginName", campaign)
            intent.putExtra("Email", email)
            intent.putExtra("WebSite", website)
            intent.putExtra("Text101", pass)
            intent.putExtra(
                "CurrentTicket",
                grow.optString("Ticket")
            )

            startActivity(intent)
        }

        // Same extras as the report screen, plus counterRequest.
        findViewById<Button>(R.id.buttonTicket).setOnClickListener {

            val intent =
                Intent(this, SupportActivity::class.java)

            intent.putExtra("CampaginName", campaign)
            intent.putExtra("Email", email)
            intent.putExtra("WebSite", website)
            intent.putExtra("Text101", pass)
            intent.putExtra(
                "CounterRequest",
                counterRequest
            )
            intent.putExtra(
                "CurrentTicket",
                grow.optString("Ticket")
            )

            startActivity(intent)
        }

        // The charge screen gets customerName and preDiscountPercent but no ticket.
        findViewById<Button>(R.id.buttonCharge).setOnClickListener {

            val intent =
                Intent(this, ChargeActivity::class.java)

            intent.putExtra("CampaginName", campaign)
            intent.putExtra("Email", email)
            intent.putExtra("WebSite", website)
            intent.putExtra(
                "CustomerName",
                customerName
            )
            intent.putExtra("Text101", pass)
            intent.putExtra(
                "PreDiscountPercent",
                preDiscountPercent
            )

            startActivity(intent)
        }

        // Only closes this screen; nothing here clears stored data or calls the server.
        findViewById<Button>(R.id.buttonLogout).setOnClickListener {

            finish()
        }

        findViewById<Button>(R.id.buttonSaveSettings)
            .setOnClickListener {

                // The currency symbol and thousands separators are stripped, e.g. "$1,250.50"
                // becomes "1250.50"; the cleaned string, not a parsed number, is what gets sent.
                val newDailyBudget =
                    editDailyBudget.text.toString()
                        .replace("$", "")
                        .replace(",", "")
                        .trim()

                // Rejects empty, non-numeric, zero and negative values, so "0" or "abc" stop here
                // with a toast before any request is made.
                if (
                    newDailyBudget.isEmpty() ||
                    newDailyBudget.toDoubleOrNull() == null ||
                    newDailyBudget.toDouble() <= 0
                ) {
                    Toast.makeText(
                        this,
                        "بودجه روزانه معتبر نیست",
                        Toast.LENGTH_LONG
                    ).show()

                    return@setOnClickListener
                }

                // Max CPC is sent only for manual bidding and is not validated, so an empty field
                // is posted as an empty string.
                val newMaxCpc =
                    if (spinnerAutoBid.selectedItemPosition == 0) {
                        editMaxCpc.text
                            .toString()
                            .trim()
                    } else {
                        ""
                    }

                // Reverse of the loading map: position 2 sends "3", and no position sends "2".
                val newAutoBid =
                    when (
                        spinnerAutoBid.selectedItemPosition
                    ) {
                        1 -> "1"
                        2 -> "3"
                        3 -> "4"
                        4 -> "5"
                        else -> "0"
                    }

                saveAccountSettings(
                    newDailyBudget,
                    newAutoBid,
                    newMaxCpc
                )
            }
    }

    /**
     * Posts the whole settings form, including values loaded at start such as customerName, budget
     * and pass, and the current switch state, so every save also resends the account status.
     */
    private fun saveAccountSettings(
        dailyBudget: String,
        autoBid: String,
        maxCpc: String
    ) {

        // Read from the view at call time, so it reflects any toggle made since the screen loaded.
        val enabled =
            findViewById<Switch>(R.id.switchEnableAccount)
                .isChecked

        val enableValue =
            if (enabled) "فعال" else "غیر فعال"
        // longVersionCode needs API 28 or later; the build number goes with every request as
        // app_version_code.
        val versionCode =
            packageManager.getPackageInfo(packageName, 0).longVersionCode

        // Several values go under two names (Text2 and Email, Text3 and WebSite, Text17 and
        // DailyBugest, Text14 and MaxCpc, plus both campaign keys), and the enabled state goes
        // both as label text in EnableACC and as 1 or 0 in EnableAcc; keep each pair in step when
        // changing one.
        val formBody = FormBody.Builder()
            .add("Text1", customerName)
            .add("Text2", email)
            .add("Email", email)
            .add("Text3", website)
            .add("WebSite", website)
            .add("CampaginName", campaign)
            .add("Campagin", campaign)
            .add("Text101", pass)

            .add("EnableACC", enableValue)

            .add("Text4", budget)

            .add("Text17", dailyBudget)
            .add("DailyBugest", dailyBudget)

            .add("AutoBidID", autoBid)

            .add("Text14", maxCpc)
            .add("MaxCpc", maxCpc)

            .add("SelectTab", "1")
            .add("Submit1", "ذخیره")
            .add(
                "FormName",
                "AccInformation"
            )

            .add(
                "action",
                "customer_update_account_settings"
            )

            .add("AutoBid", autoBid)

            .add(
                "EnableAcc",
                if (
                    enabled
                ) {
                    "1"
                } else {
                    "0"
                }
            )
            .add(
                "app_version_code",
                versionCode.toString()
            )

            .build()

        val request =
            Request.Builder()
                .url(
                    "https://api.example/GooglePanel/app-api.php"
                )
                .post(formBody)
                .build()

        // enqueue runs the callbacks on OkHttp background threads, so both switch to the UI thread
        // before showing a toast.
        client.newCall(request)
            .enqueue(object : Callback {

                override fun onFailure(
                    call: Call,
                    e: IOException
                ) {

                    runOnUiThread {

                        Toast.makeText(
                            this@DashboardActivity,
                            "خطا در ارسال تنظیمات",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                override fun onResponse(
                    call: Call,
                    response: Response
                ) {

                    // string() reads and closes the body and can be called only once; a missing
                    // body becomes an empty string and so counts as not saved.
                    val body =
                        response.body?.string().orEmpty()

                    Log.e(
                        "SAVE_SETTINGS",
                        body
                    )

                    // Only an explicit success counts as saved.
                    val saved =
                        runCatching { JSONObject(body).optBoolean("success") }
                            .getOrDefault(false)

                    // A non-JSON body or a missing or false success field gives the failure toast;
                    // the HTTP status code itself is not checked.
                    runOnUiThread {

                        Toast.makeText(
                            this@DashboardActivity,
                            if (saved) "تنظیمات ذخیره شد" else "تنظیمات ذخیره نشد",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            })
    }

    /**
     * Posts only the enable flag, as 1 or 0, with campaign and accountName identifying the
     * account; unlike saveAccountSettings it sends no customer, budget or bidding fields.
     */
    private fun changeAccountStatus(enable: Boolean) {
            val versionCode =
            packageManager.getPackageInfo(packageName, 0).longVersionCode

        val formBody = FormBody.Builder()
            .add("key", "YOUR_API_KEY")
            .add("action", "customer_update_account_settings")
            .add("Campaginorg", campaign)
            .add("AccountNameFild", accountName)
            .add("EnableACC", if (enable) "1" else "0")
            .add("app_version_code", versionCode.toString())
            .build()

        val request = Request.Builder()
            .url("https://api.example/GooglePanel/app-api.php")
            .post(formBody)
            .build()

        client.newCall(request)
            .enqueue(object : Callback {

                // A network failure only shows a toast; the switch and labels stay in the state
                // the user chose.
                override fun onFailure(
                    call: Call,
                    e: IOException
                ) {
                    runOnUiThread {
                        Toast.makeText(
                            this@DashboardActivity,
                            "خطا در ارسال تغییر وضعیت اکانت",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                override fun onResponse(
                    call: Call,
                    response: Response
                ) {
                    // The raw response text is shown to the user as it is; only a missing body
                    // falls back to the fixed message.
                    val responseText =
                        response.body?.string()

                    runOnUiThread {
                        Toast.makeText(
                            this@DashboardActivity,
                            responseText ?: "بدون پاسخ",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            })
    }
}
