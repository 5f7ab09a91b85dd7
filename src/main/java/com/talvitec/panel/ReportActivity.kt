/*
 * Shows a server-built report in a WebView. The activity reads the user's identifiers from its
 * launch intent, and each period chosen in a spinner posts a form to a PHP endpoint through
 * OkHttp. The callback reads the JSON reply on a background thread. It then switches to the main
 * thread to split semicolon-separated rows of comma-separated fields, sum impressions, clicks and
 * cost, and render an HTML table that ends with a totals row.
 */
package com.talvitec.panel

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.ArrayAdapter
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

class ReportActivity : AppCompatActivity() {

    /**
     * One client instance serves every request this activity sends, so connections and threads are
     * reused when the spinner changes.
     */
    private val client = OkHttpClient()
    /**
     * These four are assigned from intent extras in onCreate before the spinner listener is
     * attached, so loadReport always sees them initialized; a missing extra becomes an empty
     * string rather than null.
     */
    private lateinit var email: String
    private lateinit var website: String
    private lateinit var campaign: String
    private lateinit var pass: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)

        campaign = intent.getStringExtra("CampaginName") ?: ""
        email = intent.getStringExtra("Email") ?: ""
        website = intent.getStringExtra("WebSite") ?: ""
        pass = intent.getStringExtra("Text101") ?: ""

        val spinner = findViewById<Spinner>(R.id.spinnerReportDays)
        val webReport = findViewById<WebView>(R.id.webReport)
        webReport.settings.javaScriptEnabled = true
        // The default encoding matches the charset declared in the generated page, so the Persian
        // labels decode consistently.
        webReport.settings.defaultTextEncodingName = "utf-8"

        val spinnerItems = arrayOf(
            "گزارش امروز",
            "گزارش روز گذشته",
            "گزارش 7 روز گذشته",
            "گزارش 14 روز گذشته",
            "گزارش 30 روز گذشته"
        )
        // Spinner positions 0 to 4 follow this array's order, which the when block in
        // onItemSelected relies on.
        val spinnerAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, spinnerItems)
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = spinnerAdapter

        // مقدار پیش‌فرض: روز گذشته
        spinner.setSelection(1) // یعنی ShowDaysReport = "2"

        // اتصال Spinner
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Android also calls this for the initial selection once the spinner is laid out, so
            // the first report loads with the default period.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // position: 0: امروز, 1: روز گذشته, 2: 7 روز, 3: 14 روز, 4: 30 روز
                val value = when (position) {
                    // Maps position to the server's period code, e.g. position 2 (7 days) sends
                    // "3"; position 1 and any unexpected position fall through to "2".
                    0 -> "1" // گزارش امروز
                    2 -> "3" // گزارش 7 روز
                    3 -> "4" // گزارش 14 روز
                    4 -> "5" // گزارش 30 روز
                    else -> "2"
                }
                // Each selection starts a new request without cancelling earlier ones, so the
                // WebView shows whichever reply is handled last.
                loadReport(value, webReport)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun loadReport(showDaysReport: String, webReport: WebView) {
        // The installed build's version code is sent as app_version_code with the form.
        val versionCode = packageManager.getPackageInfo(packageName, 0).longVersionCode
        // ShowDaysReport carries the "1" to "5" code chosen above; the other fields repeat the
        // intent values on every request.
        val requestBody = FormBody.Builder()
            .add("key", "YOUR_API_KEY")
            .add("action", "report_data")
            .add("Text2", email)
            .add("Text3", website)
            .add("CampaginName", campaign)
            .add("Text101", pass)
            .add("ShowDaysReport", showDaysReport)
            .add("app_version_code", versionCode.toString())
            .build()

        val req = Request.Builder()
            .url("https://panel.example/GooglePanel/app-api.php")
            .post(requestBody)
            .build()

        // enqueue returns at once and delivers callbacks on an OkHttp worker thread, which is why
        // both handlers post to the UI thread before touching Toast or the WebView.
        client.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@ReportActivity, "خطا در دریافت گزارش", Toast.LENGTH_LONG).show()
                }
            }
            override fun onResponse(call: Call, response: Response) {
                // The body is read here, off the main thread, because string() blocks on network
                // I/O; a null body becomes "", which fails JSON parsing and reaches the catch
                // below.
                val body = response.body?.string() ?: ""
                runOnUiThread {
                    try {
                        val json = JSONObject(body)
                        // optBoolean defaults to false, so a reply without "success" counts as a
                        // failure and shows the server's "error" text, which is empty if absent.
                        if (!json.optBoolean("success")) {
                            Toast.makeText(this@ReportActivity, json.optString("error"), Toast.LENGTH_LONG).show()
                            return@runOnUiThread
                        }
                        // getJSONObject throws when "data" is missing or not an object, which
                        // lands in the catch below.
                        val reportData = json.getJSONObject("data")
                        val reportLines = reportData.optString("report_lines")
                        // For example, "a,b;;c" gives "a,b", "" and "c", and the empty middle
                        // segment is dropped; whitespace-only segments are dropped too.
                        val lines = reportLines.split(";").filter { it.trim().length > 0 }
                        val html = StringBuilder()
                        var totalImp = 0.0
                        var totalClicks = 0.0
                        var totalCost = 0.0

                        // The header row is appended first, so data rows and the totals row follow
                        // it in the same table.
                        html.append("""
                            <tr>
                                <th>نام اکانت</th>
                                <th>لغت کلیدی</th>
                                <th>وضعیت</th>
                                <th>درصد موفقیت</th>
                                <th>ارزش کلیک</th>
                                <th>نمایش</th>
                                <th>کلیک</th>
                                <th>هزینه</th>
                            </tr>
                        """)

                        for (row in lines) {
                            val col = row.split(",")
                            // Rows with fewer than seven fields are skipped entirely, and fields
                            // after the seventh are ignored.
                            if (col.size >= 7) {
                                val keyword = col[0]
                                val status = col[1]
                                val success = col[2]
                                val cpc = col[3]
                                val impressions = col[4]
                                val clicks = col[5]
                                val cost = col[6]

                                // Dollar signs and surrounding spaces are stripped before parsing,
                                // and an unparseable value adds 0, e.g. " $2.50" adds 2.5 while
                                // "n/a" adds nothing.
                                totalImp += impressions.replace("\$", "").trim().toDoubleOrNull() ?: 0.0
                                totalClicks += clicks.replace("\$", "").trim().toDoubleOrNull() ?: 0.0
                                totalCost += cost.replace("\$", "").trim().toDoubleOrNull() ?: 0.0

                                // Every cell goes through htmlEncode so characters such as < or &
                                // from the server or the intent render as text; the first cell
                                // shows the campaign, not col[0].
                                html.append("""
                                <tr>
                                    <td>${TextUtils.htmlEncode(campaign)}</td>
                                    <td>${TextUtils.htmlEncode(keyword)}</td>
                                    <td>${TextUtils.htmlEncode(status)}</td>
                                    <td>${TextUtils.htmlEncode(success)}</td>
                                    <td>${TextUtils.htmlEncode(cpc)}</td>
                                    <td>${TextUtils.htmlEncode(impressions)}</td>
                                    <td>${TextUtils.htmlEncode(clicks)}</td>
                                    <td>${TextUtils.htmlEncode(cost)}</td>
                                </tr>
                            """)
                            }
                        }

                        // toInt truncates the totals, e.g. 350.0 impressions prints 350, and cost
                        // is formatted to two decimals, so 12.5 prints "$ 12.50".
                        html.append("""
                        <tr>
                            <td>جمع:</td>
                            <td></td>
                            <td></td>
                            <td></td>
                            <td></td>
                            <td>${totalImp.toInt()}</td>
                            <td>${totalClicks.toInt()}</td>
                            <td>$ ${String.format("%.2f", totalCost)}</td>
                        </tr>
                    """)

                        // $html splices the accumulated rows into the table, and trimIndent
                        // removes the raw string's shared leading indentation.
                        val finalHtml = """
                        <html dir="rtl">
                        <head>
                            <meta charset="utf-8">
                            <style>
                                body {
                                    direction: rtl;
                                    font-family: tahoma;
                                    background: #F3F6FB;
                                    padding: 8px;
                                    font-size: 13px;
                                }
                                table {
                                    width: 100%;
                                    border-collapse: collapse;
                                    background: white;
                                }
                                th {
                                    background: #4057D6;
                                    color: white;
                                    padding: 8px;
                                    border: 1px solid #ddd;
                                    font-size: 12px;
                                }
                                td {
                                    padding: 7px;
                                    border: 1px solid #ddd;
                                    text-align: center;
                                    font-size: 12px;
                                }
                            </style>
                        </head>
                        <body>
                            <table>
                                $html
                            </table>
                        </body>
                        </html>
                    """.trimIndent()

                        // The base URL sets the origin used to resolve relative links in the page;
                        // no history URL is recorded.
                        webReport.loadDataWithBaseURL("https://site.example/GooglePanel/", finalHtml, "text/html", "UTF-8", null)

                    } catch (ex: Exception) {
                        // Any parse error or missing key is shown as a toast with the exception
                        // message instead of crashing the activity.
                        Toast.makeText(this@ReportActivity, "خطا: ${ex.message}", Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }
}
