/*
 * Stand-in for the Agylia servers: the app's configuration, the "papi" service (sign-in,
 * profile and profile fields, registration and its status, password reset, catalogue,
 * certificates, tasks, approvals, attachments, enrolment, events), the content service with the
 * files behind its launch URLs, the likes/bookmarks prefs, the postcode lookup, RSS feeds, pages,
 * images and avatars, Vimeo's video description, the SSO service's token and user info, the
 * forum's SSO handshake and the LRS. It keeps its own data, seeded from stubs/standin/data.json,
 * and changes it as the calls say. The start and the tests run it in-process:
 * start(port) (0 picks a free port), baseUrl(), stop(). The content host the content service names
 * is the same server over TLS, on a free port, with the certificate for 127.0.0.1 in
 * stubs/standin/tls.p12 (made with keytool, password "standin"), which the test JVM trusts.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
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
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    private static final String DATA_FILE = "stubs/standin/data.json";
    private static final String TLS_KEY_STORE = "stubs/standin/tls.p12";
    private static final Pattern RELATIVE_DATE = Pattern.compile("\\{now((?:[+-]\\d+[dh])*)\\}");
    private static final Pattern DATE_STEP = Pattern.compile("([+-]\\d+)([dh])");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private HttpServer server;
    private HttpsServer tlsServer;
    private ExecutorService executor;
    private JsonObject data;
    private final Map<String, String> contentTokens = new HashMap<>();
    private final Map<String, String> ssoTokens = new HashMap<>();
    private final Set<String> forumNonces = new HashSet<>();

    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        data = loadData(server.getAddress().getPort());
        executor = Executors.newSingleThreadExecutor();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        tlsServer.setExecutor(executor);
        tlsServer.createContext("/", this::handle);
        tlsServer.start();
    }

    /** The TLS context of the content host, with the key and certificate for 127.0.0.1. */
    private static SSLContext tlsContext() throws IOException {
        char[] password = "standin".toCharArray();
        try (InputStream in = Files.newInputStream(Path.of(TLS_KEY_STORE))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public synchronized void stop() {
        server.stop(0);
        tlsServer.stop(0);
        executor.shutdownNow();
        contentTokens.clear();
        ssoTokens.clear();
        forumNonces.clear();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The data as it stands (users, registrations, password resets ...): what the tests check and set. */
    public synchronized JsonObject data() {
        return data;
    }

    /** Reads the data file from the project root, else from the class path, and fills in this server's address and the dates. */
    private JsonObject loadData(int port) throws IOException {
        String text;
        Path file = Path.of(DATA_FILE);
        if (Files.exists(file)) {
            text = Files.readString(file);
        } else {
            try (InputStream in = StandInServer.class.getResourceAsStream("/standin/data.json")) {
                if (in == null) throw new IOException("No " + DATA_FILE);
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        text = text.replace("{base}", "http://127.0.0.1:" + port).replace("{hostport}", "127.0.0.1:" + port).replace("{port}", String.valueOf(port));
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        Matcher date = RELATIVE_DATE.matcher(text);
        StringBuilder dated = new StringBuilder();
        while (date.find()) {
            Instant at = now;
            Matcher step = DATE_STEP.matcher(date.group(1));
            while (step.find()) {
                long amount = Long.parseLong(step.group(1));
                at = at.plus(step.group(2).equals("d") ? Duration.ofDays(amount) : Duration.ofHours(amount));
            }
            date.appendReplacement(dated, at.toString());
        }
        date.appendTail(dated);
        return JsonParser.parseString(dated.toString()).getAsJsonObject();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Call call = new Call(exchange);
        try {
            synchronized (this) {
                route(call);
            }
        } catch (JsonParseException | IllegalStateException | IllegalArgumentException | ClassCastException e) {
            call.error(400, "Malformed request: " + e.getMessage());
        } catch (RuntimeException e) {
            call.error(500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void route(Call call) throws IOException {
        // The SSO tenant's calls come as <ssoTenant>.auth0.com/..., the tenant being this server
        if (call.segment(0).endsWith(".auth0.com")) call.segments.remove(0);
        switch (call.segment(0)) {
            case "config": call.json(200, configuration()); return;
            case "content": contentFile(call); return;
            case "images": image(call); return;
            case "avatar": avatar(call); return;
            case "rss": rss(call); return;
            case "pages": page(call); return;
            case "postcodes": postcodes(call); return;
            case "videos": vimeoVideo(call); return;
            case "vimeo-files": vimeoFile(call); return;
            case "oauth": ssoToken(call); return;
            case "userinfo": ssoUserInfo(call); return;
            case "forum": forum(call); return;
            case "lrs": lrs(call); return;
            default:
        }
        if (call.segment(0).equals(scope().get("host").getAsString())) {
            userFile(call);
        } else if (!("Bearer " + scope().get("apiKey").getAsString()).equals(call.header("Authorization"))) {
            call.error(401, "Missing or wrong API key");
        } else {
            papi(call);
        }
    }

    /** The calls of the "papi" service, each with the app's API key. */
    private void papi(Call call) throws IOException {
        String endpoint = call.method + " " + call.path.substring(1);
        switch (endpoint) {
            case "POST Authenticate": authenticate(call); return;
            case "POST SignIn": signIn(call); return;
            case "POST GetUser": getUser(call); return;
            case "POST SetUser": setUser(call); return;
            case "GET ProfileFields": profileFields(call); return;
            case "POST RegisterUser": registerUser(call); return;
            case "POST ResetPassword": resetPassword(call); return;
            case "POST GetCatalogue": catalogue(call); return;
            case "POST LearnerCertificates": certificates(call); return;
            case "POST LearnerCertificate": certificate(call); return;
            case "POST EnrolLearner": enrolment(call, true); return;
            case "POST UnenrolLearner": enrolment(call, false); return;
            case "POST SetUserEventInterest": eventInterest(call); return;
            case "POST SetUserSessionEnrollment": sessionEnrolment(call); return;
            case "POST GetAttachments": attachments(call); return;
            case "POST tasks/GetTask": getTask(call); return;
            case "POST tasks/SetTask": taskAction(call); return;
            case "POST tasks/AddComment": taskComment(call); return;
            case "POST tasks/RemoveAttachment": removeEvidence(call); return;
            case "POST approvals/ReadApprovals": approvals(call); return;
            case "POST approvals/ReadComments": approvalComments(call); return;
            case "POST approvals/AddComment": addApprovalComment(call); return;
            case "POST approvals/AcceptApproval": decideApproval(call, true); return;
            case "POST approvals/RejectApproval": decideApproval(call, false); return;
            case "POST RequestContent": contentRequest(call); return;
            default:
        }
        if (call.method.equals("GET") && call.segment(0).equals("status") && call.segments.size() == 2) {
            registrationStatus(call);
        } else if (call.segment(0).equals("preferences") && call.segments.size() <= 3) {
            preferences(call);
        } else {
            call.error(404, "No endpoint " + endpoint);
        }
    }

    // Configuration

    private JsonObject scope() {
        return data.getAsJsonObject("config").getAsJsonObject("scope");
    }

    /** The configuration the start loads; the scope carries the theme too. */
    private JsonObject configuration() {
        JsonObject config = data.getAsJsonObject("config").deepCopy();
        config.getAsJsonObject("scope").add("theme", config.get("theme").deepCopy());
        return config;
    }

    // Users, sign-in, profile, registration

    /** A user by user name (any case) or by ref, or null. */
    private JsonObject user(String uid) {
        if (uid == null) return null;
        for (JsonElement element : data.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (uid.trim().equalsIgnoreCase(string(user, "username")) || uid.equals(string(user, "ref"))) return user;
        }
        return null;
    }

    private static JsonObject profile(JsonObject user) {
        return user.getAsJsonObject("profile");
    }

    private void authenticate(Call call) throws IOException {
        JsonObject body = call.body();
        JsonObject user = user(string(body, "username"));
        String status;
        if (user == null) {
            status = "NotFound";
        } else if (!string(user, "password").equals(string(body, "password"))) {
            status = "InvalidPassword";
        } else if (!"Active".equals(string(user, "status"))) {
            status = string(user, "status");
        } else {
            status = "Success";
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        call.json(200, answer);
    }

    private void signIn(Call call) throws IOException {
        JsonObject user = user(string(call.params(), "uid"));
        if (user == null) {
            call.error(404, "Unknown user");
        } else if (!"Active".equals(string(user, "status"))) {
            call.error(403, "The user is " + string(user, "status"));
        } else {
            JsonObject actor = new JsonObject();
            actor.addProperty("objectType", "Agent");
            actor.addProperty("name", string(profile(user), "name"));
            actor.addProperty("mbox", "mailto:" + string(profile(user), "mail"));
            JsonObject lrs = data.getAsJsonObject("lrs");
            JsonObject lrsConfig = new JsonObject();
            lrsConfig.addProperty("endpoint", baseUrl() + "/lrs/");
            lrsConfig.addProperty("actor", GSON.toJson(actor));
            lrsConfig.addProperty("auth", lrsAuthorization(lrs));
            JsonObject answer = new JsonObject();
            answer.addProperty("userId", string(user, "ref"));
            answer.addProperty("userName", string(user, "username"));
            answer.add("lrsConfig", lrsConfig);
            call.json(200, answer);
        }
    }

    private void getUser(Call call) throws IOException {
        JsonObject user = user(string(call.params(), "uid"));
        if (user == null) {
            call.error(404, "Unknown user");
            return;
        }
        JsonObject profile = profile(user).deepCopy();
        JsonObject answer = new JsonObject();
        answer.addProperty("ref", string(user, "ref"));
        answer.addProperty("username", string(user, "username"));
        answer.addProperty("name", string(profile, "name"));
        answer.addProperty("forname", string(profile, "forename"));
        answer.addProperty("surname", string(profile, "surname"));
        answer.addProperty("email", string(profile, "mail"));
        answer.add("profile", profile);
        call.json(200, answer);
    }

    private void setUser(Call call) throws IOException {
        JsonObject body = call.body();
        JsonObject user = user(string(body, "uid"));
        if (user == null) {
            call.error(404, "Unknown user");
            return;
        }
        for (Map.Entry<String, JsonElement> value : object(body, "values").entrySet()) {
            profile(user).add(value.getKey(), value.getValue());
        }
        call.empty(204);
    }

    private void profileFields(Call call) throws IOException {
        JsonObject answer = new JsonObject();
        answer.add("fields", data.get("profileFields").deepCopy());
        call.json(200, answer);
    }

    /** Creates the user (or refuses a taken name) and answers with the Location of the registration's status. */
    private void registerUser(Call call) throws IOException {
        JsonObject body = call.body();
        JsonObject details = object(body, "userDetails");
        String username = string(details, "username");
        String password = string(body, "password");
        if (username == null || username.isBlank() || password == null || password.isEmpty()) {
            call.error(400, "A username and a password are needed");
            return;
        }
        JsonObject registration = new JsonObject();
        if (user(username) != null) {
            registration.addProperty("status", 3);
            registration.addProperty("message", "The username " + username + " is already taken");
        } else {
            boolean approval = data.get("registrationRequiresApproval").getAsBoolean();
            JsonObject profile = details.deepCopy();
            if (!profile.has("name") && profile.has("forename") && profile.has("surname")) {
                profile.addProperty("name", string(profile, "forename") + " " + string(profile, "surname"));
            }
            JsonArray users = data.getAsJsonArray("users");
            JsonObject user = new JsonObject();
            user.addProperty("ref", "u" + (1001 + users.size()));
            user.addProperty("username", username);
            user.addProperty("password", password);
            user.addProperty("status", approval ? "RequiresApproval" : "Active");
            user.addProperty("avatarColor", "#757575");
            user.add("profile", profile);
            users.add(user);
            registration.addProperty("status", approval ? 2 : 1);
            registration.addProperty("message", approval ? "Your registration is waiting for approval" : "Your registration is complete");
        }
        String id = UUID.randomUUID().toString();
        storedObject(data, "registrations").add(id, registration);
        call.exchange.getResponseHeaders().set("Location", "/status/" + id);
        call.empty(202);
    }

    private void registrationStatus(Call call) throws IOException {
        JsonElement registration = object(data, "registrations").get(call.segment(1));
        if (registration == null) {
            call.error(404, "Unknown registration");
        } else {
            call.json(200, registration);
        }
    }

    private void resetPassword(Call call) throws IOException {
        JsonObject user = user(string(call.params(), "uid"));
        if (user == null) {
            call.error(404, "Unknown user");
            return;
        }
        JsonObject reset = new JsonObject();
        reset.addProperty("uid", string(user, "ref"));
        reset.addProperty("date", now());
        storedArray(data, "passwordResets").add(reset);
        call.empty(204);
    }

    // Catalogue, certificates, enrolment, events, attachments

    private JsonObject item(String id) {
        for (JsonElement item : data.getAsJsonObject("catalogue").getAsJsonArray("items")) {
            if (item.getAsJsonObject().get("id").getAsString().equals(id)) return item.getAsJsonObject();
        }
        return null;
    }

    /** Whether params.uid names no user; "AppUser" stands for no one signed in. */
    private boolean unknownUser(Call call) throws IOException {
        String uid = string(call.params(), "uid");
        if (!"AppUser".equals(uid) && user(uid) == null) {
            call.error(404, "Unknown user");
            return true;
        }
        return false;
    }

    private void catalogue(Call call) throws IOException {
        if (unknownUser(call)) return;
        JsonObject user = user(string(call.params(), "uid"));
        JsonArray items = new JsonArray();
        for (JsonElement element : data.getAsJsonObject("catalogue").getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            String id = string(item, "id");
            JsonObject enrolments = user == null ? new JsonObject() : object(user, "enrolments");
            item.addProperty("enrolmentStatus", enrolments.has(id) ? string(enrolments, id) : "NotEnrolled");
            boolean registered = user != null && array(user, "interests").contains(new JsonPrimitive(id));
            item.addProperty("registrationStatus", registered ? "Registered" : "NotRegistered");
            JsonObject state = user == null ? null : object(user, "itemStatus").getAsJsonObject(id);
            if (state != null) {
                state.entrySet().forEach(entry -> item.add(entry.getKey(), entry.getValue()));
            }
            if (item.has("sessions")) {
                JsonObject sessions = user == null ? new JsonObject() : object(user, "sessions");
                for (JsonElement session : item.getAsJsonArray("sessions")) {
                    String sessionId = string(session.getAsJsonObject(), "id");
                    session.getAsJsonObject().addProperty("enrolStatus", sessions.has(sessionId) ? string(sessions, sessionId) : "NotEnrolled");
                }
            }
            String mainFile = string(item, "fileName") != null ? string(item, "fileName") : string(item, "filePath");
            byte[] file = mainFile == null ? null : itemFile(item, mainFile);
            item.addProperty("size", file == null ? 0 : file.length);
            item.addProperty("xAll", String.join(" ", string(item, "name"), string(item, "title"), string(item, "description")));
            items.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("items", items);
        answer.add("categories", data.getAsJsonObject("catalogue").get("categories").deepCopy());
        call.json(200, answer);
    }

    private List<JsonObject> certificatesOf(JsonObject user) {
        List<JsonObject> certificates = new ArrayList<>();
        for (JsonElement certificate : data.getAsJsonArray("certificates")) {
            if (user != null && string(user, "ref").equals(string(certificate.getAsJsonObject(), "uid"))) {
                certificates.add(certificate.getAsJsonObject());
            }
        }
        return certificates;
    }

    private void certificates(Call call) throws IOException {
        if (unknownUser(call)) return;
        JsonObject user = user(string(call.params(), "uid"));
        JsonObject answer = new JsonObject();
        answer.add("certificates", GSON.toJsonTree(certificatesOf(user)));
        call.json(200, answer);
    }

    /** The certificate as a one-page PDF. */
    private void certificate(Call call) throws IOException {
        if (unknownUser(call)) return;
        JsonObject user = user(string(call.params(), "uid"));
        for (JsonObject certificate : certificatesOf(user)) {
            if (string(certificate, "ref").equals(string(call.params(), "ref"))) {
                byte[] pdf = StandInFiles.pdf("Certificate of completion", "This certifies that " + string(profile(user), "name"),
                        "completed " + string(certificate, "name"), "on " + string(certificate, "issued").substring(0, 10),
                        "Certificate " + string(certificate, "ref"));
                call.send(200, "application/pdf", pdf);
                return;
            }
        }
        call.error(404, "Unknown certificate");
    }

    /** params.ref is "<scope host>:<item id>:<user ref>". */
    private void enrolment(Call call, boolean enrol) throws IOException {
        JsonObject user = user(string(call.params(), "uid"));
        String[] ref = String.valueOf(string(call.params(), "ref")).split(":");
        JsonObject item = ref.length < 3 ? null : item(ref[ref.length - 2]);
        if (user == null || item == null) {
            call.error(404, user == null ? "Unknown user" : "Unknown item");
        } else if (!ref[ref.length - 1].equals(string(user, "ref"))) {
            call.error(403, "The enrolment belongs to another user");
        } else {
            String itemId = string(item, "id");
            String status = "NotEnrolled";
            if (enrol && String.valueOf(string(item, "enrolmentMode")).endsWith("WithApproval") && user.has("manager")) {
                status = "Pending";
                requestApproval(user, item, "Enrolment", string(profile(user), "name") + " asks to join " + string(item, "name") + ".");
            } else if (enrol) {
                status = "Enrolled";
            } else {
                withdrawApproval(user, itemId, "Enrolment");
            }
            storedObject(user, "enrolments").addProperty(itemId, status);
            call.empty(204);
        }
    }

    private void eventInterest(Call call) throws IOException {
        JsonObject user = user(string(call.params(), "uid"));
        JsonObject item = item(string(call.params(), "ref"));
        if (user == null || item == null) {
            call.error(404, user == null ? "Unknown user" : "Unknown event");
            return;
        }
        JsonArray interests = storedArray(user, "interests");
        if (!interests.contains(item.get("id"))) interests.add(item.get("id"));
        call.empty(204);
    }

    private void sessionEnrolment(Call call) throws IOException {
        JsonObject params = call.params();
        JsonObject user = user(string(params, "uid"));
        String sessionId = string(params, "ref");
        String status = string(params, "status");
        JsonObject session = null;
        for (JsonElement item : data.getAsJsonObject("catalogue").getAsJsonArray("items")) {
            for (JsonElement candidate : array(item.getAsJsonObject(), "sessions")) {
                if (candidate.getAsJsonObject().get("id").getAsString().equals(sessionId)) session = candidate.getAsJsonObject();
            }
        }
        if (user == null || session == null) {
            call.error(404, user == null ? "Unknown user" : "Unknown session");
            return;
        }
        if (!"Enrolled".equals(status) && !"NotEnrolled".equals(status)) {
            call.error(400, "Unknown status " + status);
            return;
        }
        if (status.equals("Enrolled")) {
            int enrolled = 0;
            for (JsonElement other : data.getAsJsonArray("users")) {
                if (other != user && "Enrolled".equals(string(object(other.getAsJsonObject(), "sessions"), sessionId))) enrolled++;
            }
            if (!"Open".equals(string(session, "status"))) {
                call.error(409, "The session is " + string(session, "status"));
                return;
            }
            if (enrolled >= session.get("capacity").getAsInt()) {
                call.error(409, "The session is full");
                return;
            }
        }
        storedObject(user, "sessions").addProperty(sessionId, status);
        call.empty(204);
    }

    private void attachments(Call call) throws IOException {
        String itemId = string(call.params(), "ref");
        if (item(itemId) == null) {
            call.error(404, "Unknown item");
        } else {
            call.json(200, array(object(data, "attachments"), itemId));
        }
    }

    // Tasks

    /** The user's work on a task, made on first use. */
    private JsonObject submission(JsonObject task, JsonObject user) {
        JsonObject submissions = storedObject(task, "submissions");
        String ref = string(user, "ref");
        if (!submissions.has(ref)) {
            JsonObject text = new JsonObject();
            text.addProperty("text", "");
            text.add("history", new JsonArray());
            JsonObject evidence = new JsonObject();
            evidence.add("attachments", new JsonArray());
            evidence.add("submissionText", text);
            JsonObject submission = new JsonObject();
            submission.addProperty("completionState", "Not started");
            submission.add("evidence", evidence);
            submission.add("comments", new JsonArray());
            submissions.add(ref, submission);
        }
        return submissions.getAsJsonObject(ref);
    }

    private JsonObject task(String itemId) {
        return itemId == null ? null : object(data, "tasks").getAsJsonObject(itemId);
    }

    private void getTask(Call call) throws IOException {
        JsonObject user = user(string(call.params(), "uid"));
        String itemId = string(call.params(), "ref");
        JsonObject task = task(itemId);
        if (user == null || task == null) {
            call.error(404, user == null ? "Unknown user" : "Unknown task");
            return;
        }
        JsonObject submission = submission(task, user);
        JsonObject details = new JsonObject();
        details.addProperty("id", itemId);
        details.addProperty("title", string(task, "title"));
        details.addProperty("long_description", string(task, "long_description"));
        details.add("completionState", submission.get("completionState"));
        JsonObject answer = new JsonObject();
        answer.add("task", details);
        answer.add("comments", submission.get("comments"));
        answer.add("attachments", array(object(data, "attachments"), itemId));
        answer.add("evidence", submission.get("evidence"));
        call.json(200, answer);
    }

    /** Save, Submit (to the user's manager for approval) or CancelSubmission of the user's answer. */
    private void taskAction(Call call) throws IOException {
        JsonObject body = call.body();
        JsonObject user = user(string(body, "userRef"));
        JsonObject task = task(string(body, "itemId"));
        if (user == null || task == null) {
            call.error(404, user == null ? "Unknown user" : "Unknown task");
            return;
        }
        JsonObject submission = submission(task, user);
        JsonObject text = submission.getAsJsonObject("evidence").getAsJsonObject("submissionText");
        String state = string(submission, "completionState");
        String action = String.valueOf(string(body, "action"));
        boolean allowed = action.equals("CancelSubmission") ? state.equals("Pending Approval")
                : (action.equals("Save") || action.equals("Submit")) && !state.equals("Pending Approval") && !state.equals("Completed");
        if (allowed) {
            text.addProperty("text", string(body, "answer"));
            submission.addProperty("completionState", action.equals("Submit") ? "Pending Approval" : "In progress");
            if (action.equals("Submit")) {
                JsonObject version = new JsonObject();
                version.addProperty("text", string(body, "answer"));
                version.addProperty("date", now());
                storedArray(text, "history").add(version);
                requestApproval(user, item(string(body, "itemId")), "Task", string(body, "answer"));
            } else if (action.equals("CancelSubmission")) {
                withdrawApproval(user, string(body, "itemId"), "Task");
            }
            call.empty(204);
        } else {
            call.error(409, "Cannot " + action + " a task that is " + state);
        }
    }

    private void taskComment(Call call) throws IOException {
        JsonObject body = call.body();
        JsonObject user = user(string(body, "userRef"));
        JsonObject task = task(string(body, "taskId"));
        String text = string(body, "comment");
        if (user == null || task == null) {
            call.error(404, user == null ? "Unknown user" : "Unknown task");
        } else if (text == null || text.isBlank()) {
            call.error(400, "The comment is empty");
        } else {
            JsonObject comment = new JsonObject();
            comment.addProperty("comment", text);
            comment.addProperty("commenterId", string(user, "ref"));
            comment.addProperty("commenterName", string(profile(user), "name"));
            comment.addProperty("mail", string(profile(user), "mail"));
            comment.addProperty("timestamp", now());
            storedArray(submission(task, user), "comments").add(comment);
            call.empty(204);
        }
    }

    private void removeEvidence(Call call) throws IOException {
        JsonObject body = call.body();
        JsonObject user = user(string(body, "userRef"));
        JsonObject task = task(string(body, "itemId"));
        if (user == null || task == null) {
            call.error(404, user == null ? "Unknown user" : "Unknown task");
            return;
        }
        JsonArray evidence = submission(task, user).getAsJsonObject("evidence").getAsJsonArray("attachments");
        for (JsonElement attachment : evidence) {
            if (string(attachment.getAsJsonObject(), "launchPath").equals(string(body, "launchPath"))) {
                evidence.remove(attachment);
                call.empty(204);
                return;
            }
        }
        call.error(404, "Unknown attachment");
    }

    // Approvals

    private JsonObject approval(String id) {
        for (JsonElement approval : data.getAsJsonArray("approvals")) {
            if (approval.getAsJsonObject().get("id").getAsString().equals(id)) return approval.getAsJsonObject();
        }
        return null;
    }

    /** A pending approval for the user's manager, if the user has one. */
    private void requestApproval(JsonObject user, JsonObject item, String type, String note) {
        if (!user.has("manager")) return;
        String id = "ap-" + UUID.randomUUID().toString().substring(0, 8);
        JsonObject approval = new JsonObject();
        approval.addProperty("id", id);
        approval.addProperty("category", "approval-" + id);
        approval.addProperty("note", note);
        approval.addProperty("status", "Pending");
        approval.addProperty("date", now());
        approval.addProperty("type", type);
        approval.addProperty("title", string(item, "name"));
        approval.addProperty("user", string(profile(user), "name"));
        approval.addProperty("approver", string(user, "manager"));
        approval.addProperty("requester", string(user, "ref"));
        approval.addProperty("itemId", string(item, "id"));
        data.getAsJsonArray("approvals").add(approval);
    }

    private void withdrawApproval(JsonObject user, String itemId, String type) {
        data.getAsJsonArray("approvals").asList().removeIf(element -> {
            JsonObject approval = element.getAsJsonObject();
            return "Pending".equals(string(approval, "status")) && type.equals(string(approval, "type"))
                    && string(user, "ref").equals(string(approval, "requester")) && itemId.equals(string(approval, "itemId"));
        });
    }

    private void approvals(Call call) throws IOException {
        JsonObject user = user(string(call.body(), "userID"));
        if (user == null) {
            call.error(404, "Unknown user");
            return;
        }
        JsonArray answer = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("approvals")) {
            JsonObject approval = element.getAsJsonObject().deepCopy();
            if (string(user, "ref").equals(string(approval, "approver"))) {
                int comments = array(object(data, "comments"), string(approval, "category")).size();
                if (comments > 0) approval.addProperty("comments", String.valueOf(comments));
                answer.add(approval);
            }
        }
        call.json(200, answer);
    }

    private void approvalComments(Call call) throws IOException {
        call.json(200, array(object(data, "comments"), String.valueOf(string(call.params(), "category"))));
    }

    private void addComment(JsonObject approval, String text, String userName) {
        JsonObject comment = new JsonObject();
        comment.addProperty("date", now());
        comment.addProperty("text", text);
        comment.addProperty("user", userName);
        storedArray(storedObject(data, "comments"), string(approval, "category")).add(comment);
    }

    private void addApprovalComment(Call call) throws IOException {
        JsonObject body = call.body();
        JsonObject approval = approval(string(object(body, "target"), "id"));
        JsonObject author = object(body, "author");
        if (approval == null) {
            call.error(404, "Unknown approval");
        } else if (string(author, "text") == null || string(author, "text").isBlank()) {
            call.error(400, "The comment is empty");
        } else {
            addComment(approval, string(author, "text"), string(author, "userName"));
            call.empty(204);
        }
    }

    /** Approves or rejects a pending approval, with its optional comment, and applies it to the enrolment or task. */
    private void decideApproval(Call call, boolean approve) throws IOException {
        JsonObject body = call.body();
        JsonObject user = user(string(body, "userRef"));
        JsonObject approval = approval(string(object(body, "approval"), "id"));
        if (user == null || approval == null) {
            call.error(404, user == null ? "Unknown user" : "Unknown approval");
        } else if (!string(user, "ref").equals(string(approval, "approver"))) {
            call.error(403, "The approval is for another approver");
        } else if (!"Pending".equals(string(approval, "status"))) {
            call.error(409, "The approval is already " + string(approval, "status"));
        } else {
            approval.addProperty("status", approve ? "Approved" : "Rejected");
            JsonObject comment = object(body, "comment");
            if (string(comment, "text") != null && !string(comment, "text").isBlank()) {
                addComment(approval, string(comment, "text"), string(comment, "userName"));
            }
            JsonObject requester = user(string(approval, "requester"));
            String itemId = string(approval, "itemId");
            if (requester != null && "Enrolment".equals(string(approval, "type"))) {
                storedObject(requester, "enrolments").addProperty(itemId, approve ? "Enrolled" : "NotEnrolled");
            } else if (requester != null && task(itemId) != null) {
                submission(task(itemId), requester).addProperty("completionState", approve ? "Completed" : "In progress");
            }
            call.empty(204);
        }
    }

    // Content service and the files behind its URLs

    /** Answers a launch request for a path of an item with URLs that carry a new access token. */
    private void contentRequest(Call call) throws IOException {
        JsonObject request = call.body();
        JsonObject item = item(string(request, "id"));
        String path = string(request, "path");
        if (item == null || path == null) {
            call.error(404, "Unknown item");
            return;
        }
        String token = UUID.randomUUID().toString();
        contentTokens.put(token, string(item, "id"));
        String itemUrl = baseUrl() + "/content/" + string(item, "id") + "/";
        String launchPath = string(item, "launchPath") != null ? string(item, "launchPath")
                : string(item, "filePath") != null ? string(item, "filePath") : path;
        String courseUrl = "bridge".equals(string(item, "type"))
                ? itemUrl + ".orbit/bridge/index.html?launch_path=" + encode(launchPath) + "&access_token=" + token
                : itemUrl + launchPath + "?access_token=" + token;
        String launchUrl = itemUrl + path + (path.contains("?") ? "&" : "?") + "access_token=" + token;
        JsonObject answer = new JsonObject();
        answer.addProperty("launchUrl", launchUrl);
        answer.addProperty("courseUrl", courseUrl);
        answer.addProperty("packageUrl", string(item, "fileName") == null ? launchUrl : itemUrl + string(item, "fileName") + "?access_token=" + token);
        JsonArray hosts = new JsonArray();
        hosts.add("127.0.0.1:" + tlsServer.getAddress().getPort());
        answer.add("hosts", hosts);
        answer.addProperty("ref", "users/");
        answer.addProperty("token", token);
        call.json(200, answer);
    }

    /** A file of an item: its package (or a file inside it), its own file, or one of its attachments. */
    private byte[] itemFile(JsonObject item, String path) {
        String fileName = string(item, "fileName");
        if (fileName != null && fileName.endsWith(".zip")) {
            Map<String, byte[]> files = StandInFiles.coursePackage(string(item, "name"), string(item, "description"),
                    string(item, "activityId"), string(item, "launchPath"), "bridge".equals(string(item, "type")));
            if (path.equals(fileName)) return StandInFiles.zip(files);
            if (files.containsKey(path)) return files.get(path);
        }
        for (JsonElement attachment : array(object(data, "attachments"), string(item, "id"))) {
            if (path.equals(string(attachment.getAsJsonObject(), "launchPath"))) {
                return StandInFiles.forName(path, string(item, "name") + ": " + string(attachment.getAsJsonObject(), "filename"));
            }
        }
        if (path.equals(fileName) || path.equals(string(item, "filePath")) || path.equals(string(item, "launchPath"))) {
            return StandInFiles.forName(path, string(item, "title"));
        }
        return null;
    }

    private void contentFile(Call call) throws IOException {
        String itemId = call.segment(1);
        String path = String.join("/", call.segments.subList(Math.min(2, call.segments.size()), call.segments.size()));
        JsonObject item = item(itemId);
        byte[] file = item == null ? null : itemFile(item, path);
        if (!itemId.equals(contentTokens.get(call.query.get("access_token")))) {
            call.error(401, "Missing or wrong access token");
        } else if (file == null) {
            call.error(404, "No file " + path);
        } else {
            call.send(200, StandInFiles.mimeType(path), file);
        }
    }

    /** /<scope host>/users/<user ref>/<launch path>: a task's brief or the user's evidence, for a token issued for that task. */
    private void userFile(Call call) throws IOException {
        String itemId = contentTokens.get(call.query.get("access_token"));
        JsonObject user = call.segment(1).equals("users") ? user(call.segment(2)) : null;
        JsonObject task = task(itemId);
        String path = String.join("/", call.segments.subList(Math.min(3, call.segments.size()), call.segments.size()));
        if (itemId == null) {
            call.error(401, "Missing or wrong access token");
            return;
        }
        JsonArray files = new JsonArray();
        files.addAll(array(object(data, "attachments"), itemId));
        if (user != null && task != null) files.addAll(submission(task, user).getAsJsonObject("evidence").getAsJsonArray("attachments"));
        for (JsonElement attachment : files) {
            if (path.equals(string(attachment.getAsJsonObject(), "launchPath"))) {
                call.send(200, StandInFiles.mimeType(path), StandInFiles.forName(path, string(attachment.getAsJsonObject(), "filename")));
                return;
            }
        }
        call.error(404, "No file " + path);
    }

    // Likes and bookmarks

    /** GET preferences/<uid>: the keys with their timestamps; GET or PUT preferences/<uid>/<key>: the Base64 JSON list of ids. */
    private void preferences(Call call) throws IOException {
        JsonObject user = user(call.segment(1));
        if (user == null) {
            call.error(404, "Unknown user");
            return;
        }
        JsonObject preferences = object(object(data, "preferences"), string(user, "ref"));
        JsonObject stored = storedObject(storedObject(data, "preferences"), string(user, "ref"));
        String key = call.segment(2);
        if (call.method.equals("GET") && key.isEmpty()) {
            JsonArray list = new JsonArray();
            for (Map.Entry<String, JsonElement> preference : preferences.entrySet()) {
                JsonObject entry = new JsonObject();
                entry.addProperty("type", preference.getKey());
                entry.add("timestamp", preference.getValue().getAsJsonObject().get("timestamp"));
                list.add(entry);
            }
            call.json(200, list);
        } else if (call.method.equals("GET") && preferences.has(key)) {
            JsonObject answer = new JsonObject();
            answer.add("content", preferences.getAsJsonObject(key).get("content"));
            call.json(200, answer);
        } else if (call.method.equals("PUT") && !key.isEmpty()) {
            String content = string(call.body(), "content");
            JsonParser.parseString(new String(Base64.getDecoder().decode(String.valueOf(content)), StandardCharsets.UTF_8)).getAsJsonArray();
            JsonObject preference = new JsonObject();
            preference.addProperty("content", content);
            preference.addProperty("timestamp", now());
            stored.add(key, preference);
            call.empty(204);
        } else {
            call.error(404, "No preference " + key);
        }
    }

    // Postcodes, feeds, pages, images, avatars, Vimeo

    /** postcodes?lon=&lat= lists the postcodes within 2 km, nearest first; postcodes/<postcode> looks one up. */
    private void postcodes(Call call) throws IOException {
        JsonArray postcodes = data.getAsJsonArray("postcodes");
        if (call.segments.size() == 2) {
            String wanted = call.segment(1).replace(" ", "").toUpperCase(Locale.ROOT);
            for (JsonElement postcode : postcodes) {
                if (string(postcode.getAsJsonObject(), "postcode").replace(" ", "").equals(wanted)) {
                    JsonObject answer = new JsonObject();
                    answer.addProperty("status", 200);
                    answer.add("results", postcode);
                    call.json(200, answer);
                    return;
                }
            }
        } else if (call.query.containsKey("lon") && call.query.containsKey("lat")) {
            double lon = Double.parseDouble(call.query.get("lon"));
            double lat = Double.parseDouble(call.query.get("lat"));
            List<JsonObject> near = new ArrayList<>();
            for (JsonElement element : postcodes) {
                JsonObject postcode = element.getAsJsonObject().deepCopy();
                double x = Math.toRadians(postcode.get("longitude").getAsDouble() - lon) * Math.cos(Math.toRadians(lat));
                double y = Math.toRadians(postcode.get("latitude").getAsDouble() - lat);
                double distance = 6371000 * Math.sqrt(x * x + y * y);
                postcode.addProperty("distance", distance);
                if (distance <= 2000) near.add(postcode);
            }
            near.sort((a, b) -> Double.compare(a.get("distance").getAsDouble(), b.get("distance").getAsDouble()));
            // A place with no postcode near it is answered as the service does: status 200, result null
            JsonObject answer = new JsonObject();
            answer.addProperty("status", 200);
            answer.add("result", near.isEmpty() ? JsonNull.INSTANCE : GSON.toJsonTree(near));
            call.json(200, answer);
            return;
        }
        call.error(404, "Postcode not found");
    }

    private void rss(Call call) throws IOException {
        JsonObject feed = object(data, "feeds").getAsJsonObject(call.segment(1));
        JsonArray articles = feed == null ? new JsonArray() : feed.getAsJsonArray("articles");
        String feedUrl = baseUrl() + "/rss/" + call.segment(1);
        if (feed == null) {
            call.error(404, "No feed " + call.segment(1));
        } else if (call.segments.size() == 3) {
            int index = Integer.parseInt(call.segment(2));
            if (index < 0 || index >= articles.size()) {
                call.error(404, "No article " + index);
            } else {
                JsonObject article = articles.get(index).getAsJsonObject();
                call.send(200, "text/html; charset=utf-8", StandInFiles.html(string(article, "title"), "<p>" + StandInFiles.escape(string(article, "description")) + "</p>"));
            }
        } else {
            SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>");
            xml.append("<title>").append(StandInFiles.escape(string(feed, "title"))).append("</title><link>").append(feedUrl)
                    .append("</link><description>").append(StandInFiles.escape(string(feed, "description"))).append("</description>");
            for (int i = 0; i < articles.size(); i++) {
                JsonObject article = articles.get(i).getAsJsonObject();
                xml.append("<item><title>").append(StandInFiles.escape(string(article, "title"))).append("</title><link>")
                        .append(feedUrl).append('/').append(i).append("</link><guid>").append(feedUrl).append('/').append(i)
                        .append("</guid><description>").append(StandInFiles.escape(string(article, "description")))
                        .append("</description><pubDate>").append(rfc822.format(Date.from(Instant.parse(string(article, "pubDate")))))
                        .append("</pubDate><enclosure url=\"").append(StandInFiles.escape(string(article, "image")))
                        .append("\" type=\"image/png\" length=\"0\"/></item>");
            }
            xml.append("</channel></rss>\n");
            call.send(200, "application/rss+xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void page(Call call) throws IOException {
        JsonObject page = object(data, "pages").getAsJsonObject(call.segment(1));
        if (page == null) {
            call.error(404, "No page " + call.segment(1));
        } else {
            call.send(200, "text/html; charset=utf-8", StandInFiles.html(string(page, "title"), "<p>" + StandInFiles.escape(string(page, "body")) + "</p>"));
        }
    }

    private void image(Call call) throws IOException {
        String name = call.segment(1).replaceFirst("\\.png$", "");
        String colour = string(object(data, "images"), name);
        if (colour == null) {
            call.error(404, "No image " + name);
        } else {
            call.send(200, "image/png", StandInFiles.png(96, 96, Integer.parseUnsignedInt("FF" + colour.substring(1), 16)));
        }
    }

    /** avatar/<md5 of the e-mail address>?s=<size>, like the avatar service. */
    private void avatar(Call call) throws IOException {
        int size = Math.max(1, Math.min(512, Integer.parseInt(call.query.getOrDefault("s", "80"))));
        for (JsonElement element : data.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (md5(String.valueOf(string(profile(user), "mail")).trim().toLowerCase(Locale.ROOT)).equals(call.segment(1))) {
                call.send(200, "image/png", StandInFiles.png(size, size, Integer.parseUnsignedInt("FF" + string(user, "avatarColor").substring(1), 16)));
                return;
            }
        }
        call.error(404, "No avatar");
    }

    /** videos/<id>: the renditions of a video, for Vimeo's access token. */
    private void vimeoVideo(Call call) throws IOException {
        JsonObject video = object(data, "vimeo").getAsJsonObject(call.segment(1));
        if (!("bearer " + scope().get("vimeoToken").getAsString()).equalsIgnoreCase(call.header("Authorization"))) {
            call.error(401, "Missing or wrong Vimeo token");
        } else if (video == null) {
            call.error(404, "No video " + call.segment(1));
        } else {
            JsonArray files = new JsonArray();
            for (JsonElement element : video.getAsJsonArray("files")) {
                JsonObject file = element.getAsJsonObject().deepCopy();
                file.addProperty("link", baseUrl() + "/vimeo-files/" + call.segment(1) + "/" + string(file, "quality") + ".mp4");
                files.add(file);
            }
            JsonObject answer = new JsonObject();
            answer.add("name", video.get("name"));
            answer.add("file", files);
            call.json(200, answer);
        }
    }

    private void vimeoFile(Call call) throws IOException {
        JsonObject video = object(data, "vimeo").getAsJsonObject(call.segment(1));
        for (JsonElement file : video == null ? new JsonArray() : video.getAsJsonArray("files")) {
            if ((string(file.getAsJsonObject(), "quality") + ".mp4").equals(call.segment(2))) {
                call.send(200, "video/mp4", StandInFiles.mp4(file.getAsJsonObject().get("size").getAsInt()));
                return;
            }
        }
        call.error(404, "No video file");
    }

    // SSO service, forum, LRS

    /** oauth/token with the password grant: an access token for the user's user info. */
    private void ssoToken(Call call) throws IOException {
        // Auth0's token endpoint also takes form-encoded bodies, but body() here parses only JSON,
        // so a form-encoded request gets a 400 instead of a token.
        JsonObject body = call.body();
        JsonObject user = user(string(body, "username"));
        // Only client_id and grant_type are checked; client_secret, audience and scope are never
        // read here, whereas Auth0 checks the client's credentials and audience.
        if (!scope().get("ssoClient").getAsString().equals(string(body, "client_id")) || !"password".equals(string(body, "grant_type"))) {
            call.error(401, "access_denied");
        } else if (user == null || !string(user, "password").equals(string(body, "password")) || !"Active".equals(string(user, "status"))) {
            call.error(403, "invalid_grant");
        } else {
            // The token is a random UUID that only this server knows, and it stays valid until
            // stop() whatever expires_in says; Auth0's tokens do expire.
            String token = UUID.randomUUID().toString();
            ssoTokens.put(token, string(user, "ref"));
            JsonObject answer = new JsonObject();
            answer.addProperty("access_token", token);
            answer.addProperty("token_type", "Bearer");
            // Auth0's answer also reports the granted scope and, when openid is asked for, an
            // id_token; this answer carries neither.
            answer.addProperty("expires_in", 86400);
            call.json(200, answer);
        }
    }

    /** userinfo: the user's SSO profile; the scope's UPN key holds the user name. */
    private void ssoUserInfo(Call call) throws IOException {
        String authorization = String.valueOf(call.header("Authorization"));
        JsonObject user = user(ssoTokens.get(authorization.replaceFirst("^Bearer ", "")));
        if (user == null) {
            call.error(401, "invalid_token");
            return;
        }
        JsonObject profile = profile(user);
        JsonObject answer = new JsonObject();
        answer.addProperty("sub", "auth0|" + string(user, "ref"));
        answer.addProperty("name", string(profile, "name"));
        answer.addProperty("nickname", string(user, "username"));
        answer.addProperty("email", string(profile, "mail"));
        answer.addProperty("given_name", string(profile, "forename"));
        answer.addProperty("family_name", string(profile, "surname"));
        answer.addProperty("picture", baseUrl() + "/avatar/" + md5(String.valueOf(string(profile, "mail")).toLowerCase(Locale.ROOT)));
        answer.addProperty(scope().get("ssoUPNKey").getAsString(), string(user, "username"));
        call.json(200, answer);
    }

    /**
     * forum: sends the browser to forum/sso with a nonce signed by the scope's API key; the app
     * answers at forum/login with the user's signed payload, and the forum page then shows.
     */
    private void forum(Call call) throws IOException {
        String key = scope().get("apiKey").getAsString();
        JsonObject forum = data.getAsJsonObject("forum");
        if (call.segments.size() == 1) {
            String nonce = UUID.randomUUID().toString();
            forumNonces.add(nonce);
            String sso = Base64.getEncoder().encodeToString(("nonce=" + nonce + "&return_sso_url=" + encode(baseUrl() + "/forum/login")).getBytes(StandardCharsets.UTF_8));
            call.exchange.getResponseHeaders().set("Location", baseUrl() + "/forum/sso?sso=" + encode(sso) + "&sig=" + hmacHex(key, sso));
            call.empty(302);
        } else if (call.segment(1).equals("sso")) {
            call.send(200, "text/html; charset=utf-8", StandInFiles.html(string(forum, "title"), "<p>Signing you in</p>"));
        } else if (call.segment(1).equals("login")) {
            String sso = String.valueOf(call.query.get("sso"));
            Map<String, String> payload = hmacHex(key, sso).equals(call.query.get("sig"))
                    ? parseQuery(new String(Base64.getDecoder().decode(sso), StandardCharsets.UTF_8)) : Map.of();
            JsonObject user = user(payload.get("userid"));
            if (user == null || !forumNonces.remove(payload.get("nonce"))) {
                call.error(403, "The sign-in to the forum failed");
            } else {
                StringBuilder topics = new StringBuilder("<p>Signed in as " + StandInFiles.escape(string(profile(user), "name")) + "</p><ul>");
                forum.getAsJsonArray("topics").forEach(topic -> topics.append("<li>").append(StandInFiles.escape(topic.getAsString())).append("</li>"));
                call.send(200, "text/html; charset=utf-8", StandInFiles.html(string(forum, "title"), topics + "</ul>"));
            }
        } else {
            call.error(404, "No forum page");
        }
    }

    private static String lrsAuthorization(JsonObject lrs) {
        return "Basic " + Base64.getEncoder().encodeToString((string(lrs, "key") + ":" + string(lrs, "secret")).getBytes(StandardCharsets.UTF_8));
    }

    /** lrs/statements: stores the statements (one or a list) sent with the LRS credentials. */
    private void lrs(Call call) throws IOException {
        // Only the credentials are checked, while an xAPI LRS also requires an
        // X-Experience-API-Version header on every request and rejects requests that lack it.
        if (!lrsAuthorization(data.getAsJsonObject("lrs")).equals(call.header("Authorization"))) {
            call.error(401, "Missing or wrong LRS credentials");
        } else if (!call.segment(1).equals("statements") || !(call.method.equals("POST") || call.method.equals("PUT"))) {
            call.error(404, "No LRS resource " + call.path);
        } else {
            JsonElement sent = JsonParser.parseString(call.text());
            JsonArray statements = sent.isJsonArray() ? sent.getAsJsonArray() : new JsonArray();
            if (sent.isJsonObject()) statements.add(sent);
            JsonArray ids = new JsonArray();
            for (JsonElement statement : statements) {
                if (!statement.getAsJsonObject().has("id")) {
                    // A PUT without a statementId query value still succeeds here with a fresh
                    // UUID, whereas an xAPI LRS answers a PUT without statementId with 400.
                    statement.getAsJsonObject().addProperty("id", call.query.getOrDefault("statementId", UUID.randomUUID().toString()));
                }
                ids.add(statement.getAsJsonObject().get("id"));
                // Every statement is appended, even one whose id is already stored, whereas an
                // xAPI LRS keeps the first statement for an id and answers a different one with
                // 409 Conflict.
                storedArray(data, "statements").add(statement);
            }
            if (call.method.equals("POST")) call.json(200, ids); else call.empty(204);
        }
    }

    // Helpers

    private static String string(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** The object under the key, or an empty one that is not stored. */
    private static JsonObject object(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    /** The array under the key, or an empty one that is not stored. */
    private static JsonArray array(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    /** The object under the key, stored first if missing. */
    private static JsonObject storedObject(JsonObject object, String key) {
        if (!object.has(key) || !object.get(key).isJsonObject()) object.add(key, new JsonObject());
        return object.getAsJsonObject(key);
    }

    /** The array under the key, stored first if missing. */
    private static JsonArray storedArray(JsonObject object, String key) {
        if (!object.has(key) || !object.get(key).isJsonArray()) object.add(key, new JsonArray());
        return object.getAsJsonArray(key);
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /** Query values keep a literal "+" (the app's clients send spaces as %20). */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new LinkedHashMap<>();
        if (query == null) return values;
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0].replace("+", "%2B"), StandardCharsets.UTF_8),
                    parts.length < 2 ? "" : URLDecoder.decode(parts[1].replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hmacHex(String key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One request and its answer. */
    private static final class Call {
        final HttpExchange exchange;
        final String method;
        final String path;
        final List<String> segments = new ArrayList<>();
        final Map<String, String> query;
        private String text;

        Call(HttpExchange exchange) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.query = parseQuery(exchange.getRequestURI().getRawQuery());
            Arrays.stream(path.split("/")).filter(part -> !part.isEmpty()).forEach(segments::add);
        }

        String segment(int index) {
            return index < segments.size() ? segments.get(index) : "";
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String text() throws IOException {
            if (text == null) text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            return text;
        }

        JsonObject body() throws IOException {
            return text().isBlank() ? new JsonObject() : JsonParser.parseString(text()).getAsJsonObject();
        }

        /** The "params" object the papi bodies wrap their values in. */
        JsonObject params() throws IOException {
            return object(body(), "params");
        }

        void send(int status, String contentType, byte[] bytes) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
        }

        void json(int status, JsonElement answer) throws IOException {
            send(status, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
        }

        void empty(int status) throws IOException {
            exchange.sendResponseHeaders(status, -1);
        }

        void error(int status, String message) throws IOException {
            JsonObject answer = new JsonObject();
            answer.addProperty("status", status);
            answer.addProperty("error", message);
            json(status, answer);
        }
    }
}
