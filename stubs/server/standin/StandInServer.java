/*
 * Stand-in for the security-system server that the app talks to (REST under /gscmapi). The real
 * server commands real doors and cameras and can't be had here, so this plain stand-in plays it:
 * it loads one small site file (stubs/server/site.xml: users, areas, cameras, doors with their
 * sides, alarms) into memory, and every answer is computed from the request and that in-memory
 * state (sessions, push settings, acknowledged alarms, door and PTZ state, streams, bookmarks,
 * uploads). Shapes follow the client code (see shared/protocol.md). JDK only.
 *
 * Run alone: java stubs/server/standin/StandInServer.java [port] [https]   (port 0 = any free port)
 * Tests:     StandInServer s = StandInServer.start(0, false); ... s.getPort() ... s.stop();
 *
 * Listens on 127.0.0.1 only; with https, a self-signed certificate is made at start with keytool.
 * Known limit: the JDK server writes header names as "Mobile-server" (first letter upper, rest
 * lower); the server id also reaches the client through the stream's serverid event.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StandInServer {

    // ------------------------------------------------------------------ public API for tests

    public record Push(String token, String gcmToken, boolean enabled) {}
    public record Bookmark(Instant time, String text) {}
    public record DoorState(boolean locked, boolean open, boolean maintenance, boolean override, List<String> events) {}
    public record StreamState(String instanceId, String cameraGuid, boolean live, boolean paused, Instant frameTime) {}

    public static final String BOUNDARY = "--NEXT";
    public static final String[] PRIVILEGES = {"canViewLive", "canViewPlayback", "canAddBookmark",
            "canExecuteBasicPtzOperations", "canRecordManually", "canUsePresets", "canUseSpecificCommands", "canCenterOnClick"};
    static final String NEVER = "0001-01-01T00:00:00";
    static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
    static final long FRAME_MS = 200, JUMP_MS = 15_000, UNLOCK_MS = 3_000;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        boolean https = args.length > 1 && args[1].equalsIgnoreCase("https");
        StandInServer s = start(port, https);
        System.out.println("Stand-in server listening on 127.0.0.1:" + s.getPort() + (https ? " (https)" : ""));
        Thread.currentThread().join();
    }

    /** Loads stubs/server/site.xml (or the file named by -Dstandin.site) and starts listening. */
    public static StandInServer start(int port, boolean https) {
        System.setProperty("java.awt.headless", System.getProperty("java.awt.headless", "true"));
        try {
            StandInServer s = new StandInServer(Path.of(System.getProperty("standin.site", "stubs/server/site.xml")));
            s.listen(port, https);
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server failed to start: " + e, e);
        }
    }

    public int getPort() { return server.getAddress().getPort(); }

    /** Ends every stream (video streams get a closing event), then the server and its threads. */
    public void stop() {
        synchronized (this) {
            running = false;
            notifyAll();
            long until = System.currentTimeMillis() + 1000;
            while (openStreams > 0 && System.currentTimeMillis() < until) waitLocked(100);
        }
        server.stop(0);
        pool.shutdownNow();
        timer.shutdownNow();
    }

    public synchronized boolean isSessionValid(String sessionId) { return sessions.containsKey(sessionId); }
    public synchronized Push push(String user) { return pushes.get(user); }
    public synchronized boolean isAcknowledged(String alarmGuid) {
        return alarms.stream().anyMatch(a -> a.guid.equals(alarmGuid) && a.acked != null);
    }
    public synchronized DoorState door(String guid) {
        Door d = (Door) items.get(guid);
        return new DoorState(locked(d, now()), d.open, d.maintenance, d.hold != null,
                d.events.stream().map(DoorEvent::name).toList());
    }
    /** {pan, tilt, zoom} of a camera. */
    public synchronized double[] ptz(String cameraGuid) {
        Camera c = (Camera) items.get(cameraGuid);
        return new double[] {c.pan, c.tilt, c.zoom};
    }
    public synchronized boolean isRecording(String cameraGuid) { return ((Camera) items.get(cameraGuid)).recording; }
    public synchronized List<Bookmark> bookmarks(String cameraGuid) { return List.copyOf(((Camera) items.get(cameraGuid)).bookmarks); }
    public synchronized List<StreamState> streams() {
        long now = now();
        return streams.values().stream().map(s -> new StreamState(s.id, s.cam.guid, s.live, s.paused,
                Instant.ofEpochMilli(s.time(now)))).toList();
    }
    /** JPEG frames received so far, per upload id (in the order the uploads were requested). */
    public synchronized Map<String, List<byte[]>> uploads() {
        Map<String, List<byte[]>> copy = new LinkedHashMap<>();
        uploads.forEach((k, v) -> copy.put(k, List.copyOf(v)));
        return copy;
    }
    /** Whether the client has ended that upload's body and been answered. */
    public synchronized boolean isUploadEnded(String id) { return uploadsEnded.contains(id); }
    /** While held, commands get their answers only once released, as over a slow network. */
    public synchronized void hold(boolean on) { held = on; notifyAll(); }
    /** With a message, commands are answered with that server error until failWith(null). */
    public void failWith(String message) { failing = message; }
    /** The next door stream gets a plain OK instead of a stream; the one after ends after a part's data, before its boundary. */
    public synchronized void breakDoorStreams() { replyDoorStream = cutDoorStream = true; }
    /** Plays a cardholder passing the door at side sideIndex: access granted, the door opens, then closes and relocks. */
    public synchronized void doorAccess(String doorGuid, int sideIndex) {
        Door d = (Door) items.get(doorGuid);
        Item side = d.children.get(sideIndex);
        d.open = true;
        unlockFor(d, "Access granted", "Cardholder at " + side.name, side.guid);
    }

    // ------------------------------------------------------------------ site model

    static class Item {
        final String kind, guid, name;
        boolean online = true;
        final List<Item> children = new ArrayList<>(); // area: its entities; door: its sides; side: its cameras
        Item(String kind, String guid, String name) { this.kind = kind; this.guid = guid; this.name = name; }
    }
    static final class Camera extends Item {
        boolean ptz, recording;
        Set<String> privileges = new HashSet<>();
        double pan, tilt, zoom = 1;
        final List<Bookmark> bookmarks = new ArrayList<>();
        Camera(String guid, String name) { super("camera", guid, name); }
    }
    record Hold(boolean locked, long start, long end) {}
    record DoorEvent(String name, long time, String details, String side) {}
    static final class Door extends Item {
        boolean open, maintenance;
        long unlockedUntil;
        Hold hold;
        final List<DoorEvent> events = new ArrayList<>();
        Door(String guid, String name) { super("door", guid, name); }
    }
    static final class Alarm {
        String guid, name, event;
        int instance;
        long triggered, playbackStart = -1;
        Long acked;
        Item trigger;
        final List<Item> attached = new ArrayList<>();
    }
    /** One open video stream: live, or playback at pos as of wall time at (frozen while paused). */
    static final class Stream {
        final String id;
        final Camera cam;
        boolean live = true, paused, kick;
        long pos, at;
        Stream(String id, Camera cam) { this.id = id; this.cam = cam; }
        long time(long now) { return live ? now : paused ? pos : pos + (now - at); }
        void playback(long t, long now) { live = false; pos = Math.min(t, now); at = now; }
    }
    record User(String password, boolean confirm) {}
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    private String apiVersion, serverId;
    private ZoneId zone;
    private final Map<String, User> users = new HashMap<>();
    private final List<Item> roots = new ArrayList<>();
    private final Map<String, Item> items = new HashMap<>();
    private final List<Alarm> alarms = new ArrayList<>();
    private final Map<String, String> sessions = new HashMap<>();       // session id -> user
    private final Map<String, Push> pushes = new HashMap<>();
    private final Map<String, Stream> streams = new LinkedHashMap<>();
    private final Map<String, List<byte[]>> uploads = new LinkedHashMap<>();
    private final Set<String> uploadsEnded = new HashSet<>();
    private int nextId = 1, openStreams;
    private boolean replyDoorStream, cutDoorStream;
    private boolean held;
    private volatile String failing;
    private volatile boolean running = true;
    private boolean https;
    private HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> daemon(r, "standin-http"));
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "standin-timer"));

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private StandInServer(Path site) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(site.toFile()).getDocumentElement();
        apiVersion = attr(root, "apiVersion", "3.2");
        serverId = attr(root, "serverId", "standin");
        zone = ZoneId.of(attr(root, "timeZone", "UTC"));
        List<Runnable> links = new ArrayList<>();
        for (Element e : kids(root)) {
            if (e.getTagName().equals("user")) {
                users.put(e.getAttribute("name"), new User(e.getAttribute("password"), "true".equals(e.getAttribute("confirmPassword"))));
            } else if (!e.getTagName().equals("alarm")) {
                load(e, roots, links);
            }
        }
        links.forEach(Runnable::run);
        long now = now();
        for (Element e : kids(root)) {
            if (!e.getTagName().equals("alarm")) continue;
            Alarm a = new Alarm();
            a.guid = e.getAttribute("guid");
            a.name = e.getAttribute("name");
            a.event = e.getAttribute("event");
            a.instance = Integer.parseInt(e.getAttribute("instanceid"));
            a.triggered = (now - 1000L * Long.parseLong(attr(e, "secondsAgo", "0"))) / 1000 * 1000;
            if (!e.getAttribute("playbackLead").isEmpty()) a.playbackStart = a.triggered - 1000L * Long.parseLong(e.getAttribute("playbackLead"));
            a.trigger = ref(e.getAttribute("trigger"));
            a.attached.addAll(refs(e.getAttribute("attached")));
            alarms.add(a);
        }
    }

    private void load(Element e, List<Item> into, List<Runnable> links) {
        String guid = e.getAttribute("guid"), name = e.getAttribute("name");
        switch (e.getTagName()) {
            case "area" -> {
                Item a = register(new Item("area", guid, name));
                for (Element k : kids(e)) load(k, a.children, links);
                into.add(a);
            }
            case "camera" -> into.add(camera(guid, name, e));
            case "cameras" -> {
                for (int i = 1; i <= Integer.parseInt(e.getAttribute("count")); i++) {
                    String n = String.format("%02d", i);
                    into.add(camera(guid + n, name + " " + n, e));
                }
            }
            case "door" -> {
                Door d = register(new Door(guid, name));
                for (Element s : kids(e)) {
                    Item side = register(new Item("doorSide", s.getAttribute("guid"), s.getAttribute("name")));
                    d.children.add(side);
                    links.add(() -> side.children.addAll(refs(s.getAttribute("cameras"))));
                }
                into.add(d);
            }
            default -> throw new IllegalArgumentException("site file: unknown element " + e.getTagName());
        }
    }

    private Camera camera(String guid, String name, Element e) {
        Camera c = register(new Camera(guid, name));
        c.ptz = "true".equals(e.getAttribute("ptz"));
        c.online = !"offline".equals(e.getAttribute("status"));
        String p = attr(e, "privileges", "canViewLive,canViewPlayback");
        c.privileges.addAll(p.equals("all") ? Arrays.asList(PRIVILEGES) : Arrays.asList(p.split("\\s*,\\s*")));
        return c;
    }

    private <T extends Item> T register(T i) {
        if (items.put(i.guid, i) != null) throw new IllegalArgumentException("site file: duplicate guid " + i.guid);
        return i;
    }

    private Item ref(String guid) {
        Item i = items.get(guid);
        if (i == null) throw new IllegalArgumentException("site file: unknown guid " + guid);
        return i;
    }

    private List<Item> refs(String guids) {
        return guids.isBlank() ? List.of() : Arrays.stream(guids.trim().split("\\s+")).map(this::ref).toList();
    }

    // ------------------------------------------------------------------ HTTP

    private void listen(int port, boolean https) throws Exception {
        this.https = https;
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        if (https) {
            HttpsServer s = HttpsServer.create(address, 50);
            s.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
            server = s;
        } else {
            server = HttpServer.create(address, 50);
        }
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** A TLS context with a fresh self-signed certificate for 127.0.0.1, made with the JDK's keytool. */
    private static SSLContext selfSignedContext() throws Exception {
        Path dir = Files.createTempDirectory("standin-tls");
        File ks = dir.resolve("standin.p12").toFile();
        char[] pass = "standin".toCharArray();
        try {
            String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
            if (!new File(keytool).canExecute()) keytool = "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=127.0.0.1, O=Stand-in", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                    "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "standin", "-keypass", "standin")
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(ks)) { store.load(in, pass); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, pass);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } finally {
            ks.delete();
            dir.toFile().delete();
        }
    }

    private void handle(HttpExchange ex) {
        try (ex) {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String sid = header(ex, "Authorization", "SessionID ");
            boolean post = ex.getRequestMethod().equals("POST");
            if (path.startsWith("/upload/")) {
                if (user(sid) == null) reply(ex, 401, fail(401, "Session unknown or ended"));
                else upload(ex, path.substring("/upload/".length()));
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            if (!path.startsWith("/gscmapi/")) {
                reply(ex, 404, fail(404, "Not found"));
            } else if (path.equals("/gscmapi/Users") && "login".equals(q.get("action"))) {
                login(ex, body);
            } else if (user(sid) == null) {
                reply(ex, 401, fail(401, "Session unknown or ended"));
            } else {
                synchronized (this) { while (held && running) waitLocked(100); }
                String xml;
                try {
                    if (failing != null) throw new Fail(500, failing);
                    xml = route(ex, path.substring("/gscmapi/".length()).split("/"), q, post, body, sid);
                } catch (Fail f) {
                    xml = fail(f.code, f.getMessage());
                }
                if (xml != null) reply(ex, 200, xml);
            }
        } catch (IOException e) {
            // the client went away, or stop() closed the connection
        } catch (RuntimeException e) {
            e.printStackTrace();
            try { reply(ex, 500, fail(-1, String.valueOf(e))); } catch (IOException | RuntimeException ignored) { }
        }
    }

    /** Answers an ordinary command with its XML, or streams and answers null. */
    private String route(HttpExchange ex, String[] s, Map<String, String> q, boolean post, String body, String sid) throws IOException {
        String resource = s[0].toLowerCase(), id = s.length > 1 ? s[1] : "", action = s.length > 2 ? s[2].toLowerCase() : "",
                argument = s.length > 3 ? s[3] : "";
        switch (resource) {
            case "users":
                return users(q.get("action"), xml(body), sid);
            case "root":
                return entities(null, q);
            case "areas":
                return entities(item(id, "area"), q);
            case "alarms":
                if (id.equalsIgnoreCase("Unacknowledged")) return unacknowledged(q);
                if (id.equalsIgnoreCase("Acknowledge") && post) return acknowledge(xml(body));
                return alarm(id, s.length > 2 ? s[2] : "");
            case "cameras":
                if (action.equals("playback")) return playback(id, argument, xml(body));
                Camera cam = (Camera) item(id, "camera");
                if (action.equals("livestream") || (action.equals("stream") && argument.equalsIgnoreCase("mjpeg"))) {
                    videoStream(ex, cam, q.get("start"));
                    return null;
                }
                if (action.equals("info")) return cameraInfo(cam);
                if (action.equals("startrecording")) return record(cam);
                if (action.equals("addbookmark")) return bookmark(cam, xml(body));
                if (action.isEmpty() && post) return ptz(cam, xml(body));
                break;
            case "doors":
                Door door = (Door) item(id, "door");
                if (action.equals("eventstream")) {
                    doorStream(ex, door);
                    return null;
                }
                if (action.equals("entities")) return entities(door, Map.of());
                if (action.isEmpty() && post) return doorAction(door, xml(body), user(sid));
                break;
            case "streamuploadrequest":
                return uploadRequest();
        }
        throw new Fail(1000, "Not supported: " + String.join("/", s));
    }

    private static void reply(HttpExchange ex, int status, String xml) throws IOException {
        byte[] b = xml.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
    }

    static final String OK = "<rsp status=\"ok\"/>";

    static String ok(String inner) { return "<rsp status=\"ok\">" + inner + "</rsp>"; }

    static String fail(int code, String message) {
        return "<rsp status=\"fail\"><error code=\"" + code + "\"><message>" + esc(message) + "</message></error></rsp>";
    }

    // ------------------------------------------------------------------ users and sessions

    private void login(HttpExchange ex, String body) throws IOException {
        String basic = header(ex, "Authorization", "Basic "), name = null, password = null;
        try {
            String s = basic == null ? "" : new String(Base64.getDecoder().decode(basic.trim()), UTF_8);
            int i = s.indexOf(':');
            if (i >= 0) { name = s.substring(0, i); password = s.substring(i + 1); }
        } catch (IllegalArgumentException e) { /* not Base64: wrong credentials */ }
        User u = name == null ? null : users.get(name);
        if (u == null || !u.password.equals(password)) {
            reply(ex, 401, fail(2000, "Invalid user name or password"));
            return;
        }
        Element login = xml(body), security = find(login, "security"), device = find(login, "device");
        if (u.confirm && !(security != null && "true".equalsIgnoreCase(security.getAttribute("passwordcheck")))) {
            reply(ex, 200, fail(501, "Password confirmation required"));
            return;
        }
        String id = UUID.randomUUID().toString();
        synchronized (this) {
            sessions.put(id, name);
            if (device != null) setPush(name, text(device, "token"), text(device, "gcmtoken"), text(device, "pushnotificationtypes"));
        }
        reply(ex, 200, ok("<sessionId>" + id + "</sessionId><apiVersion>" + apiVersion + "</apiVersion>"));
    }

    private synchronized String users(String action, Element body, String sid) {
        if ("logout".equals(action)) {
            sessions.remove(sid);
            return OK;
        }
        if ("setnotifications".equals(action)) {
            Element p = find(body, "pushnotificationtypes");
            if (p == null) throw new Fail(400, "pushnotificationtypes missing");
            setPush(sessions.get(sid), blankToNull(p.getAttribute("token")), blankToNull(p.getAttribute("gcmtoken")), p.getTextContent());
            return OK;
        }
        throw new Fail(1000, "Unknown action " + action);
    }

    private void setPush(String user, String token, String gcm, String flag) {
        Push old = pushes.getOrDefault(user, new Push(null, null, false));
        pushes.put(user, new Push(token != null ? token : old.token(), gcm != null ? gcm : old.gcmToken(),
                flag != null && flag.trim().equals("1")));
    }

    private synchronized String user(String sid) { return sid == null ? null : sessions.get(sid); }

    // ------------------------------------------------------------------ entities and alarms

    private synchronized Item item(String guid, String kind) {
        Item i = items.get(guid);
        if (i == null || !i.kind.equals(kind)) throw new Fail(404, "Unknown " + kind + " " + guid);
        return i;
    }

    private synchronized String entities(Item base, Map<String, String> q) {
        List<Item> list = base == null ? roots : base.children;
        if (q.containsKey("filter") || q.containsKey("name")) {
            String f = q.getOrDefault("filter", "");
            Set<String> types = new HashSet<>(Arrays.asList(f.replaceFirst("^types:", "").split(",")));
            types.remove("");
            List<Item> hits = new ArrayList<>();
            search(list, types, decode(q.getOrDefault("name", "")).trim().toLowerCase(), hits);
            list = hits;
        }
        long now = now();
        return page(list.stream().map(i -> xml(i, now)).toList(), q);
    }

    /** Depth-first through areas: every entity whose type is asked for (all if none) and whose name contains the text. */
    private static void search(List<Item> in, Set<String> types, String name, List<Item> out) {
        for (Item i : in) {
            if ((types.isEmpty() || types.contains(i.kind)) && i.name.toLowerCase().contains(name)) out.add(i);
            if (i.kind.equals("area")) search(i.children, types, name, out);
        }
    }

    private static String page(List<String> all, Map<String, String> q) {
        int start = Math.max(0, Math.min(all.size(), num(q.get("start"), 0)));
        int end = Math.min(all.size(), start + Math.max(0, num(q.get("count"), all.size())));
        return ok("<entities total=\"" + all.size() + "\">" + String.join("", all.subList(start, end)) + "</entities>");
    }

    private String xml(Item i, long now) {
        String head = "<" + i.kind + " guid=\"" + esc(i.guid) + "\"", name = "<name>" + esc(i.name) + "</name>";
        String status = "<status>" + (i.online ? "online" : "offline") + "</status>";
        if (i instanceof Camera c) {
            return head + " isPtz=\"" + tf(c.ptz) + "\" isGhost=\"False\">" + name + status + "<streamingTypes>mjpeg</streamingTypes></camera>";
        }
        if (i instanceof Door d) {
            Hold h = d.hold;
            return head + " isLocked=\"" + tf(locked(d, now)) + "\" isOpen=\"" + tf(d.open) + "\">" + name + status
                    + "<maintenanceMode>" + tf(d.maintenance) + "</maintenanceMode>"
                    + (h == null ? "" : "<override><locked>" + tf(h.locked()) + "</locked><startTime>" + utc(h.start())
                            + "</startTime><endTime>" + utc(h.end()) + "</endTime></override>")
                    + "</door>";
        }
        if (i.kind.equals("doorSide")) return head + ">" + name + list("attachedentities", i.children, now) + "</doorSide>";
        return head + ">" + name + "</" + i.kind + ">";
    }

    private String list(String tag, List<Item> l, long now) {
        StringBuilder b = new StringBuilder("<" + tag + " total=\"" + l.size() + "\">");
        l.forEach(i -> b.append(xml(i, now)));
        return b.append("</").append(tag).append(">").toString();
    }

    private String xml(Alarm a, boolean details) {
        String s = "<alarm guid=\"" + esc(a.guid) + "\" instanceid=\"" + a.instance + "\"><name>" + esc(a.name) + "</name>"
                + "<acknowledgedTime>" + (a.acked == null ? NEVER : utc(a.acked)) + "</acknowledgedTime>"
                + "<triggerEvent>" + esc(a.event) + "</triggerEvent><triggerTime>" + utc(a.triggered) + "</triggerTime>";
        if (details) {
            long now = now();
            s += list("triggerentity", a.trigger == null ? List.of() : List.of(a.trigger), now) + list("attachedentities", a.attached, now)
                    + (a.playbackStart < 0 ? "" : "<video defaultMode=\"playback\" triggerPlaybackStart=\"" + utc(a.playbackStart) + "\"/>");
        }
        return s + "</alarm>";
    }

    private synchronized String unacknowledged(Map<String, String> q) {
        return page(alarms.stream().filter(a -> a.acked == null).map(a -> xml(a, false)).toList(), q);
    }

    private synchronized String alarm(String guid, String instance) {
        for (Alarm a : alarms) if (a.guid.equals(guid) && String.valueOf(a.instance).equals(instance)) return ok(xml(a, true));
        throw new Fail(404, "Unknown alarm " + guid + "/" + instance);
    }

    private synchronized String acknowledge(Element action) {
        long now = now();
        for (Element e : descendants(action, "alarm")) {
            String instance = attrIgnoreCase(e, "instanceid");
            for (Alarm a : alarms) {
                if (a.guid.equals(attrIgnoreCase(e, "guid")) && String.valueOf(a.instance).equals(instance) && a.acked == null) a.acked = now;
            }
        }
        return OK;
    }

    // ------------------------------------------------------------------ cameras

    private synchronized String cameraInfo(Camera c) {
        StringBuilder b = new StringBuilder("<cameraInfo>");
        for (String p : PRIVILEGES) b.append('<').append(p).append('>').append(c.privileges.contains(p)).append("</").append(p).append('>');
        return ok(b.append("</cameraInfo>").toString());
    }

    private synchronized String record(Camera c) {
        c.recording = true;
        return OK;
    }

    private synchronized String bookmark(Camera c, Element body) {
        String time = text(body, "time");
        c.bookmarks.add(new Bookmark(Instant.ofEpochMilli(time == null ? now() : parseUtc(time)),
                text(body, "text") != null ? text(body, "text") : body == null ? "" : body.getTextContent().trim()));
        return OK;
    }

    /** PTZ commands; dispatch on the first child of <ptz>. */
    private synchronized String ptz(Camera c, Element action) {
        Element ptz = find(action, "ptz"), cmd = ptz == null ? null : kid(ptz, null);
        if (!c.ptz || cmd == null) throw new Fail(1000, "Not supported");
        switch (cmd.getTagName().toLowerCase()) {
            case "panspeed", "tiltspeed" -> {
                // Only the stored pan, tilt and zoom numbers change, by a simple rule of thumb
                // (speed / 5 / zoom per command); no camera moves, whereas the real server turns
                // real cameras.
                c.pan += dbl(text(ptz, "panspeed")) / 5 / c.zoom;
                c.tilt += dbl(text(ptz, "tiltspeed")) / 5 / c.zoom;
            }
            case "zoomspeed" -> c.zoom *= Math.pow(2, dbl(cmd.getTextContent()) / 100);
            case "home" -> { c.pan = 0; c.tilt = 0; c.zoom = 1; }
            case "flip" -> { c.pan += 180; c.tilt = -c.tilt; }
            case "gotopreset" -> { c.pan = 36 * dbl(cmd.getTextContent()); c.tilt = -10; c.zoom = 1; }
            case "centerandzoom" -> {
                Element rect = find(cmd, "zoomrect"), parent = find(cmd, "parentsize");
                double w = Math.max(1, dbl(text(parent, "width"))), h = Math.max(1, dbl(text(parent, "height")));
                c.pan += (dbl(text(rect, "x")) / w - 0.5) * 60 / c.zoom;
                c.tilt -= (dbl(text(rect, "y")) / h - 0.5) * 45 / c.zoom;
            }
            default -> throw new Fail(1000, "Not supported: " + cmd.getTagName());
        }
        c.pan = Math.IEEEremainder(c.pan, 360);
        c.tilt = Math.max(-90, Math.min(90, c.tilt));
        c.zoom = Math.max(1, Math.min(20, c.zoom));
        notifyAll();
        return OK;
    }

    /** POST /Cameras/{instanceId}/Playback/{verb}: changes that stream, which then sends a frame at once. */
    private synchronized String playback(String instanceId, String verb, Element body) {
        Stream s = streams.get(instanceId);
        if (s == null) throw new Fail(404, "Unknown stream " + instanceId);
        long now = now(), t = s.time(now);
        switch (verb.toLowerCase()) {
            case "play" -> { if (!s.live) s.playback(t, now); s.paused = false; }
            case "pause" -> { s.playback(t, now); s.paused = true; }
            case "jumpback" -> s.playback(t - JUMP_MS, now);
            case "jumpforward" -> s.playback(t + JUMP_MS, now);
            case "switchtolive" -> { s.live = true; s.paused = false; }
            case "seek" -> {
                String time = text(body, "time"), tz = text(body, "timezone");
                if (time == null) time = body == null ? "" : body.getTextContent().trim();
                ZoneId z = tz == null || tz.isBlank() || !ZoneId.getAvailableZoneIds().contains(tz) ? ZoneOffset.UTC : ZoneId.of(tz);
                s.playback(parseTime(time, z), now);
            }
            default -> throw new Fail(1000, "Not supported: " + verb);
        }
        s.kick = true;
        notifyAll();
        return OK;
    }

    /** The MJPEG event stream: serverid, instanceid, camerainfo, playerstate, then frames (keepalives while paused). */
    private void videoStream(HttpExchange ex, Camera cam, String start) throws IOException {
        Stream s;
        synchronized (this) {
            s = new Stream("instance-" + nextId++, cam);
            if (start != null) s.playback(parseUtc(decode(start)), now());
            streams.put(s.id, s);
            openStreams++;
        }
        try {
            OutputStream o = openStream(ex, serverId);
            long now = now();
            part(o, "serverid", bin(serverId));
            part(o, "instanceid", bin(s.id));
            part(o, "camerainfo", bin(zone.getId(), (byte) (cam.online ? 1 : 0), offset(now), abbreviation(now)));
            part(o, "playerstate", bin((byte) (cam.online ? 2 : 1), ""));
            long lastPart = now;
            while (true) {
                boolean frame;
                long t;
                String overlay;
                synchronized (this) {
                    if (running && !s.kick) waitLocked(FRAME_MS);
                    if (!running) break;
                    now = now();
                    frame = cam.online && (!s.paused || s.kick);
                    s.kick = false;
                    t = s.time(now);
                    overlay = String.format(Locale.US, "%s  pan %.0f tilt %.0f zoom %.1f", s.live ? "LIVE" : s.paused ? "PAUSED" : "PLAYBACK",
                            cam.pan, cam.tilt, cam.zoom);
                }
                if (frame) {
                    byte[] jpeg = frame(cam.name, t, overlay, cam.pan);
                    part(o, "mjpegframe", bin(t, offset(t), abbreviation(t), jpeg.length, jpeg));
                    lastPart = now;
                } else if (now - lastPart >= 1000) {
                    part(o, "keepalive", new byte[0]);
                    lastPart = now;
                }
            }
            part(o, "closing", new byte[0]);
        } finally {
            synchronized (this) {
                streams.remove(s.id);
                openStreams--;
                notifyAll();
            }
        }
    }

    /** A small JPEG showing the camera's name, the frame time (site time zone) and the PTZ position. */
    private byte[] frame(String name, long t, String overlay, double pan) throws IOException {
        // Each frame is a 320×240 picture drawn here from the camera's name, the stream time and
        // the PTZ numbers, with a fill colour taken from the pan; no camera video is involved,
        // whereas the real server's frames show what its cameras see.
        BufferedImage im = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.getHSBColor((float) ((pan + 180) / 360), 0.5f, 0.4f));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(2));
        g.drawOval(140, 100, 40, 40);
        try {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
            g.drawString(name, 10, 22);
            g.drawString(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss zzz", Locale.US).withZone(zone).format(Instant.ofEpochMilli(t)), 10, 210);
            g.drawString(overlay, 10, 230);
        } catch (RuntimeException | Error e) { /* no fonts on this machine: the frame stays without text */ }
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(im, "jpg", b);
        return b.toByteArray();
    }

    // ------------------------------------------------------------------ doors

    private static boolean locked(Door d, long now) {
        Hold h = d.hold;
        if (h != null && h.start() <= now && now < h.end()) return h.locked();
        return now >= d.unlockedUntil;
    }

    private void doorEvent(Door d, String name, String details, String side) {
        d.events.add(new DoorEvent(name, now(), details, side));
        notifyAll();
    }

    private void unlockFor(Door d, String event, String details, String side) {
        d.unlockedUntil = now() + UNLOCK_MS;
        doorEvent(d, event, details, side);
        later(UNLOCK_MS, () -> {
            if (now() < d.unlockedUntil) return; // unlocked again meanwhile
            d.open = false;
            doorEvent(d, "Door relocked", "Unlock time elapsed", null);
        });
    }

    /** POST /Doors/{guid} with <action><door>…: dispatch on the first child of <door>. */
    private synchronized String doorAction(Door d, Element action, String user) {
        Element door = find(action, "door"), cmd = door == null ? null : kid(door, null);
        if (cmd == null) throw new Fail(400, "Door action missing");
        long now = now();
        switch (cmd.getTagName().toLowerCase()) {
            case "unlock" -> unlockFor(d, "Door unlocked", "Unlocked by " + user, null);
            case "override" -> {
                boolean lock = "true".equalsIgnoreCase(text(cmd, "locked"));
                Element duration = find(cmd, "duration");
                long start = now, end;
                if (duration != null) {
                    end = now + (long) (dbl(duration.getTextContent())
                            * ("hours".equalsIgnoreCase(duration.getAttribute("units")) ? 3_600_000 : 60_000));
                } else {
                    start = parseTime(text(cmd, "startTime"), ZoneId.systemDefault()); // device-local times
                    end = parseTime(text(cmd, "endTime"), ZoneId.systemDefault());
                }
                if (end <= start || end <= now) throw new Fail(400, "Override period is over or empty");
                Hold h = new Hold(lock, start, end);
                d.hold = h;
                doorEvent(d, "Temporary override", (lock ? "Locked" : "Unlocked") + " until " + utc(end) + " UTC by " + user, null);
                if (start > now) later(start - now, () -> { if (d.hold == h) doorEvent(d, "Override started", h.locked() ? "Locked" : "Unlocked", null); });
                later(end - now, () -> {
                    if (d.hold == h) { d.hold = null; doorEvent(d, "Override ended", "Back to schedule", null); }
                });
            }
            case "maintenancemode" -> {
                d.maintenance = !"false".equalsIgnoreCase(cmd.getTextContent().trim());
                doorEvent(d, "Maintenance mode " + (d.maintenance ? "on" : "off"), "By " + user, null);
            }
            case "canceloverride" -> {
                d.hold = null;
                d.maintenance = false;
                doorEvent(d, "Override cancelled", "By " + user, null);
            }
            default -> throw new Fail(1000, "Not supported: " + cmd.getTagName());
        }
        return OK;
    }

    private void later(long ms, Runnable r) {
        timer.schedule(() -> { synchronized (this) { r.run(); notifyAll(); } }, ms, TimeUnit.MILLISECONDS);
    }

    /** The door's status when opened, then a part on every change and one per door event; each part holds <door>. */
    private void doorStream(HttpExchange ex, Door d) throws IOException {
        int seen;
        boolean reply, cut;
        synchronized (this) {
            seen = d.events.size();
            openStreams++;
            reply = replyDoorStream;
            cut = !reply && cutDoorStream;
            if (reply) replyDoorStream = false;
            else cutDoorStream = false;
        }
        try {
            if (reply) {
                reply(ex, 200, OK);
                return;
            }
            OutputStream o = openStream(ex, null);
            String last = null;
            while (true) {
                List<String> parts = new ArrayList<>();
                synchronized (this) {
                    if (!running) break;
                    long now = now();
                    String door = xml(d, now);
                    for (; seen < d.events.size(); seen++) parts.add(door + eventXml(d.events.get(seen)));
                    if (parts.isEmpty() && !door.equals(last)) parts.add(door);
                    last = door;
                    if (parts.isEmpty()) waitLocked(500);
                }
                for (String p : parts) part(o, null, ok(p).getBytes(UTF_8));
                if (cut) { // one more part, the door as it is, and the stream ends before its boundary
                    byte[] data = ok(last).getBytes(UTF_8);
                    o.write(("Content-Length: " + data.length + "\r\n\r\n").getBytes(UTF_8));
                    o.write(data);
                    break;
                }
            }
        } finally {
            synchronized (this) {
                openStreams--;
                notifyAll();
            }
        }
    }

    private String eventXml(DoorEvent e) {
        return "<doorevent><name>" + esc(e.name()) + "</name><timestamp>" + utc(e.time()) + "</timestamp><timezoneabbr>"
                + esc(abbreviation(e.time())) + "</timezoneabbr><timezoneoffset>" + offset(e.time()) + "</timezoneoffset><details>"
                + esc(e.details()) + "</details>" + (e.side() == null ? "" : "<doorside>" + esc(e.side()) + "</doorside>") + "</doorevent>";
    }

    // ------------------------------------------------------------------ upload

    private synchronized String uploadRequest() {
        String id = "upload-" + nextId++;
        uploads.put(id, new ArrayList<>());
        return ok("<redirectUrl>" + (https ? "https" : "http") + "://127.0.0.1:" + getPort() + "/upload/" + id + "</redirectUrl>");
    }

    /** Reads the chunked multipart/x-mixed-replace body part by part by Content-Length and keeps each JPEG. */
    private void upload(HttpExchange ex, String id) throws IOException {
        List<byte[]> frames;
        synchronized (this) { frames = uploads.get(id); }
        if (frames == null) {
            reply(ex, 200, fail(404, "Unknown upload " + id));
            return;
        }
        InputStream in = new BufferedInputStream(ex.getRequestBody());
        int length = -1;
        for (String line; (line = readLine(in)) != null; ) {
            if (line.regionMatches(true, 0, "Content-Length:", 0, 15)) {
                length = num(line.substring(15).trim(), -1);
            } else if (line.isEmpty() && length >= 0) {
                byte[] frame = in.readNBytes(length);
                if (frame.length < length) break;
                synchronized (this) { frames.add(frame); }
                length = -1;
            }
        }
        reply(ex, 200, OK);
        synchronized (this) { uploadsEnded.add(id); }
    }

    /** One line up to LF (CR dropped), or null at the end of the body. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return b.size() == 0 ? null : b.toString(UTF_8);
            if (c != '\r') b.write(c);
        }
        return b.toString(UTF_8);
    }

    // ------------------------------------------------------------------ stream framing

    private static OutputStream openStream(HttpExchange ex, String mobileServer) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=" + BOUNDARY);
        if (mobileServer != null) ex.getResponseHeaders().set("Mobile-Server", mobileServer);
        ex.sendResponseHeaders(200, 0); // chunked, no Content-Length
        OutputStream o = ex.getResponseBody();
        o.write((BOUNDARY + "\r\n").getBytes(UTF_8));
        o.flush();
        return o;
    }

    /** One part: headers, the data, then CRLF and the next boundary line, so the client finishes the part at once. */
    private static void part(OutputStream o, String type, byte[] data) throws IOException {
        String head = (type == null ? "" : "Event-Type: " + type + "\r\n") + "Content-Length: " + data.length + "\r\n\r\n";
        o.write(head.getBytes(UTF_8));
        o.write(data);
        o.write(("\r\n" + BOUNDARY + "\r\n").getBytes(UTF_8));
        o.flush();
    }

    /** Little-endian event payload: Long 8 bytes, Integer 4, Byte 1, String as int32 byte length + UTF-8, byte[] raw. */
    static byte[] bin(Object... fields) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (Object f : fields) {
            if (f instanceof String s) {
                byte[] u = s.getBytes(UTF_8);
                b.writeBytes(le(4).putInt(u.length).array());
                b.writeBytes(u);
            } else if (f instanceof Long l) {
                b.writeBytes(le(8).putLong(l).array());
            } else if (f instanceof Integer i) {
                b.writeBytes(le(4).putInt(i).array());
            } else if (f instanceof Byte x) {
                b.write(x);
            } else {
                b.writeBytes((byte[]) f);
            }
        }
        return b.toByteArray();
    }

    private static ByteBuffer le(int n) { return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN); }

    // ------------------------------------------------------------------ small helpers

    private synchronized void waitLocked(long ms) {
        try { wait(ms); } catch (InterruptedException e) { running = false; }
    }

    static long now() { return System.currentTimeMillis(); }

    static String utc(long ms) { return UTC.format(Instant.ofEpochMilli(ms)); }

    private int offset(long t) { return zone.getRules().getOffset(Instant.ofEpochMilli(t)).getTotalSeconds() / 60; }

    private String abbreviation(long t) { return DateTimeFormatter.ofPattern("zzz", Locale.US).withZone(zone).format(Instant.ofEpochMilli(t)); }

    static long parseUtc(String s) { return parseTime(s, ZoneOffset.UTC); }

    /** yyyy-MM-ddTHH:mm:ss[.fff] in zone z, or an ISO time with its own offset. */
    static long parseTime(String s, ZoneId z) {
        if (s == null) throw new Fail(400, "Time missing");
        try {
            return OffsetDateTime.parse(s.trim()).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            try {
                return LocalDateTime.parse(s.trim()).atZone(z).toInstant().toEpochMilli();
            } catch (RuntimeException e2) {
                throw new Fail(400, "Bad time " + s);
            }
        }
    }

    static String tf(boolean b) { return b ? "True" : "False"; }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static int num(String s, int dflt) {
        try { return s == null ? dflt : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return dflt; }
    }

    static double dbl(String s) {
        try { return s == null ? 0 : Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    static String decode(String s) {
        try { return URLDecoder.decode(s, UTF_8); } catch (IllegalArgumentException e) { return s.replace('+', ' '); }
    }

    static String blankToNull(String s) { return s == null || s.isEmpty() ? null : s; }

    static String attr(Element e, String name, String dflt) { return e.hasAttribute(name) ? e.getAttribute(name) : dflt; }

    static String attrIgnoreCase(Element e, String name) {
        for (int i = 0; i < e.getAttributes().getLength(); i++) {
            Node a = e.getAttributes().item(i);
            if (a.getNodeName().equalsIgnoreCase(name)) return a.getNodeValue();
        }
        return null;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(p.substring(0, i), p.substring(i + 1));
        }
        return q;
    }

    static String header(HttpExchange ex, String name, String prefix) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v != null && v.regionMatches(true, 0, prefix, 0, prefix.length()) ? v.substring(prefix.length()).trim() : null;
    }

    /** The request body as XML, or null if empty; malformed XML is an application error. */
    static Element xml(String body) {
        if (body == null || body.isBlank()) return null;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setExpandEntityReferences(false);
            return f.newDocumentBuilder().parse(new InputSource(new StringReader(body))).getDocumentElement();
        } catch (Exception e) {
            throw new Fail(400, "Malformed XML: " + e.getMessage());
        }
    }

    static List<Element> kids(Element e) {
        List<Element> l = new ArrayList<>();
        if (e != null) for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element k) l.add(k);
        return l;
    }

    /** First child element with this name (any case), or the first child element if name is null. */
    static Element kid(Element e, String name) {
        for (Element k : kids(e)) if (name == null || k.getTagName().equalsIgnoreCase(name)) return k;
        return null;
    }

    /** The element itself if it has this name, else its first descendant of that name (any case). */
    static Element find(Element e, String name) {
        if (e == null || e.getTagName().equalsIgnoreCase(name)) return e;
        List<Element> d = descendants(e, name);
        return d.isEmpty() ? null : d.get(0);
    }

    static List<Element> descendants(Element e, String name) {
        List<Element> out = new ArrayList<>();
        for (Element k : kids(e)) {
            if (k.getTagName().equalsIgnoreCase(name)) out.add(k);
            out.addAll(descendants(k, name));
        }
        return out;
    }

    static String text(Element e, String name) {
        Element k = find(e, name);
        return k == null ? null : k.getTextContent().trim();
    }
}
