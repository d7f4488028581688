/*
 * A stand-in for the Doctor Booking app's server: NOT the real server, only a small replacement
 * written from what the app's own code sends and reads (the team's backend-api.md). It keeps
 * everything in memory (users, tokens, prescriptions, images, history, schedules) and forgets it
 * when stopped. It is meant for tests and local runs: the app posts every call to
 * http://localhost:18089/api as a form body "action=wp_rest&endpoint=NAME&...", and uploaded
 * images are served back over GET /uploads/NAME.
 *
 * Run alone: see the README (bookingserver.BookingServer [port] [adminMobile] [adminPass]).
 */
package bookingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BookingServer {

    public static final String DEFAULT_ADMIN_MOBILE = "9999999999";
    public static final String DEFAULT_ADMIN_PASS = "admin123";
    public static final int DEFAULT_PORT = 18089;

    private static final int PAGE_SIZE = 10;

    /** saveHistory fields answered in free text; every other history field is a list answer. */
    private static final Set<String> TEXT_FIELDS = new HashSet<>(Arrays.asList("presentComp",
            "pastHisOtherDiseases", "familyHisOther", "issue", "birthWt", "birthHist",
            "hungryAtAbout", "aversion", "mentalAnxietyDueTo"));
    /** The list fields the form sends (and GetHistoryRequestHandler reads back). */
    private static final List<String> LIST_FIELDS = Arrays.asList("pastHis", "familytHisFather",
            "familytHisMother", "stoolCharacter", "stoolUrging", "stoolOccurs", "stoolOdour",
            "stoolColor", "urineBurning", "urineOdour", "urineColor", "addiction", "milestone",
            "hunger", "disagree", "thirst", "bath", "season", "sleep", "dream", "sleeepingPosture",
            "covering", "sweat", "sweatOdour", "sweatStaining", "burning", "coldness", "menstrual",
            "leucorrhoea", "leucorrhoeaitchingDuringDischarge", "temperament", "fear", "memory",
            "affection", "prefers", "fastidiousness", "menstrualPainInAbd", "appetite");
    /** Form name -> getHistory key, where they differ. */
    private static final Map<String, String> HISTORY_KEYS = new HashMap<>();
    static {
        String[][] pairs = {{"presentComp", "present_comp"}, {"pastHis", "past_his"},
                {"pastHisOtherDiseases", "past_his_other_diseases"}, {"familytHisFather", "family_his_father"},
                {"familytHisMother", "family_his_mother"}, {"familyHisOther", "family_his_other"},
                {"stoolCharacter", "stool_character"}, {"stoolUrging", "stool_urging"},
                {"stoolOccurs", "stool_occurs"}, {"stoolOdour", "stool_odour"}, {"stoolColor", "stool_color"},
                {"urineBurning", "urine_burning"}, {"urineOdour", "urine_odour"}, {"urineColor", "urine_color"}};
        for (String[] p : pairs) HISTORY_KEYS.put(p[0], p[1]);
    }
    /** Form keys of saveHistory that are not history answers. */
    private static final Set<String> NOT_HISTORY = new HashSet<>(Arrays.asList(
            "action", "endpoint", "userId", "token", "patient_id", "current_user_id", "desire"));
    /** The fixed catalogue of desire items: id -> name. */
    private static final String[][] DESIRES = {{"1", "Sweets"}, {"2", "Salt"}, {"3", "Sour"},
            {"4", "Spicy food"}, {"5", "Cold drinks"}, {"6", "Warm drinks"}, {"7", "Fried food"},
            {"8", "Fruits"}};

    private static final class User {
        int id;
        String role, name, mobile, username, password, address = "", occupation = "", age = "",
                ageInWord = "", file = "", regDate, imageUrl = "";
        final Set<String> tokens = new HashSet<>();
    }

    private static final class Prescription {
        int id, patientId;
        long postDate;
        String content;
        final List<String> images = new ArrayList<>();
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final int port;
    private final String base;

    private final Map<Integer, User> users = new TreeMap<>();
    private final Map<Integer, Prescription> prescriptions = new TreeMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<Integer, Map<String, String>> history = new HashMap<>();
    private final Map<Integer, Map<String, String>> desires = new HashMap<>();
    private final JSONArray schedules = new JSONArray();
    private int nextUserId = 1, nextPrescriptionId = 1, nextImage = 1;

    private BookingServer(int port, String adminMobile, String adminPass) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        this.port = http.getAddress().getPort();
        base = "http://localhost:" + this.port + "/uploads/";
        User admin = newUser("administrator", "Administrator", adminMobile, adminPass);
        admin.username = "admin";
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/api", this::handleApi);
        http.createContext("/uploads/", this::handleUpload);
    }

    public static BookingServer start(int port, String adminMobile, String adminPass) throws IOException {
        BookingServer s = new BookingServer(port, adminMobile, adminPass);
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** A copy of the stored schedule slots, each {clinic, clinic_id, schedule_time, schedule_day}. */
    public synchronized JSONArray schedules() {
        try {
            return new JSONArray(schedules.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String mobile = args.length > 1 ? args[1] : DEFAULT_ADMIN_MOBILE;
        String pass = args.length > 2 ? args[2] : DEFAULT_ADMIN_PASS;
        BookingServer s = start(port, mobile, pass);
        System.out.println("BookingServer (stand-in) listening on http://localhost:" + s.port
                + "/api, images at " + s.base + "; admin " + mobile + " / " + pass);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handleApi(HttpExchange ex) throws IOException {
        String reply;
        try {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                reply = fail(405, "Use POST").toString();
            } else {
                Map<String, List<String>> form = new LinkedHashMap<>();
                parseForm(ex.getRequestURI().getRawQuery(), form);
                parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
                reply = dispatch(form);
            }
        } catch (Exception e) {
            reply = "[{\"code\":500,\"message\":" + JSONObject.quote(String.valueOf(e)) + "}]";
        }
        send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    private void handleUpload(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/uploads/".length());
        byte[] data = image(name);
        if (data == null) send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, "image/jpeg", data);
    }

    private synchronized byte[] image(String name) {
        byte[] data = images.get(name);
        if (data == null) {
            // EditUserActivity drops every "_100" from the address before loading it.
            for (Map.Entry<String, byte[]> e : images.entrySet())
                if (e.getKey().replace("_100", "").equals(name)) return e.getValue();
        }
        return data;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) out.write(body);
        }
        ex.close();
    }

    private static void parseForm(String text, Map<String, List<String>> form) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            form.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {   // a value sent unencoded with a stray '%'
            return s;
        }
    }

    /** First value of a key, or "" when absent. */
    private static String p(Map<String, List<String>> f, String key) {
        List<String> v = f.get(key);
        return v == null || v.isEmpty() ? "" : v.get(0);
    }

    /** Like p, but the text "null" (String.valueOf of a null) counts as empty. */
    private static String pn(Map<String, List<String>> f, String key) {
        String v = p(f, key).trim();
        return v.equals("null") ? "" : v;
    }

    private static JSONArray fail(int code, String message) throws JSONException {
        return new JSONArray().put(new JSONObject().put("code", code).put("message", message));
    }

    private static JSONArray ok(String message) throws JSONException {
        return fail(200, message);
    }

    // ---------------------------------------------------------------- endpoints

    private synchronized String dispatch(Map<String, List<String>> f) throws JSONException {
        String endpoint = p(f, "endpoint");
        if (endpoint.equals("login")) return login(f).toString();
        if (endpoint.equals("signup")) {
            // PatientRegistrationActivity sends current_user_id without a token: no check then.
            boolean needsAuth = f.containsKey("token") || p(f, "role").equals("manager");
            if (needsAuth && caller(f) == null) return fail(401, "Invalid user or token").toString();
            return signup(f).toString();
        }
        if (endpoint.equals("uploadUser")) {
            if (f.containsKey("token") && caller(f) == null) return fail(401, "Invalid user or token").toString();
            return uploadUser(f).toString();
        }
        User me = caller(f);
        if (endpoint.equals("getPatientList")) {
            if (me == null) return new JSONObject().put("code", 401).put("message", "Invalid user or token").toString();
            return patientList(f).toString();
        }
        if (me == null) return fail(401, "Invalid user or token").toString();
        switch (endpoint) {
            case "update_profile": return updateProfile(f, me).toString();
            case "deleteUser": return deleteUser(f).toString();
            case "getClinic": return clinics().toString();
            case "saveSchedule": return saveSchedule(f).toString();
            case "getPrescriptionList": return prescriptionList(f).toString();
            case "deletePrescription": return deletePrescription(f).toString();
            case "deleteImage": return deleteImage(f).toString();
            case "savePrescription": return savePrescription(f).toString();
            case "saveHistory": return saveHistory(f).toString();
            case "getHistory": return getHistory(f).toString();
            default: return fail(400, "Unknown endpoint: " + endpoint).toString();
        }
    }

    /** The signed-in user named by userId (or current_user_id) whose token matches, else null. */
    private User caller(Map<String, List<String>> f) {
        String id = f.containsKey("userId") ? p(f, "userId") : p(f, "current_user_id");
        User u = userById(id);
        return u != null && u.tokens.contains(p(f, "token").trim()) ? u : null;
    }

    private User userById(String id) {
        try {
            return users.get(Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private User userByMobile(String mobile) {
        for (User u : users.values()) if (u.mobile.equals(mobile)) return u;
        return null;
    }

    private User newUser(String role, String name, String mobile, String password) {
        User u = new User();
        u.id = nextUserId++;
        u.role = role;
        u.name = name;
        u.mobile = mobile;
        u.username = mobile;
        u.password = password;
        LocalDate d = LocalDate.now();
        u.regDate = d.getDayOfMonth() + "-" + d.getMonthValue() + "-" + d.getYear();
        users.put(u.id, u);
        return u;
    }

    private static String newToken(User u) {
        String t = UUID.randomUUID().toString();
        u.tokens.add(t);
        return t;
    }

    /** token, user_id, user_role, mobile, email, display_name: the part every sign-in reply shares. */
    private static JSONObject identity(User u, String token) throws JSONException {
        return new JSONObject().put("token", token).put("user_id", String.valueOf(u.id))
                .put("user_role", u.role).put("mobile", u.mobile).put("email", "")
                .put("display_name", u.name);
    }

    private JSONArray login(Map<String, List<String>> f) throws JSONException {
        String who = p(f, "mobile").trim(), pass = p(f, "pass");
        for (User u : users.values()) {
            if (!who.isEmpty() && (u.mobile.equals(who) || u.username.equals(who)) && u.password.equals(pass)) {
                JSONObject o = identity(u, newToken(u)).put("code", 200).put("address", u.address)
                        .put("age", u.age).put("ageInWord", u.ageInWord).put("occupation", u.occupation)
                        .put("file", u.file).put("profile_image_url", u.imageUrl);
                return new JSONArray().put(o);
            }
        }
        return fail(403, "Invalid mobile or password");
    }

    private JSONArray signup(Map<String, List<String>> f) throws JSONException {
        String mobile = p(f, "mobile").trim();
        if (mobile.isEmpty()) return fail(400, "Mobile number is required.");
        if (userByMobile(mobile) != null) return fail(409, "Mobile number already registered.");
        String role = p(f, "role").equals("manager") ? "manager" : "patient";
        User u = newUser(role, p(f, "fullName").trim(), mobile, p(f, "pass"));
        u.address = p(f, "address");
        u.occupation = p(f, "occupation");
        u.age = p(f, "age");
        u.file = p(f, "file");
        u.ageInWord = p(f, "ageInWordText");
        JSONObject o = identity(u, newToken(u)).put("code", 200).put("address", u.address)
                .put("age", u.age).put("occupation", u.occupation).put("file", u.file);
        return new JSONArray().put(o);
    }

    private JSONArray updateProfile(Map<String, List<String>> f, User me) throws JSONException {
        // EditUserActivity names the user in patient_id, ManagerRegistrationActivity in manager_id.
        String target = pn(f, "patient_id");
        if (target.isEmpty() && !pn(f, "manager_id").equals("0")) target = pn(f, "manager_id");
        User u = target.isEmpty() ? me : userById(target);
        if (u == null) return fail(404, "User not found.");
        String mobile = p(f, "mobile").trim();
        if (!mobile.isEmpty() && !mobile.equals(u.mobile)) {
            if (userByMobile(mobile) != null) return fail(409, "Mobile number already registered.");
            if (u.username.equals(u.mobile)) u.username = mobile;
            u.mobile = mobile;
        }
        String image = p(f, "profile_image");
        if (!image.isEmpty()) {
            byte[] data = decodeImage(image);
            if (data == null) return fail(400, "Invalid profile_image.");
            String name = "profile_" + u.id + "_" + System.currentTimeMillis() / 1000 + ".jpg";
            while (images.containsKey(name)) name = name.replace(".jpg", "_" + nextImage++ + ".jpg");
            String old = u.imageUrl.startsWith(base) ? u.imageUrl.substring(base.length()) : null;
            if (old != null) images.remove(old);
            images.put(name, data);
            u.imageUrl = base + name;
        }
        if (f.containsKey("fullName")) u.name = p(f, "fullName").trim();
        if (f.containsKey("address")) u.address = p(f, "address");
        if (f.containsKey("occupation")) u.occupation = p(f, "occupation");
        if (f.containsKey("age")) u.age = p(f, "age");
        if (f.containsKey("file")) u.file = p(f, "file");
        if (f.containsKey("ageInWordText")) u.ageInWord = p(f, "ageInWordText");
        if (!p(f, "pass").isEmpty()) u.password = p(f, "pass");
        if (!pn(f, "registration_date").isEmpty()) u.regDate = pn(f, "registration_date");
        JSONObject o = new JSONObject().put("code", 200).put("user_id", String.valueOf(u.id))
                .put("mobile", u.mobile).put("display_name", u.name).put("address", u.address)
                .put("age", u.age).put("occupation", u.occupation).put("file", u.file);
        return new JSONArray().put(o);
    }

    /** "05-03-2021" and "5-3-2021" compare equal. */
    private static String normDate(String d) {
        StringBuilder sb = new StringBuilder();
        for (String part : d.trim().split("-")) {
            String s = part.trim().replaceFirst("^0+(?=.)", "");
            sb.append(sb.length() == 0 ? "" : "-").append(s);
        }
        return sb.toString();
    }

    private JSONObject patientList(Map<String, List<String>> f) throws JSONException {
        String s = pn(f, "s").toLowerCase(), sd = pn(f, "sd");
        int paged;
        try {
            paged = Math.max(1, Integer.parseInt(p(f, "paged").trim()));
        } catch (NumberFormatException e) {
            paged = 1;
        }
        List<User> matches = new ArrayList<>();
        for (User u : users.values()) {
            if (!u.role.equals("patient")) continue;
            if (!s.isEmpty() && !u.name.toLowerCase().contains(s) && !u.mobile.toLowerCase().contains(s)) continue;
            if (!sd.isEmpty() && !normDate(sd).equals(normDate(u.regDate))) continue;
            matches.add(u);
        }
        JSONArray data = new JSONArray();
        for (int i = (paged - 1) * PAGE_SIZE; i < Math.min(matches.size(), paged * PAGE_SIZE); i++) {
            User u = matches.get(i);
            data.put(new JSONObject().put("patient_id", String.valueOf(u.id)).put("patient_name", u.name)
                    .put("phone", u.mobile).put("address", u.address).put("occupation", u.occupation)
                    .put("age", u.age).put("ageInWord", u.ageInWord).put("fil", u.file)
                    .put("reg_date", u.regDate).put("profile_image_url", u.imageUrl));
        }
        return new JSONObject().put("code", 200).put("total", matches.size()).put("data", data);
    }

    private JSONArray deleteUser(Map<String, List<String>> f) throws JSONException {
        User u = userById(p(f, "delete_user_id"));
        if (u == null) return fail(404, "User not found.");
        users.remove(u.id);
        history.remove(u.id);
        desires.remove(u.id);
        prescriptions.values().removeIf(rx -> {
            if (rx.patientId != u.id) return false;
            for (String img : rx.images) images.remove(img);
            return true;
        });
        if (u.imageUrl.startsWith(base)) images.remove(u.imageUrl.substring(base.length()));
        return ok("User deleted successfully.");
    }

    private JSONArray clinics() throws JSONException {
        JSONArray out = new JSONArray();
        for (User u : users.values()) {
            if (!u.role.equals("manager")) continue;
            out.put(new JSONObject().put("manager_id", String.valueOf(u.id)).put("manager_name", u.name)
                    .put("manager_address", u.address).put("manager_phone", u.mobile));
        }
        return out;
    }

    private JSONArray saveSchedule(Map<String, List<String>> f) throws JSONException {
        schedules.put(new JSONObject().put("clinic", p(f, "clinic")).put("clinic_id", p(f, "clinic_id").trim())
                .put("schedule_time", p(f, "schedule_time")).put("schedule_day", p(f, "schedule_day")));
        return ok("Schedule saved successfully.");
    }

    private JSONArray prescriptionList(Map<String, List<String>> f) throws JSONException {
        JSONArray out = new JSONArray();
        User patient = userById(p(f, "patient_id"));
        if (patient == null) return out;
        for (Prescription rx : prescriptions.values()) {   // ids grow with time: oldest first
            if (rx.patientId != patient.id) continue;
            JSONArray imgs = new JSONArray();
            for (String name : rx.images) imgs.put(new JSONObject().put("image_name", name));
            out.put(new JSONObject().put("prescription_id", String.valueOf(rx.id))
                    .put("prescription_content", rx.content)
                    .put("prescription_post_date", String.valueOf(rx.postDate))
                    .put("UPLOAD_URL", base).put("images", imgs));
        }
        return out;
    }

    private Prescription prescriptionOf(Map<String, List<String>> f) {
        try {
            Prescription rx = prescriptions.get(Integer.parseInt(p(f, "prescription_id").trim()));
            String patient = pn(f, "patient_id");
            return rx != null && (patient.isEmpty() || patient.equals(String.valueOf(rx.patientId))) ? rx : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private JSONArray deletePrescription(Map<String, List<String>> f) throws JSONException {
        Prescription rx = prescriptionOf(f);
        if (rx == null) return fail(404, "Prescription not found.");
        prescriptions.remove(rx.id);
        for (String img : rx.images) images.remove(img);
        return ok("Prescription deleted successfully.");
    }

    private JSONArray deleteImage(Map<String, List<String>> f) throws JSONException {
        String name = p(f, "image_name").trim();
        name = name.substring(name.lastIndexOf('/') + 1);
        for (Prescription rx : prescriptions.values()) {
            if (rx.images.remove(name)) {
                images.remove(name);
                return ok("Image deleted successfully.");
            }
        }
        return fail(404, "Image not found.");
    }

    /** Base64 JPEG (standard alphabet; tolerates line breaks, '+' sent unencoded, URL-safe form). */
    private static byte[] decodeImage(String b64) {
        try {
            byte[] data = Base64.getMimeDecoder().decode(b64.trim().replace(' ', '+').replace('-', '+').replace('_', '/'));
            return data.length == 0 ? null : data;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private JSONArray savePrescription(Map<String, List<String>> f) throws JSONException {
        User patient = userById(p(f, "patient_id"));
        if (patient == null) return fail(404, "Patient not found.");
        List<byte[]> newImages = new ArrayList<>();
        for (String b64 : f.getOrDefault("prescription_image", new ArrayList<>())) {
            if (b64.trim().isEmpty()) continue;
            byte[] data = decodeImage(b64);
            if (data == null) return fail(400, "Invalid prescription_image.");
            newImages.add(data);
        }
        Prescription rx;
        String id = p(f, "prescription_id").trim();
        if (id.isEmpty() || id.equals("0")) {
            rx = new Prescription();
            rx.id = nextPrescriptionId++;
            rx.patientId = patient.id;
            rx.postDate = System.currentTimeMillis() / 1000;
            prescriptions.put(rx.id, rx);
        } else {
            rx = prescriptionOf(f);
            if (rx == null) return fail(404, "Prescription not found.");
        }
        rx.content = p(f, "prescription_content");
        for (byte[] data : newImages) {
            String name = "rx_" + rx.id + "_" + nextImage++ + ".jpg";
            images.put(name, data);
            rx.images.add(name);
        }
        JSONObject o = new JSONObject().put("code", 200).put("message", "Prescription saved successfully.")
                .put("prescription_id", String.valueOf(rx.id));
        return new JSONArray().put(o);
    }

    private JSONArray saveHistory(Map<String, List<String>> f) throws JSONException {
        User patient = userById(p(f, "patient_id"));
        if (patient == null) return fail(404, "Patient not found.");
        Map<String, String> h = history.computeIfAbsent(patient.id, k -> new HashMap<>());
        for (String key : f.keySet()) if (!NOT_HISTORY.contains(key)) h.put(key, p(f, key));
        if (f.containsKey("desire")) {
            Map<String, String> d = new LinkedHashMap<>();
            for (String item : p(f, "desire").split("\\|\\|")) {
                item = item.trim();
                if (item.isEmpty() || item.equals("null")) continue;
                int us = item.indexOf('_');
                d.put(us < 0 ? item : item.substring(0, us), us < 0 ? "" : item.substring(us + 1));
            }
            desires.put(patient.id, d);
        }
        return ok("History saved successfully.");
    }

    private JSONArray desireCatalogue(int patientId) throws JSONException {
        Map<String, String> chosen = desires.getOrDefault(patientId, new HashMap<>());
        JSONArray out = new JSONArray();
        for (String[] item : DESIRES) {
            boolean has = chosen.containsKey(item[0]);
            out.put(new JSONObject().put("item_id", item[0]).put("item_name", item[1])
                    .put("item_point", has ? chosen.get(item[0]) : JSONObject.NULL)
                    .put("item_selected", has ? "1" : JSONObject.NULL));
        }
        return out;
    }

    private static JSONArray labels(String text) {
        JSONArray out = new JSONArray();
        for (String s : text.split(",")) if (!s.trim().isEmpty()) out.put(s.trim());
        return out;
    }

    private JSONArray getHistory(Map<String, List<String>> f) throws JSONException {
        User patient = userById(p(f, "patient_id"));
        if (patient == null) return fail(404, "Patient not found.");
        Map<String, String> h = history.get(patient.id);
        if (h == null)   // never saved
            return new JSONArray().put(new JSONObject().put("code", 201).put("desire", desireCatalogue(patient.id)));
        JSONObject o = new JSONObject().put("code", 200);
        for (String key : TEXT_FIELDS) o.put(HISTORY_KEYS.getOrDefault(key, key), h.getOrDefault(key, ""));
        for (String key : LIST_FIELDS) o.put(HISTORY_KEYS.getOrDefault(key, key), labels(h.getOrDefault(key, "")));
        for (Map.Entry<String, String> e : h.entrySet())   // any further list answer sent
            if (!TEXT_FIELDS.contains(e.getKey()) && !LIST_FIELDS.contains(e.getKey()))
                o.put(HISTORY_KEYS.getOrDefault(e.getKey(), e.getKey()), labels(e.getValue()));
        o.put("desire", desireCatalogue(patient.id));
        return new JSONArray().put(o);
    }

    private JSONArray uploadUser(Map<String, List<String>> f) throws JSONException {
        String raw = p(f, "jsonData").trim();
        JSONArray rows = raw.isEmpty() ? new JSONArray() : new JSONArray(raw);
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            if (r == null) continue;
            String mobile = str(r, "mobile").trim();
            User u = mobile.isEmpty() ? null : userByMobile(mobile);
            if (u == null) {
                u = newUser(str(r, "role").equals("manager") ? "manager" : "patient",
                        str(r, "name").trim(), mobile, str(r, "password"));
                u.address = str(r, "address");
                u.occupation = str(r, "occupation");
                u.age = str(r, "dob");
                u.ageInWord = str(r, "age");
                u.file = str(r, "file");
            }
            String complaint = str(r, "present_complaint");
            if (!complaint.isEmpty()) history.computeIfAbsent(u.id, k -> new HashMap<>()).put("presentComp", complaint);
            out.put(identity(u, newToken(u)));
        }
        return out;
    }

    /** A row's text value; a missing key or JSON null reads as "". */
    private static String str(JSONObject o, String key) {
        return o.isNull(key) ? "" : o.optString(key, "");
    }
}
