/*
 * A process-wide holder, reached through getInstance(), for the request queue, the default
 * headers, the login request builder and the current session. newRequestQueue() builds a queue
 * whose HTTP stack passes every URL through rewrite(). The first queue built for an application
 * context is kept, together with a User-Agent header made from that app's package name and
 * version. getRequestQueue() and newRequestQueue() use the same instance lock, while the session
 * lives in a volatile field that is read and written without that lock.
 */
package com.talderex.volley.toolbox;

import android.content.Context;
import android.content.pm.PackageManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the app's request queue, the default headers, the login request and the logged-in
 * session. Every request of its queues goes to its URL as written, except that the system
 * property things.server (e.g. http://127.0.0.1:8080), when set, replaces the scheme, host and
 * port of the hosts the app names, keeping path and query.
 */
public class OkVolley {

    public static final String SERVER_PROPERTY = "things.server";

    private static final List<String> SERVER_HOSTS = Arrays.asList("api.things.example",
            "accounts.example", "graph.qq.com", "open.weibo.cn");

    private static final OkVolley sInstance = new OkVolley();

    private final Map<String, String> mDefaultHeaders = new HashMap<String, String>();
    private final LoginRequest mLoginRequest = new LoginRequest();
    private RequestQueue mRequestQueue;
    private Context mContext;
    /**
     * The field is volatile so that a session set on one thread is seen by readers on other
     * threads.
     */
    private volatile Session mSession;

    public static OkVolley getInstance() {
        return sInstance;
    }

    /**
     * A new started queue. The first one made for an application becomes getRequestQueue().
     */
    public static RequestQueue newRequestQueue(Context context) {
        Context app = context.getApplicationContext();
        RequestQueue queue = Volley.newRequestQueue(app, new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                return rewrite(originalUrl);
            }
        }));
        // The queue is built before the lock is taken. When a queue is already kept for this same
        // app, the new queue is returned to the caller but is not stored.
        synchronized (sInstance) {
            if (sInstance.mRequestQueue == null || sInstance.mContext != app) {
                // A different application context stops the kept queue and replaces it. If the
                // package can't be found, the header ends in a bare slash, as in name/.
                if (sInstance.mRequestQueue != null) {
                    sInstance.mRequestQueue.stop();
                }
                sInstance.mRequestQueue = queue;
                sInstance.mContext = app;
                String version = "";
                try {
                    version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    // no version
                }
                sInstance.mDefaultHeaders.put("User-Agent", app.getPackageName() + "/" + version);
            }
        }
        return queue;
    }

    static String rewrite(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        int start = url == null ? -1 : url.indexOf("://");
        if (server == null || server.length() == 0 || start < 0) {
            return url;
        }
        // end walks from just past :// to the first /, ? or #, so url.substring(start + 3, end) is
        // the whole authority.
        int end = start + 3;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        String host = url.substring(start + 3, end);
        // Drops any user info up to the last @ and then any port, so u@H:8443 becomes H. The match
        // against the host list ignores case.
        host = host.substring(host.lastIndexOf('@') + 1);
        if (host.indexOf(':') >= 0) {
            host = host.substring(0, host.indexOf(':'));
        }
        if (!SERVER_HOSTS.contains(host.toLowerCase())) {
            return url;
        }
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        // Only scheme, host and port change. With the property S/ and a listed host, a URL whose
        // path and query are /api/x?y=1 becomes S/api/x?y=1, because the trailing slash of S was
        // cut above and is not doubled.
        return server + url.substring(end);
    }

    public synchronized RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public Map<String, String> getDefaultHeaders() {
        return mDefaultHeaders;
    }

    public LoginRequest getLoginRequest() {
        return mLoginRequest;
    }

    /**
     * The session whose token auth() requests send; null drops it.
     */
    public void setSession(Session session) {
        mSession = session;
    }

    public Session getSession() {
        return mSession;
    }
}
