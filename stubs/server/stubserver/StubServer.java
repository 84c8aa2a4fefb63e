// Stands in for the app's backend (the server behind network/APIBackend and NetworkService), on loopback.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Keeps clients, conversations, messages, media and devices in memory, seeded from /stubserver/seed.json,
 * and answers each call of NetworkService from what was sent before. The organization's side (agents) is
 * reached through the /agent/... routes; the static helpers call those routes over HTTP, so they work from
 * any class loader of the JVM (Robolectric sandboxes) and against a server run alone.
 */
public class StubServer {
    private static final Charset ISO = StandardCharsets.ISO_8859_1, UTF8 = StandardCharsets.UTF_8;
    /** The format of replied_on, created_at and last_checked (util/DateSupport, Conversation.getCreatedAtTime). */
    private static final String DATE = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    /** rate_value codes of models/ConversationFeedback and the "rate" identifiers sent back. */
    private static final String[] RATES = {"neutral", "unhelpful", "helpful"};
    private static StubServer instance;

    private final int port;
    private final String base;
    private final JsonObject seed;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final List<Person> clients = new ArrayList<>();
    private final List<Conv> conversations = new ArrayList<>();
    private final Map<String, Person> loginCodes = new HashMap<>();
    private final Map<String, String[]> devices = new LinkedHashMap<>();   // id -> {client id, registration id}
    private final Map<String, Object[]> media = new HashMap<>();           // path -> {content type, bytes}
    private final List<String> mails = new ArrayList<>();
    private final JsonArray analytics = new JsonArray();                  // Mixpanel events and people updates
    private final Person agent = new Person();
    /** One sequence for every id, so message ids grow across conversations (the app syncs by sync_message_id). */
    private long ids;
    private long lastTime;

    /** models/Person; the transient fields stay on the server. */
    static class Person {
        String id, name, email, phone, created_at, avatar;
        List<Object> client_key_values = new ArrayList<>();
        transient String password, token, identity;
    }

    /** models/Message. who is "client" for the app's user, "user" for the organization's agent. */
    static class Msg {
        long id, conversation_id;
        String who, person_name, person_avatar, content, content_type, mtype, replied_on, remote_id;
        Person person;
    }

    /** models/Conversation; its inquiryId and greetingDateTime fields carry no @SerializedName. */
    static class Conv {
        long id, organization_id, inquiryId;
        String issue, greeting, greetingDateTime, status = "Open", replied_on, created_at, client_name, avatar_client;
        String rate = RATES[0];
        Integer unread_messages;
        Person client;
        Msg last_message;
        Msg[] new_messages;
        transient String lat, lng, lastChecked;
        transient List<Msg> messages = new ArrayList<>();
    }

    /** A request; JSON bodies are flattened into form the way multipart names are ("message[content]"). */
    private static class Req {
        String method, path, auth;
        Map<String, String> query = new HashMap<>(), form = new HashMap<>();
        Map<String, Object[]> files = new HashMap<>();                    // name -> {file name, content type, bytes}
        List<String> args = new ArrayList<>();

        boolean is(String m, String pattern) {
            String[] p = pattern.split("/"), s = path.split("/");
            args.clear();
            if (!method.equals(m) || p.length != s.length) return false;
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("*")) args.add(s[i]);
                else if (!p[i].equals(s[i])) return false;
            }
            return true;
        }
    }

    private static class Reply {
        final int code;
        final String type, location;
        final byte[] body;

        Reply(int code, String type, byte[] body, String location) {
            this.code = code;
            this.type = type;
            this.body = body;
            this.location = location;
        }
    }

    private static class Fail extends RuntimeException {
        final int code;
        final JsonObject body;

        Fail(int code, JsonObject body) {
            super(body.toString());
            this.code = code;
            this.body = body;
        }
    }

    /** Starts the server once per JVM (port: system property stubserver.port, default 8089) and returns it. */
    public static synchronized StubServer start() {
        if (instance == null) {
            try {
                StubServer s = new StubServer(port());
                try {
                    HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), s.port), 0);
                    http.createContext("/", s::handle);
                    http.setExecutor(Executors.newCachedThreadPool());
                    http.start();
                } catch (BindException e) {
                    // Held by the stub server of another class loader of this JVM: use it (fails if it is not one).
                    state();
                }
                instance = s;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return instance;
    }

    public static void main(String[] args) {
        System.out.println("StubServer listening on " + start().base);
    }

    /** Stores an agent's reply in the conversation (the client's unread count rises); returns its message id. */
    public static long agentReply(long conversationId, String content) {
        return call("POST", "/agent/conversations/" + conversationId + "/messages", "content=" + enc(content))
                .get("id").getAsLong();
    }

    /** The agent closes the conversation (a SYSTEM "closed" message is added). */
    public static void agentClose(long conversationId) {
        call("POST", "/agent/conversations/" + conversationId + "/close", "");
    }

    /** {"devices": [registration ids], "mails": ["password:email", "confirmation:email"], "conversations":
     *  [{"id", "client" (email), "status", "rate", "lat", "lng", "messages": [...]}], "analytics": [Mixpanel records]} */
    public static JsonObject state() {
        return call("GET", "/agent/state", null);
    }

    /** Registration ids of the devices registered now. */
    public static List<String> devices() {
        List<String> out = new ArrayList<>();
        for (JsonElement e : state().getAsJsonArray("devices")) out.add(e.getAsString());
        return out;
    }

    /** Ids of the conversations of the client with this email, oldest first. */
    public static List<Long> conversationIds(String email) {
        List<Long> out = new ArrayList<>();
        for (JsonElement e : state().getAsJsonArray("conversations")) {
            if (email.equalsIgnoreCase(e.getAsJsonObject().get("client").getAsString())) out.add(e.getAsJsonObject().get("id").getAsLong());
        }
        return out;
    }

    /** Contents of the messages of a conversation in order (media messages hold their URL). */
    public static List<String> messages(long conversationId) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : state().getAsJsonArray("conversations")) {
            if (e.getAsJsonObject().get("id").getAsLong() != conversationId) continue;
            for (JsonElement m : e.getAsJsonObject().getAsJsonArray("messages")) out.add(m.getAsJsonObject().get("content").getAsString());
        }
        return out;
    }

    private static int port() {
        return Integer.getInteger("stubserver.port", 8089);
    }

    private static JsonObject call(String method, String path, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port() + path).openConnection();
            c.setRequestMethod(method);
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                c.getOutputStream().write(form.getBytes(UTF8));
            }
            if (c.getResponseCode() >= 300) throw new IllegalStateException(method + " " + path + ": HTTP " + c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                return new JsonParser().parse(new String(readAll(in), UTF8)).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private StubServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        this.port = port;
        base = "http://localhost:" + port;
        String text = new String(readAll(StubServer.class.getResourceAsStream("/stubserver/seed.json")), UTF8);
        text = text.replace("{base}", base).replace("{icon}", "data:image/png;base64," + Base64.getEncoder().encodeToString(png("tab", 48)));
        seed = new JsonParser().parse(text).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("clients")) {
            JsonObject c = e.getAsJsonObject();
            newClient(str(c, "name"), str(c, "email"), str(c, "phone"), str(c, "password"));
        }
        JsonObject a = seed.getAsJsonObject("agent");
        agent.id = String.valueOf(++ids);
        agent.name = str(a, "name");
        agent.email = str(a, "email");
        agent.avatar = str(a, "avatar");
        agent.created_at = now();
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = read(ex);
            synchronized (this) {
                reply = route(r);
            }
        } catch (Fail f) {
            reply = json(f.code, f.body);
        } catch (IllegalArgumentException | JsonParseException e) {
            reply = json(400, error(400, "Bad request: " + e.getMessage()).body);
        } catch (Exception e) {
            e.printStackTrace();
            reply = json(500, error(500, "Server error: " + e).body);
        }
        if (reply.location != null) ex.getResponseHeaders().set("Location", reply.location);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        ex.getResponseBody().write(reply.body);
        ex.close();
    }

    private Reply route(Req r) throws IOException {
        String p = r.path;
        Map<String, String> f = r.form;
        // Files served back: generated images, stored media, pages.
        if (r.is("GET", "/images/*") && p.endsWith(".png")) return new Reply(200, "image/png", png(r.args.get(0), 96), null);
        if (r.method.equals("GET") && media.containsKey(p)) return new Reply(200, (String) media.get(p)[0], (byte[]) media.get(p)[1], null);
        if (r.is("GET", "/pages/*") && seed.getAsJsonObject("pages").has(r.args.get(0))) return html(200, str(seed.getAsJsonObject("pages"), r.args.get(0)));
        if (p.equals("/login-page")) return loginPage(r);
        // Accounts.
        if (r.is("POST", "/clients")) {
            String email = f.get("email");
            if (empty(email) || !email.contains("@")) throw invalid("email", "is invalid");
            if (byEmail(email) != null) throw invalid("email", "has already been taken");
            if (empty(f.get("password"))) throw invalid("password", "can't be blank");
            Person c = newClient(f.get("name"), email, f.get("phone"), f.get("password"));
            c.avatar = store(r.files.get("avatar"));
            return json(201, c);
        }
        if (r.is("PUT", "/clients/*")) {
            Person c = me(r);
            if (!c.id.equals(r.args.get(0))) throw error(403, "Not your account");
            if (r.files.get("avatar") == null) throw invalid("avatar", "can't be blank");
            c.avatar = store(r.files.get("avatar"));
            return json(200, c);
        }
        if (r.is("POST", "/clients/password.json") || r.is("POST", "/clients/confirmation.json")) {
            Person c = byEmail(f.get("client[email]"));
            if (c == null) throw invalid("email", "not found");
            mails.add((p.contains("password") ? "password:" : "confirmation:") + c.email);
            return json(201, new JsonObject());
        }
        if (r.is("POST", "/api/v1/tokens/client.json")) {
            Person c = byEmail(f.get("email"));
            if (c == null || c.password == null || !c.password.equals(f.get("password"))) throw error(401, "Invalid email or password.");
            return loggedIn(c);
        }
        if (r.is("POST", "/api/v1/tokens/client")) {
            String provider = f.get("identity[provider]"), token = f.get("identity[token]"), uid = f.get("identity[uid]");
            Person c = null;
            if (str(seed, "login_provider").equals(provider) && token != null) {
                c = loginCodes.remove(token);
            } else if ("facebook".equals(provider) && !empty(token) && !empty(uid)) {
                for (Person x : clients) if (("facebook:" + uid).equals(x.identity)) c = x;
                String email = f.get("identity[extra_data][email]");
                if (c == null && !empty(email)) c = byEmail(email);
                if (c == null) c = newClient(f.get("identity[extra_data][name]"), email, null, null);
                c.identity = "facebook:" + uid;
            }
            if (c == null) throw error(401, "Invalid identity");
            return loggedIn(c);
        }
        if (r.is("POST", "/api/v1/guest_tokens/client")) {
            if (empty(f.get("email"))) throw invalid("email", "can't be blank");
            if (org(f.get("organization_id")) == null) throw invalid("organization_id", "not found");
            Person c = byEmail(f.get("email"));
            return loggedIn(c != null ? c : newClient(f.get("name"), f.get("email"), null, null));
        }
        if (r.is("POST", "/api/v1/integration/auth/token/jwt")) {
            // The JWT's payload names the client (claims email, name); an expired one (claim exp) is refused.
            JsonObject claims = null;
            try {
                claims = new JsonParser().parse(new String(Base64.getUrlDecoder().decode(f.get("token").split("\\.")[1]), UTF8)).getAsJsonObject();
            } catch (RuntimeException e) {
                // not a JWT
            }
            String email = str(claims, "email");
            if (email == null || (claims.has("exp") && claims.get("exp").getAsLong() * 1000 < System.currentTimeMillis())) throw error(401, "Invalid token");
            Person c = byEmail(email);
            return loggedIn(c != null ? c : newClient(str(claims, "name") != null ? str(claims, "name") : email, email, null, null));
        }
        // White-label configuration, login parameters, inquiries, typing.
        if (r.is("GET", "/api/v1/client_versions")) {
            for (JsonElement e : seed.getAsJsonArray("client_versions")) {
                JsonObject v = e.getAsJsonObject(), o = new JsonObject();
                if (!str(v, "bundle").equals(r.query.get("bundle")) || !str(v, "platform").equals(r.query.get("platform"))) continue;
                o.add("settings", v.get("settings"));
                return json(200, o);
            }
            throw error(404, "Unknown bundle");
        }
        if (r.is("GET", "/api/v1/graph/inquiry")) {
            me(r);
            Set<String> fields = new HashSet<>();
            if (r.query.get("field_paths_json") != null) {
                for (JsonElement e : new JsonParser().parse(r.query.get("field_paths_json")).getAsJsonArray()) {
                    fields.add(e.getAsJsonObject().getAsJsonArray("path").get(0).getAsString());
                }
            }
            JsonObject ns = r.query.get("search_map_json") == null ? null
                    : new JsonParser().parse(r.query.get("search_map_json")).getAsJsonObject().getAsJsonObject("namespace");
            JsonArray out = new JsonArray();
            for (JsonElement e : seed.getAsJsonArray("inquiries")) {
                JsonObject i = e.getAsJsonObject(), o = new JsonObject();
                if (ns != null && !str(ns, "value").equals(str(i, "namespace"))) continue;
                for (Map.Entry<String, JsonElement> x : i.entrySet()) {
                    if (fields.isEmpty() || fields.contains(x.getKey())) o.add(x.getKey(), x.getValue());
                }
                out.add(o);
            }
            return json(200, out);
        }
        if (r.is("POST", "/api/v1/typing")) {
            conv(r.query.get("conversation_id"), me(r));
            return json(200, new JsonObject());
        }
        if (r.method.equals("GET") && p.startsWith("/api/v1/")) {
            // The login parameters for the seed's endpoint; any other endpoint has no custom login ({}).
            JsonObject o = new JsonObject(), url = new JsonObject();
            if (p.substring(8).equals(str(seed, "login_parameters_endpoint"))) {
                url.addProperty("scheme", "http");
                url.addProperty("host", "localhost");
                url.addProperty("port", port);
                url.addProperty("path", "/login-page");
                url.addProperty("query", "organization_id=" + str(firstOrg(), "id"));
                o.add("url", url);
                o.addProperty("method", "GET");
            }
            return json(200, o);
        }
        // Organizations.
        if (r.is("GET", "/organizations")) {
            me(r);
            JsonArray out = new JsonArray();
            for (JsonElement e : seed.getAsJsonArray("organizations")) {
                JsonObject o = e.getAsJsonObject();
                String location = r.query.get("location");
                if ("true".equals(r.query.get("active")) && !o.get("active").getAsBoolean()) continue;
                if (location != null && !location.equalsIgnoreCase(str(o, "location"))) continue;
                out.add(organization(o));
            }
            return json(200, out);
        }
        if (r.is("GET", "/organizations/*")) {
            me(r);
            JsonObject o = org(r.args.get(0));
            if (o == null) throw error(404, "No organization " + r.args.get(0));
            return json(200, organization(o));
        }
        // Conversations and messages.
        if (r.is("POST", "/conversations")) {
            Person c = me(r);
            JsonObject org = org(f.get("organization_id"));
            if (org == null) throw invalid("organization_id", "not found");
            Conv v = new Conv();
            v.id = ++ids;
            v.organization_id = org.get("id").getAsLong();
            v.client = c;
            v.issue = f.get("issue");
            v.inquiryId = empty(f.get("inquiry_id")) ? 0 : Long.parseLong(f.get("inquiry_id"));
            v.lat = f.get("lat");
            v.lng = f.get("lng");
            v.created_at = v.replied_on = v.greetingDateTime = now();
            JsonObject inquiry = null;
            for (JsonElement e : seed.getAsJsonArray("inquiries")) {
                if (e.getAsJsonObject().get("id").getAsLong() == v.inquiryId) inquiry = e.getAsJsonObject();
            }
            v.greeting = !empty(str(inquiry, "greeting")) ? str(inquiry, "greeting") : str(org, "default_greeting");
            conversations.add(v);
            Object[] file = r.files.get("message[media]");
            if (f.get("message[content]") != null || file != null) {
                add(v, c, "client", file != null ? store(file) : f.get("message[content]"), f.get("message[content_type]"),
                        f.get("message[mtype]"), f.get("message[remote_id]"));
            }
            return json(201, view(v, 0));
        }
        if (r.is("GET", "/conversations")) {
            Person c = me(r);
            String client = r.query.get("client_id"), org = r.query.get("organization_id");
            if (client != null && !client.equals(c.id)) throw error(403, "Not your conversations");
            long sync = r.query.get("sync_message_id") == null ? 0 : Long.parseLong(r.query.get("sync_message_id"));
            boolean filterEmpty = "true".equals(r.query.get("filter_empty_conversations"));
            List<Conv> out = new ArrayList<>();
            for (Conv v : conversations) {
                if (v.client != c || (org != null && !org.equals(String.valueOf(v.organization_id)))) continue;
                if (!(filterEmpty && v.messages.isEmpty())) out.add(view(v, sync));
            }
            return json(200, out);
        }
        if (r.is("GET", "/conversations/*")) {
            return json(200, view(conv(r.args.get(0), me(r)), Long.MAX_VALUE));
        }
        if (r.is("PUT", "/conversations/*")) {
            Conv v = conv(r.args.get(0), me(r));
            if ("Closed".equals(f.get("status"))) close(v, v.client, "client");
            else if (f.get("status") != null) throw invalid("status", "is invalid");
            if (f.get("rate_value") != null) {
                int n = Integer.parseInt(f.get("rate_value"));
                if (n < 0 || n >= RATES.length) throw invalid("rate_value", "is invalid");
                v.rate = RATES[n];
            }
            return json(200, view(v, Long.MAX_VALUE));
        }
        if (r.is("PUT", "/conversations/*/conversation_memberships/Client/*")) {
            Person c = me(r);
            Conv v = conv(r.args.get(0), c);
            if (!c.id.equals(r.args.get(1))) throw error(403, "Not your membership");
            if (f.get("last_checked") != null && parse(f.get("last_checked")) != null) v.lastChecked = f.get("last_checked");
            JsonObject o = new JsonObject();
            o.addProperty("last_checked", v.lastChecked);
            return json(200, o);
        }
        if (r.is("POST", "/conversations/*/messages")) {
            Person c = me(r);
            Conv v = conv(r.args.get(0), c);
            String content = r.files.get("media") != null ? store(r.files.get("media")) : f.get("content");
            if (empty(content)) throw invalid("content", "can't be blank");
            return json(201, add(v, c, "client", content, f.get("content_type"), f.get("mtype"), f.get("remote_id")));
        }
        // Devices for push messages.
        if (r.is("POST", "/devices")) {
            Person c = me(r);
            final String registration = f.get("registration_id");
            if (empty(registration)) throw invalid("registration_id", "can't be blank");
            devices.values().removeIf(d -> d[1].equals(registration));
            String id = String.valueOf(++ids);
            devices.put(id, new String[]{c.id, registration});
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            return json(201, o);
        }
        if (r.is("DELETE", "/devices/*")) {
            Person c = me(r);
            String[] d = devices.get(r.args.get(0));
            if (d == null || !d[0].equals(c.id)) throw error(404, "No device " + r.args.get(0));
            devices.remove(r.args.get(0));
            return json(200, new JsonObject());
        }
        // The organization's side.
        if (r.is("POST", "/agent/conversations/*/messages")) {
            Conv v = conv(r.args.get(0), null);
            if (empty(f.get("content"))) throw invalid("content", "can't be blank");
            return json(201, add(v, agent, "user", f.get("content"), f.get("content_type"), null, null));
        }
        if (r.is("POST", "/agent/conversations/*/close")) {
            Conv v = conv(r.args.get(0), null);
            close(v, agent, "user");
            return json(200, view(v, Long.MAX_VALUE));
        }
        if (r.is("GET", "/agent/state")) {
            JsonObject o = new JsonObject();
            JsonArray d = new JsonArray(), cs = new JsonArray();
            for (String[] x : devices.values()) d.add(x[1]);
            for (Conv v : conversations) {
                JsonObject x = new JsonObject();
                x.addProperty("id", v.id);
                x.addProperty("client", v.client.email);
                x.addProperty("status", v.status);
                x.addProperty("rate", v.rate);
                x.addProperty("lat", v.lat);
                x.addProperty("lng", v.lng);
                x.add("messages", gson.toJsonTree(v.messages));
                cs.add(x);
            }
            o.add("devices", d);
            o.add("mails", gson.toJsonTree(mails));
            o.add("analytics", analytics);
            o.add("conversations", cs);
            return json(200, o);
        }
        // Mixpanel (the manifest's MPConfig endpoints): form "data" is a Base64 JSON array; track/engage answer "1".
        if (p.startsWith("/mixpanel/")) {
            // Only a "data" field in the body is recorded, and it must decode to a JSON array of
            // records. Mixpanel also accepts data as a query parameter of a GET, which is ignored
            // here. It also accepts a single event object, which here ends in a 500 reply.
            if (f.get("data") != null) analytics.addAll(new JsonParser().parse(new String(Base64.getMimeDecoder().decode(f.get("data")), UTF8)).getAsJsonArray());
            // Every path except /decide gets "1". /decide gets an empty JSON object, without the
            // notification and other lists that Mixpanel's decide endpoint returns.
            return new Reply(200, "application/json", (p.endsWith("/decide") ? "{}" : "1").getBytes(UTF8), null);
        }
        throw error(404, "No route for " + r.method + " " + p);
    }

    /** GET (or an empty POST, as WebView.postUrl sends) shows the form; good credentials redirect to the app's scheme. */
    private Reply loginPage(Req r) {
        String email = r.form.get("email"), password = r.form.get("password"), error = "";
        if (r.method.equals("POST") && email != null) {
            Person c = byEmail(email);
            if (c != null && c.password != null && c.password.equals(password)) {
                String code = hex(12);
                loginCodes.put(code, c);
                String to = str(seed, "scheme") + "://login?token=" + code + "&provider=" + str(seed, "login_provider");
                return new Reply(302, "text/html; charset=utf-8", ("<a href=\"" + to + "\">Continue</a>").getBytes(UTF8), to);
            }
            error = "Wrong email or password.";
        }
        return html(error.isEmpty() ? 200 : 401, "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>"
                + "<h2>Sign in to " + str(firstOrg(), "name") + "</h2><p style=\"color:red\">" + error + "</p>"
                + "<form method=\"post\" action=\"/login-page\"><p><input name=\"email\" type=\"email\" placeholder=\"Email\"></p>"
                + "<p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form></body></html>");
    }

    private Person me(Req r) {
        String token = null;
        if (r.auth != null && r.auth.startsWith("Basic ")) {
            try {
                token = new String(Base64.getMimeDecoder().decode(r.auth.substring(6).trim()), UTF8).split(":")[0];
            } catch (IllegalArgumentException e) {
                // not Base64
            }
        }
        for (Person c : clients) if (c.token.equals(token)) return c;
        throw error(401, "Not authorized");
    }

    private Person newClient(String name, String email, String phone, String password) {
        Person c = new Person();
        c.id = String.valueOf(++ids);
        c.name = name;
        c.email = email;
        c.phone = phone;
        c.password = password;
        c.created_at = now();
        c.token = hex(16);
        clients.add(c);
        return c;
    }

    private Person byEmail(String email) {
        for (Person c : clients) if (email != null && email.equalsIgnoreCase(c.email)) return c;
        return null;
    }

    /** models/LoginResponse. */
    private Reply loggedIn(Person c) {
        JsonObject o = new JsonObject();
        o.add("person", gson.toJsonTree(c));
        o.addProperty("token", c.token);
        return json(200, o);
    }

    private JsonObject org(String id) {
        for (JsonElement e : seed.getAsJsonArray("organizations")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject firstOrg() {
        return seed.getAsJsonArray("organizations").get(0).getAsJsonObject();
    }

    /** The organization with its inquiries (Organization.inquiries, read by Organization.saveOrUpdate). */
    private JsonObject organization(JsonObject org) {
        JsonObject o = new JsonObject();
        JsonArray inquiries = new JsonArray();
        for (Map.Entry<String, JsonElement> e : org.entrySet()) o.add(e.getKey(), e.getValue());
        for (JsonElement e : seed.getAsJsonArray("inquiries")) {
            if (e.getAsJsonObject().get("organization_id").getAsString().equals(str(org, "id"))) inquiries.add(e);
        }
        o.add("inquiries", inquiries);
        return o;
    }

    private Conv conv(String id, Person client) {
        for (Conv v : conversations) if (String.valueOf(v.id).equals(id) && (client == null || v.client == client)) return v;
        throw error(404, "No conversation " + id);
    }

    /** A message other than a SYSTEM one (re)opens the conversation. */
    private Msg add(Conv v, Person by, String who, String content, String type, String mtype, String remoteId) {
        Msg m = new Msg();
        m.id = ++ids;
        m.conversation_id = v.id;
        m.who = who;
        m.person = by;
        m.person_name = by.name;
        m.person_avatar = by.avatar;
        m.content = content;
        m.content_type = type == null ? "text/plain" : type;
        m.mtype = mtype == null ? "NORMAL" : mtype;
        m.remote_id = remoteId;
        m.replied_on = v.replied_on = now();
        if (!m.mtype.equals("SYSTEM")) v.status = "Open";
        v.messages.add(m);
        return m;
    }

    /** Closing adds the SYSTEM message "closed" (models/SystemMessageAction) from whoever closed it. */
    private void close(Conv v, Person by, String who) {
        if (!v.status.equals("Closed")) {
            add(v, by, who, "closed", "text/plain", "SYSTEM", null);
            v.status = "Closed";
        }
    }

    /** Fills the computed fields: messages after sync in new_messages (left out when none), the client's unread count. */
    private Conv view(Conv v, long sync) {
        List<Msg> news = new ArrayList<>();
        int unread = 0;
        for (Msg m : v.messages) {
            if (m.id > sync) news.add(m);
            if (!m.who.equals("client") && (v.lastChecked == null || parse(m.replied_on).after(parse(v.lastChecked)))) unread++;
        }
        v.client_name = v.client.name;
        v.avatar_client = v.client.avatar;
        v.unread_messages = unread;
        v.last_message = v.messages.isEmpty() ? null : v.messages.get(v.messages.size() - 1);
        v.new_messages = news.isEmpty() ? null : news.toArray(new Msg[0]);
        return v;
    }

    private String store(Object[] file) {
        if (file == null) return null;
        String path = "/media/" + (++ids) + "/" + String.valueOf(file[0]).replaceAll("[^A-Za-z0-9._-]", "_");
        media.put(path, new Object[]{file[1] == null ? "application/octet-stream" : file[1], file[2]});
        return base + path;
    }

    /** Strictly increasing times, so the app's ordering by replied_on follows the message order. */
    private String now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        SimpleDateFormat format = new SimpleDateFormat(DATE, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(lastTime));
    }

    private static Date parse(String date) {
        try {
            return new SimpleDateFormat(DATE, Locale.US).parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad date " + date);
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getRawPath();
        r.auth = ex.getRequestHeaders().getFirst("Authorization");
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        decodeForm(ex.getRequestURI().getRawQuery(), r.query);
        byte[] body = readAll(ex.getRequestBody());
        if (type.startsWith("multipart/")) multipart(body, type, r);
        else if (type.contains("json") && body.length > 0) flatten(new JsonParser().parse(new String(body, UTF8)).getAsJsonObject(), null, r.form);
        else decodeForm(new String(body, UTF8), r.form);
        return r;
    }

    private static void flatten(JsonObject o, String prefix, Map<String, String> into) {
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            String key = prefix == null ? e.getKey() : prefix + "[" + e.getKey() + "]";
            if (e.getValue().isJsonObject()) flatten(e.getValue().getAsJsonObject(), key, into);
            else if (e.getValue().isJsonPrimitive()) into.put(key, e.getValue().getAsString());
        }
    }

    private static void decodeForm(String text, Map<String, String> into) throws UnsupportedEncodingException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            into.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
    }

    /** multipart/form-data: text parts go to form, parts with a filename to files. */
    private static void multipart(byte[] body, String type, Req r) {
        String boundary = "--" + match(type, "boundary=\"?([^\";]+)"), s = new String(body, ISO);
        int i = s.indexOf(boundary);
        while (i >= 0 && !s.startsWith("--", i + boundary.length())) {
            int start = s.indexOf("\r\n", i) + 2, next = s.indexOf("\r\n" + boundary, start), split = s.indexOf("\r\n\r\n", start);
            if (next < 0 || split < 0) break;
            String headers = s.substring(start, split), data = s.substring(Math.min(split + 4, next), next);
            String name = match(headers, "[; ]name=\"([^\"]*)\""), file = match(headers, "filename=\"([^\"]*)\"");
            if (file == null) r.form.put(name, new String(data.getBytes(ISO), UTF8));
            else r.files.put(name, new Object[]{file, match(headers, "(?i)content-type: *([^\r\n]+)"), data.getBytes(ISO)});
            i = next + 2;
        }
    }

    private static String match(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** A small generated picture (logos, avatars, tab icons), its colour from the name. */
    private static byte[] png(String name, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.75f));
        g.fillRect(0, 0, size, size);
        g.setColor(Color.WHITE);
        g.fillOval(size / 4, size / 4, size / 2, size / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private Reply json(int code, Object body) {
        return new Reply(code, "application/json; charset=utf-8", gson.toJson(body).getBytes(UTF8), null);
    }

    private static Reply html(int code, String text) {
        return new Reply(code, "text/html; charset=utf-8", text.getBytes(UTF8), null);
    }

    private static Fail error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return new Fail(code, o);
    }

    /** 422 with {"field": ["message"]}, the body RegisterActivity reads. */
    private static Fail invalid(String field, String message) {
        JsonObject o = new JsonObject();
        JsonArray a = new JsonArray();
        a.add(message);
        o.add(field, a);
        return new Fail(422, o);
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
