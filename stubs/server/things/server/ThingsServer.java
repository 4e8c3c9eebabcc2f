// Stand-in for the Things API server (api.things.example) and the sign-in pages the app opens
// (accounts.example's register page, graph.qq.com's and open.weibo.cn's OAuth): in memory, on 127.0.0.1,
// for tests and runs.
package things.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Answers every endpoint the app's RequestUtils and LoginRequest call, with JSON in the field
 * names of the app's models. Errors answer {"code": N} with a non-2xx status: 120 wrong name,
 * password or code; 103 missing or unknown token; 11002 deleted thing; 11003 disbanded chat;
 * 404 not found; 403 not allowed; 400 bad request. Requests authenticate with
 * "Authorization: Bearer TOKEN", the access_token of the login answer.
 */
public class ThingsServer {

    static class User {
        long id;
        String name, password;
        int gender = 2, avatar;
        long registerTime;
        Set<Integer> marked = new LinkedHashSet<Integer>();
        Set<Long> blocked = new LinkedHashSet<Long>();
    }

    static class Thing {
        int id;
        String title;
        long creator, createTime, actionTime;
        boolean deleted;
        Set<Long> markers = new LinkedHashSet<Long>();
    }

    static class Chat {
        int id, thingId;
        long owner, firstMessage, createTime, activeTime;
        boolean disbanded;
        Set<Long> members = new LinkedHashSet<Long>(), likers = new LinkedHashSet<Long>();
    }

    static class Msg {
        long id, submitter, createTime;
        int chatId, type, image;
        String content;
        Double lng, lat;
    }

    static class Whisper {
        int id;
        long owner, target, createTime, activeTime;
    }

    static class Image {
        byte[] data;
        String type;
        int width, height;
    }

    static class Part {
        String filename, type;
        byte[] data;
    }

    /** An error answer. */
    static class Fail extends RuntimeException {
        final int status, code;

        Fail(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** A non-JSON answer. */
    static class Raw {
        final int status;
        final String type, location;
        final byte[] body;

        Raw(int status, String type, byte[] body, String location) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.location = location;
        }
    }

    static class Req {
        String method, path, auth, word;
        Long me;
        Map<String, List<String>> query, form = new HashMap<String, List<String>>();
        Map<String, Part> parts = new HashMap<String, Part>();
        List<Long> ids = new ArrayList<Long>();

        /** Matches method and path; # takes a number into ids, * a word into word. */
        boolean is(String method, String pattern) {
            String[] want = pattern.split("/"), got = path.split("/");
            if (!this.method.equals(method) || want.length != got.length) {
                return false;
            }
            ids.clear();
            for (int i = 0; i < want.length; i++) {
                if (want[i].equals("#") && got[i].matches("\\d{1,18}")) {
                    ids.add(Long.valueOf(got[i]));
                } else if (want[i].equals("*") && got[i].length() > 0) {
                    word = got[i];
                } else if (!want[i].equals(got[i])) {
                    return false;
                }
            }
            return true;
        }

        int id() {
            return (int) (long) ids.get(0);
        }

        List<String> all(String name) {
            if (query.containsKey(name)) {
                return query.get(name);
            }
            if (form.containsKey(name)) {
                return form.get(name);
            }
            Part part = parts.get(name);
            return part == null ? Collections.<String>emptyList()
                    : Collections.singletonList(new String(part.data, StandardCharsets.UTF_8));
        }

        String arg(String name) {
            List<String> values = all(name);
            return values.isEmpty() ? null : values.get(0);
        }

        long num(String name, long fallback) {
            String value = arg(name);
            return value == null || value.isEmpty() ? fallback : Long.parseLong(value.trim());
        }
    }

    private static final Pattern ATTR = Pattern.compile("(?:^|[;\\s])(name|filename)=\"([^\"]*)\"");

    private final Gson gson = new Gson();
    private HttpServer http;
    private ExecutorService executor;
    private String base;
    private long nextId = 1;

    private final Map<Long, User> users = new LinkedHashMap<Long, User>();
    private final Map<String, Long> tokens = new HashMap<String, Long>();
    private final Map<String, Long> loginCodes = new HashMap<String, Long>();
    private final Map<String, Long> openIds = new HashMap<String, Long>();
    private final Map<String, String> oauthNames = new HashMap<String, String>();
    private final Map<String, String[]> oauthTokens = new HashMap<String, String[]>();
    private final Map<Integer, Thing> things = new LinkedHashMap<Integer, Thing>();
    private final Map<Integer, Chat> chats = new LinkedHashMap<Integer, Chat>();
    private final Map<Long, Msg> messages = new LinkedHashMap<Long, Msg>();
    private final Map<Integer, Whisper> whispers = new LinkedHashMap<Integer, Whisper>();
    private final Map<Integer, Image> images = new HashMap<Integer, Image>();
    private final Map<String, Long> devices = new LinkedHashMap<String, Long>();
    private final List<Object> dailyPushes = new ArrayList<Object>();

    /** Starts on a free port of 127.0.0.1 and gives the base URL, e.g. http://127.0.0.1:PORT. */
    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "things-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        return base;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        Object out;
        int status = 200;
        try {
            Req r = parse(ex);
            synchronized (this) {
                if (r.path.startsWith("/api/")) {
                    r.me = me(r);
                }
                out = route(r);
            }
        } catch (Fail f) {
            status = f.status;
            out = map("code", f.code, "msg", f.getMessage());
        } catch (NumberFormatException e) {
            status = 400;
            out = map("code", 400, "msg", String.valueOf(e.getMessage()));
        } catch (RuntimeException e) {
            status = 500;
            out = map("code", 500, "msg", String.valueOf(e));
        }
        Raw raw = out instanceof Raw ? (Raw) out : new Raw(status, "application/json; charset=utf-8",
                gson.toJson(out).getBytes(StandardCharsets.UTF_8), null);
        if (raw.location != null) {
            ex.getResponseHeaders().set("Location", raw.location);
        }
        ex.getResponseHeaders().set("Content-Type", raw.type);
        ex.sendResponseHeaders(raw.status, raw.body.length == 0 ? -1 : raw.body.length);
        ex.getResponseBody().write(raw.body);
        ex.close();
    }

    private Object route(Req r) {
        if (r.is("POST", "/api/account/login")) {
            return login(r);
        } else if (r.is("GET", "/accounts/register")) {
            return registerPage(r.arg("schema"), null, 200);
        } else if (r.is("POST", "/accounts/register")) {
            return register(r);
        } else if (r.is("GET", "/oauth2.0/authorize") || r.is("GET", "/oauth2/authorize")) {
            return oauthPage(r.path.startsWith("/oauth2/") ? "微博" : "QQ", r.arg("client_id"), r.arg("redirect_uri"));
        } else if (r.is("POST", "/oauth2.0/authorize") || r.is("POST", "/oauth2/authorize")) {
            return oauthAuthorize(r);
        } else if (r.is("GET", "/oauth2.0/me")) {
            return qqMe(r.arg("access_token"));
        } else if (r.is("GET", "/images/#/*")) {
            Image image = images.get(r.id());
            if (image == null) {
                throw new Fail(404, 404, "no such image");
            }
            return new Raw(200, image.type, image.data, null);
        } else if (r.is("POST", "/api/device")) {
            devices.put(required(r, "device_id"), need(r));
            return map();
        } else if (r.is("POST", "/api/anonymous_device")) {
            devices.put(required(r, "device_id"), 0L);
            return map();
        } else if (r.is("DELETE", "/api/devices/*")) {
            need(r);
            devices.remove(r.word);
            return map();
        } else if (r.is("GET", "/api/user")) {
            return userJson(user(need(r)));
        } else if (r.is("PUT", "/api/user")) {
            return updateUser(r);
        } else if (r.is("GET", "/api/users/#")) {
            return userJson(user(r.ids.get(0)));
        } else if (r.is("POST", "/api/inappropriate_user/#") || r.is("DELETE", "/api/inappropriate_user/#")) {
            User me = user(need(r));
            long other = user(r.ids.get(0)).id;
            if (r.method.equals("POST")) {
                me.blocked.add(other);
            } else {
                me.blocked.remove(other);
            }
            return map("success", 1);
        } else if (r.is("GET", "/api/things/hot_things")) {
            return thingList(r, new Comparator<Thing>() {
                @Override
                public int compare(Thing a, Thing b) {
                    int byMarkers = b.markers.size() - a.markers.size();
                    return byMarkers != 0 ? byMarkers : Long.compare(b.actionTime, a.actionTime);
                }
            });
        } else if (r.is("GET", "/api/things/active_things")) {
            return thingList(r, new Comparator<Thing>() {
                @Override
                public int compare(Thing a, Thing b) {
                    return Long.compare(b.actionTime, a.actionTime);
                }
            });
        } else if (r.is("GET", "/api/things/#")) {
            return thingJson(live(thing(r.id())), r.me);
        } else if (r.is("DELETE", "/api/things/#")) {
            Thing thing = live(thing(r.id()));
            if (thing.creator != need(r)) {
                throw new Fail(403, 403, "only its creator deletes a thing");
            }
            thing.deleted = true;
            return thingJson(thing, r.me);
        } else if (r.is("POST", "/api/user/thing/#") || r.is("DELETE", "/api/user/thing/#")) {
            User me = user(need(r));
            Thing thing = thing(r.id());
            if (r.method.equals("POST")) {
                live(thing).markers.add(me.id);
                me.marked.add(thing.id);
            } else {
                thing.markers.remove(me.id);
                me.marked.remove(thing.id);
            }
            return thingJson(thing, r.me);
        } else if (r.is("GET", "/api/user/thing/#")) {
            return map("marked", thing(r.id()).markers.contains(need(r)) ? 1 : 0);
        } else if (r.is("GET", "/api/users/#/things")) {
            List<Integer> ids = new ArrayList<Integer>(user(r.ids.get(0)).marked);
            Collections.reverse(ids);
            List<Object> out = new ArrayList<Object>();
            for (Integer id : ids) {
                out.add(thingJson(things.get(id), r.me));
            }
            return out;
        } else if (r.is("POST", "/api/thing")) {
            return createThing(r);
        } else if (r.is("GET", "/api/search/thing")) {
            String q = r.arg("q") == null ? "" : r.arg("q").toLowerCase();
            List<Object> found = new ArrayList<Object>();
            for (Thing thing : things.values()) {
                if (thing.title.toLowerCase().contains(q)) {
                    found.add(thingJson(thing, r.me));
                }
            }
            return map("things", page(r, found));
        } else if (r.is("POST", "/api/things/#/group_chat")) {
            return createChat(r);
        } else if (r.is("GET", "/api/things/#/group_chats")) {
            final int thingId = live(thing(r.id())).id;
            return chatList(r, new ChatFilter() {
                @Override
                public boolean accept(Chat chat) {
                    return chat.thingId == thingId;
                }
            }, false);
        } else if (r.is("GET", "/api/group_chats/joined")) {
            final long me = need(r);
            return chatList(r, new ChatFilter() {
                @Override
                public boolean accept(Chat chat) {
                    return chat.members.contains(me);
                }
            }, true);
        } else if (r.is("GET", "/api/users/#/group_chats")) {
            final long owner = user(r.ids.get(0)).id;
            return chatList(r, new ChatFilter() {
                @Override
                public boolean accept(Chat chat) {
                    return chat.owner == owner;
                }
            }, false);
        } else if (r.is("GET", "/api/group_chats/like_batch")) {
            long me = need(r);
            List<Object> out = new ArrayList<Object>();
            for (String id : r.all("group_chat_id")) {
                Chat chat = chats.get(Integer.valueOf(id));
                if (chat != null) {
                    out.add(map("group_chat_id", chat.id, "is_liked", chat.likers.contains(me) ? 1 : 0));
                }
            }
            return out;
        } else if (r.is("POST", "/api/group_chats/#/like") || r.is("DELETE", "/api/group_chats/#/like")) {
            long me = need(r);
            Chat chat = open(chat(r.id()));
            if (r.method.equals("POST")) {
                chat.likers.add(me);
                chat.members.add(me);
            } else {
                chat.likers.remove(me);
            }
            return chatJson(chat, me, true);
        } else if (r.is("GET", "/api/group_chats/#/join")) {
            return map("is_member", r.me != null && chat(r.id()).members.contains(r.me) ? 1 : 0);
        } else if (r.is("DELETE", "/api/group_chats/#/join")) {
            Chat chat = chat(r.id());
            chat.members.remove(need(r));
            return chatJson(chat, r.me, true);
        } else if (r.is("GET", "/api/group_chats/#")) {
            return chatJson(chat(r.id()), r.me, true);
        } else if (r.is("DELETE", "/api/group_chats/#")) {
            Chat chat = open(chat(r.id()));
            if (chat.owner != need(r)) {
                throw new Fail(403, 403, "only its owner disbands a chat");
            }
            chat.disbanded = true;
            return chatJson(chat, r.me, true);
        } else if (r.is("POST", "/api/group_chats/#/message")) {
            long me = need(r);
            Chat chat = open(chat(r.id()));
            chat.members.add(me);
            Msg msg = post(r, chat.id, 1, me);
            chat.activeTime = msg.createTime;
            things.get(chat.thingId).actionTime = msg.createTime;
            return messageJson(msg, me, true);
        } else if (r.is("GET", "/api/group_chats/#/messages")) {
            return messageList(r, chat(r.id()).id, 1);
        } else if (r.is("GET", "/api/whispers/joined")) {
            return whisperList(r);
        } else if (r.is("POST", "/api/whisper")) {
            return whisperJson(whisper(need(r), required(r, "to_user_id"), true));
        } else if (r.is("GET", "/api/whispers")) {
            return whisperJson(whisper(need(r), required(r, "to_user_id"), false));
        } else if (r.is("POST", "/api/whispers/message")) {
            long me = need(r);
            Whisper whisper = whisper(me, required(r, "to_user_id"), true);
            Msg msg = post(r, whisper.id, 0, me);
            whisper.activeTime = msg.createTime;
            return messageJson(msg, me, false);
        } else if (r.is("GET", "/api/whispers/messages")) {
            // The app asks while it still creates a new whisper: one not made yet has no messages.
            Whisper whisper = whisper(need(r), required(r, "to_user_id"), null);
            return messageList(r, whisper == null ? 0 : whisper.id, 0);
        } else if (r.is("GET", "/api/daily_pushs")) {
            return dailyPushes.isEmpty() ? null : dailyPushes.get(dailyPushes.size() - 1);
        } else if (r.is("POST", "/api/daily_pushs")) {
            // The operator's call: adds the push that GET hands out (type 4 names a thing, 3 not).
            String thingId = r.arg("thing_id");
            Object push = map("type", thingId == null ? 3 : 4, "payload", map("id", nextId++,
                    "title", r.arg("title"), "content", r.arg("content"),
                    "thing_id", thingId == null ? null : Integer.valueOf(thingId)));
            dailyPushes.add(push);
            return push;
        }
        throw new Fail(404, 404, "no such endpoint: " + r.method + " " + r.path);
    }

    // ---- accounts

    private Object login(Req r) {
        User user;
        String type = r.arg("reg_type"), code = r.arg("login_code"), avatar = null;
        if (type != null) {
            String openId = r.arg("open_id");
            if (empty(openId) || empty(r.arg("access_token"))) {
                throw new Fail(400, 120, "open_id and access_token are needed");
            }
            Long id = openIds.get(type + ":" + openId);
            if (id == null) {
                String name = oauthNames.get(openId);
                user = newUser(name == null ? openId : name, null);
                openIds.put(type + ":" + openId, user.id);
            } else {
                user = users.get(id);
            }
            avatar = imageJson(user.avatar).get("large").toString();
        } else if (code != null) {
            Long id = loginCodes.remove(code);
            if (id == null) {
                throw new Fail(400, 120, "unknown login code");
            }
            user = users.get(id);
        } else {
            user = byName(r.arg("name"));
            if (user == null || !user.password.equals(r.arg("password"))) {
                throw new Fail(400, 120, "wrong name or password");
            }
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.id);
        return map("user_id", user.id, "access_token", token, "openid_user_avatar", avatar);
    }

    private Raw register(Req r) {
        String schema = r.arg("schema"), name = r.arg("name"), password = r.arg("password");
        if (empty(name) || empty(password)) {
            return registerPage(schema, "名字和密码都要填写", 400);
        }
        if (byName(name.trim()) != null) {
            return registerPage(schema, "这个名字已被使用", 400);
        }
        User user = newUser(name.trim(), password);
        String code = UUID.randomUUID().toString().replace("-", "");
        loginCodes.put(code, user.id);
        return new Raw(302, "text/plain", new byte[0],
                (empty(schema) ? "doubanthings" : schema) + "://activated?login_code=" + code);
    }

    private Raw registerPage(String schema, String error, int status) {
        return page(status, "注册", "register", error,
                "<input type=\"hidden\" name=\"schema\" value=\"" + esc(schema == null ? "doubanthings" : schema) + "\">"
                + "<p>名字 <input name=\"name\"></p><p>密码 <input name=\"password\" type=\"password\"></p>");
    }

    /**
     * Asks only for a name, with no password or consent step, unlike the real QQ and Weibo
     * authorize pages, where the user signs in to that account and grants the app access.
     */
    private Raw oauthPage(String title, String clientId, String redirect) {
        return page(200, title + " 登录", "authorize", null,
                "<input type=\"hidden\" name=\"client_id\" value=\"" + esc(clientId) + "\">"
                + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + esc(redirect) + "\">"
                + "<p>" + title + " <input name=\"name\"></p>");
    }

    /** Signs a QQ or Weibo name in: the same name keeps its openid (Weibo's uid); a new token each time. */
    private Raw oauthAuthorize(Req r) {
        // Takes any client_id and redirect_uri without checking them against a registered app, and
        // always answers with a token in the fragment whatever response_type asks for; the real QQ
        // and Weibo authorize endpoints reject values that are not registered and can answer with
        // a code instead.
        String name = r.arg("name"), redirect = r.arg("redirect_uri");
        if (empty(name) || empty(redirect)) {
            throw new Fail(400, 400, "name and redirect_uri are needed");
        }
        String openId = null;
        for (Map.Entry<String, String> e : oauthNames.entrySet()) {
            if (e.getValue().equals(name)) {
                openId = e.getKey();
            }
        }
        if (openId == null) {
            openId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            oauthNames.put(openId, name);
        }
        String token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        oauthTokens.put(token, new String[] {openId, r.arg("client_id")});
        return new Raw(302, "text/plain", new byte[0],
                redirect + "#access_token=" + token + "&expires_in=7776000"
                + (r.path.startsWith("/oauth2/") ? "&uid=" + openId : ""));
    }

    private Raw qqMe(String token) {
        String[] found = token == null ? null : oauthTokens.get(token);
        Object body = found == null ? map("error", 100016, "error_description", "access token check failed")
                : map("client_id", found[1], "openid", found[0]);
        return new Raw(found == null ? 400 : 200, "text/javascript; charset=utf-8",
                ("callback( " + gson.toJson(body) + " );\n").getBytes(StandardCharsets.UTF_8), null);
    }

    private Raw page(int status, String title, String action, String error, String fields) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><form method=\"post\" action=\"" + action + "\">"
                + (error == null ? "" : "<p>" + esc(error) + "</p>") + fields
                + "<p><input type=\"submit\" value=\"" + title + "\"></p></form></body></html>";
        return new Raw(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), null);
    }

    private Object updateUser(Req r) {
        User user = user(need(r));
        if (r.arg("name") != null) {
            user.name = r.arg("name");
        }
        if (r.arg("gender") != null) {
            user.gender = Integer.parseInt(r.arg("gender"));
        }
        Part avatar = r.parts.get("avatar");
        if (avatar != null && avatar.filename != null) {
            user.avatar = storeImage(avatar.data, avatar.type);
        }
        return userJson(user);
    }

    private User newUser(String name, String password) {
        User user = new User();
        user.id = nextId++;
        user.name = name;
        user.password = password;
        user.registerTime = System.currentTimeMillis();
        // A plain square in a colour of its own, as the app shows a user's first image.
        BufferedImage square = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[64 * 64];
        Arrays.fill(pixels, java.awt.Color.HSBtoRGB(user.id * 0.29f % 1, 0.45f, 0.85f));
        square.setRGB(0, 0, 64, 64, pixels, 0, 64);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(square, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        user.avatar = storeImage(png.toByteArray(), "image/png");
        users.put(user.id, user);
        return user;
    }

    private User byName(String name) {
        for (User user : users.values()) {
            if (user.password != null && user.name.equals(name)) {
                return user;
            }
        }
        return null;
    }

    private Long me(Req r) {
        if (r.auth == null) {
            return null;
        }
        Long id = tokens.get(r.auth.startsWith("Bearer ") ? r.auth.substring(7).trim() : r.auth);
        if (id == null) {
            throw new Fail(401, 103, "unknown access token");
        }
        return id;
    }

    private long need(Req r) {
        if (r.me == null) {
            throw new Fail(401, 103, "an access token is needed");
        }
        return r.me;
    }

    private User user(long id) {
        User user = users.get(id);
        if (user == null) {
            throw new Fail(404, 404, "no such user");
        }
        return user;
    }

    // ---- things and chats

    private Object createThing(Req r) {
        long me = need(r);
        String title = required(r, "title").trim();
        for (Thing thing : things.values()) {
            if (!thing.deleted && thing.title.equalsIgnoreCase(title)) {
                return thingJson(thing, me);
            }
        }
        Thing thing = new Thing();
        thing.id = (int) nextId++;
        thing.title = title;
        thing.creator = me;
        thing.createTime = thing.actionTime = System.currentTimeMillis();
        things.put(thing.id, thing);
        return thingJson(thing, me);
    }

    /** A new chat on a thing, its first message from the post; the poster marks the thing. */
    private Object createChat(Req r) {
        User me = user(need(r));
        Thing thing = live(thing(r.id()));
        Chat chat = new Chat();
        chat.id = (int) nextId++;
        chat.thingId = thing.id;
        chat.owner = me.id;
        chat.members.add(me.id);
        chats.put(chat.id, chat);
        Msg first = post(r, chat.id, 1, me.id);
        chat.firstMessage = first.id;
        chat.createTime = chat.activeTime = thing.actionTime = first.createTime;
        thing.markers.add(me.id);
        me.marked.add(thing.id);
        return chatJson(chat, me.id, true);
    }

    private Thing thing(int id) {
        Thing thing = things.get(id);
        if (thing == null) {
            throw new Fail(404, 404, "no such thing");
        }
        return thing;
    }

    private Thing live(Thing thing) {
        if (thing.deleted) {
            throw new Fail(410, 11002, "the thing was deleted");
        }
        return thing;
    }

    private Chat chat(int id) {
        Chat chat = chats.get(id);
        if (chat == null) {
            throw new Fail(404, 404, "no such chat");
        }
        return chat;
    }

    private Chat open(Chat chat) {
        if (chat.disbanded) {
            throw new Fail(410, 11003, "the chat was disbanded");
        }
        return chat;
    }

    private List<Object> thingList(Req r, Comparator<Thing> order) {
        List<Thing> live = new ArrayList<Thing>();
        for (Thing thing : things.values()) {
            if (!thing.deleted) {
                live.add(thing);
            }
        }
        Collections.sort(live, order);
        List<Object> out = new ArrayList<Object>();
        for (Thing thing : page(r, live)) {
            out.add(thingJson(thing, r.me));
        }
        return out;
    }

    interface ChatFilter {
        boolean accept(Chat chat);
    }

    /** Newest first, by creation or, with byActivity, by the last message. */
    private List<Object> chatList(Req r, ChatFilter filter, final boolean byActivity) {
        List<Chat> found = new ArrayList<Chat>();
        for (Chat chat : chats.values()) {
            if (filter.accept(chat)) {
                found.add(chat);
            }
        }
        Collections.sort(found, new Comparator<Chat>() {
            @Override
            public int compare(Chat a, Chat b) {
                return byActivity ? Long.compare(b.activeTime, a.activeTime) : b.id - a.id;
            }
        });
        List<Object> out = new ArrayList<Object>();
        for (Chat chat : page(r, found)) {
            out.add(chatJson(chat, r.me, true));
        }
        return out;
    }

    // ---- messages and whispers

    private Msg post(Req r, int chatId, int type, long me) {
        Msg msg = new Msg();
        msg.id = nextId++;
        msg.chatId = chatId;
        msg.type = type;
        msg.submitter = me;
        msg.createTime = System.currentTimeMillis();
        msg.content = r.arg("content");
        Part image = r.parts.get("image");
        if (image != null && image.filename != null) {
            msg.image = storeImage(image.data, image.type);
        }
        if (r.arg("lng") != null && r.arg("lat") != null) {
            msg.lng = Double.valueOf(r.arg("lng"));
            msg.lat = Double.valueOf(r.arg("lat"));
        }
        messages.put(msg.id, msg);
        return msg;
    }

    /**
     * Messages after since_id and up to max_id, count of them (20 unless given), newest first
     * unless order is asc. A whisper list leaves out what users the reader blocked wrote.
     */
    private List<Object> messageList(Req r, int chatId, int type) {
        long since = r.num("since_id", 0), max = r.num("max_id", 0), count = r.num("count", 20);
        Set<Long> blocked = r.me == null ? Collections.<Long>emptySet() : users.get(r.me).blocked;
        List<Msg> found = new ArrayList<Msg>();
        for (Msg msg : messages.values()) {
            if (msg.chatId == chatId && msg.type == type && msg.id > since && (max <= 0 || msg.id <= max)
                    && !blocked.contains(msg.submitter)) {
                found.add(msg);
            }
        }
        if (!"asc".equals(r.arg("order"))) {
            Collections.reverse(found);
        }
        List<Object> out = new ArrayList<Object>();
        for (Msg msg : found.subList(0, (int) Math.min(count, found.size()))) {
            out.add(messageJson(msg, r.me, true));
        }
        return out;
    }

    /** Finds the whisper of the two users, or makes it; with create null, a missing one is null. */
    private Whisper whisper(long me, String toUserId, Boolean create) {
        long other = user(Long.parseLong(toUserId)).id;
        if (other == me) {
            throw new Fail(400, 400, "no whisper with oneself");
        }
        for (Whisper whisper : whispers.values()) {
            if ((whisper.owner == me && whisper.target == other) || (whisper.owner == other && whisper.target == me)) {
                return whisper;
            }
        }
        if (create == null) {
            return null;
        } else if (!create) {
            throw new Fail(404, 404, "no such whisper");
        }
        Whisper whisper = new Whisper();
        whisper.id = (int) nextId++;
        whisper.owner = me;
        whisper.target = other;
        whisper.createTime = whisper.activeTime = System.currentTimeMillis();
        whispers.put(whisper.id, whisper);
        return whisper;
    }

    private List<Object> whisperList(Req r) {
        long me = need(r);
        List<Whisper> found = new ArrayList<Whisper>();
        for (Whisper whisper : whispers.values()) {
            if (whisper.owner == me || whisper.target == me) {
                found.add(whisper);
            }
        }
        Collections.sort(found, new Comparator<Whisper>() {
            @Override
            public int compare(Whisper a, Whisper b) {
                return Long.compare(b.activeTime, a.activeTime);
            }
        });
        List<Object> out = new ArrayList<Object>();
        for (Whisper whisper : page(r, found)) {
            out.add(whisperJson(whisper));
        }
        return out;
    }

    // ---- JSON in the models' field names

    private Map<String, Object> userJson(User user) {
        return map("id", user.id, "name", user.name, "gender", user.gender,
                "register_time", user.registerTime, "interest_thing_count", user.marked.size(),
                "images", Collections.singletonList(imageJson(user.avatar)));
    }

    private Map<String, Object> imageJson(int id) {
        Image image = images.get(id);
        return map("medium", base + "/images/" + id + "/medium", "large", base + "/images/" + id + "/large",
                "width", image.width, "height", image.height);
    }

    private Map<String, Object> thingJson(Thing thing, Long me) {
        Chat active = null;
        int count = 0;
        for (Chat chat : chats.values()) {
            if (chat.thingId == thing.id && !chat.disbanded) {
                count++;
                if (active == null || chat.activeTime >= active.activeTime) {
                    active = chat;
                }
            }
        }
        return map("id", thing.id, "title", thing.title,
                "active_group_chat", active == null ? null : chatJson(active, me, true),
                "interest_user_count", thing.markers.size(), "group_chat_count", count,
                "create_time", thing.createTime, "action_time", thing.actionTime,
                "status", thing.deleted ? -1 : 0, "is_deleted", thing.deleted);
    }

    private Map<String, Object> chatJson(Chat chat, Long me, boolean withFirst) {
        List<Object> members = new ArrayList<Object>();
        for (Long id : chat.members) {
            members.add(userJson(users.get(id)));
        }
        int count = 0;
        for (Msg msg : messages.values()) {
            if (msg.type == 1 && msg.chatId == chat.id) {
                count++;
            }
        }
        return map("id", chat.id, "thing_id", chat.thingId, "owner", userJson(users.get(chat.owner)),
                "members", members, "member_count", members.size(), "message_count", count,
                "like_count", chat.likers.size(),
                "first_message", withFirst ? messageJson(messages.get(chat.firstMessage), me, false) : null,
                "create_time", chat.createTime, "is_disbanded", chat.disbanded,
                "status", chat.disbanded ? -1 : 0, "is_liked", me != null && chat.likers.contains(me));
    }

    private Map<String, Object> messageJson(Msg msg, Long me, boolean withChat) {
        return map("id", msg.id, "chat_id", msg.chatId, "type", msg.type,
                "submitter", userJson(users.get(msg.submitter)), "create_time", msg.createTime,
                "content", msg.content,
                "images", msg.image == 0 ? null : Collections.singletonList(imageJson(msg.image)),
                "coord", msg.lng == null ? null : Arrays.asList(msg.lng, msg.lat), "status", 0,
                "chat", withChat && msg.type == 1 ? chatJson(chats.get(msg.chatId), me, true) : null);
    }

    private Map<String, Object> whisperJson(Whisper whisper) {
        return map("id", whisper.id, "owner_id", whisper.owner, "target_user_id", whisper.target,
                "create_time", whisper.createTime, "owner", userJson(users.get(whisper.owner)),
                "target_user", userJson(users.get(whisper.target)));
    }

    // ---- plumbing

    private int storeImage(byte[] data, String type) {
        Image image = new Image();
        image.data = data;
        image.type = type == null ? "application/octet-stream" : type;
        try {
            BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(data));
            if (decoded != null) {
                image.width = decoded.getWidth();
                image.height = decoded.getHeight();
            }
        } catch (IOException e) {
            // not an image it can read: no size
        }
        int id = (int) nextId++;
        images.put(id, image);
        return id;
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        r.auth = ex.getRequestHeaders().getFirst("Authorization");
        r.query = decode(ex.getRequestURI().getRawQuery());
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            multipart(body.toByteArray(), type.substring(type.indexOf("boundary=") + 9).trim(), r.parts);
        } else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            r.form = decode(new String(body.toByteArray(), StandardCharsets.UTF_8));
        }
        return r;
    }

    private static Map<String, List<String>> decode(String text) throws IOException {
        Map<String, List<String>> values = new HashMap<String, List<String>>();
        if (text == null || text.isEmpty()) {
            return values;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            if (!values.containsKey(key)) {
                values.put(key, new ArrayList<String>());
            }
            values.get(key).add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return values;
    }

    private static void multipart(byte[] body, String boundary, Map<String, Part> parts) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // the first delimiter has no line break before it
        int at = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (at >= 0) {
            int start = at + delimiter.length - 2;
            if (start + 1 >= body.length || body[start] == '-') {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = indexOf(body, delimiter, headEnd + 4);
            if (headEnd < 0 || end < 0) {
                break;
            }
            Part part = new Part();
            String name = null;
            for (String line : new String(body, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    Matcher m = ATTR.matcher(line);
                    while (m.find()) {
                        if (m.group(1).equals("name")) {
                            name = m.group(2);
                        } else {
                            part.filename = m.group(2);
                        }
                    }
                } else if (lower.startsWith("content-type:")) {
                    part.type = line.substring(13).trim();
                }
            }
            part.data = Arrays.copyOfRange(body, headEnd + 4, end);
            if (name != null) {
                parts.put(name, part);
            }
            at = end + 2;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static <T> List<T> page(Req r, List<T> all) {
        int from = (int) Math.min(r.num("from", 0), all.size());
        return all.subList(from, (int) Math.min(all.size(), from + r.num("count", 20)));
    }

    private static String required(Req r, String name) {
        String value = r.arg(name);
        if (empty(value)) {
            throw new Fail(400, 400, name + " is needed");
        }
        return value;
    }

    private static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
