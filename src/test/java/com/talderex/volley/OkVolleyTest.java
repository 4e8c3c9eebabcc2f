/*
 * Runs OkVolley requests end to end against the server of ServerRule. Each test adds requests to
 * the RequestQueue that OkVolley gives and waits with ServerRule.idleUntil until a Result has an
 * answer. The tests cover login and Session tokens, API error codes, multipart upload, and image
 * loading into OkNetworkImageView. Call turns a path under API into an ApiRequest whose JSON
 * answer lands in its own Result, and api builds one. Of the two send overloads, the one-argument
 * form serves api requests and casts back to Call to find that Result; the two-argument form
 * serves any other request.
 */
package com.talderex.volley;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galdavio.ing.ServerRule;
import com.talderex.volley.toolbox.ApiError;
import com.talderex.volley.toolbox.ApiRequest;
import com.talderex.volley.toolbox.OkVolley;
import com.talderex.volley.toolbox.Session;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.Callable;


@RunWith(RobolectricTestRunner.class)
public class OkVolleyTest {

    /**
     * Prefix of every Call URL; paths such as user or thing are appended with no separator, so it
     * must keep its trailing slash.
     */
    private static final String API = "https://api.things.example/api/";

    @Rule
    public final ServerRule server = new ServerRule();

    private RequestQueue queue;

    /**
     * Serves as both listeners of one request: whichever one fires records the outcome and sets
     * done, the flag that send waits on.
     */
    static class Result<T> implements Response.Listener<T>, Response.ErrorListener {
        T value;
        VolleyError error;
        boolean done;

        @Override
        public void onResponse(T response) {
            value = response;
            done = true;
        }

        @Override
        public void onErrorResponse(VolleyError e) {
            error = e;
            done = true;
        }
    }

    @Before
    public void setUp() {
        // All tests add their requests to the queue that OkVolley.getInstance gives.
        queue = OkVolley.getInstance().getRequestQueue();
    }

    @Test
    public void loginGivesSessionWhoseTokenAuthSends() throws Exception {
        server.register("ann", "secret");
        // With no Session set yet, the authenticated user request is expected to fail as ApiError
        // 103.
        Result<JSONObject> anonymous = send(api(Method.GET, "user").auth());
        assertEquals(103, ((ApiError) anonymous.error).code);

        Result<Session> login = new Result<Session>();
        // One Result serves as both listeners of the login request and is also passed to send, so
        // send waits on the Result that login fills.
        send(OkVolley.getInstance().getLoginRequest().login("ann", "secret", login, login), login);
        // After this, auth() requests are expected to carry this Session, so the user request
        // below answers as ann.
        OkVolley.getInstance().setSession(login.value);

        JSONObject me = send(api(Method.GET, "user").auth()).value;
        assertEquals("ann", me.getString("name"));
        // The id in the user answer must equal the userId held by the Session from login.
        assertEquals(me.getLong("id"), login.value.userId);
    }

    @Test
    public void wrongPasswordGivesApiError120() throws Exception {
        server.register("ben", "secret");
        Result<Session> login = new Result<Session>();
        send(OkVolley.getInstance().getLoginRequest().login("ben", "guess", login, login), login);
        assertEquals(120, ((ApiError) login.error).code);
    }

    @Test
    public void loginWithCodeFromRegisterPage() throws Exception {
        // register returns a code that loginWithCode exchanges for a Session without a password.
        String code = server.register("cai", "secret");
        Result<Session> login = new Result<Session>();
        send(OkVolley.getInstance().getLoginRequest().loginWithCode(code, login, login), login);
        OkVolley.getInstance().setSession(login.value);
        assertEquals("cai", send(api(Method.GET, "user").auth()).value.getString("name"));
    }

    @Test
    public void multipartFilePartArrivesWhole() throws Exception {
        server.logIn("dan");
        int thingId = send(api(Method.POST, "thing").auth().form("title", "猫")).value.getInt("id");
        byte[] data = new byte[20000];
        // The fixed seed gives the same 20000 pseudo-random bytes on every run, so the upload can
        // be compared byte for byte.
        new Random(7).nextBytes(data);
        File file = File.createTempFile("upload", ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();

        OkRequest<JSONObject> post = api(Method.POST, "things/" + thingId + "/group_chat").auth()
                .part("content", "你好").part("image", "image.jpg", "image/jpeg", file);
        // Sets the Content-Type header from the request's own body content type, so the header
        // matches the multipart body built from the two parts.
        post.header("Content-Type", post.getBodyContentType());
        JSONObject first = send(post).value.getJSONObject("first_message");
        assertEquals("你好", first.getString("content"));
        // The large image URL of the first message is downloaded and must equal the uploaded bytes
        // exactly, so the file part arrived neither cut nor altered.
        assertArrayEquals(data, fetch(first.getJSONArray("images").getJSONObject(0).getString("large")));
    }

    @Test
    public void networkImageViewShowsServedImage() throws Exception {
        server.logIn("eve");
        JSONObject avatar = send(api(Method.GET, "user").auth()).value.getJSONArray("images").getJSONObject(0);
        OkNetworkImageView view = new OkNetworkImageView(RuntimeEnvironment.getApplication());
        view.setImageUrl(avatar.getString("medium"), new OkImageLoader(queue));
        final OkNetworkImageView shown = view;
        // The image loads asynchronously, so the test waits until the view has a drawable.
        ServerRule.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown.getDrawable() != null;
            }
        });
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertTrue(avatar.getInt("width") > 0);
        // The decoded bitmap must be exactly as wide as the width the server reports for the
        // image, and that width must be positive.
        assertEquals(avatar.getInt("width"), bitmap.getWidth());
    }

    /**
     * Reads the whole body at url through java.net.URL, outside Volley, in 4096-byte chunks until
     * read reports the end of the stream.
     */
    private static byte[] fetch(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** An API request whose answer is a JSON object, kept in its own Result. */
    static class Call extends ApiRequest<JSONObject> {
        final Result<JSONObject> result;

        Call(String path, int method, Result<JSONObject> result) {
            // The same Result is both success and error listener, so any outcome fills it.
            super(method, API + path, result, result);
            this.result = result;
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                // Decodes the body as UTF-8 JSON. The null cache entry keeps Volley from storing
                // this answer in its cache.
                return Response.success(new JSONObject(new String(response.data, StandardCharsets.UTF_8)), null);
            } catch (JSONException e) {
                // A body that is not JSON becomes a ParseError and reaches onErrorResponse, which
                // fills result.error.
                return Response.error(new ParseError(e));
            }
        }
    }

    /**
     * Returns a Call typed as OkRequest, so calls such as auth, form and part can be chained on
     * it; the Call holds the Result that send later looks up.
     */
    private static OkRequest<JSONObject> api(int method, String path) {
        return new Call(path, method, new Result<JSONObject>());
    }

    private Result<JSONObject> send(OkRequest<JSONObject> request) throws Exception {
        // Only requests built by api work here. The cast recovers the Result that Call created,
        // and any other request fails with ClassCastException.
        return send(request, ((Call) request).result);
    }

    private <T> Result<T> send(com.android.volley.Request<T> request, final Result<T> result) throws Exception {
        // Adding the request to the queue starts it; the wait happens in idleUntil below.
        queue.add(request);
        // Waits, through ServerRule.idleUntil, until either listener has set done.
        ServerRule.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result.done;
            }
        });
        // A success must carry a value, so a null answer fails here rather than as a
        // NullPointerException later in the test.
        if (result.error == null) {
            assertNotNull(result.value);
        }
        return result;
    }
}
