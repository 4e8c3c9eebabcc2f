/*
 * Adds builders to Volley's Request that collect query pairs, form fields, headers and multipart
 * parts in fields. Volley reads them back through getUrl, getHeaders, getParams,
 * getBodyContentType and getBody when it sends the request. Once any part is added, the body is
 * the multipart buffer and the form fields are no longer sent. Subclasses parse the response, and
 * deliverResponse passes the result to the listener set with setReseponseListener.
 */
package com.talderex.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.talderex.volley.toolbox.OkVolley;
import com.talderex.volley.toolbox.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A Volley request built in chained calls: query parameters, a form or a multipart body,
 * headers, and auth() for the logged-in session's token. The parsed response goes to the
 * listener.
 */
public abstract class OkRequest<T> extends Request<T> {

    /**
     * A null listener means the parsed response is dropped.
     */
    private Listener<T> mListener;
    private Session mAuth;
    private final Map<String, String> mHeaders = new HashMap<String, String>();
    /**
     * The LinkedHashMap keeps the form fields in insertion order in the encoded body; a repeated
     * key keeps its first position and takes the last value.
     */
    private final Map<String, String> mForm = new LinkedHashMap<String, String>();
    /**
     * Encoded pairs joined by "&", added to the URL by getUrl.
     */
    private final StringBuilder mQuery = new StringBuilder();
    /**
     * Null until the first part. The boundary is chosen then and used for every part and for the
     * closing line.
     */
    private ByteArrayOutputStream mParts;
    private String mBoundary;

    public OkRequest(int method, String url, ErrorListener errorListener) {
        super(method, url, errorListener);
    }

    public OkRequest<T> setReseponseListener(Listener<T> listener) {
        mListener = listener;
        return this;
    }

    /**
     * Sends the access token of the session held now, so a request made before a sign-out still
     * goes as its user.
     */
    public OkRequest<T> auth() {
        mAuth = OkVolley.getInstance().getSession();
        return this;
    }

    public OkRequest<T> form(Map<String, String> form) {
        mForm.putAll(form);
        return this;
    }

    public OkRequest<T> form(String key, String value) {
        mForm.put(key, value);
        return this;
    }

    /**
     * Adds a query parameter to the URL.
     */
    public OkRequest<T> param(String key, String value) {
        // Key and value are URL-encoded, so param("q", "a b") then param("n", "1") builds
        // "q=a+b&n=1".
        mQuery.append(mQuery.length() == 0 ? "" : "&").append(encode(key)).append('=')
                .append(encode(value));
        return this;
    }

    /**
     * Adds the key once for each value.
     */
    public OkRequest<T> param(String key, String[] values) {
        // param("id", {"1", "2"}) appends "id=1&id=2".
        for (String value : values) {
            param(key, value);
        }
        return this;
    }

    public OkRequest<T> header(String key, String value) {
        mHeaders.put(key, value);
        return this;
    }

    public OkRequest<T> headers(Map<String, String> headers) {
        if (headers != null) {
            mHeaders.putAll(headers);
        }
        return this;
    }

    public OkRequest<T> part(String name, String value) throws IOException {
        startPart(name, null, "text/plain; charset=UTF-8");
        mParts.write(value.getBytes("UTF-8"));
        // Every part ends with CRLF before the next boundary line.
        mParts.write("\r\n".getBytes("UTF-8"));
        return this;
    }

    public OkRequest<T> part(String name, Integer value) throws IOException {
        return part(name, String.valueOf(value));
    }

    public OkRequest<T> part(String name, String filename, String type, File file)
            throws IOException {
        startPart(name, filename, type);
        // The file is copied into memory now, so later changes to the file do not reach the
        // request; finally closes the stream even if a read fails.
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the file, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                mParts.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        mParts.write("\r\n".getBytes("UTF-8"));
        return this;
    }

    private void startPart(String name, String filename, String type) throws IOException {
        if (mParts == null) {
            mParts = new ByteArrayOutputStream();
            mBoundary = UUID.randomUUID().toString();
        }
        // Each part header is "--" and the boundary, then Content-Disposition with the name and an
        // optional filename, then Content-Type, then a blank line before the data.
        StringBuilder sb = new StringBuilder("--").append(mBoundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(name).append('"');
        if (filename != null) {
            sb.append("; filename=\"").append(filename).append('"');
        }
        sb.append("\r\nContent-Type: ").append(type).append("\r\n\r\n");
        mParts.write(sb.toString().getBytes("UTF-8"));
    }

    @Override
    public String getUrl() {
        String url = super.getUrl();
        if (url == null || mQuery.length() == 0) {
            return url;
        }
        // "?" starts a query and "&" extends one, so "/a?b=1" with "c=2" becomes "/a?b=1&c=2".
        return url + (url.indexOf('?') < 0 ? '?' : '&') + mQuery;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Works on a copy so the token never enters mHeaders. When a token is present it replaces
        // any Authorization header set through header().
        Map<String, String> headers = new HashMap<String, String>(mHeaders);
        if (mAuth != null && mAuth.accessToken != null) {
            headers.put("Authorization", "Bearer " + mAuth.accessToken);
        }
        return headers;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mForm;
    }

    @Override
    public String getBodyContentType() {
        if (mParts != null) {
            // This boundary must match the one written in every part and in the closing line.
            return "multipart/form-data; boundary=" + mBoundary;
        }
        return super.getBodyContentType();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (mParts == null) {
            return super.getBody();
        }
        // 64 spare bytes cover the closing line, which is 42 bytes: two dashes, 36 for the UUID,
        // two dashes and CRLF.
        ByteArrayOutputStream body = new ByteArrayOutputStream(mParts.size() + 64);
        try {
            mParts.writeTo(body);
            // The closing delimiter goes into the copy only, so mParts stays open for more parts
            // and repeated calls return the same body.
            body.write(("--" + mBoundary + "--\r\n").getBytes("UTF-8"));
        } catch (IOException e) {
            // In-memory streams and UTF-8 are not expected to fail, so any IOException is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        return body.toByteArray();
    }

    @Override
    protected void deliverResponse(T response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    private static String encode(String value) {
        try {
            // Java always supports UTF-8, so the catch should not run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
