// A small account and sync server on 127.0.0.1 for tests and the start: the SyncRestInterface endpoints, storing what the app sends; no account is paid, on trial or in a team unless test code says so.
package com.valmenex.host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class LoopbackSyncServer implements Closeable {

    /** The record sets of the bulk sync, as the app names them. */
    private static final String[] SETS = {"sshkey_set", "identity_set", "sshconfig_set", "telnetconfig_set",
            "proxy_set", "group_set", "host_set", "pfrule_set", "tag_set", "knownhost_set", "taghost_set",
            "snippethost_set", "chainhost_set", "snippet_set", "portknocking_set"};
    private static final Pattern LOCAL_REFERENCE = Pattern.compile("([a-z]+_set)/(\\d+)");
    private static final String CODE_REQUIRED = "This field is required.";

    /** One account and everything stored under it. */
    public static final class Account {
        public final int id;
        public String email;
        public String password;
        String salt = randomBase64(8);
        String hmacSalt = randomBase64(8);
        public boolean paid;
        /** The trial's dates (null: none); running while validUntil is ahead. */
        Date trialCreated;
        Date trialValidUntil;
        /** The team the account belongs to (null: none), its owner's address and whether its subscription is paid. */
        String team;
        String teamOwner;
        boolean teamPaid;
        boolean emailConfirmed;
        int confirmationsSent;
        byte[] twoFactorSecret;
        boolean twoFactorOn;
        public String cellphone;
        JsonObject settings = new JsonObject();
        final Map<String, Map<Long, JsonObject>> records = new HashMap<>();
        final Map<String, Map<Long, String>> deleted = new HashMap<>();
        public final List<JsonObject> history = new ArrayList<>();
        public final Map<String, JsonObject> devices = new LinkedHashMap<>();
        public final List<JsonObject> trialFeedback = new ArrayList<>();
        public final List<JsonObject> restoreRequests = new ArrayList<>();

        Account(int id, String email, String password) {
            this.id = id;
            this.email = email;
            this.password = password;
            for (String set : SETS) {
                records.put(set, new LinkedHashMap<>());
                deleted.put(set, new LinkedHashMap<>());
            }
        }

        /** The stored records of one set (e.g. "host_set"), by server id. */
        public Map<Long, JsonObject> records(String set) {
            return records.get(set);
        }

        public boolean isTwoFactorOn() {
            return twoFactorOn;
        }
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> keys = new HashMap<>();
    /** Messages the server "mailed": password resets and team-creation instructions, by address. */
    public final List<String> mail = new ArrayList<>();
    private long nextId = 1;
    private final Gson gson = new Gson();

    public LoopbackSyncServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "sync-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL the app takes from the system property sync.base.url. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized Account account(String email) {
        return accounts.get(email);
    }

    /** Test code only: marks the account paid (a pro account), or not. */
    public synchronized void setPaid(String email, boolean paid) {
        accounts.get(email).paid = paid;
    }

    /** Test code only: gives the account a trial from created to validUntil (an ended one when that is past), or none with nulls. */
    public synchronized void setTrial(String email, Date created, Date validUntil) {
        accounts.get(email).trialCreated = created;
        accounts.get(email).trialValidUntil = validUntil;
    }

    /** Test code only: makes the account a member of the team (its owner when owner is its own address), paid or lapsed; null team: none. */
    public synchronized void setTeam(String email, String team, String owner, boolean paid) {
        Account account = accounts.get(email);
        account.team = team;
        account.teamOwner = owner;
        account.teamPaid = paid;
    }

    /** The two-factor code the account's authenticator shows now, or null while it has none. */
    public synchronized String twoFactorCode(String email) {
        Account account = accounts.get(email);
        return account == null || account.twoFactorSecret == null ? null
                : totp(account.twoFactorSecret, System.currentTimeMillis() / 30000);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        JsonElement answer;
        try {
            String body = new String(LoopbackHttp.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            JsonObject request = body.isEmpty() ? new JsonObject() : new JsonParser().parse(body).getAsJsonObject();
            Map<String, String> query = LoopbackHttp.parameters(exchange.getRequestURI().getRawQuery());
            Object[] result;
            synchronized (this) {
                result = route(exchange, exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(),
                        request, query);
            }
            status = (Integer) result[0];
            answer = (JsonElement) result[1];
        } catch (RuntimeException e) {
            status = 400;
            answer = error("detail", String.valueOf(e));
        }
        byte[] bytes = answer == null ? new byte[0] : gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, status == 204 || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object[] route(HttpExchange exchange, String call, JsonObject in, Map<String, String> query) {
        switch (call) {
            case "GET /api/v3/username/check/":
                return answer(200, object("result", new JsonPrimitive(!accounts.containsKey(query.get("username")))));
            case "POST /api/v3/user/":
                return signUp(string(in, "username"), in, "username");
            case "POST /api/v3/trial/signup/":
                return signUp(string(in, "email"), in, "email");
            case "POST /api/v3/password/reset/":
                mail.add(string(in, "username") + ": password reset");
                return answer(201, null);
            case "POST /api/v3/login/":
                return login(string(in, "username"), in, false);
            case "POST /api/v3.1/auth/device/login/":
                return login(string(in, "email"), in, true);
            case "GET /api/v3/marketing/mailing/team/creation_instructions/":
                mail.add(query.get("email") + ": team creation instructions");
                return answer(204, null);
            case "POST /api/v3/team/auth/is_member/": {
                Account account = accounts.get(string(in, "email"));
                if (account == null || !account.password.equals(string(in, "password"))) {
                    return answer(401, error("detail", "Unable to log in with provided credentials."));
                }
                return answer(200, object("is_team_member", new JsonPrimitive(account.team != null)));
            }
            default:
                break;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String key = authorization == null ? null : authorization.substring(authorization.indexOf(' ') + 1);
        Account account = key == null ? null : keys.get(key);
        if (account == null) {
            return answer(401, error("detail", "Invalid token."));
        }
        String device = exchange.getRequestHeaders().getFirst("X-SA-DEVICE-TOKEN");
        switch (call) {
            case "DELETE /api/v3/auth/device/logout/current/":
                keys.remove(key);
                return answer(204, null);
            case "POST /api/v3/auth/device/register/":
                return answer(200, object("credentials", credentials(account, key)));
            case "GET /api/v3/account/profile/":
                return answer(200, profile(account));
            case "GET /api/v2/account/email/confirm/":
                account.confirmationsSent++;
                mail.add(account.email + ": confirm your e-mail");
                return answer(204, null);
            case "GET /api/v3/trial/": {
                JsonObject trial = object("is_active", new JsonPrimitive(trialRunning(account)));
                if (account.trialCreated != null) {
                    trial.addProperty("created_at", format(account.trialCreated));
                    trial.addProperty("valid_until", format(account.trialValidUntil));
                }
                return answer(200, trial);
            }
            case "POST /api/v3/trial/feedback/":
                account.trialFeedback.add(in);
                return answer(201, null);
            case "GET /api/v3/subscription/":
                // A paid team's member has the team's subscription.
                boolean paid = account.paid || account.team != null && account.teamPaid;
                if (!paid && account.trialCreated == null) {
                    return answer(404, error("detail", "Not found."));
                }
                JsonObject subscription = object("now", new JsonPrimitive(now()));
                subscription.addProperty("updated_at", now());
                subscription.addProperty("valid_until", format(paid
                        ? new Date(System.currentTimeMillis() + 30L * 86400000) : account.trialValidUntil));
                return answer(200, subscription);
            case "POST /api/v3/subscription/":
                account.restoreRequests.add(in);
                return answer(400, error("detail", "No purchase found."));
            case "PUT /api/v3/user/device/current/":
                account.devices.put(String.valueOf(device), in);
                return answer(204, null);
            case "GET /api/v3/setting/mobile/":
                return answer(200, account.settings);
            case "PUT /api/v3/setting/mobile/":
                account.settings = in;
                return answer(204, null);
            case "POST /api/v3/2fa/register/":
                if (string(in, "cellphone") == null || string(in, "cellphone").isEmpty()) {
                    return answer(400, error("cellphone", CODE_REQUIRED));
                }
                account.cellphone = string(in, "cellphone");
                account.twoFactorSecret = new byte[20];
                new SecureRandom().nextBytes(account.twoFactorSecret);
                return answer(204, null);
            case "POST /api/v3/2fa/enable/":
            case "POST /api/v3/2fa/disable/": {
                Object[] refused = checkCode(account, in);
                if (refused != null) {
                    return refused;
                }
                account.twoFactorOn = call.endsWith("enable/");
                return answer(204, null);
            }
            case "POST /api/v3/username/change/": {
                Object[] refused = account.twoFactorOn ? checkCode(account, in) : null;
                if (refused != null) {
                    return refused;
                }
                String name = string(in, "username");
                if (name == null || name.isEmpty() || accounts.containsKey(name)) {
                    return answer(400, error("username", "A user with that username already exists."));
                }
                accounts.remove(account.email);
                account.email = name;
                accounts.put(name, account);
                return answer(204, null);
            }
            case "GET /api/v3/crypto/regenerate/":
                account.salt = randomBase64(8);
                account.hmacSalt = randomBase64(8);
                JsonObject spec = object("salt", new JsonPrimitive(account.salt));
                spec.addProperty("hmac_salt", account.hmacSalt);
                return answer(200, spec);
            case "POST /api/v3/auth/device/password/":
                return changePassword(account, key, in);
            case "GET /api/v3/team/": {
                if (account.team == null) {
                    return answer(404, error("detail", "Not found."));
                }
                JsonObject team = object("name", new JsonPrimitive(account.team));
                team.addProperty("owner", account.teamOwner);
                return answer(200, team);
            }
            case "GET /api/v3/terminal/bulk/":
                return answer(200, changesSince(account, query.get("last_synced__gte"), new HashMap<>()));
            case "POST /api/v3/terminal/bulk/":
                return bulk(account, in);
            case "GET /api/v3/terminal/history/":
                return historyPage(account, query);
            case "POST /api/v3/terminal/history/bulk/":
                return historyBulk(account, in, device);
            case "DELETE /api/v3/terminal/history/bulk/clear/":
                account.history.clear();
                return answer(204, null);
            default:
                return answer(404, error("detail", "Not found."));
        }
    }

    private Object[] signUp(String email, JsonObject in, String field) {
        if (email == null || email.isEmpty() || accounts.containsKey(email)) {
            return answer(400, error(field, "A user with that " + field + " already exists."));
        }
        String password = string(in, "password1");
        if (password == null || password.isEmpty() || !password.equals(string(in, "password2"))) {
            return answer(400, error("error", "The two password fields didn't match."));
        }
        accounts.put(email, new Account(accounts.size() + 1, email, password));
        return answer(201, null);
    }

    private Object[] login(String email, JsonObject in, boolean device) {
        Account account = accounts.get(email);
        if (account == null || !account.password.equals(string(in, "password"))) {
            return answer(401, error("detail", "Unable to log in with provided credentials."));
        }
        if (account.twoFactorOn) {
            Object[] refused = checkCode(account, in);
            if (refused != null) {
                return refused;
            }
        }
        String key = randomBase64(32).replace('/', '_').replace('+', '-').replace("=", "");
        keys.put(key, account);
        if (device && in.has("device") && in.get("device").isJsonObject()) {
            account.devices.put(key, in.getAsJsonObject("device"));
        }
        JsonObject credentials = credentials(account, key);
        return answer(200, device ? object("credentials", credentials) : credentials);
    }

    /** Null when the request carries the account's current two-factor code, else the 487 answer. */
    private Object[] checkCode(Account account, JsonObject in) {
        String code = string(in, "authy_token");
        if (code == null || code.isEmpty()) {
            return answer(487, error("authy_token", CODE_REQUIRED));
        }
        long step = System.currentTimeMillis() / 30000;
        if (account.twoFactorSecret == null || !(code.equals(totp(account.twoFactorSecret, step))
                || code.equals(totp(account.twoFactorSecret, step - 1)))) {
            return answer(487, error("authy_token", "Token is invalid."));
        }
        return null;
    }

    private Object[] changePassword(Account account, String key, JsonObject in) {
        JsonObject errors = new JsonObject();
        if (!account.password.equals(string(in, "old_password"))) {
            errors.add("old_password", array("It is not checked"));
        }
        String password = string(in, "new_password1");
        if (password == null || password.isEmpty() || !password.equals(string(in, "new_password2"))) {
            errors.add("new_password1", array(CODE_REQUIRED));
        }
        if (errors.size() > 0) {
            return answer(400, errors);
        }
        account.password = password;
        if (in.has("hosts") && in.get("hosts").isJsonArray()) {
            for (JsonElement host : in.getAsJsonArray("hosts")) {
                JsonObject fields = host.getAsJsonObject();
                JsonObject stored = fields.has("id") ? account.records("host_set").get(fields.get("id").getAsLong()) : null;
                if (stored != null) {
                    for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
                        stored.add(field.getKey(), field.getValue());
                    }
                    stored.addProperty("updated_at", now());
                }
            }
        }
        keys.values().removeIf(account::equals);
        String newKey = randomBase64(32).replace('/', '_').replace('+', '-').replace("=", "");
        keys.put(newKey, account);
        return answer(200, credentials(account, newKey));
    }

    /** Stores the uploaded records, resolving "<set>/<local id>" references, applies the deletions and answers the changes. */
    private Object[] bulk(Account account, JsonObject in) {
        String time = now();
        Map<String, Map<Long, Long>> created = new HashMap<>();
        List<JsonObject[]> uploaded = new ArrayList<>();
        for (String set : SETS) {
            created.put(set, new HashMap<>());
            JsonArray items = in.has(set) && in.get(set).isJsonArray() ? in.getAsJsonArray(set) : new JsonArray();
            for (JsonElement element : items) {
                JsonObject item = element.getAsJsonObject().deepCopy();
                JsonObject stored;
                if (item.has("id") && !item.get("id").isJsonNull()
                        && account.records(set).containsKey(item.get("id").getAsLong())) {
                    stored = account.records(set).get(item.get("id").getAsLong());
                } else {
                    stored = new JsonObject();
                    long id = nextId++;
                    stored.addProperty("id", id);
                    if (item.has("local_id") && !item.get("local_id").isJsonNull()) {
                        created.get(set).put(item.get("local_id").getAsLong(), id);
                    }
                    account.records(set).put(id, stored);
                }
                uploaded.add(new JsonObject[]{stored, item});
            }
        }
        for (JsonObject[] pair : uploaded) {
            for (Map.Entry<String, JsonElement> field : pair[1].entrySet()) {
                if (field.getKey().equals("id") || field.getKey().equals("local_id")) {
                    continue;
                }
                JsonElement value = field.getValue();
                Matcher reference = value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                        ? LOCAL_REFERENCE.matcher(value.getAsString()) : null;
                if (reference != null && reference.matches() && created.containsKey(reference.group(1))) {
                    Long id = created.get(reference.group(1)).get(Long.valueOf(reference.group(2)));
                    value = id == null ? JsonNull.INSTANCE : new JsonPrimitive(id);
                }
                pair[0].add(field.getKey(), value);
            }
            pair[0].addProperty("updated_at", time);
        }
        if (in.has("delete_sets") && in.get("delete_sets").isJsonObject()) {
            for (Map.Entry<String, JsonElement> set : in.getAsJsonObject("delete_sets").entrySet()) {
                if (!account.records.containsKey(set.getKey()) || !set.getValue().isJsonArray()) {
                    continue;
                }
                for (JsonElement id : set.getValue().getAsJsonArray()) {
                    if (account.records(set.getKey()).remove(id.getAsLong()) != null) {
                        account.deleted.get(set.getKey()).put(id.getAsLong(), time);
                    }
                }
            }
        }
        Map<Long, Long> localIds = new HashMap<>();
        for (Map<Long, Long> set : created.values()) {
            for (Map.Entry<Long, Long> entry : set.entrySet()) {
                localIds.put(entry.getValue(), entry.getKey());
            }
        }
        String since = string(in, "last_synced");
        return answer(200, changesSince(account, since == null ? null : since.replace(' ', 'T'), localIds));
    }

    private JsonObject changesSince(Account account, String since, Map<Long, Long> localIds) {
        JsonObject answer = object("now", new JsonPrimitive(now()));
        JsonObject deleteSets = new JsonObject();
        for (String set : SETS) {
            JsonArray items = new JsonArray();
            for (JsonObject record : account.records(set).values()) {
                boolean isNew = localIds.containsKey(record.get("id").getAsLong());
                if (isNew || since == null || since.isEmpty()
                        || record.get("updated_at").getAsString().compareTo(since) >= 0) {
                    JsonObject item = record.deepCopy();
                    if (isNew) {
                        item.addProperty("local_id", localIds.get(record.get("id").getAsLong()));
                    }
                    items.add(item);
                }
            }
            answer.add(set, items);
            JsonArray ids = new JsonArray();
            for (Map.Entry<Long, String> deletion : account.deleted.get(set).entrySet()) {
                if (since == null || since.isEmpty() || deletion.getValue().compareTo(since) >= 0) {
                    ids.add(deletion.getKey());
                }
            }
            deleteSets.add(set, ids);
        }
        answer.add("delete_sets", deleteSets);
        return answer;
    }

    private Object[] historyPage(Account account, Map<String, String> query) {
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 100;
        int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;
        JsonArray objects = new JsonArray();
        for (int i = offset; i < Math.min(offset + limit, account.history.size()); i++) {
            objects.add(account.history.get(i));
        }
        JsonObject meta = object("limit", new JsonPrimitive(limit));
        meta.addProperty("offset", offset);
        meta.addProperty("total_count", account.history.size());
        meta.addProperty("next", offset + limit < account.history.size()
                ? "/api/v3/terminal/history/?limit=" + limit + "&offset=" + (offset + limit) : null);
        JsonObject page = object("objects", objects);
        page.add("meta", meta);
        return answer(200, page);
    }

    private Object[] historyBulk(Account account, JsonObject in, String device) {
        JsonArray created = new JsonArray();
        if (in.has("create") && in.get("create").isJsonArray()) {
            for (JsonElement element : in.getAsJsonArray("create")) {
                JsonObject item = element.getAsJsonObject();
                JsonObject entry = object("id", new JsonPrimitive(nextId++));
                entry.add("command", item.get("command"));
                entry.add("timestamp", item.get("created_at"));
                entry.add("device", object("id", new JsonPrimitive(new ArrayList<>(account.devices.keySet())
                        .indexOf(device) + 1)));
                account.history.add(entry);
                JsonObject answer = entry.deepCopy();
                answer.add("local_id", item.get("local_id"));
                created.add(answer);
            }
        }
        if (in.has("delete") && in.get("delete").isJsonArray()) {
            for (JsonElement id : in.getAsJsonArray("delete")) {
                account.history.removeIf(entry -> entry.get("id").getAsLong() == id.getAsLong());
            }
        }
        return answer(201, object("create", created));
    }

    private JsonObject profile(Account account) {
        JsonObject profile = object("id", new JsonPrimitive(account.id));
        profile.addProperty("user_id", account.id);
        boolean pro = account.paid || trialRunning(account) || account.team != null && account.teamPaid;
        profile.addProperty("pro_mode", pro);
        profile.addProperty("is_email_confirmed", account.emailConfirmed);
        profile.addProperty("team", account.team != null);
        profile.addProperty("updated_at", now());
        profile.addProperty("plan_type", account.paid ? "Premium" : account.team != null ? "Team"
                : trialRunning(account) ? "Trial" : "Free");
        profile.addProperty("two_factor_auth", account.twoFactorOn);
        return profile;
    }

    private static boolean trialRunning(Account account) {
        return account.trialValidUntil != null && account.trialValidUntil.after(new Date());
    }

    private static JsonObject credentials(Account account, String key) {
        JsonObject credentials = object("username", new JsonPrimitive(account.email));
        credentials.addProperty("key", key);
        credentials.addProperty("salt", account.salt);
        credentials.addProperty("hmac_salt", account.hmacSalt);
        return credentials;
    }

    /** RFC 6238 time-based code (HMAC-SHA1, 30 s steps, 7 digits) from the account's secret. */
    private static String totp(byte[] secret, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            byte[] hash = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(step).array());
            int offset = hash[hash.length - 1] & 0xf;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            return String.format("%07d", binary % 10000000);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object[] answer(int status, JsonElement body) {
        return new Object[]{status, body};
    }

    private static JsonObject object(String name, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(name, value);
        return object;
    }

    private static JsonArray array(String message) {
        JsonArray array = new JsonArray();
        array.add(message);
        return array;
    }

    private static JsonObject error(String field, String message) {
        return field.equals("detail") ? object(field, new JsonPrimitive(message)) : object(field, array(message));
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    /** The app's key derivation takes 8-byte salts. */
    private static String randomBase64(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static String now() {
        return format(new Date());
    }

    private static String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
