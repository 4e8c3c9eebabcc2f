/*
 * Builds the app's HTTP API requests and turns their UTF-8 JSON replies into model objects. Each
 * public static factory creates an anonymous ApiRequest with a URL, an HTTP verb and its form
 * fields, query params or multipart parts, and overrides parseNetworkResponse to call one of the
 * shared private parsers at the bottom. Parse failures are logged and produce a null value or an
 * empty or partial list, wrapped in Response.success, instead of an error. Image uploads compress
 * the picture through getImageFile before sending, and parseNetworkResponse deletes the temporary
 * copy. Two nested error listeners log the user out on an invalid access token and, for an
 * activity, close its dialog and show an alert.
 */
package com.galdavio.ing.utils;

import android.app.Activity;
import android.location.Location;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.talderex.artery.utils.NetworkUtils;
import com.talderex.volley.OkRequest;
import com.talderex.volley.toolbox.ApiError;
import com.talderex.volley.toolbox.ApiRequest;
import com.talderex.volley.toolbox.OkVolley;
import com.talderex.volley.toolbox.Session;
import com.j256.ormlite.misc.TransactionManager;
import com.galdavio.ing.BaseActivity;
import com.galdavio.ing.ThingsApp;
import com.galdavio.ing.database.DatabaseHelper;
import com.galdavio.ing.model.Chat;
import com.galdavio.ing.model.Message;
import com.galdavio.ing.model.Thing;
import com.galdavio.ing.model.User;
import com.galdavio.ing.model.Whisper;
import com.galdavio.ing.network.NetworkError;
import com.galdavio.ing.network.NetworkErrorHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import natalya.log.NLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static factories and helpers with no instance state. Requests reach shared app state
 * only through ThingsApp, PreferenceUtils, BitmapUtils and DatabaseHelper, so each factory call
 * builds an independent request that the caller must still queue.
 */
public class RequestUtils {

    /**
     * Log tag for every NLog call here, including those made inside the anonymous requests and the
     * nested listeners.
     */
    public static final String TAG = RequestUtils.class.getSimpleName();
    /**
     * Because this constant is true, the location block in the group chat and message builders
     * always runs, and an available last known location replaces whatever lng/lat the caller
     * passed.
     */
    private static final boolean WITH_LOCATION = true;

    /**
     * Posts an OAuth login as a form with reg_type, open_id and access_token. It needs no auth()
     * call, unlike most factories here, and it yields a Session built from the reply.
     */
    public static OkRequest<Session> loginOAuthRequest(String type,
            String openId, String accessToken, Listener<Session> listener, ErrorListener errorListener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("reg_type", type);
        params.put("open_id", openId);
        params.put("access_token", accessToken);

        // form(params) returns the request itself, so the anonymous subclass can be configured and
        // returned in one expression.
        return new ApiRequest<Session>(Method.POST, "https://api.things.example/api/account/login", listener,
                errorListener) {

            @Override
            protected Response<Session> parseNetworkResponse(
                    NetworkResponse response) {
                // If the body is not valid JSON, ret stays null and the listener receives a null
                // Session, because the exceptions below are only logged.
                Session ret = null;
                try {
                    JSONObject jObj = new JSONObject(new String(response.data,
                            "utf-8"));
                    ret = new Session(jObj);
                    // optString gives an empty string when openid_user_avatar is missing, so an
                    // empty avatar is then stored under the session's userId.
                    String openIdAvatar = jObj.optString("openid_user_avatar");
                    PreferenceUtils.setOpenIdAvatar(ret.userId, openIdAvatar);
                } catch (JSONException e) {
                    NLog.e(TAG, e);
                } catch (UnsupportedEncodingException e) {
                    NLog.e(TAG, e);
                }
                // The null second argument is Volley's cache entry, so nothing from this response
                // is cached; every parser in this file returns results the same way.
                return Response.success(ret, null);
            }
        }.form(params);
    }

    /**
     * Registers the device id as a form field on one of two endpoints, chosen by whether the app
     * currently has an authenticator.
     */
    public static OkRequest<Void> registerDevice(String deviceId,
            Listener<Void> listener,
            ErrorListener errorListener) {
        String url = "";
        // With an authenticator the device endpoint is used; without one (not logged in) the
        // anonymous_device endpoint is used. auth() is chained in both cases.
        if (ThingsApp.getApp().getAuthenticator() != null) {
            url = "https://api.things.example/api/device";
        } else {
            url = "https://api.things.example/api/anonymous_device";
        }

        return new ApiRequest<Void>(Method.POST, url, listener,
                errorListener) {

            @Override
            protected Response<Void> parseNetworkResponse(
                    NetworkResponse response) {
                // The reply body is ignored; the listener gets null, so only the call to
                // onResponse signals success.
                return Response.success(null, null);
            }

        }.auth().form("device_id", deviceId);
    }

    /**
     * Deletes the device by putting its id into the URL path through %1$s. The id is not encoded,
     * so it must already be valid as a path segment.
     */
    public static OkRequest<Void> unregisterDevice(String deviceId,
            Listener<Void> listener,
            ErrorListener errorListener) {
        String url = String.format("https://api.things.example/api/devices/%1$s", deviceId);

        return new ApiRequest<Void>(Method.DELETE, url, listener, errorListener) {

            @Override
            protected Response<Void> parseNetworkResponse(
                    NetworkResponse response) {
                return Response.success(null, null);
            }

        }.auth();
    }

    /**
     * Fetches the signed-in user's profile and parses it with parseUser.
     */
    public static OkRequest<User> myInfoRequest(
            Listener<User> listener, ErrorListener errorListener) {
        String url = "https://api.things.example/api/user";

        return new ApiRequest<User>(Method.GET, url, listener, errorListener) {

            @Override
            protected Response<User> parseNetworkResponse(
                    NetworkResponse response) {
                return parseUser(response);
            }
        }.auth();
    }

    /**
     * Sends a multipart PUT that updates the profile. Only the fields the caller supplies are
     * included: a non-empty name, an avatar image and a non-null gender.
     */
    public static OkRequest<User> updateMyInfoRequest(String name, final Uri avatar, Integer gender,
            Listener<User> listener,
            ErrorListener errorListener) {
        String url = "https://api.things.example/api/user";

        OkRequest<User> request = new ApiRequest<User>(Method.PUT, url, listener, errorListener) {

            @Override
            protected Response<User> parseNetworkResponse(
                    NetworkResponse response) {
                // By the time a reply is parsed the upload has finished, so the temporary
                // compressed avatar is no longer needed and is removed here.
                File file = getTempImageFile(avatar);
                if (file != null && file.exists()) {
                    file.delete();
                }
                return parseUser(response);
            }
        }.auth();

        // An IOException while adding parts is logged, and the request is still returned with
        // whatever parts were added before the failure.
        try {
            if (StringUtils.isNotEmpty(name)) {
                request.part("name", name);
            }
            if (avatar != null) {
                // getImageFile returns null when compression fails; the avatar part is then
                // silently left out and the other fields are still sent.
                File file = getImageFile(avatar);
                if (file != null) {
                    request.part("avatar", "image.jpg", "image/jpeg", file);
                }
            }
            if (gender != null) {
                request.part("gender", gender);
            }
        } catch (IOException e) {
            NLog.e(TAG, e);
        }
        return request;
    }

    /**
     * Loads any user by numeric id; %1$d formats the long id into the path, e.g. 42 gives
     * .../users/42.
     */
    public static OkRequest<User> userRequest(long userId, Listener<User> listener,
            ErrorListener errorListener) {
        String url = String.format("https://api.things.example/api/users/%1$d", userId);

        return new ApiRequest<User>(Method.GET, url, listener, errorListener) {

            @Override
            protected Response<User> parseNetworkResponse(
                    NetworkResponse response) {
                return parseUser(response);
            }
        }.auth();
    }

    /**
     * Marks a user as inappropriate or clears that mark on the same URL; the verb carries the
     * choice.
     */
    public static OkRequest<Boolean> blockUserRequest(long userId, boolean block,
            Listener<Boolean> listener,
            ErrorListener errorListener) {
        String url = String.format("https://api.things.example/api/inappropriate_user/%1$d", userId);
        int method;
        // block=false gives DELETE to remove the mark; block=true gives POST to add it.
        if (!block) {
            method = Method.DELETE;
        } else {
            method = Method.POST;
        }

        return new ApiRequest<Boolean>(method, url, listener, errorListener) {

            @Override
            protected Response<Boolean> parseNetworkResponse(
                    NetworkResponse response) {
                boolean ret = false;
                try {
                    JSONObject jObj = new JSONObject(new String(response.data,
                            Charset.forName("utf-8")));
                    // The result is true only when the reply has success equal to 1. A missing key
                    // defaults to 0, which gives false, and so does a body that fails to parse.
                    ret = jObj.optInt("success", 0) == 1;

                } catch (JSONException e) {
                    NLog.e(TAG, e);
                }
                return Response.success(ret, null);
            }
        }.auth();
    }

    /**
     * Fetches one thing by id and parses it with parseThing.
     */
    public static OkRequest<Thing> thingRequest(int thingId,
            Listener<Thing> listener,
            ErrorListener errorListener) {
        String url = String.format("https://api.things.example/api/things/%1$d", thingId);

        return new ApiRequest<Thing>(Method.GET, url, listener, errorListener) {

            @Override
            protected Response<Thing> parseNetworkResponse(
                    NetworkResponse response) {
                return parseThing(response);
            }
        }.auth();
    }

    /**
     * Adds the thing to the user's marked list (POST) or removes it (DELETE). In both cases the
     * updated thing is parsed from the reply.
     */
    public static OkRequest<Thing> markThingRequest(int thingId, boolean isMark,
            Listener<Thing> listener,
            ErrorListener errorListener) {
        String url = String
                .format("https://api.things.example/api/user/thing/%1$d", thingId);

        int method;
        if (!isMark) {
            method = Method.DELETE;
        } else {
            method = Method.POST;
        }

        return new ApiRequest<Thing>(method, url, listener, errorListener) {

            @Override
            protected Response<Thing> parseNetworkResponse(
                    NetworkResponse response) {
                return parseThing(response);
            }
        }.auth();
    }

    /**
     * Lists the things a given user has marked; the reply is a bare JSON array handled by
     * parseThingList.
     */
    public static OkRequest<List<Thing>> markedThingRequest(long userId,
            Listener<List<Thing>> listener,
            ErrorListener errorListener) {
        String url = String.format("https://api.things.example/api/users/%1$d/things", userId);

        return new ApiRequest<List<Thing>>(Method.GET, url, listener, errorListener) {

            @Override
            protected Response<List<Thing>> parseNetworkResponse(
                    NetworkResponse response) {
                return parseThingList(response);
            }
        }.auth();
    }

    /**
     * Fetches the hot things list; it takes no paging parameters, unlike activeThingRequest.
     */
    public static OkRequest<List<Thing>> hotThingRequest(
            Listener<List<Thing>> listener,
            ErrorListener errorListener) {
        String url = "https://api.things.example/api/things/hot_things";

        return new ApiRequest<List<Thing>>(Method.GET, url, listener, errorListener) {

            @Override
            protected Response<List<Thing>> parseNetworkResponse(
                    NetworkResponse response) {
                return parseThingList(response);
            }
        }.auth();
    }

    /**
     * Fetches a page of active things; from and count are sent as string query params, e.g.
     * from=20, count=10 for the third page of ten.
     */
    public static OkRequest<List<Thing>> activeThingRequest(int from, int count,
            Listener<List<Thing>> listener,
            ErrorListener errorListener) {
        String url = "https://api.things.example/api/things/active_things";
        NLog.d(TAG, "get activeThingRequest");
        return new ApiRequest<List<Thing>>(Method.GET, url, listener, errorListener) {

            @Override
            protected Response<List<Thing>> parseNetworkResponse(
                    NetworkResponse response) {
                NLog.d(TAG, "start to parseNetworkResponse");
                return parseThingList(response);
            }
        }.auth().param("from", String.valueOf(from))
                .param("count", String.valueOf(count));
    }

    /**
     * Creates a thing from a title sent as a single form field and parses the created thing from
     * the reply.
     */
    public static OkRequest<Thing> createThingRequest(String title,
            Listener<Thing> listener,
            ErrorListener errorListener) {
        String url = "https://api.things.example/api/thing";

        return new ApiRequest<Thing>(Method.POST, url, listener, errorListener) {

            @Override
            protected Response<Thing> parseNetworkResponse(
                    NetworkResponse response) {
                return parseThing(response);
            }
        }.auth().form("title", title);
    }

    /**
     * Searches things by the q text, paged only by from. Unlike parseThingList, the reply here is
     * an object that wraps the array.
     */
    public static OkRequest<List<Thing>> searchThingRequest(String search,
            int from,
            Listener<List<Thing>> listener, ErrorListener errorListener) {
        String url = "https://api.things.example/api/search/thing";

        return new ApiRequest<List<Thing>>(Method.GET, url, listener, errorListener) {

            @Override
            protected Response<List<Thing>> parseNetworkResponse(
                    NetworkResponse response) {
                List<Thing> ret = new ArrayList<Thing>();
                try {
                    JSONObject jObj = new JSONObject(new String(response.data,
                            "utf-8"));
                    // The things array is read from the wrapper object. Each element is serialized
                    // back to a string for Thing.of, and elements that yield null are dropped.
                    JSONArray jArray = jObj.optJSONArray("things");
                    int length = jArray.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject jThing = jArray.optJSONObject(i);

                        Thing thing = Thing.of(jThing.toString());
                        if (thing != null) {
                            ret.add(thing);
                        }
                    }
                } catch (JSONException e) {
                    NLog.e(TAG, e);
                } catch (UnsupportedEncodingException e) {
                    NLog.e(TAG, e);
                }
                return Response.success(ret, null);
            }
        }.auth().param("q", search).param("from", String.valueOf(from));
    }

    /**
     * Reads whether the thing is marked. It uses the same URL as markThingRequest but with GET,
     * and maps marked==1 to true and anything else to false.
     */
    public static OkRequest<Boolean> markStateRequest(int thingId,
            Listener<Boolean> listener, ErrorListener errorListener) {
        String url = String.format("https://api.things.example/api/user/thing/%1$d", thingId);

        return new ApiRequest<Boolean>(Method.GET, url, listener, errorListener) {

            @Override
            protected Response<Boolean> parseNetworkResponse(
                    NetworkResponse response) {
                boolean ret = false;
                try {
                    JSONObject jObj = new JSONObject(new String(response.data,
                            Charset.forName("utf-8")));
                    ret = jObj.optInt("marked", 0) == 1;
                } catch (JSONException e) {
                    NLog.e(TAG, e);
                }
                return Response.success(ret, null);
            }
        }.auth();
    }

    /**
     * Posts a new group chat under a thing as a multipart request with an optional image, optional
     * content and location. It has a long timeout and no retries, probably to suit image uploads.
     */
    public static OkRequest<Chat> createGroupChatRequest(int thingId, String content,
            final Uri imagePath, String lng, String lat, Listener<Chat> listener,
            ErrorListener errorListener) {
        String url = String.format("https://api.things.example/api/things/%1$d/group_chat", thingId);

        ApiRequest<Chat> request = new ApiRequest<Chat>(Method.POST, url, listener, errorListener) {

            @Override
            protected Response<Chat> parseNetworkResponse(
                    NetworkResponse response) {
                // The compressed upload copy is deleted once the reply arrives, then the body is
                // handed to Chat.of.
                File file = getTempImageFile(imagePath);
                if (file != null && file.exists()) {
                    file.delete();
                }
                return Response.success(Chat.of(new String(response.data,
                        Charset.forName("utf-8"))), null);
            }

        };
        // All parts are added before the headers below are set, so the Content-Type read later
        // comes from the finished request.
        try {
            if (imagePath != null) {
                File file = getImageFile(imagePath);
                if (file != null) {
                    request.part("image", "image.jpg", "image/jpeg", file);
                }
            }
            if (StringUtils.isNotEmpty(content)) {
                request.part("content", content);
            }
            // A known device location wins over the passed lng/lat. For example, arguments
            // "1.0"/"2.0" are replaced by the device's coordinates when lastKnownLocation is set,
            // and are used as given only when it is null.
            if (WITH_LOCATION) {
                Location location = ThingsApp.getApp().lastKnownLocation;
                if (location != null) {
                    lng = String.valueOf(location.getLongitude());
                    lat = String.valueOf(location.getLatitude());
                }
            }
            // Each coordinate is sent only when non-null, so with no location and null arguments
            // the post goes out without lng/lat.
            if (lng != null) {
                request.part("lng", lng);
            }
            if (lat != null) {
                request.part("lat", lat);
            }
        } catch (

        IOException e)

        {
            NLog.e(TAG, e);
        }
        // auth() is called as a separate statement because request is kept as ApiRequest so that
        // part() could be called on it above.
        request.auth();
        // 120000 ms timeout, 0 retries, backoff multiplier 2; with zero retries the multiplier
        // never takes effect, so a timeout fails the request at once.
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 0,
                2f));
        // The body's content type is copied into an explicit Content-Type header, and then the
        // OkVolley default headers are added.
        request.header("Content-Type", request.getBodyContentType());
        request.headers(OkVolley.getInstance().getDefaultHeaders());

        return request;
    }

    /**
     * Pages through a thing's group chats with from/count query params; the bare array reply goes
     * to parseGroupChats.
     */
    public static OkRequest<List<Chat>> getGroupChatRequest(int thingId, int from, int count,
            Listener<List<Chat>> listener,
            ErrorListener errorListener) {
        String url = String.format("https://api.things.example/api/things/%1$d/group_chats", thingId);

        OkRequest<List<Chat>> request = new ApiRequest<List<Chat>>(Method.GET, url, listener,
                errorListener) {

            @Override
            protected Response<List<Chat>> parseNetworkResponse(
                    final NetworkResponse response) {
                return parseGroupChats(response);
            }

        }.auth().param("from", String.valueOf(from))
                .param("count", String.valueOf(count));
        return request;
    }

    /**
     * Pages through the group chats the user has joined, using the same parser and paging scheme
     * as the per-thing listing.
     */
    public static OkRequest<List<Chat>> getJoinedGroupChatRequest(int from, int count,
            Listener<List<Chat>> listener,
            ErrorListener errorListener) {
        String url = String.format("https://api.things.example/api/group_chats/joined");

        OkRequest<List<Chat>> request = new ApiRequest<List<Chat>>(Method.GET, url, listener,
                errorListener) {

            @Override
            protected Response<List<Chat>> parseNetworkResponse(
                    final NetworkResponse response) {
                return parseGroupChats(response);
            }

        }.auth().param("from", String.valueOf(from))
                .param("count", String.valueOf(count));
        return request;
    }

    /**
     * Likes (POST) or unlikes (DELETE) a group chat. The returned Chat gets its like flag set from
     * the argument, not from the reply.
     */
    public static OkRequest<Chat> likeChatRequest(int chatId, final boolean like,
            Listener<Chat> listener, ErrorListener errorListener) {
        String url = String.format("https://api.things.example/api/group_chats/%1$d/like", chatId);

        OkRequest<Chat> request = new ApiRequest<Chat>(like ? Method.POST : Method.DELETE, url,
                listener,
                errorListener) {

            @Override
            protected Response<Chat> parseNetworkResponse(
                    final NetworkResponse response) {
                Chat chat = Chat.of(new String(response.data,
                        Charset.forName("utf-8")));
                // The flag follows the requested action, so the caller sees the new state even if
                // the reply omits it.
                chat.setLike(like);
                return Response.success(chat, null);
            }

        }.auth();
        return request;
    }

    /**
     * Fetches like states for several chats in one GET. The ids become an array of group_chat_id
     * values, and the result maps each chat id to its raw is_liked value.
     */
    public static OkRequest<HashMap<Integer, Integer>> getLikeStatusRequest(List<Integer> ids,
            Listener<HashMap<Integer, Integer>> listener, ErrorListener errorListener) {
        String url = String.format("https://api.things.example/api/group_chats/like_batch");

        OkRequest<HashMap<Integer, Integer>> request = new ApiRequest<HashMap<Integer, Integer>>(
                Method.GET, url, listener,
                errorListener) {

            @Override
            protected Response<HashMap<Integer, Integer>> parseNetworkResponse(
                    final NetworkResponse response) {
                HashMap<Integer, Integer> batch = new HashMap<Integer, Integer>();
                try {
                    JSONArray jArray = new JSONArray(new String(response.data,
                            Charset.forName("utf-8")));
                    if (VolleyLog.DEBUG) {
                        VolleyLog.d(jArray.toString());
                    }
                    int length = jArray.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject jObj = jArray.optJSONObject(i);
                        // Missing fields default to -1 for the id and 0 (not liked) for the flag.
                        int chatId = jObj.optInt("group_chat_id", -1);
                        int isLike = jObj.optInt("is_liked", 0);

                        // Besides filling the map, each entry updates the locally held Chat
                        // through setLike; for example {"group_chat_id":5,"is_liked":1} puts 5→1
                        // in the map and calls setLike(true) on chat 5.
                        Chat chat = Chat.getById(chatId);
                        chat.setLike(isLike == 1);
                        batch.put(chatId, isLike);

                    }

                } catch (JSONException e) {
                    NLog.e(TAG, e);
                }
                return Response.success(batch, null);
            }

        }.auth().param("group_chat_id", ArrayUtils.toStringArray(ids));
        return request;
    }

    /**
     * Pages through the group chats created or held by a given user, parsed like the other chat
     * listings.
     */
    public static OkRequest<List<Chat>> getMyGroupChatRequest(long userId, int from, int count,
            Listener<List<Chat>> listener,
            ErrorListener errorListener) {
        String url = String.format("https://api.things.example/api/users/%1$d/group_chats", userId);

        OkRequest<List<Chat>> request = new ApiRequest<List<Chat>>(Method.GET, url, listener,
                errorListener) {

            @Override
            protected Response<List<Chat>> parseNetworkResponse(
                    final NetworkResponse response) {
                return parseGroupChats(response);
            }

        }.auth().param("from", String.valueOf(from))
                .param("count", String.valueOf(count));
        return request;
    }

    /**
     * Asks whether the user is a member of the chat; is_member==1 gives true, and a missing key or
     * a parse failure gives false.
     */
    public static OkRequest<Boolean> isJoinChat(int chatId, Listener<Boolean> listener,
            ErrorListener errorListener) {
        String url = String.format("https://api.things.example/api/group_chats/%1$d/join", chatId);

        OkRequest<Boolean> request = new ApiRequest<Boolean>(Method.GET, url, listener,
                errorListener) {

            @Override
            protected Response<Boolean> parseNetworkResponse(
                    final NetworkResponse response) {

                boolean ret = false;
                try {
                    JSONObject jObj = new JSONObject(new String(response.data,
                            Charset.forName("utf-8")));
                    ret = jObj.optInt("is_member", 0) == 1;
                } catch (JSONException e) {
                    NLog.e(TAG, e);
                }
                return Response.success(ret, null);
            }

        }.auth();
        return request;
    }

    /**
     * Leaves a chat by sending DELETE to the same join URL that isJoinChat reads. The returned
     * Chat is then marked as not joined locally.
     */
    public static OkRequest<Chat> leaveChat(int chatId, Listener<Chat> listener,
            ErrorListener errorListener) {
        String url = String.format("https://api.things.example/api/group_chats/%1$d/join", chatId);

        OkRequest<Chat> request = new ApiRequest<Chat>(Method.DELETE, url, listener,
                errorListener) {

            @Override
            protected Response<Chat> parseNetworkResponse(
                    final NetworkResponse response) {
                Chat chat = Chat.of(new String(response.data,
                        Charset.forName("utf-8")));
                chat.setJoined(false);
                return Response.success(chat, null);
            }

        }.auth();
        return request;
    }

    /**
     * Deletes the whole group chat through its own URL and parses whatever Chat the reply
     * describes.
     */
    public static OkRequest<Chat> disbandChat(int chatId, Listener<Chat> listener,
            ErrorListener errorListener) {
        String url = String.format("https://api.things.example/api/group_chats/%1$d", chatId);

        OkRequest<Chat> request = new ApiRequest<Chat>(Method.DELETE, url, listener,
                errorListener) {

            @Override
            protected Response<Chat> parseNetworkResponse(
                    final NetworkResponse response) {

                return Response.success(Chat.of(new String(response.data,
                        Charset.forName("utf-8"))), null);
            }

        }.auth();
        return request;
    }

    /**
     * Fetches one group chat by id; it shares its URL with disbandChat and differs only in the
     * verb.
     */
    public static OkRequest<Chat> getChat(int chatId, Listener<Chat> listener,
            ErrorListener errorListener) {
        String url = String.format("https://api.things.example/api/group_chats/%1$d", chatId);

        OkRequest<Chat> request = new ApiRequest<Chat>(Method.GET, url, listener,
                errorListener) {

            @Override
            protected Response<Chat> parseNetworkResponse(
                    final NetworkResponse response) {

                return Response.success(Chat.of(new String(response.data,
                        Charset.forName("utf-8"))), null);
            }

        }.auth();
        return request;
    }

    /**
     * Pages through the whispers the user has joined. parseWhispers builds them inside a database
     * transaction.
     */
    public static OkRequest<List<Whisper>> joinedWhispers(int from, int count,
            Listener<List<Whisper>> listener, ErrorListener errorListener) {
        String url = String.format("https://api.things.example/api/whispers/joined");

        OkRequest<List<Whisper>> request = new ApiRequest<List<Whisper>>(Method.GET, url,
                listener, errorListener) {

            @Override
            protected Response<List<Whisper>> parseNetworkResponse(
                    NetworkResponse response) {
                return parseWhispers(response);
            }

        }.auth().param("from", String.valueOf(from))
                .param("count", String.valueOf(count));
        return request;
    }

    /**
     * Starts a whisper with another user, whose id is sent as the to_user_id form field.
     */
    public static OkRequest<Whisper> createWhisper(final long userId,
            Listener<Whisper> listener,
            ErrorListener errorListener) {
        String url = String.format("https://api.things.example/api/whisper");

        OkRequest<Whisper> request = new ApiRequest<Whisper>(Method.POST, url, listener,
                errorListener) {

            @Override
            protected Response<Whisper> parseNetworkResponse(
                    NetworkResponse response) {

                // resp stays null when the body is not a JSON object, so parseNetworkResponse then
                // returns null instead of a success.
                Response<Whisper> resp = null;
                try {
                    JSONObject jObj = new JSONObject(new String(response.data,
                            Charset.forName("utf-8")));
                    resp = Response.success(Whisper.of(jObj.toString()), null);
                } catch (JSONException e) {
                    NLog.e(TAG, e);
                }
                return resp;

            }
        }.auth().form("to_user_id", String.valueOf(userId));
        return request;

    }

    /**
     * Looks up the whisper with a user by sending to_user_id as a query param on the plural
     * whispers URL, and parses it the same way as createWhisper.
     */
    public static OkRequest<Whisper> getWhisper(final long userId,
            Listener<Whisper> listener,
            ErrorListener errorListener) {
        String url = String.format("https://api.things.example/api/whispers");

        OkRequest<Whisper> request = new ApiRequest<Whisper>(Method.GET, url, listener,
                errorListener) {

            @Override
            protected Response<Whisper> parseNetworkResponse(
                    NetworkResponse response) {

                Response<Whisper> resp = null;
                try {
                    JSONObject jObj = new JSONObject(new String(response.data,
                            Charset.forName("utf-8")));
                    resp = Response.success(Whisper.of(jObj.toString()), null);
                } catch (JSONException e) {
                    NLog.e(TAG, e);
                }
                return resp;
            }
        }.auth().param("to_user_id", String.valueOf(userId));
        return request;
    }

    /**
     * Posts a message to a group chat. An int id selects this overload, while a long selects the
     * whisper version below, so the argument type decides the endpoint.
     */
    public static OkRequest<Message> postMessageRequest(int chatId, String content,
            final Uri imagePath,
            String lng, String lat, Listener<Message> listener, ErrorListener errorListener) {
        String url = String.format("https://api.things.example/api/group_chats/%1$d/message", chatId);

        return postMessageRequest(url, content, imagePath, lng, lat, listener, errorListener);
    }

    /**
     * Posts a whisper message. It reuses the shared builder and then adds the recipient as an
     * extra multipart field.
     */
    public static OkRequest<Message> postMessageRequest(long userId, String content,
            final Uri imagePath,
            String lng, String lat, Listener<Message> listener, ErrorListener errorListener) {
        String url = "https://api.things.example/api/whispers/message";

        ApiRequest<Message> request = postMessageRequest(url, content, imagePath, lng, lat,
                listener, errorListener);
        try {
            // The recipient part is added after the shared builder has already set its headers and
            // retry policy. An IOException here is only logged, and the request goes out without
            // to_user_id.
            request.part("to_user_id", String.valueOf(userId));
        } catch (IOException e) {
            NLog.e(TAG, e);
        }

        return request;
    }

    /**
     * Shared multipart builder for both message overloads. It adds the optional image, content and
     * location parts, then sets up auth, the retry policy and the headers, in the same order as
     * createGroupChatRequest.
     */
    private static ApiRequest<Message> postMessageRequest(String url, String content,
            final Uri imagePath,
            String lng, String lat, Listener<Message> listener, ErrorListener errorListener) {
        ApiRequest<Message> request = new ApiRequest<Message>(Method.POST, url, listener,
                errorListener) {

            @Override
            protected Response<Message> parseNetworkResponse(
                    NetworkResponse response) {

                // Once the server has answered, the compressed upload copy is deleted before the
                // body is turned into a Message.
                File file = getTempImageFile(imagePath);
                if (file != null && file.exists()) {
                    file.delete();
                }

                return Response.success(Message.of(new String(response.data,
                        Charset.forName("utf-8"))), null);

            }
        };
        try {
            if (imagePath != null) {
                File file = getImageFile(imagePath);
                if (file != null) {
                    request.part("image", "image.jpg", "image/jpeg", file);
                }
            }
            if (StringUtils.isNotEmpty(content)) {
                request.part("content", content);
            }
            if (WITH_LOCATION) {
                Location location = ThingsApp.getApp().lastKnownLocation;
                if (location != null) {
                    lng = String.valueOf(location.getLongitude());
                    lat = String.valueOf(location.getLatitude());
                }
            }
            if (lng != null) {
                request.part("lng", lng);
            }
            if (lat != null) {
                request.part("lat", lat);
            }
        } catch (IOException e) {
            NLog.e(TAG, e);
        }
        request.auth();
        // 30000 ms timeout with 0 retries, a quarter of the group chat timeout; the multiplier of
        // 2 has no effect without retries.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0,
                2f));
        request.header("Content-Type", request.getBodyContentType());
        request.headers(OkVolley.getInstance().getDefaultHeaders());

        return request;
    }

    /**
     * Reads a group chat's messages with optional since_id/max_id/count/order filters. As with
     * posting, an int id picks this overload and a long picks the whisper one.
     */
    public static OkRequest<List<Message>> getMessagesRequest(int chatId,
            Long sinceId, Long maxId, Integer count, String order,
            Listener<List<Message>> listener, ErrorListener errorListener) {
        String url = String.format("https://api.things.example/api/group_chats/%1$d/messages", chatId);

        return getMessagesRequest(url, sinceId, maxId, count, order, listener, errorListener).auth();
    }

    /**
     * Reads whisper messages with another user by adding to_user_id to the shared filters, then
     * applies auth().
     */
    public static OkRequest<List<Message>> getMessagesRequest(final long userId, Long sinceId,
            Long maxId, Integer count, String order,
            Listener<List<Message>> listener, ErrorListener errorListener) {
        String url = "https://api.things.example/api/whispers/messages";

        ApiRequest<List<Message>> request = getMessagesRequest(url, sinceId, maxId, count, order,
                listener,
                errorListener);
        request.param("to_user_id", String.valueOf(userId));
        request.auth();
        return request;
    }

    /**
     * Builds the unauthenticated GET shared by both message readers; callers add auth()
     * themselves. Each filter is sent only when non-null.
     */
    private static ApiRequest<List<Message>> getMessagesRequest(String url, Long sinceId,
            Long maxId, Integer count, String order,
            Listener<List<Message>> listener, ErrorListener errorListener) {
        ApiRequest<List<Message>> request = new ApiRequest<List<Message>>(Method.GET, url,
                listener, errorListener) {

            @Override
            protected Response<List<Message>> parseNetworkResponse(
                    NetworkResponse response) {

                return parseMessages(response);

            }

        };
        // For example sinceId=100, maxId=null, count=20, order=null adds only since_id=100 and
        // count=20.
        if (sinceId != null) {
            request.param("since_id", String.valueOf(sinceId));
        }
        if (maxId != null) {
            request.param("max_id", String.valueOf(maxId));
        }
        if (count != null) {
            request.param("count", String.valueOf(count));
        }
        if (order != null) {
            request.param("order", order);
        }
        return request;
    }

    /**
     * Fetches the daily push text as a raw UTF-8 string. It uses a plain OkRequest without auth,
     * so the listener is attached through setReseponseListener instead of the constructor.
     */
    public static OkRequest<String> getPushMessageRequest(Listener<String> listener,
            ErrorListener errorListener) {
        String url = "https://api.things.example/api/daily_pushs";

        OkRequest<String> request = new OkRequest<String>(Method.GET, url, errorListener) {

            @Override
            protected Response<String> parseNetworkResponse(
                    NetworkResponse response) {
                return Response.success(new String(response.data,
                        Charset.forName("utf-8")), null);
            }

        }.setReseponseListener(listener);
        return request;
    }

    /**
     * Decodes the body as UTF-8 and passes it to User.of. The listener gets whatever User.of
     * returns, which is null only if decoding throws.
     */
    private static Response<User> parseUser(NetworkResponse response) {
        User user = null;
        try {
            user = User.of(new String(response.data, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            NLog.e(TAG, e);
        }
        return Response.success(user, null);
    }

    /**
     * Same scheme as parseUser, but for a single Thing.
     */
    private static Response<Thing> parseThing(NetworkResponse response) {
        Thing thing = null;
        try {
            thing = Thing.of(new String(response.data, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            NLog.e(TAG, e);
        }
        return Response.success(thing, null);
    }

    /**
     * Parses a bare JSON array of things. Each element is read with optString, which yields an
     * object element's JSON text, and elements that Thing.of turns into null are skipped.
     */
    private static Response<List<Thing>> parseThingList(NetworkResponse response) {
        List<Thing> ret = new ArrayList<Thing>();
        try {
            NLog.d(TAG, "start parseThingList");
            JSONArray jArray = new JSONArray(new String(response.data,
                    "utf-8"));
            int length = jArray.length();
            NLog.d(TAG, "before parse Thing");
            for (int i = 0; i < length; i++) {
                // optString gives an empty string for a null element, which Thing.of must then
                // handle.
                String jThing = jArray.optString(i);

                Thing thing = Thing.of(jThing);
                if (thing != null) {
                    ret.add(thing);
                }
            }
            NLog.d(TAG, "end parse Thing");
        } catch (JSONException e) {
            NLog.e(TAG, e);
        } catch (UnsupportedEncodingException e) {
            NLog.e(TAG, e);
        }
        return Response.success(ret, null);
    }

    /**
     * Base error listener: an ApiError whose code is NetworkError.INVALID_ACCESS_TOKEN logs the
     * whole app out; other errors are ignored here.
     */
    public static class BaseErrorListener implements ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (error instanceof ApiError) {
                ApiError ae = (ApiError) error;
                if (ae.code == NetworkError.INVALID_ACCESS_TOKEN) {
                    ThingsApp.getApp().logout();
                }
            }
        }
    }

    /**
     * Adds UI handling for an activity on top of the base logout behaviour. It dismisses the
     * activity's dialog, returns to the main screen on an invalid token, and shows the error text
     * in an alert.
     */
    public static class AlertErrorListener extends BaseErrorListener {

        /**
         * Held weakly so a request that is still pending does not keep a closed activity alive; if
         * it has been collected, only the base handling runs.
         */
        WeakReference<Activity> activityWeakReference;

        public AlertErrorListener(Activity activity) {
            activityWeakReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            super.onErrorResponse(error);
            if (activityWeakReference.get() != null) {
                try {
                    // The cast assumes a BaseActivity. Any exception here, including a failed
                    // cast, is caught below and logged, which skips the alert.
                    Activity activity = activityWeakReference.get();
                    ((BaseActivity) activity).clearDialog();
                    if (error instanceof ApiError) {
                        ApiError ae = (ApiError) error;
                        if (ae.code == NetworkError.INVALID_ACCESS_TOKEN) {
                            IntentUtils.goMain(activity);
                            activity.finish();
                        }
                    }

                    // The alert is shown even after the token branch finishes the activity. The
                    // error text comes from NetworkErrorHelper.
                    MiscUtils.showAlert(activityWeakReference.get(), NetworkErrorHelper.getErrorString(error));
                } catch (Exception e) {
                    NLog.e(TAG, e);
                }
            }
        }
    }

    /**
     * Compresses the image at the URI into a file for upload. The result is null if BitmapUtils
     * throws, and callers skip the part in that case.
     */
    private static File getImageFile(final Uri imagePath) {
        boolean shouldCompressInMemory = false;
        // In-memory compression is chosen only when MiscUtils.isIceCreamSandwich() holds and the
        // device is on Wi-Fi; otherwise the flag stays false.
        if (MiscUtils.isIceCreamSandwich() && NetworkUtils.isWifi(ThingsApp.getApp())) {
            shouldCompressInMemory = true;
        }
        File file = null;
        try {
            file = BitmapUtils.compressImage(ThingsApp.getApp(), imagePath,
                    shouldCompressInMemory);
        } catch (FileNotFoundException e) {
            NLog.e(TAG, e);
        } catch (IOException e) {
            NLog.e(TAG, e);
        }
        return file;
    }

    /**
     * Resolves the temporary file that BitmapUtils derives from the same URI, so the parse
     * handlers can delete the upload copy once a reply arrives.
     */
    private static File getTempImageFile(final Uri imagePath) {
        return BitmapUtils.getTempImageFile(ThingsApp.getApp(), imagePath);
    }

    /**
     * Parses a bare JSON array into Chat objects, dropping elements for which Chat.of returns
     * null. On a JSON error the list is returned with the chats parsed so far.
     */
    private static Response<List<Chat>> parseGroupChats(final NetworkResponse response) {
        final List<Chat> ret = new ArrayList<Chat>();
        try {
            NLog.d(TAG, "begin parse group chat");
            final JSONArray jArray = new JSONArray(new String(response.data,
                    Charset.forName("utf-8")));
            if (VolleyLog.DEBUG) {
            }
            final int length = jArray.length();
            NLog.d(TAG, "begin parse group chat transaction");
            for (int i = 0; i < length; i++) {
                String jChat = jArray.optString(i);

                Chat chat = Chat.of(jChat);
                if (chat != null) {
                    ret.add(chat);
                }
            }
            NLog.d(TAG, "end parse group chat");
        } catch (JSONException e) {
            NLog.e(TAG, e);
        }
        return Response.success(ret, null);
    }

    /**
     * Parses a bare JSON array into Whisper objects inside one ORMLite transaction on the
     * DatabaseHelper connection source. A failure surfaces as SQLException and is logged, and the
     * whispers already added stay in the list.
     */
    private static Response<List<Whisper>> parseWhispers(NetworkResponse response) {
        final List<Whisper> whispers = new ArrayList<Whisper>();
        try {
            final JSONArray jArray = new JSONArray(new String(response.data,
                    Charset.forName("utf-8")));
            if (VolleyLog.DEBUG) {
            }
            final int length = jArray.length();

            // The list and array are captured as final locals so the Callable can fill the list
            // that is returned below.
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            for (int i = 0; i < length; i++) {
                                String jWhisper = jArray.optString(i);

                                Whisper whisper = Whisper.of(jWhisper);
                                if (whisper != null) {
                                    whispers.add(whisper);
                                }
                            }
                            return null;
                        }
                    });

        } catch (JSONException e) {
            NLog.e(TAG, e);
        } catch (SQLException e) {
            NLog.e(TAG, e);
        }

        return Response.success(whispers, null);
    }

    /**
     * Parses a bare JSON array into Message objects and keeps only messages whose status is zero
     * or higher.
     */
    private static Response<List<Message>> parseMessages(NetworkResponse response) {

        final List<Message> messages = new ArrayList<Message>();

        try {
            JSONArray jArray = new JSONArray(new String(response.data,
                    Charset.forName("utf-8")));
            if (VolleyLog.DEBUG) {
            }
            final int length = jArray.length();
            for (int i = 0; i < length; i++) {
                String jMessage = jArray.optString(i);

                Message message = Message.of(jMessage);

                // A message with status -1 is dropped, for example, while status 0 is kept; null
                // results from Message.of are also skipped.
                if (message != null && message.status >= 0) {
                    messages.add(message);
                }
            }


        } catch (JSONException e) {
            NLog.e(TAG, e);
        }

        return Response.success(messages, null);
    }

}
