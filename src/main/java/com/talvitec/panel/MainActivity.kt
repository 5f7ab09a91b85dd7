/*
 * Checks the installed app version against a server minimum and, if it passes, posts the login
 * form to the same endpoint. A tap on the login button reads four trimmed fields. When all four
 * are filled, checkAppVersionThenContinue runs its callback only if the version is new enough, and
 * that callback calls loginToServer. Both requests are queued asynchronously through OkHttp, and
 * their callbacks switch back with runOnUiThread before showing toasts, dialogs or the next
 * activity. A successful login opens DashboardActivity and passes it the raw reply text.
 */
package com.talvitec.panel

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * One client instance kept by the activity, so that repeated login requests can share OkHttp's
     * connection pool.
     */
    private val client = OkHttpClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val editEmail = findViewById<EditText>(R.id.editEmail)
        val editWebsite = findViewById<EditText>(R.id.editWebsite)
        val editCampaign = findViewById<EditText>(R.id.editCampaign)
        val editPassword = findViewById<EditText>(R.id.editPassword)
        val buttonLogin = findViewById<Button>(R.id.buttonLogin)

        // Each tap starts its own version check and, only if that check passes, its own login
        // request.
        buttonLogin.setOnClickListener {
            val email = editEmail.text.toString().trim()
            val website = editWebsite.text.toString().trim()
            val campaign = editCampaign.text.toString().trim()
            val password = editPassword.text.toString().trim()

            // The fields are trimmed first, so a field holding only spaces counts as empty; for
            // example a password of "  " becomes "" and brings up the toast.
            if (email.isEmpty() || website.isEmpty() || campaign.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "تمام فیلدها را وارد کنید", Toast.LENGTH_LONG).show()
            } else {
                // قبل از لاگین نسخه رو چک کن
                checkAppVersionThenContinue {
                    loginToServer(email, website, campaign, password)
                }
            }
        }
    }

    /**
     * Calls onOk on the UI thread only when the installed version code is at least
     * data.min_version_code. A network failure, a reply that can't be parsed, a missing field or
     * an outdated app each show a message instead, and login does not go ahead.
     */
    private fun checkAppVersionThenContinue(onOk: () -> Unit) {
        // longVersionCode puts versionCodeMajor in the upper 32 bits and versionCode in the lower
        // bits, and it is compared as a whole against the server value.
        val currentVersionCode = packageManager.getPackageInfo(packageName, 0).longVersionCode

        val body = FormBody.Builder()
            .add("action", "app_version_check")
            .build()

        val request = Request.Builder()
            .url("https://api.example/GooglePanel/app-api.php")
            .post(body)
            .build()

        OkHttpClient().newCall(request)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        Toast.makeText(
                            this@MainActivity,
                            "خطا در بررسی نسخه اپلیکیشن",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // The body is read on OkHttp's background thread because string() does I/O and
                    // can be read only once. A missing body becomes empty text, which fails to
                    // parse and ends in the catch below.
                    val respStr = response.body?.string() ?: ""
                    runOnUiThread {
                        try {
                            val json = JSONObject(respStr)
                            val data = json.getJSONObject("data")
                            // getLong throws when data or min_version_code is missing or not
                            // numeric, so such a reply ends in the processing-error toast and
                            // never reaches onOk.
                            val minVersion = data.getLong("min_version_code")
                            val updateMessage = data.optString("update_message", "لطفاً اپلیکیشن را به‌روزرسانی کنید.")

                            // With 11 installed and a minimum of 12 the update dialog appears.
                            // With 12 and 12, or 13 and 12, login goes ahead.
                            if (currentVersionCode < minVersion) {
                                // نسخه قدیمی → دیالوگ به‌روزرسانی
                                AlertDialog.Builder(this@MainActivity)
                                    .setTitle("نیاز به به‌روزرسانی")
                                    .setMessage(updateMessage + "\n\nلطفاً آخرین نسخه برنامه را از سایت نمونه دانلود و نصب کنید.")
                                    .setCancelable(true)
                                    .setPositiveButton("دانلود نسخه جدید") { _, _ ->
                                        val intent = Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("https://vendor.example")
                                        )
                                        // This opens the browser but does not resume the login, so
                                        // the user has to tap login again after updating.
                                        startActivity(intent)
                                    }
                                    .setNegativeButton("بعداً آپدیت می‌کنم") { dialog, _ ->
                                        dialog.dismiss()
                                        // Dismissing the dialog, or cancelling it with back, also
                                        // skips onOk, so turning down the update stops the login.
                                        Toast.makeText(
                                            this@MainActivity,
                                            "برای ورود باید اپلیکیشن را به‌روزرسانی کنید.",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                    .show()
                            } else {
                                // نسخه جدید است → برو ادامه
                                onOk()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(
                                this@MainActivity,
                                "خطا در پردازش نسخه اپلیکیشن",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            })
    }

    private fun loginToServer(
        email: String,
        website: String,
        campaign: String,
        password: String
    ) {
        val currentVersionCode = packageManager.getPackageInfo(packageName, 0).longVersionCode

        // The form keys are literal wire names: the email is sent as Text2, the website as Text3,
        // the campaign as CampaginName and the password as Text101, together with the installed
        // version code.
        val body = FormBody.Builder()
            .add("key", "YOUR_API_KEY")
            .add("action", "dashboard")
            .add("Text2", email)
            .add("Text3", website)
            .add("CampaginName", campaign)
            .add("Text101", password)
            .add("app_version_code", currentVersionCode.toString())
            .build()

        val request = Request.Builder()
            .url("https://api.example/GooglePanel/app-api.php")
            .post(body)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(
                        this@MainActivity,
                        "خطا در اتصال به سرور",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Unlike the version check, a missing body is kept as null here and reported with
                // its own toast below.
                val respStr = response.body?.string()

                runOnUiThread {
                    if (respStr == null) {
                        Toast.makeText(
                            this@MainActivity,
                            "پاسخ سرور خالی است",
                            Toast.LENGTH_LONG
                        ).show()
                        // The labelled return leaves only this UI-thread lambda, which skips every
                        // later check and the dashboard launch.
                        return@runOnUiThread
                    }

                    // A body that is not JSON, such as an error page, ends with the login error.
                    val json = try {
                        JSONObject(respStr)
                    } catch (e: Exception) {
                        Toast.makeText(
                            this@MainActivity,
                            "خطا در ورود به برنامه",
                            Toast.LENGTH_LONG
                        ).show()
                        return@runOnUiThread
                    }
                    // optBoolean falls back to false, so a reply with no success field is treated
                    // the same as a rejected login.
                    val success = json.optBoolean("success", false)

                    if (!success) {
                        // The server's own message is shown when one is present; otherwise the
                        // generic login-error text is used.
                        val errMsg = json.optString("message", "خطا در ورود به برنامه")
                        AlertDialog.Builder(this@MainActivity)
                            .setTitle("ورود انجام نشد")
                            .setMessage(errMsg)
                            .setPositiveButton("متوجه شدم", null)
                            .show()
                        return@runOnUiThread
                    }

                    val data = json.getJSONObject("data")
                    // optString returns empty text when RetLogin is absent, so only the exact
                    // codes "1", "2" and "3" are rejected. Any other value, such as "0" or no code
                    // at all, falls through to the dashboard.
                    val retCode = data.optString("RetLogin")

                    if (retCode == "1") {
                        Toast.makeText(
                            this@MainActivity,
                            "رمز عبور صحیح نیست",
                            Toast.LENGTH_LONG
                        ).show()
                        return@runOnUiThread
                    }

                    if (retCode == "2") {
                        Toast.makeText(
                            this@MainActivity,
                            "رمز عبور وارد نشده است",
                            Toast.LENGTH_LONG
                        ).show()
                        return@runOnUiThread
                    }

                    if (retCode == "3") {
                        Toast.makeText(
                            this@MainActivity,
                            "اطلاعات وارد شده در سیستم وجود ندارد",
                            Toast.LENGTH_LONG
                        ).show()
                        return@runOnUiThread
                    }


                    // The whole raw reply, not just data, goes into the api_response extra, so the
                    // next screen gets the same JSON text that was checked here.
                    val intent = Intent(this@MainActivity, DashboardActivity::class.java)
                    intent.putExtra("api_response", respStr)
                    startActivity(intent)
                }
            }
        })
    }
}
