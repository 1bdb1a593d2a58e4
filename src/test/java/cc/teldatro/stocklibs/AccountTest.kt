/*
 * Drives the account screens of MainActivity against the stubs server through the helpers
 * inherited from AppTest, then checks both the screen and the stub's records (Accounts, the User
 * fields and Api.token). Tests marked @SignedIn start with a fresh stub user whose token is
 * already in Api. The others make users with newUser() and sign in through the forms, reading
 * verification codes back from the stub log with codeSent. Because the app works on other threads,
 * each check of stub state waits with until. Some tests change stub state themselves inside
 * synchronized(StubServer) to stand for a server-side event, such as a payment or an ended
 * session.
 */
package cc.teldatro.stocklibs

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Accounts
import stubs.obj

/** The Mine tab, sign-in, profile, password, avatar, redeem, messages, membership, points, orders, payment, language, skin, update. */
class AccountTest : AppTest() {
    /**
     * The seeded balance of 120 must show on the Mine card next to the stub user's generated
     * nickname.
     */
    @Test @SignedIn(points = 120) fun mineShowsAccountCard() {
        tap("Me")
        text(user!!.nickname); text("120")
    }

    /**
     * until waits for Api.token because the sign-in request finishes off the main thread, and only
     * after that is the nickname expected on screen.
     */
    @Test fun signInWithSmsCode() {
        val u = newUser()
        tap("Me"); press("Sign in")
        type("Phone number", u.phone); press("Send code")
        // press picks the last clickable "Sign in", so the form's submit button is chosen rather
        // than a tab with the same text.
        type("Verification code", codeSent(u.phone)); press("Sign in")
        until { Api.token != null }
        text(u.nickname)
    }

    /** The code sent, once the form has the answer too: until then its busy button shows no text and takes no press. */
    private fun codeSent(phone: String) = codeFor(phone).also { text("Resend in", true) }

    /**
     * newUser gives every stub account the password "secret1", which is the password this form
     * types.
     */
    @Test fun signInWithPassword() {
        val u = newUser()
        tap("Me"); press("Sign in"); tap("Sign in with password")
        type("Phone number", u.phone); type("Password", "secret1"); press("Sign in")
        text(u.nickname)
    }

    /**
     * The phone number is fixed here rather than taken from newUser, so the stub's users map can
     * be looked up by it afterwards to check the stored password.
     */
    @Test fun registerThenSignedIn() {
        tap("Me"); press("Sign in"); tap("Sign up")
        type("Phone number", "13712345678"); type("Nickname", "Newbie"); press("Send sign-up code")
        type("Verification code", codeSent("13712345678")); type("Password", "abcdef"); press("Sign up")
        until { Api.token != null }   // signed in with the new password
        tap("Me"); text("Newbie")
        assertEquals("abcdef", Accounts.users["13712345678"]!!.password)
    }

    @Test fun resetForgottenPassword() {
        val u = newUser()
        tap("Me"); press("Sign in"); tap("Forgot password")
        type("Phone number", u.phone); press("Send reset code")
        type("Verification code", codeSent(u.phone)); type("New password", "newpass1"); press("Reset password")
        text("Password reset; please sign in")
        // The check reads the same stub User object u, whose password field the reset request must
        // have replaced.
        assertEquals("newpass1", u.password)
    }

    /**
     * Each until waits for the stub user to change, because saving sends a request on another
     * thread.
     */
    @Test @SignedIn fun profileAndPasswordAreSaved() {
        tap("Me"); tap("Profile")
        text(user!!.phone)
        type("Nickname", "X"); press("Save profile")
        until { user!!.nickname == "X" }
        back(); tap("Password")
        // Index 1 reaches the second field whose label or hint contains "New password", which is
        // the repeat entry.
        type("Current password", "secret1"); type("New password", "secret2"); type("New password", "secret2", 1); press("Save password")
        until { user!!.password == "secret2" }
    }

    /**
     * A 40×40 JPEG written to the activity's cache dir is the image handed back as if the picker
     * had chosen it.
     */
    @Test @SignedIn fun avatarIsUploadedAndShown() {
        tap("Me")
        val f = File(rule.activity.cacheDir, "a.jpg")
        f.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The avatar placeholder is matched by the nickname's first character, and tapping it
        // starts an activity for a result.
        tap(user!!.nickname.take(1))
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        // Robolectric records the started intent; receiveResult answers it with RESULT_OK and a
        // file Uri pointing at the JPEG.
        shadowOf(rule.activity).receiveResult(started.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        until { user!!.avatar.isNotEmpty() }
        // The avatar key set on the user must name a file that the stub stored.
        assertTrue(Accounts.files.containsKey(user!!.avatar))
    }

    /**
     * The seeded message starts unread, and "Mark all read" must set read on every message of the
     * stub user.
     */
    @Test @SignedIn fun redeemIsRefusedAndMessagesAreRead() {
        user!!.messages += obj("id" to 7, "read" to false, "title" to "Hello", "at" to "", "body" to "Body")
        tap("Me"); tap("Membership"); press("Redeem code")
        type("Redeem code", "ABC"); press("Redeem")
        text("this code is not valid")
        back(2)
        tap("Messages"); text("Hello"); tap("Mark all read")
        until { user!!.messages.all { it.optBoolean("read") } }
    }

    /**
     * Buying the monthly plan creates an order in user.orders; the test marks it paid itself,
     * under the stub's lock, before tapping Pay.
     */
    @Test @SignedIn fun membershipCheckoutPaidByTestUpgrades() {
        tap("Me"); tap("Membership")
        press("¥29/mo")
        text("Payment")
        val no = user!!.orders.first().getString("order_no")
        synchronized(stubs.StubServer) { user!!.orders.first().put("status", "paid") }   // only a test pays
        tap("Pay")
        // The wait is 15000 ms for the tier to become pro, and a 30-day membership is then
        // expected.
        until(15000) { user!!.tier == "pro" }
        assertEquals(30, user!!.daysLeft)
        // findOrder returns a pair whose second part is the order JSON, matched here by order_no.
        assertEquals(no, Accounts.findOrder(no)!!.second.getString("order_no"))
        back(); tap("Orders"); text("已支付", substring = true)
        assertEquals(0, count("Pay"))   // a paid order is not offered for payment again
    }

    /**
     * Removing the token from Accounts.tokens ends the session on the server while Api.token stays
     * set, so Membership must fall back to the sign-in prompt and the guest plans.
     */
    @Test @SignedIn fun membershipAfterSessionEndsShowsGuestPlans() {
        tap("Me"); text(user!!.nickname)
        synchronized(stubs.StubServer) { Accounts.tokens.remove(Api.token) }   // the session ends on the server
        tap("Membership")
        text("Please sign in first"); text("Pro")
    }

    /**
     * MemberScreen is shown alone through show(), with a fresh Account and a Nav that goes
     * nowhere; it must still load the signed-in account and not show the sign-in notice.
     */
    @Test @SignedIn fun memberCenterLoadsTheSignedInAccount() {
        show { nav -> MemberScreen(ApiProvider.PIXEL, Account(), Galaxy(), nav, "en") }
        text("Member center"); text("Plans")
        assertEquals(0, count("Sign-in required"))
    }

    /**
     * The 500-point recharge opens payment, and closing it leaves points at 0; Orders must then
     * list the unpaid order with a Pay button.
     */
    @Test @SignedIn fun rechargeCreatesUnpaidOrderListedInOrders() {
        tap("Me"); tap("Points"); tap("Buy points")
        tap("500 Points balance")
        text("Payment"); tap("Close")
        assertEquals(0, user!!.points)
        back(2)
        tap("Orders"); text("500 积分"); text("Pay")
    }

    /**
     * Language and skin picks must reach Api.lang and Api.skin; the chooser labels change with the
     * language, so each tap matches the current label as a substring.
     */
    @Test fun languageAndSkinAreKept() {
        tap("Me"); tap("English", substring = true); tap("简体中文")
        text("我的")
        until { Api.lang == "cn" }
        tap("墨黑", substring = true); tap("浅色")
        until { Api.skin == "Light" }
        // Arabic lays the app out right to left: the brand moves to the right of the top bar
        tap("简体中文", substring = true); tap("العربية")
        // The check passes once the brand's left edge lies past half the decor view's width.
        until { text("StockLibs").fetchSemanticsNode().boundsInRoot.left > rule.activity.window.decorView.width / 2 }
    }

    @Test fun startupUpdateDialogDownloadsThroughDownloadManager() {
        val dm = rule.activity.getSystemService(android.app.DownloadManager::class.java)!!
        // the stand-in DownloadManager numbers downloads from 0, which the app takes for a refused one; a device's start at 1
        dm.enqueue(android.app.DownloadManager.Request(Uri.parse("http://127.0.0.1/")))
        tap("Me"); tap("Check for updates")
        text("Update now"); tap("Update now")
        text("Downloading…")
        // Two requests are the dummy one plus the app's update download, so the app's request is
        // index 1.
        until { shadowOf(dm).requestCount == 2 }
        // when the download fails, the browser opens the APK and the dialog closes
        shadowOf(shadowOf(dm).getRequest(1)).setStatus(android.app.DownloadManager.STATUS_FAILED)
        // The next started activity must carry a data path ending in ".apk", which is the browser
        // fallback.
        until { (shadowOf(rule.activity).nextStartedActivity as Intent?)?.data?.path?.endsWith(".apk") == true }
        until { count("Downloading…") == 0 }
    }

    /**
     * Signing out must clear Api.token, after which the watchlist prompt for guests shows.
     */
    @Test @SignedIn fun signOutClearsToken() {
        tap("Me"); tap("Sign out")
        until { Api.token == null }
        text("Sign in to see your watchlist")
    }
}
