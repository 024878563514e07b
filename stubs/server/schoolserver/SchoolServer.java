// A small stand-in of the school's server, for tests and the start command. It answers the app's
// API calls (POST /api/<Name>) from its data file
// (stubs/server/school-data.json) and from the request, keeps what the app sends (password,
// profile, uploads, feedback, ad events) for as long as it runs, and serves the files whose URLs
// it hands out. It listens on 127.0.0.1 only.
package schoolserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.Month;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class SchoolServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final List<String> WEEK =
            List.of("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday");
    /** Endpoints that need a known studentid. */
    private static final Set<String> STUDENT_CALLS = Set.of("AppChangepass", "AppProfile", "AppFeedback",
            "AppAssignment", "AppAssignmentSubmit", "AppAttendance", "AppAttendancedetail", "AppHolidays",
            "AppDailywork", "AppDirectory", "AppGallery", "AppCircular", "AppNews", "AppAlert", "AppExamcard",
            "AppTimetable", "AppTimetableExam", "AppAdtracker");
    /** Student fields handed out by AppRegister. */
    private static final List<String> STUDENT_FIELDS = List.of("studentId", "classId", "sectionId", "className",
            "sectionName", "fName", "lName", "profileimage", "alert", "address", "email", "phone", "scid");
    /** Entry keys that say to whom an entry belongs; they are not handed out. */
    private static final List<String> OWNER_KEYS = List.of("studentId", "classId", "sectionId");

    private final HttpServer http;
    private final ExecutorService pool;
    private final JsonObject data;
    private final String root; // "http://127.0.0.1:<port>/"
    private final LocalDate startDay = LocalDate.now();
    private final Map<String, List<JsonObject>> records = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>(); // "uploads/<name>" -> bytes
    private int uploadCount;

    private SchoolServer(HttpServer http, ExecutorService pool, JsonObject data) {
        this.http = http;
        this.pool = pool;
        this.data = data;
        this.root = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Binds 127.0.0.1:port (0 = any free port), loads the data file and starts serving. */
    public static SchoolServer start(int port, File dataFile) throws IOException {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        JsonObject data = JsonParser.parseString(Files.readString(dataFile.toPath(), UTF_8)).getAsJsonObject();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "school-server");
            t.setDaemon(true);
            return t;
        });
        SchoolServer server = new SchoolServer(http, pool, data);
        http.createContext("/", server::handle);
        http.setExecutor(pool);
        http.start();
        return server;
    }

    /** The URL the app posts to, plus the endpoint name. */
    public String baseUrl() {
        return root + "api/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The live data loaded from the file; change it between requests only. */
    public JsonObject data() {
        return data;
    }

    /** What was stored from accepted requests to that endpoint (and every AppInit and AppRegister), oldest first. */
    public synchronized List<JsonObject> records(String endpoint) {
        return List.copyOf(records.getOrDefault(endpoint, List.of()));
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.startsWith("/api/")) {
                if (!method.equals("POST")) {
                    sendJson(ex, 405, fail("Use POST."));
                    return;
                }
                byte[] body = ex.getRequestBody().readAllBytes();
                String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                JsonObject request = new JsonObject();
                Map<String, Part> files = new HashMap<>();
                try {
                    if (type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                        for (Part p : parseMultipart(type, body)) {
                            if (p.fileName != null) files.put(p.name, p);
                            else request.addProperty(p.name, new String(p.bytes, UTF_8));
                        }
                    } else {
                        request = JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject();
                    }
                } catch (RuntimeException e) {
                    sendJson(ex, 400, fail("Invalid request."));
                    return;
                }
                JsonObject answer = answer(path.substring(5), request, files);
                sendJson(ex, answer == null ? 404 : 200, answer == null ? fail("Unknown endpoint.") : answer);
            } else if (method.equals("GET") && path.startsWith("/files/")) {
                String name = path.substring(7);
                if (!knownFiles().contains("files/" + name)) send(ex, 404, "text/plain", "Not found.\n".getBytes(UTF_8));
                else sendFile(ex, name);
            } else if (method.equals("GET") && path.startsWith("/uploads/")) {
                byte[] bytes;
                synchronized (this) {
                    bytes = uploads.get(path.substring(1));
                }
                if (bytes == null) send(ex, 404, "text/plain", "Not found.\n".getBytes(UTF_8));
                else send(ex, 200, contentType(path), bytes);
            } else {
                send(ex, 404, "text/plain", "Not found.\n".getBytes(UTF_8));
            }
        } catch (Exception e) {
            sendJson(ex, 500, fail("Server error: " + e));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void sendJson(HttpExchange ex, int status, JsonObject answer) throws IOException {
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(UTF_8));
    }

    /** Makes up the content of a data file: a solid-colour image, a one-page PDF or a text. */
    private void sendFile(HttpExchange ex, String name) throws IOException {
        String type = contentType(name);
        byte[] body;
        if (type.startsWith("image/")) {
            BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(name.hashCode() & 0xFFFFFF));
            g.fillRect(0, 0, 64, 48);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, type.equals("image/png") ? "png" : "jpg", out);
            body = out.toByteArray();
        } else if (type.equals("application/pdf")) {
            body = pdf(name);
        } else {
            body = ("File " + name + " of " + str(data.getAsJsonObject("school"), "name") + "\n").getBytes(UTF_8);
        }
        send(ex, 200, type, body);
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    /** A minimal valid one-page PDF showing the file name. */
    private static byte[] pdf(String title) {
        String text = "BT /F1 14 Tf 20 90 Td (" + title.replaceAll("[^A-Za-z0-9 ._-]", "") + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(sb.length());
            sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) sb.append(String.format("%010d 00000 n \n", off));
        sb.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(US_ASCII);
    }

    /** One part of a multipart/form-data body; fileName is null for a plain field. */
    private record Part(String name, String fileName, byte[] bytes) {}

    private static List<Part> parseMultipart(String contentType, byte[] body) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!m.find()) throw new IllegalArgumentException("no boundary");
        String all = new String(body, ISO_8859_1); // one char per byte, so offsets match
        String delimiter = "--" + m.group(1);
        List<Part> parts = new ArrayList<>();
        int pos = all.indexOf(delimiter);
        while (pos >= 0 && !all.startsWith("--", pos + delimiter.length())) {
            int start = all.indexOf("\r\n", pos) + 2;
            int end = all.indexOf("\r\n" + delimiter, start);
            int headEnd = all.indexOf("\r\n\r\n", start);
            if (end < 0 || headEnd < 0 || headEnd > end) throw new IllegalArgumentException("bad part");
            String head = all.substring(start, headEnd);
            String name = headerParam(head, "name");
            String fileName = headerParam(head, "filename");
            if (name != null) {
                parts.add(new Part(name, fileName, all.substring(headEnd + 4, end).getBytes(ISO_8859_1)));
            }
            pos = end + 2;
        }
        return parts;
    }

    private static String headerParam(String head, String key) {
        Matcher m = Pattern.compile(";\\s*" + key + "=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(head);
        return m.find() ? new String(m.group(1).getBytes(ISO_8859_1), UTF_8) : null;
    }

    // ---------------------------------------------------------------- API

    /** The answer to one API call, or null for an unknown endpoint. */
    private synchronized JsonObject answer(String name, JsonObject req, Map<String, Part> files) {
        JsonObject answer;
        if (name.equals("AppInit")) {
            answer = init(req);
        } else if (name.equals("AppRegister")) {
            answer = register(req);
        } else if (!STUDENT_CALLS.contains(name)) {
            return null;
        } else {
            JsonObject st = student(str(req, "studentid"));
            answer = st == null ? fail("Student not found.") : studentCall(name, st, req, files);
        }
        return (JsonObject) absolute(answer);
    }

    private JsonObject studentCall(String name, JsonObject st, JsonObject req, Map<String, Part> files) {
        switch (name) {
            case "AppChangepass": return changePassword(st, req);
            case "AppProfile": return profile(st, req);
            case "AppFeedback":
                record(name, "studentid", str(st, "studentId"), "fbtype", str(req, "fbtype"), "feedback", str(req, "feedback"));
                return message("Thank you for your feedback.");
            case "AppAdtracker":
                record(name, "studentid", str(st, "studentId"), "adid", str(req, "adid"), "TYPE", str(req, "TYPE"));
                return ok();
            case "AppAssignmentSubmit": return submit(st, req, files.get("file"));
            case "AppAssignment": return ok("data", list("assignments", st));
            case "AppHolidays": return ok("data", list("holidays", st));
            case "AppDirectory": return ok("data", list("directory", st));
            case "AppCircular": return ok("data", list("circulars", st));
            case "AppNews": return ok("data", list("news", st));
            case "AppAlert": return ok("data", list("remarks", st));
            case "AppAttendance": return attendance(st);
            case "AppAttendancedetail": return attendanceDetail(st, req);
            case "AppDailywork": {
                JsonObject a = ok("classwork", dailyWork("classwork", st));
                a.add("homework", dailyWork("homework", st));
                return a;
            }
            case "AppTimetable": return timetable(st);
            case "AppExamcard": return exam(st, req, true);
            case "AppTimetableExam": return exam(st, req, false);
            case "AppGallery": return gallery(st, req);
            default: throw new IllegalStateException(name);
        }
    }

    private JsonObject init(JsonObject req) {
        JsonObject school = data.getAsJsonObject("school");
        String version = str(req, "version");
        boolean old = !version.isBlank() && compareVersions(version, str(school, "minVersion")) < 0;
        record("AppInit", "studentList", str(req, "studentList"), "version", version, "regid", str(req, "regid"));
        JsonObject d = new JsonObject();
        d.addProperty("forceupdate", old ? "yes" : "no");
        for (String k : List.of("button1", "url1", "key")) {
            if (school.has(k)) d.addProperty(k, str(school, k));
        }
        return ok("data", array(d));
    }

    private JsonObject register(JsonObject req) {
        record("AppRegister", "schoolcode", str(req, "schoolcode"), "adminssionno", str(req, "adminssionno"));
        if (!str(req, "schoolcode").equalsIgnoreCase(str(data.getAsJsonObject("school"), "code"))) {
            return fail("Invalid school code.");
        }
        JsonObject st = null;
        for (JsonElement e : data.getAsJsonArray("students")) {
            if (str(e.getAsJsonObject(), "admissionNo").equalsIgnoreCase(str(req, "adminssionno"))) st = e.getAsJsonObject();
        }
        if (st == null) return fail("Invalid admission number.");
        if (!str(st, "password").equals(str(req, "password"))) return fail("Invalid password.");
        JsonObject out = new JsonObject();
        for (String k : STUDENT_FIELDS) out.addProperty(k, str(st, k));
        if (data.has("images")) out.add("images", data.get("images"));
        if (data.has("adv")) out.add("adv", data.get("adv"));
        return ok("data", array(out));
    }

    private JsonObject changePassword(JsonObject st, JsonObject req) {
        if (!str(st, "password").equals(str(req, "oldpass"))) return fail("Current password is incorrect.");
        String newPass = str(req, "newpass");
        if (newPass.isEmpty()) return fail("The new password is empty.");
        st.addProperty("password", newPass);
        record("AppChangepass", "studentid", str(st, "studentId"), "newpass", newPass);
        return message("Password changed successfully.");
    }

    private JsonObject profile(JsonObject st, JsonObject req) {
        String url = "";
        int size = 0;
        if (!str(req, "profileimage").isEmpty()) {
            byte[] png;
            try {
                png = Base64.getMimeDecoder().decode(str(req, "profileimage")); // Android's Base64 wraps lines
            } catch (IllegalArgumentException e) {
                return fail("The profile image could not be read.");
            }
            url = "uploads/profile-" + str(st, "studentId") + "-" + (++uploadCount) + ".png";
            uploads.put(url, png);
            size = png.length;
            st.addProperty("profileimage", url);
        }
        String[][] fields = {{"fname", "fName"}, {"lname", "lName"}, {"address", "address"}, {"email", "email"}, {"mobile", "phone"}};
        for (String[] f : fields) {
            if (req.has(f[0])) st.addProperty(f[1], str(req, f[0]));
        }
        JsonObject rec = record("AppProfile", "studentid", str(st, "studentId"), "fname", str(req, "fname"),
                "lname", str(req, "lname"), "address", str(req, "address"), "email", str(req, "email"),
                "mobile", str(req, "mobile"), "profileimage", url.isEmpty() ? "" : root + url);
        rec.addProperty("size", size);
        JsonObject a = message("Profile updated successfully.");
        a.addProperty("remark", url);
        return a;
    }

    private JsonObject submit(JsonObject st, JsonObject req, Part file) {
        String id = str(req, "id");
        boolean known = false;
        for (JsonElement e : list("assignments", st)) known |= str(e.getAsJsonObject(), "id").equals(id);
        if (!known) return fail("Assignment not found.");
        if (file == null || file.bytes.length == 0) return fail("Please choose a file to submit.");
        String safeName = file.fileName.toLowerCase(Locale.ROOT).replaceAll(".*[/\\\\]", "").replaceAll("[^a-z0-9._-]", "_");
        String path = "uploads/assignment-" + id + "-" + str(st, "studentId") + "-" + (++uploadCount) + "-" + safeName;
        uploads.put(path, file.bytes);
        JsonObject rec = record("AppAssignmentSubmit", "studentid", str(st, "studentId"), "id", id,
                "remark", str(req, "remark"), "file", file.fileName, "url", root + path);
        rec.addProperty("size", file.bytes.length);
        return message("Assignment submitted successfully.");
    }

    /** Months counted from the student's day records, oldest first. */
    private JsonObject attendance(JsonObject st) {
        List<JsonObject> months = new ArrayList<>();
        for (JsonElement e : list("attendance", st)) months.add(e.getAsJsonObject());
        months.sort(Comparator.comparingInt(m -> m.get("year").getAsInt() * 12 + m.get("month").getAsInt()));
        JsonArray out = new JsonArray();
        for (JsonObject m : months) {
            String days = str(m, "days");
            long present = days.chars().filter(c -> c == 'P').count();
            long absent = days.chars().filter(c -> c == 'A').count();
            JsonObject o = new JsonObject();
            o.addProperty("month", Month.of(m.get("month").getAsInt()).getDisplayName(TextStyle.FULL, Locale.ENGLISH));
            o.addProperty("year", str(m, "year"));
            o.addProperty("workday", String.valueOf(present + absent));
            o.addProperty("present", String.valueOf(present));
            o.addProperty("absent", String.valueOf(absent));
            out.add(o);
        }
        return ok("data", out);
    }

    private JsonObject attendanceDetail(JsonObject st, JsonObject req) {
        int month, year;
        try {
            month = Integer.parseInt(str(req, "month").trim());
            year = Integer.parseInt(str(req, "year").trim());
            Month.of(month);
        } catch (RuntimeException e) {
            return fail("Invalid month.");
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : list("attendance", st)) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("month").getAsInt() != month || m.get("year").getAsInt() != year) continue;
            String days = str(m, "days");
            LocalDate first = LocalDate.of(year, month, 1);
            for (int i = 0; i < days.length() && i < first.lengthOfMonth(); i++) {
                if (days.charAt(i) == '-') continue;
                JsonObject d = new JsonObject();
                d.addProperty("title", String.valueOf(days.charAt(i)));
                d.addProperty("date", first.plusDays(i).format(DMY));
                out.add(d);
            }
        }
        return ok("data", out);
    }

    /** [ { "dd/MM/yyyy": [entries] } ] covering 30 days either side of the start day. */
    private JsonArray dailyWork(String key, JsonObject st) {
        TreeMap<LocalDate, JsonArray> byDate = new TreeMap<>();
        for (int d = -30; d <= 30; d++) byDate.put(startDay.plusDays(d), new JsonArray());
        for (JsonElement e : list(key, st)) {
            JsonObject w = e.getAsJsonObject();
            LocalDate date = startDay.plusDays(w.has("day") ? w.get("day").getAsLong() : 0);
            byDate.computeIfAbsent(date, x -> new JsonArray()).add(workEntry(w));
        }
        JsonObject out = new JsonObject();
        byDate.forEach((date, entries) -> {
            if (entries.isEmpty()) entries.add(workEntry(obj("id", "0"))); // a day without work
            out.add(date.format(DMY), entries);
        });
        return array(out);
    }

    private static JsonObject workEntry(JsonObject w) {
        JsonObject o = new JsonObject();
        for (String k : List.of("id", "subject", "heading", "description", "thumbimage", "file")) o.addProperty(k, str(w, k));
        return o;
    }

    private JsonObject timetable(JsonObject st) {
        List<JsonObject> days = new ArrayList<>();
        for (JsonElement e : list("timetable", st)) days.add(e.getAsJsonObject());
        if (days.isEmpty()) return fail("No timetable found.");
        days.sort(Comparator.comparingInt(d -> WEEK.indexOf(str(d, "Day"))));
        String today = LocalDate.now().getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
        JsonArray out = new JsonArray();
        int index = 0;
        for (int i = 0; i < days.size(); i++) {
            if (str(days.get(i), "Day").equals(today)) index = i;
            out.add(days.get(i));
        }
        JsonObject a = ok("Timetable", out);
        a.addProperty("message", index);
        return a;
    }

    /** AppExamcard (marks = true) and AppTimetableExam; examId "0" means the latest exam. */
    private JsonObject exam(JsonObject st, JsonObject req, boolean marks) {
        JsonArray exams = data.getAsJsonArray("exams");
        if (exams == null || exams.isEmpty()) return fail("No exams found.");
        String id = str(req, "examId");
        if (id.isEmpty() || id.equals("0")) id = str(exams.get(exams.size() - 1).getAsJsonObject(), "id");
        boolean known = false;
        for (JsonElement e : exams) known |= str(e.getAsJsonObject(), "id").equals(id);
        if (!known) return fail("Exam not found.");
        JsonArray rows = new JsonArray();
        for (JsonElement e : list(marks ? "marks" : "examTimetable", st)) {
            JsonObject r = e.getAsJsonObject();
            if (!str(r, "examId").equals(id)) continue;
            r.remove("examId");
            if (!marks) {
                rows.add(r);
                continue;
            }
            for (Map.Entry<String, JsonElement> m : r.getAsJsonObject("marks").entrySet()) {
                rows.add(obj("subject", m.getKey(), "marks", m.getValue().getAsString()));
            }
        }
        JsonObject a = ok("data", rows);
        a.addProperty("selectedid", id);
        a.add("exam", exams);
        return a;
    }

    private JsonObject gallery(JsonObject st, JsonObject req) {
        for (JsonElement e : list("galleries", st)) {
            JsonObject g = e.getAsJsonObject();
            if (str(g, "id").equals(str(req, "galleryid")) && g.has("images") && !g.getAsJsonArray("images").isEmpty()) {
                return ok("data", g.getAsJsonArray("images"));
            }
        }
        return fail("No images found.");
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject student(String id) {
        for (JsonElement e : data.getAsJsonArray("students")) {
            if (str(e.getAsJsonObject(), "studentId").equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /** Copies of the entries under key that belong to the student, without their owner keys. */
    private JsonArray list(String key, JsonObject st) {
        JsonArray out = new JsonArray();
        if (!data.has(key)) return out;
        for (JsonElement e : data.getAsJsonArray(key)) {
            JsonObject entry = e.getAsJsonObject();
            boolean mine = true;
            for (String k : OWNER_KEYS) mine &= !entry.has(k) || str(entry, k).equals(str(st, k));
            if (!mine) continue;
            JsonObject copy = entry.deepCopy();
            OWNER_KEYS.forEach(copy::remove);
            out.add(copy);
        }
        return out;
    }

    /** A copy of e with every "files/..." or "uploads/..." string made an absolute URL. */
    private JsonElement absolute(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            e.getAsJsonObject().entrySet().forEach(en -> o.add(en.getKey(), absolute(en.getValue())));
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            e.getAsJsonArray().forEach(x -> a.add(absolute(x)));
            return a;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String s = e.getAsString();
            if (s.startsWith("files/") || s.startsWith("uploads/")) return new JsonPrimitive(root + s);
        }
        return e;
    }

    /** Every "files/..." path mentioned in the data. */
    private synchronized Set<String> knownFiles() {
        Set<String> found = new HashSet<>();
        collectFiles(data, found);
        return found;
    }

    private static void collectFiles(JsonElement e, Set<String> found) {
        if (e.isJsonObject()) e.getAsJsonObject().entrySet().forEach(en -> collectFiles(en.getValue(), found));
        else if (e.isJsonArray()) e.getAsJsonArray().forEach(x -> collectFiles(x, found));
        else if (e.isJsonPrimitive() && e.getAsString().startsWith("files/")) found.add(e.getAsString());
    }

    /** Compares dotted version numbers: "1.0.9" < "1.0.10"; missing or non-numeric parts count as 0. */
    private static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(leadingNumber(x, i), leadingNumber(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static int leadingNumber(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("^(\\d*).*$", "$1") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits.length() > 9 ? digits.substring(0, 9) : digits);
    }

    private JsonObject record(String endpoint, String... keysAndValues) {
        JsonObject rec = obj(keysAndValues);
        records.computeIfAbsent(endpoint, k -> new ArrayList<>()).add(rec);
        return rec;
    }

    /** The value as a string; "" when absent or null. */
    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonObject obj(String... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) o.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    private static JsonArray array(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("code", 1);
        return o;
    }

    private static JsonObject ok(String key, JsonElement value) {
        JsonObject o = ok();
        o.add(key, value);
        return o;
    }

    private static JsonObject message(String text) {
        JsonObject o = ok();
        o.addProperty("message", text);
        return o;
    }

    private static JsonObject fail(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 0);
        o.addProperty("message", text);
        return o;
    }
}
