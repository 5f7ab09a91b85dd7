/*
 * Lets a user pick a charge amount and then opens a payment page for that amount through a view
 * intent. onCreate copies the customer details from the launching Intent into fields, sets up a
 * WebView, and fills a spinner from a price list fetched over HTTP in the background. The spinner
 * titles and the rial amounts live in two lists that share indices. Pressing pay reads the rial
 * value at the selected index, and startPayment builds a GET URL from it and the stored fields.
 */
package com.talvitec.panel

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import java.io.IOException
import java.net.URLEncoder

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

class ChargeActivity : AppCompatActivity() {

    /**
     * All six are assigned in onCreate before any listener or callback can read them, and
     * startPayment copies them into the payment URL.
     */
    private lateinit var campaign: String
    private lateinit var email: String
    private lateinit var website: String
    private lateinit var customerName: String
    private lateinit var pass: String
    private lateinit var preDiscountPercent: String

    /**
     * These are parallel lists: index i of amountTitles is the spinner text for the rial amount at
     * index i of amountValues, so loadChargePrices clears and appends them together.
     */
    private val amountTitles = ArrayList<String>()
    private val amountValues = ArrayList<String>() // مقدار ریالی برای StartPayListApp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_charge)

        campaign = intent.getStringExtra("CampaginName").orEmpty()
        email = intent.getStringExtra("Email").orEmpty()
        website = intent.getStringExtra("WebSite").orEmpty()
        customerName = intent.getStringExtra("CustomerName").orEmpty()
        pass = intent.getStringExtra("Text101").orEmpty()
        // Unlike the other extras, a missing discount falls back to the text 0 rather than an
        // empty string, so the URL gets 0 when none was passed.
        preDiscountPercent = intent.getStringExtra("PreDiscountPercent") ?: "0"

        val spinner = findViewById<Spinner>(R.id.spinnerAmount)
        val payButton = findViewById<Button>(R.id.buttonPay)
        val webPayment = findViewById<WebView>(R.id.webPayment)

        webPayment.settings.javaScriptEnabled = true
        webPayment.settings.domStorageEnabled = true
        webPayment.settings.loadsImagesAutomatically = true
        webPayment.settings.useWideViewPort = true
        webPayment.settings.loadWithOverviewMode = true
        webPayment.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        // Keeps navigation inside this WebView: a non-null URL is loaded here, and returning true
        // in both branches stops the system from handing the link to another app.
        webPayment.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url != null && view != null) {
                    view.loadUrl(url)
                    return true
                }
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                Toast.makeText(this@ChargeActivity, "صفحه پرداخت بارگذاری شد", Toast.LENGTH_SHORT).show()

                // A finished page counts as a payment result when its URL contains any of these
                // markers; the amount form and pay button then return and the WebView is hidden.
                val isPaymentPage =
                    url != null &&
                            (url.contains("verifyRayanOnline") ||
                                    url.contains("SavedGoogleRequest") ||
                                    url.contains("پرداخت"))

                if (isPaymentPage) {
                    findViewById<ScrollView>(R.id.chargeScroll).visibility = View.VISIBLE
                    findViewById<Button>(R.id.buttonPay).visibility = View.VISIBLE
                    webPayment.visibility = View.GONE
                }
            }
        }

        webPayment.webChromeClient = WebChromeClient()

        // The adapter wraps amountTitles itself, so refilling that list and calling
        // notifyDataSetChanged updates the spinner without building a new adapter.
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, amountTitles)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter

        loadChargePrices(adapter)
        showChargeNotice()

        payButton.setOnClickListener {
            // When this gateway's radio button is checked, the click ends with a toast before any
            // amount is read.
            val pasargad = findViewById<RadioButton>(R.id.radioPasargad)
            if (pasargad.isChecked) {
                Toast.makeText(this, "درگاه پاسارگاد موقتاً غیرفعال است", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            // amountValues stays empty until the price request succeeds, so this check also keeps
            // the lookup below from indexing an empty list.
            if (amountValues.isEmpty()) {
                Toast.makeText(this, "لیست مبلغ‌ها هنوز آماده نیست", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            // The selected position matches amountValues because each title and value is added in
            // the same loop iteration.
            val selectedIndex = spinner.selectedItemPosition
            val totalAmount = amountValues[selectedIndex] // فقط مقدار عددی ریالی

            startPayment(webPayment, totalAmount)
        }
    }

    private fun loadChargePrices(adapter: ArrayAdapter<String>) {
        // Sent with the request so the server knows which build is asking; longVersionCode needs
        // API 28 or newer.
        val versionCode = packageManager.getPackageInfo(packageName, 0).longVersionCode

        val body = FormBody.Builder()
            .add("key", "YOUR_API_KEY")
            .add("action", "get_dollar_rate")
            .add("CampaginName", campaign)
            .add("app_version_code", versionCode.toString())
            .build()

        val request = Request.Builder()
            .url("https://panel.example/GooglePanel/app-api.php")
            .post(body)
            .build()

        // enqueue runs these callbacks on an OkHttp worker thread, so each one switches to the UI
        // thread before touching toasts, the lists or the adapter.
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@ChargeActivity, "خطا در دریافت لیست قیمت", Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read here, off the main thread, whatever the HTTP status; only the
                // parsed success flag decides what happens next.
                val text = response.body?.string().orEmpty()
                runOnUiThread {
                    try {
                        val json = JSONObject(text)
                        if (!json.optBoolean("success")) {
                            Toast.makeText(this@ChargeActivity, "خطا در اطلاعات قیمت", Toast.LENGTH_LONG).show()
                            return@runOnUiThread
                        }

                        val data = json.getJSONObject("data")
                        val list = data.getJSONArray("DollareTableList")

                        amountTitles.clear()
                        amountValues.clear()

                        // A list with one row or none leaves both lists empty, so the pay button
                        // keeps showing the not-ready toast.
                        for (i in 1 until list.length()) { // ردیف اول لیست رد می‌شود
                            val item = list.getJSONObject(i)

                            // Missing or non-numeric fields become 0, so such a row still appears
                            // and sends 0 as its amount.
                            val dollarAmount = item.optString("DollarAmount").toDoubleOrNull() ?: 0.0
                            val rialValue = item.optString("PriceRialValue").toLongOrNull() ?: 0L
                            val rialTextFromApi = item.optString("PriceRialText")
                            // For example, a PriceRialValue of 446000 with no PriceRialText is
                            // shown as 446,000, using the default locale's grouping sign.
                            val rialDisplayText = if (rialTextFromApi.isNotEmpty()) {
                                rialTextFromApi
                            } else {
                                // fallback: اگر PriceRialText نداشت
                                String.format("%,d", rialValue)
                            }

                            // Both conversions truncate: a DollarAmount of 10 gives 36 and 300,
                            // and 2.5 gives 9 and 75.
                            val dirham = (dollarAmount * 3.6).toInt()
                            val baht = (dollarAmount * 30.0).toInt()

                            // عنوان مثل:
                            // "ریال 446,000 / $10 / 36 درهم / 300 بات"
                            val title = "ریال $rialDisplayText / $${item.optString("DollarAmount")} / $dirham درهم / $baht بات"
                            amountTitles.add(title)

                            // مقدار ریالی واقعی برای StartPayListApp (بدون کاما)
                            amountValues.add(rialValue.toString())
                        }

                        // This is called only after the whole loop completes, so the spinner is
                        // refreshed once per successful response.
                        adapter.notifyDataSetChanged()
                    } catch (e: Exception) {
                        // Non-JSON text, or a missing data or DollareTableList key, ends up here.
                        Toast.makeText(this@ChargeActivity, "خطا در پردازش لیست قیمت", Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }

    private fun showChargeNotice() {
        // The notice is shown on every onCreate; the positive button has no listener, so pressing
        // it only dismisses the dialog.
        AlertDialog.Builder(this)
            .setTitle("توجه")
            .setMessage(
                "فرآیند شارژ لحظه‌ای نبوده و با توجه به اختلالات و مشکلات اینترنتی فعلی، در خصوص واریز به حساب ممکن است انجام شارژ تا 24 ساعت کاری طول بکشد.\n\n" +
                        "برای پرداخت‌های آنلاین هم این زمان ممکن است تا 12 ساعت کاری به طول انجامد.\n\n" +
                        "اگر فعال بودن مداوم اکانت برای شما مهم است، یک روز قبل اقدام به شارژ فرمایید. همچنین سپاس‌گزار خواهیم بود بعد از 24 ساعت کاری، اگر شارژ اعمال نشد، نسبت به پیگیری آن اقدام فرمایید."
            )
            .setPositiveButton("متوجه شدم", null)
            .show()
    }

    // totalAmount را از مبلغ انتخاب شده در Spinner می‌گیریم (PriceRialValue)
    private fun startPayment(webPayment: WebView, totalAmount: String) {
        // totalAmount is the comma-free digit string stored in amountValues, so it is sent to the
        // server unformatted.
        Toast.makeText(this, "در حال اتصال به درگاه...", Toast.LENGTH_LONG).show()

        val base = "https://panel.example/GooglePanel/Zarinpal/StartPayListApp.php"

        // submit ثابت است
        val submit = "پرداخت"

        val params =
            "submit=" + enc(submit) +
                    "&totalAmont=" + enc(totalAmount) +
                    "&NameText=" + enc(customerName) +
                    "&EmailText=" + enc(email) +
                    "&WebSiteText=" + enc(website) +
                    "&Campagin=" + enc(campaign) +
                    "&CampaginName=" + enc(campaign) +
                    "&Text101=" + enc(pass) +
                    "&PreDiscountPercent=" + enc(preDiscountPercent) +
                    "&FormNumber=" + enc("0")

        // The browser receives every field but the password as a query string, as URLs are kept in
        // history and logs; the params string above is built but not used.
        val getUrl = base +
                "?submit=" + enc(submit) +
                "&totalAmont=" + enc(totalAmount) +
                "&NameText=" + enc(customerName) +
                "&EmailText=" + enc(email) +
                "&WebSiteText=" + enc(website) +
                "&Campagin=" + enc(campaign) +
                "&CampaginName=" + enc(campaign) +
                "&PreDiscountPercent=" + enc(preDiscountPercent) +
                "&FormNumber=0"

        // ارسال به مرورگر پیش‌فرض
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getUrl))
        // ACTION_VIEW hands the URL to whichever app handles it; if none does, startActivity
        // throws ActivityNotFoundException.
        startActivity(intent)

    }

    /**
     * This applies form encoding in UTF-8, so a space becomes + and the Persian submit value is
     * percent-encoded byte by byte.
     */
    private fun enc(value: String): String {
        return URLEncoder.encode(value, "UTF-8")
    }
}
