/*
 * Tests the login screen through AccountActivity and the web pages it opens, against ServerRule's
 * fake server. The Weibo and QQ SDK answers are steered by system properties, and the @After
 * method clears all of them so one test's answers never reach the next. Sign-ins finish
 * asynchronously, so awaitLogin idles until the screen finishes and then reads the session from
 * ThingsApp. Web sign-ins are driven by posting a name to the fake server with authorize and
 * handing the callback URL it returns to the page's WebViewClient. Page results go back to
 * AccountActivity through receiveResult, under the request code that the button used.
 */
package com.galdavio.ing.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.galdavio.ing.R;
import com.galdavio.ing.ServerRule;
import com.galdavio.ing.ThingsApp;
import com.galdavio.ing.app.AccountActivity;
import com.galdavio.ing.app.MainAcitivity;
import com.galdavio.ing.app.QQOAuthActivity;
import com.galdavio.ing.app.RegisterActivity;
import com.galdavio.ing.app.SettingActivity;
import com.galdavio.ing.app.WeiboOAuthActivity;
import com.galdavio.ing.utils.PreferenceUtils;
import com.galdavio.ing.utils.Utils;
import com.talderex.volley.toolbox.Session;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * The login screen: password, register code, Weibo and QQ buttons, and the web sign-in pages.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {

    /**
     * Callback prefix for handing the QQ page a token in the URL fragment directly, without going
     * through authorize.
     */
    private static final String QQ_CALLBACK = "http://oauth.example/oauth2/callback";

    @Rule
    public final ServerRule server = new ServerRule();

    @After
    public void clearSignInSettings() {
        // Every property a test may set is cleared, including the error flags, so the next test
        // starts with SDKs that give no answer.
        System.clearProperty("weibo.uid");
        System.clearProperty("weibo.token");
        System.clearProperty("qq.openid");
        System.clearProperty("qq.token");
        System.clearProperty("weibo.error");
        System.clearProperty("qq.error");
    }

    @Test
    public void passwordLoginReadsFullWidthSignsAndOpensConfirmThenMain() throws Exception {
        server.register("ann@mail.com", "secret");
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();

        // A blank field shows the alert instead of the progress dialog of a sent request.
        for (String[] blank : new String[][] {{" ", "secret"}, {"ann@mail.com", "  "}}) {
            // A one-space name and a two-space password both count as blank, so the screen trims
            // input before checking it.
            clickLogin(activity, blank[0], blank[1]);
            assertEquals(activity.getString(R.string.error_username_or_password_is_empty),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }

        // A wrong password ends in a toast and leaves no session.
        clickLogin(activity, "ann@mail.com", "wrong");
        ServerRule.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(activity.getString(R.string.invalid_user_password), ShadowToast.getTextOfLatestToast());
        assertNull(ThingsApp.getApp().getAuthenticator());

        // The full-width at sign and full stop must be normalised to the registered address, or
        // this login would fail.
        clickLogin(activity, "ann＠mail。com", "secret");
        Session session = awaitLogin(activity);
        assertEquals("ann@mail.com", nameOf(session));
        // The screen finishes with result code 1 and hands the Session back under key_session.
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals(session.userId,
                ((Session) shadowOf(activity).getResultIntent().getSerializableExtra("key_session")).userId);
        // The first login of an unconfirmed user opens SettingActivity with its logout button
        // hidden.
        Intent confirm = nextStarted();
        assertEquals(SettingActivity.class.getName(), confirm.getComponent().getClassName());
        assertFalse(confirm.getBooleanExtra("intent_key_show_logout", true));

        // Once the user is marked confirmed, the same login goes straight to the main screen.
        PreferenceUtils.setUserConfirm(session.userId);
        activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        clickLogin(activity, "ann@mail.com", "secret");
        awaitLogin(activity);
        assertEquals(MainAcitivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void registerPageHandsBackTheCodeThatLogsIn() throws Exception {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        account.findViewById(R.id.register).performClick();
        // The register button starts RegisterActivity for a result, under request code 262.
        Intent register = startedForResult(account, 262);

        RegisterActivity page = Robolectric.buildActivity(RegisterActivity.class, register).setup().get();
        WebView webView = (WebView) page.findViewById(R.id.webview);
        assertTrue(shadowOf(webView).getLastLoadedUrl()
                .startsWith("https://accounts.example/accounts/register?app_name=things_android&schema=doubanthings"));
        // The page's form, posted as its web view would, leads to the app's scheme.
        String code = server.register("bob", "pw");
        // An http URL is left to the web view, while the app-scheme link with login_code is
        // intercepted and finishes the page with RESULT_OK.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://accounts.example/accounts/register"));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "doubanthings://activated?login_code=" + code));
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

        // Going back from the page without a code does nothing.
        shadowOf(account).receiveResult(register, Activity.RESULT_CANCELED, null);
        assertNull(ThingsApp.getApp().getAuthenticator());

        // Handing the page's result intent back logs bob in, and as his first login it opens
        // SettingActivity.
        shadowOf(account).receiveResult(register, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        assertEquals("bob", nameOf(awaitLogin(account)));
        assertEquals(SettingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void weiboAndQQButtonsLogInWithTheSdkAnswers() throws Exception {
        ActivityController<AccountActivity> screen = Robolectric.buildActivity(AccountActivity.class).setup();
        AccountActivity activity = screen.get();
        // With no SDK properties set, both buttons do nothing visible: no dialog and no session,
        // and the screen stays open.
        activity.findViewById(R.id.btn_weibo_login).performClick();
        activity.findViewById(R.id.btn_qq_login).performClick();
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertNull(ThingsApp.getApp().getAuthenticator());
        assertFalse(activity.isFinishing());

        // With a uid and a token set, the Weibo SDK answers successfully, and the uid becomes the
        // name of the logged-in user.
        System.setProperty("weibo.uid", "1960");
        System.setProperty("weibo.token", "weibo-token");
        activity.findViewById(R.id.btn_weibo_login).performClick();
        assertEquals("1960", nameOf(awaitLogin(activity)));
        // The SDK answering on the web sign-in page hands its token back, not to a toast.
        WeiboOAuthActivity page = Robolectric.buildActivity(WeiboOAuthActivity.class).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals("weibo-token", shadowOf(page).getResultIntent().getStringExtra("access_token"));
        assertEquals("1960", shadowOf(page).getResultIntent().getStringExtra("uid"));
        assertFalse("weibo-token".equals(ShadowToast.getTextOfLatestToast()));

        // The first screen finished on login, so after logging out and destroying it, a fresh
        // screen is built for the QQ button.
        ThingsApp.getApp().logout();
        screen.destroy();
        activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        System.setProperty("qq.openid", "QQ0PENID");
        System.setProperty("qq.token", "qq-token");
        activity.findViewById(R.id.btn_qq_login).performClick();
        assertEquals("QQ0PENID", nameOf(awaitLogin(activity)));
    }

    @Test
    public void failedSdkSignInsOpenTheWebPagesThatLogIn() throws Exception {
        // The SDKs fail and no Weibo app is installed: its sign-in service can't be bound.
        System.setProperty("weibo.error", "1");
        System.setProperty("qq.error", "1");
        // With the SDK failing and its service unbindable, the Weibo button falls back to the web
        // page.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.sina.weibo.remotessoservice");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        account.findViewById(R.id.btn_weibo_login).performClick();
        // The Weibo web page is started under request code 258, and the QQ page below under 259.
        Intent weibo = startedForResult(account, 258);
        WeiboOAuthActivity weiboPage = Robolectric.buildActivity(WeiboOAuthActivity.class, weibo).setup().get();
        WebView webView = (WebView) weiboPage.findViewById(R.id.content);
        assertEquals(weiboPage.getWeiboOAuthUrl(), shadowOf(webView).getLastLoadedUrl());
        // A blank name gets no redirect from the fake server, so there is no Location header and
        // authorize returns null.
        assertNull(authorize(webView, " "));
        // The callback URL for a named sign-in is intercepted by the page, which puts the token
        // data into its result intent.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, authorize(webView, "dave"));
        Intent result = shadowOf(weiboPage).getResultIntent();
        assertEquals("7776000", result.getStringExtra("expires_in"));
        shadowOf(account).receiveResult(weibo, shadowOf(weiboPage).getResultCode(), result);
        assertEquals("dave", nameOf(awaitLogin(account)));

        // Two QQ sign-ins in a row show that each web sign-in logs in as its own name, with a
        // logout and a fresh screen each time.
        for (String name : new String[] {"carol", "erin"}) {
            ThingsApp.getApp().logout();
            account = Robolectric.buildActivity(AccountActivity.class).setup().get();
            account.findViewById(R.id.btn_qq_login).performClick();
            Intent qq = startedForResult(account, 259);
            final QQOAuthActivity qqPage = Robolectric.buildActivity(QQOAuthActivity.class, qq).setup().get();
            webView = (WebView) qqPage.findViewById(R.id.content);
            assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://graph.qq.com/oauth2.0/authorize?"));
            assertNull(authorize(webView, ""));
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, authorize(webView, name));
            // The QQ page finishes only after a further server request completes, so the test
            // waits for it.
            ServerRule.idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return qqPage.isFinishing();
                }
            });
            shadowOf(account).receiveResult(qq, shadowOf(qqPage).getResultCode(), shadowOf(qqPage).getResultIntent());
            assertEquals(name, nameOf(awaitLogin(account)));
        }
    }

    @Test
    public void webSignInErrorsAndCancelsDoNotLogIn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.sina.weibo.remotessoservice");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();

        // An access_denied error ends quietly without a toast, while error_type and
        // error_description are shown joined by a colon.
        weiboResult(account, Activity.RESULT_OK, new Intent().putExtra("error", "access_denied"));
        assertNull(ShadowToast.getTextOfLatestToast());
        weiboResult(account, Activity.RESULT_OK,
                new Intent().putExtra("error_type", "expired").putExtra("error_description", "sign in again"));
        assertEquals("expired:sign in again", ShadowToast.getTextOfLatestToast());
        weiboResult(account, Activity.RESULT_CANCELED, null);
        // A cancelled page starts nothing further.
        assertNull(shadowOf(account).getNextStartedActivityForResult());
        // A result without a token opens the sign-in page again.
        weiboResult(account, Activity.RESULT_OK, new Intent().putExtra("uid", "2011"));
        assertEquals(WeiboOAuthActivity.class.getName(), startedForResult(account, 258).getComponent().getClassName());

        // A QQ token the server doesn't know: the page can't get the openid.
        Utils.openQQOAuth(account);
        Intent qq = startedForResult(account, 259);
        final QQOAuthActivity qqPage = Robolectric.buildActivity(QQOAuthActivity.class, qq).setup().get();
        WebView webView = (WebView) qqPage.findViewById(R.id.content);
        // The token arrives in the fragment after the callback; because the server cannot resolve
        // it, the page finishes with an error extra and no token.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, QQ_CALLBACK + "#access_token=FORGED");
        ServerRule.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return qqPage.isFinishing();
            }
        });
        assertEquals("获得用户ID失败", shadowOf(qqPage).getResultIntent().getStringExtra("error"));
        // Delivering that error, then a cancelled QQ page, leaves no dialog and no session, and
        // the screen stays open.
        shadowOf(account).receiveResult(qq, shadowOf(qqPage).getResultCode(), shadowOf(qqPage).getResultIntent());
        Utils.openQQOAuth(account);
        shadowOf(account).receiveResult(startedForResult(account, 259), Activity.RESULT_CANCELED, null);
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertNull(ThingsApp.getApp().getAuthenticator());
        assertFalse(account.isFinishing());
    }

    @Test
    public void exploreOpensMainWithoutLogin() {
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        activity.findViewById(R.id.explore).performClick();
        Intent main = nextStarted();
        assertEquals(MainAcitivity.class.getName(), main.getComponent().getClassName());
        // Logged out, the main screen neither finishes nor starts another activity.
        MainAcitivity screen = Robolectric.buildActivity(MainAcitivity.class, main).setup().get();
        assertFalse(screen.isFinishing());
        assertNull(nextStarted());
        assertNull(ThingsApp.getApp().getAuthenticator());
    }

    /**
     * Overwrites both fields before clicking, so each call replaces the previous input.
     */
    private static void clickLogin(Activity activity, String name, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(name);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
    }

    /**
     * Treats the screen finishing as the sign that login is done, and then returns whatever
     * session the app holds.
     */
    private static Session awaitLogin(final Activity activity) throws Exception {
        ServerRule.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        return ThingsApp.getApp().getAuthenticator();
    }

    private String nameOf(Session session) throws Exception {
        // Asks the fake server which user owns the session's token, tying the session to the
        // expected account.
        return ((JSONObject) server.call("GET", "user", session.accessToken)).getString("name");
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Pops the next start-for-result and asserts its request code, so a result can be delivered
     * under the code the screen expects.
     */
    private static Intent startedForResult(Activity activity, int requestCode) {
        ShadowActivity.IntentForResult started =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    /**
     * Opens the Weibo page as the screen would, then delivers the given result under the intent
     * and request code of that start.
     */
    private static void weiboResult(Activity account, int resultCode, Intent data) {
        Utils.openWeiboOAuth(account);
        shadowOf(account).receiveResult(startedForResult(account, 258), resultCode, data);
    }

    /** Signs a name in on the authorize page the web view loaded; gives the callback URL it leads to. */
    private String authorize(WebView webView, String name) throws Exception {
        URL page = new URL(shadowOf(webView).getLastLoadedUrl());
        // Posts to the same path on the fake server's base, keeping the page's query as the form
        // fields, as the sign-in form would.
        HttpURLConnection c = (HttpURLConnection) new URL(server.base + page.getPath()).openConnection();
        // Redirects are not followed, so the callback stays in the Location header and can be read
        // rather than loaded.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The name is appended unencoded to the original query, so a blank or empty name reaches
        // the server as it is.
        c.getOutputStream().write((page.getQuery() + "&name=" + name).getBytes("UTF-8"));
        return c.getHeaderField("Location");
    }
}
