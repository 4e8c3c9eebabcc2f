/*
 * A JUnit rule that starts a ThingsServer around each test and sets the things.server property to
 * its base URL, so OkVolley.rewrite() sends the app's requests there. After the test it clears the
 * property and stops the server. The static helpers drive Robolectric's main looper and inspect
 * the app's queue and database tasks. The instance helpers sign users up through the register
 * form, log the app in with the code that comes back, or call the API over plain HttpURLConnection
 * outside the app. The server and base fields are set in before() and are valid only while a test
 * runs.
 */
package com.galdavio.ing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galdavio.ing.database.DatabaseHelper;
import com.talderex.volley.toolbox.OkVolley;
import com.talderex.volley.toolbox.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import things.server.ThingsServer;

/**
 * Starts the server stand-in for one test and points the app at it (the things.server setting);
 * also signs users up and calls the API directly, as other users and devices would.
 */
public class ServerRule extends ExternalResource {

    public ThingsServer server;
    public String base;

    @Override
    protected void before() throws Throwable {
        server = new ThingsServer();
        base = server.start();
        // The property must be set before the test makes any request, since rewrite() reads it on
        // every call.
        System.setProperty(OkVolley.SERVER_PROPERTY, base);
        // The session and the database of an earlier test in this JVM outlive its app.
        OkVolley.getInstance().setSession(null);
        DatabaseHelper.getInstance().close();
    }

    @Override
    protected void after() {
        System.clearProperty(OkVolley.SERVER_PROPERTY);
        server.stop();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Each round advances the main looper's clock by 10 ms and also sleeps 10 ms of real time,
        // so the queue's network threads can finish and post back. About a thousand rounds fit in
        // ten seconds. The condition is checked once more after the loop, so a failure reflects
        // the last state.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue("condition not reached", condition.call());
    }

    /** Whether the app's queue holds a request whose URL contains this part. */
    public static boolean pending(String urlPart) {
        return count(urlPart) > 0;
    }

    /** How many requests in the app's queue have a URL that contains this part. */
    public static int count(final String urlPart) {
        final int[] found = new int[1];
        // cancelAll is used only to visit each request: the filter counts the matches and returns
        // false, so nothing is ever cancelled.
        OkVolley.getInstance().getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                found[0] += request.getUrl().contains(urlPart) ? 1 : 0;
                return false;
            }
        });
        return found[0];
    }

    /** Waits for the database tasks queued so far, and for those they queue in turn. */
    public static void settle() throws Exception {
        // Each round queues a task behind those already waiting and blocks until it has run. Tasks
        // queued by earlier tasks are therefore reached by a later round, and three rounds cover
        // such chains three deep.
        for (int round = 0; round < 3; round++) {
            final CountDownLatch done = new CountDownLatch(1);
            DatabaseHelper.getInstance().addTask(done::countDown);
            done.await();
        }
    }

    /** The devices the server stand-in keeps: device id to user id, 0 for an anonymous one. */
    @SuppressWarnings("unchecked")
    public Map<String, Long> devices() throws Exception {
        // Reads the server's private devices field by reflection, so renaming that field fails
        // here only at run time.
        Field devices = ThingsServer.class.getDeclaredField("devices");
        devices.setAccessible(true);
        return (Map<String, Long>) devices.get(server);
    }

    /** Posts the register page's form as its web view would; gives the login code it hands back. */
    public String register(String name, String password) throws Exception {
        // Redirects are turned off in open(), so the 302 and its Location can be checked. That
        // location must have the host activated and carries login_code as a query parameter.
        HttpURLConnection c = open("POST", "/accounts/register", null);
        c.getOutputStream().write(form("schema", "doubanthings", "name", name, "password", password));
        assertEquals(302, c.getResponseCode());
        Uri location = Uri.parse(c.getHeaderField("Location"));
        assertEquals("activated", location.getHost());
        return location.getQueryParameter("login_code");
    }

    /** Signs a new user up and logs the app in as that user, through the app's own login. */
    public Session logIn(String name) throws Exception {
        // One-element arrays let the anonymous listeners hand their result back to this method.
        // Volley delivers to them on the main looper, which idleUntil drives.
        final Session[] session = new Session[1];
        final VolleyError[] error = new VolleyError[1];
        OkVolley.getInstance().getRequestQueue().add(OkVolley.getInstance().getLoginRequest()
                .loginWithCode(register(name, "pw"), new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session response) {
                        session[0] = response;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        error[0] = e;
                    }
                }));
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return session[0] != null || error[0] != null;
            }
        });
        // Handing the session to ThingsApp.login is what makes the app signed in; the request
        // above only fetched the session.
        ThingsApp.getApp().login(session[0]);
        return session[0];
    }

    /** A token for a new user, who stays outside the app. */
    public String token(String name) throws Exception {
        // Goes straight to the server with HttpURLConnection, so the app's queue and session are
        // left untouched.
        HttpURLConnection c = open("POST", "/api/account/login", null);
        c.getOutputStream().write(form("login_code", register(name, "pw")));
        return new JSONObject(read(c)).getString("access_token");
    }

    /** Calls the API directly with a form body (POST, PUT) or query (GET, DELETE); gives its JSON. */
    public Object call(String method, String path, String token, String... nameValues) throws Exception {
        // A GET with no pairs still gets a bare ?, so call("GET", "user", token) requests
        // /api/user?. The reply is trimmed and parsed as an array if it starts with [, otherwise
        // as an object, so a reply that is not JSON throws.
        boolean body = method.equals("POST") || method.equals("PUT");
        String query = body ? "" : "?" + new String(form(nameValues), StandardCharsets.UTF_8);
        HttpURLConnection c = open(method, "/api/" + path + query, token);
        if (body) {
            c.getOutputStream().write(form(nameValues));
        }
        String json = read(c).trim();
        return json.startsWith("[") ? new JSONArray(json) : new JSONObject(json);
    }

    private HttpURLConnection open(String method, String path, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (method.equals("POST") || method.equals("PUT")) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        }
        return c;
    }

    private static byte[] form(String... nameValues) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Names go out as given, values are URL-encoded, and pairs are joined by &. For example
        // ("a", "x y", "b", "1") gives a=x+y&b=1. A trailing name with no value is dropped by the
        // i + 1 < length test.
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            sb.append(i == 0 ? "" : "&").append(nameValues[i]).append('=')
                    .append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String read(HttpURLConnection c) throws Exception {
        // A status of 400 or above reads the error stream, so API error bodies come back as text
        // instead of as an IOException from getInputStream.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
