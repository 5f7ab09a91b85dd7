package com.talvitec.panel

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Accounts of stubs/panel-data.properties, the stand-in's data. */
class Account(val campaign: String, val email: String, val website: String, val password: String)

val NOVIN = Account("NovinShop", "info@novinshop.example", "novinshop.example", "shop1234")
val BARAN = Account("BaranClinic", "contact@baranclinic.example", "baranclinic.example", "baran-2026")
val SEPID = Account("SepidTravel", "sales@sepidtravel.example", "sepidtravel.example", "sepid99")

/** Runs the main looper until the condition holds: the app's answers arrive on OkHttp's threads. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos()
    while (!condition()) {
        check(System.nanoTime() < deadline) { "timed out; latest toast: ${ShadowToast.getTextOfLatestToast()}" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
}

/** Gives a request that should not have been sent the time to be answered. */
fun settle() {
    val end = System.nanoTime() + Duration.ofSeconds(1).toNanos()
    waitUntil { System.nanoTime() > end }
}

fun loginScreen(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun submitLogin(activity: MainActivity, account: Account, password: String = account.password) {
    activity.findViewById<EditText>(R.id.editEmail).setText(account.email)
    activity.findViewById<EditText>(R.id.editWebsite).setText(account.website)
    activity.findViewById<EditText>(R.id.editCampaign).setText(account.campaign)
    activity.findViewById<EditText>(R.id.editPassword).setText(password)
    activity.findViewById<Button>(R.id.buttonLogin).performClick()
}

/** The intent that a successful login from MainActivity starts. */
fun login(account: Account): Intent {
    val activity = loginScreen()
    submitLogin(activity, account)
    var started: Intent? = null
    waitUntil { started = shadowOf(activity).nextStartedActivity; started != null }
    return started!!
}

fun openDashboard(account: Account): DashboardActivity =
    Robolectric.buildActivity(DashboardActivity::class.java, login(account)).setup().get()

/** The intent that a dashboard button starts, with the extras the dashboard puts. */
fun openFromDashboard(account: Account, buttonId: Int): Intent {
    val dashboard = openDashboard(account)
    dashboard.findViewById<Button>(buttonId).performClick()
    return shadowOf(dashboard).nextStartedActivity
}

fun TextView.string() = text.toString()

/** Makes the activity's OkHttp client get this reply to every request, as a proxy or a broken connection gives it. */
fun answerWith(activity: Any, code: Int, body: ResponseBody) {
    val client = OkHttpClient.Builder().addInterceptor { chain ->
        Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("").body(body).build()
    }.build()
    activity.javaClass.getDeclaredField("client").apply { isAccessible = true }.set(activity, client)
}
