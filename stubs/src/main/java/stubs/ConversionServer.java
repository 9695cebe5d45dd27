package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the document-conversion engine that scofd-agent talks to (a renderer, not rebuilt here).
 * It speaks the agents' protocol (upload / query / download / download_delay / reader) and reads the packet
 * written by Packet.pack, but it converts, marks and edits nothing: every packet that is not a value query is
 * answered with its first data entry unchanged (the first source file, else the first item's payload).
 * Value queries (page count, file info, metadata, expand data, check file, signatures, seals, text, page size)
 * are answered from the first source file read as an OFD package and returned Java-serialised; a query that
 * cannot be answered from the file ends in the failure status.
 * Start: java -cp stubs/target/classes stubs.ConversionServer [port, default 8090]
 */
public final class ConversionServer {

    private static final String DOING = "1002", SUCCESS = "1000", FAILED = "1003";
    private static final Set<String> QUERIES = Set.of("getPageCount", "getFileInfo", "getMetaData", "getExpand",
            "checkFile", "checkSignature", "checkSeal", "getSignature", "getSeal", "getFileText", "getOcrText",
            "getFilePageSize");
    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

    /** A task: its result (null = failed) and how often it was queried. */
    private static final class Task {
        final byte[] result;
        final AtomicInteger queries = new AtomicInteger();

        Task(byte[] result) {
            this.result = result;
        }
    }

    private final Map<String, Task> tasks = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);

    private ConversionServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    /** Starts a server on the port (0 = a free port). */
    public static ConversionServer start(int port) throws IOException {
        return new ConversionServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        ConversionServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("ConversionServer (stand-in) listening on port " + s.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        Task task;
        switch (ex.getRequestURI().getPath()) {
            case "/upload":
                String reply;
                try {
                    reply = upload(ex);
                } catch (IOException | RuntimeException e) {
                    reply = "Failed: " + e;
                }
                send(ex, 200, "text/plain", reply.getBytes(StandardCharsets.UTF_8));
                break;
            case "/query":
                task = tasks.get(q.getOrDefault("ticket", ""));
                String status = task == null ? FAILED
                        : task.queries.getAndIncrement() == 0 ? DOING : task.result != null ? SUCCESS : FAILED;
                send(ex, 200, "text/plain", status.getBytes(StandardCharsets.UTF_8));
                break;
            case "/download":
            case "/download_delay":
                task = tasks.get(q.getOrDefault("ticket", ""));
                if (task == null || task.result == null) send(ex, 404, "text/plain", new byte[0]);
                else send(ex, 200, "application/octet-stream", task.result);
                break;
            case "/reader":
                String ticket = q.getOrDefault("file", "");
                if (!tasks.containsKey(ticket)) send(ex, 404, "text/plain", "unknown ticket".getBytes());
                else send(ex, 200, "text/html; charset=UTF-8", ("<html><body><a href=\"download?ticket=" + ticket
                        + "&uuid=\">" + ticket + "</a></body></html>").getBytes(StandardCharsets.UTF_8));
                break;
            default:
                send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private String upload(HttpExchange ex) throws IOException {
        byte[] packet = multipart(ex.getRequestHeaders().getFirst("Content-Type"),
                ex.getRequestBody().readAllBytes()).get("file");
        if (packet == null) return "Failed: no file part";
        Map<String, byte[]> entries = unzip(packet);
        byte[] props = entries.remove("packet.properties");
        if (props == null) return "Failed: not a packet (no packet.properties)";
        Properties p = new Properties();
        p.load(new InputStreamReader(new ByteArrayInputStream(props), StandardCharsets.UTF_8));
        String ticket = UUID.randomUUID().toString();
        tasks.put(ticket, new Task(result(p, entries, ticket)));
        return ticket;
    }

    /** The packet's result: a value query's serialised answer, or else the first data entry; null = failure. */
    private static byte[] result(Properties p, Map<String, byte[]> entries, String ticket) {
        String cmd = p.getProperty("command");
        boolean groupText = Boolean.parseBoolean(p.getProperty("groupText"));
        if (!groupText && (cmd == null || !QUERIES.contains(cmd))) return entries.isEmpty() ? null : entries.values().iterator().next();
        try {
            byte[] src = entries.get(p.getProperty("file.0.entry"));
            if (src == null) throw new IOException("no source file");
            return serialise(groupText ? groupText(src) : answer(cmd, p.getProperty("commandArg"), src));
        } catch (Exception e) {
            System.err.println("ConversionServer: task " + ticket + " (" + cmd + ") failed: " + e);
            return null;
        }
    }

    private static Object groupText(byte[] src) throws Exception {
        Map<String, byte[]> m = new HashMap<>();
        m.put("ofd", src);
        m.put("text", serialise(new Ofd(src).texts()));
        return m;
    }

    private static Object answer(String cmd, String arg, byte[] src) throws Exception {
        if (cmd.equals("checkFile")) {
            Map<String, String> m = new LinkedHashMap<>();
            try {
                Ofd ofd = new Ofd(src);
                ofd.texts();
                for (Ofd.Sign s : ofd.signs()) ofd.xml(s.path());
                m.put("result", "true");
                m.put("message", "OK");
                m.put("pageCount", String.valueOf(ofd.pages().size()));
            } catch (Exception e) {
                m.put("result", "false");
                m.put("message", String.valueOf(e));
            }
            return m;
        }
        Ofd ofd = new Ofd(src);
        switch (cmd) {
            case "getPageCount":
                return ofd.pages().size();
            case "getFileInfo":
                Map<String, Integer> info = new LinkedHashMap<>();
                info.put("pageCount", ofd.pages().size());
                info.put("signatureCount", ofd.signs().size());
                info.put("sealCount", (int) ofd.signs().stream().filter(s -> s.seal()).count());
                info.put("attachmentCount", ofd.attachmentCount());
                if (arg == null) return info;
                for (Map.Entry<String, Integer> e : info.entrySet()) {
                    if (e.getKey().equalsIgnoreCase(arg.replace("_", ""))) return new LinkedHashMap<>(Map.of(e.getKey(), e.getValue()));
                }
                throw new IOException("unknown file info " + arg);
            case "getMetaData":
                List<Map<String, String>> docs = new ArrayList<>();
                for (Element body : ofd.bodies) {
                    Map<String, String> m = new LinkedHashMap<>();
                    Element docInfo = kid(body, "DocInfo");
                    if (docInfo != null) {
                        for (Element f : kids(docInfo, null)) {
                            if (local(f).equals("CustomDatas")) continue;
                            List<String> vals = new ArrayList<>();
                            for (Element k : kids(f, null)) vals.add(text(k));
                            m.put(local(f), vals.isEmpty() ? text(f) : String.join(",", vals));
                        }
                    }
                    m.putAll(customData(body));
                    docs.add(m);
                }
                return docs;
            case "getExpand":
                return customData(ofd.bodies.get(0));
            case "checkSignature":
            case "checkSeal":
                boolean seal = cmd.equals("checkSeal"), all = "-1".equals(arg); // "-1": all signatures, answered as a String
                List<Ofd.Sign> checked = ofd.signs().stream()
                        .filter(s -> (!seal || s.seal()) && (all || s.id().equals(arg))).toList();
                boolean ok = !checked.isEmpty() && checked.stream().allMatch(ofd::verified);
                return all ? String.valueOf(ok) : (Object) ok;
            case "getSignature":
            case "getSeal":
                Map<String, String> signs = new LinkedHashMap<>();
                for (Ofd.Sign s : ofd.signs()) {
                    if (cmd.equals("getSignature") || s.seal()) signs.put(s.id(), ofd.describe(s));
                }
                return signs;
            case "getFileText":
            case "getOcrText":
                return ofd.texts();
            case "getFilePageSize":
                Map<Integer, String> sizes = new TreeMap<>();
                List<String> pages = ofd.pages();
                for (String i : arg.split(",")) {
                    int n = Integer.parseInt(i.trim());
                    String[] box = ofd.physicalBox(pages.get(n)).trim().split("\\s+");
                    sizes.put(n, box[2] + "x" + box[3]);
                }
                return sizes;
            default:
                throw new IOException("unknown query " + cmd);
        }
    }

    private static Map<String, String> customData(Element body) {
        Map<String, String> m = new LinkedHashMap<>();
        Element docInfo = kid(body, "DocInfo");
        Element datas = docInfo == null ? null : kid(docInfo, "CustomDatas");
        if (datas != null) for (Element d : kids(datas, "CustomData")) m.put(d.getAttribute("Name"), text(d));
        return m;
    }

    /** An OFD package (zip + XML), read namespace-agnostically. */
    private static final class Ofd {
        final Map<String, byte[]> files;
        final List<Element> bodies;
        final String docRoot;

        record Sign(String id, boolean seal, String path) {
        }

        Ofd(byte[] zip) throws Exception {
            files = unzip(zip);
            bodies = kids(xml("OFD.xml"), "DocBody");
            if (bodies.isEmpty()) throw new IOException("no DocBody in OFD.xml");
            docRoot = resolve("OFD.xml", text(kid(bodies.get(0), "DocRoot")));
        }

        Element xml(String path) throws Exception {
            byte[] b = files.get(path);
            if (b == null) throw new FileNotFoundException(path);
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(b)).getDocumentElement();
        }

        /** Content file of each page, in order. */
        List<String> pages() throws Exception {
            List<String> pages = new ArrayList<>();
            Element list = kid(xml(docRoot), "Pages");
            if (list != null) for (Element p : kids(list, "Page")) pages.add(resolve(docRoot, p.getAttribute("BaseLoc")));
            return pages;
        }

        Map<Integer, String> texts() throws Exception {
            Map<Integer, String> texts = new TreeMap<>();
            List<String> pages = pages();
            for (int i = 0; i < pages.size(); i++) {
                StringBuilder sb = new StringBuilder();
                for (Element code : all(xml(pages.get(i)), "TextCode")) sb.append(code.getTextContent());
                texts.put(i, sb.toString());
            }
            return texts;
        }

        String physicalBox(String page) throws Exception {
            Element area = kid(xml(page), "Area");
            if (area == null) {
                Element common = kid(xml(docRoot), "CommonData");
                area = common == null ? null : kid(common, "PageArea");
            }
            if (area == null || kid(area, "PhysicalBox") == null) throw new IOException("no PhysicalBox for " + page);
            return text(kid(area, "PhysicalBox"));
        }

        int attachmentCount() throws Exception {
            Element a = kid(xml(docRoot), "Attachments");
            return a == null ? 0 : kids(xml(resolve(docRoot, text(a))), "Attachment").size();
        }

        List<Sign> signs() throws Exception {
            List<Sign> signs = new ArrayList<>();
            Element s = kid(bodies.get(0), "Signatures");
            if (s == null) return signs;
            String list = resolve("OFD.xml", text(s));
            for (Element e : kids(xml(list), "Signature")) {
                signs.add(new Sign(e.getAttribute("ID"), !"Sign".equals(e.getAttribute("Type")),
                        resolve(list, e.getAttribute("BaseLoc"))));
            }
            return signs;
        }

        /** The signature file parses and the SignedValue it names exists. */
        boolean verified(Sign s) {
            try {
                Element value = kid(xml(s.path()), "SignedValue");
                return value != null && files.containsKey(resolve(s.path(), text(value)));
            } catch (Exception e) {
                return false;
            }
        }

        String describe(Sign s) throws Exception {
            Map<String, String> d = new LinkedHashMap<>();
            d.put("type", s.seal() ? "Seal" : "Sign");
            Element info = kid(xml(s.path()), "SignedInfo");
            Element provider = info == null ? null : kid(info, "Provider");
            if (provider != null) d.put("provider", provider.getAttribute("ProviderName"));
            Element time = info == null ? null : kid(info, "SignatureDateTime");
            if (time != null) d.put("signTime", text(time));
            Element method = info == null ? null : kid(info, "SignatureMethod");
            if (method != null) d.put("method", text(method));
            return d.toString();
        }
    }

    // ---- helpers ----

    private static String local(Node n) {
        String name = n.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    private static String text(Element e) {
        return e == null ? "" : e.getTextContent().trim();
    }

    /** Direct child elements with the local name (any name when null). */
    private static List<Element> kids(Element e, String name) {
        List<Element> out = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || local(n).equals(name))) out.add((Element) n);
        }
        return out;
    }

    private static Element kid(Element e, String name) {
        List<Element> k = kids(e, name);
        return k.isEmpty() ? null : k.get(0);
    }

    private static List<Element> all(Element e, String name) {
        List<Element> out = new ArrayList<>();
        NodeList nl = e.getElementsByTagName("*");
        for (int i = 0; i < nl.getLength(); i++) if (local(nl.item(i)).equals(name)) out.add((Element) nl.item(i));
        return out;
    }

    /** Resolves a location against the file that names it ("/x" is from the package root). */
    private static String resolve(String from, String loc) {
        String path = loc.trim().startsWith("/") ? loc.trim() : from.substring(0, from.lastIndexOf('/') + 1) + loc.trim();
        Deque<String> out = new ArrayDeque<>();
        for (String s : path.split("/")) {
            if (s.equals("..")) out.pollLast();
            else if (!s.isEmpty() && !s.equals(".")) out.add(s);
        }
        return String.join("/", out);
    }

    private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (!e.isDirectory()) entries.put(resolve("", e.getName()), in.readAllBytes());
            }
        } catch (IOException e) {
            entries.clear(); // not a zip
        }
        return entries;
    }

    private static byte[] serialise(Object o) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
            out.writeObject(o);
        }
        return bos.toByteArray();
    }

    /** Parts of a multipart/form-data body, by name. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        if (contentType == null || !contentType.contains("boundary=")) return parts;
        String boundary = contentType.replaceAll("(?s).*boundary=\"?([^\";]+)\"?.*", "$1").trim();
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
        while (pos >= 0) {
            int start = pos + delim.length - 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd);
            if (next < 0) break;
            Matcher m = PART_NAME.matcher(new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1));
            if (m.find()) parts.put(m.group(1), Arrays.copyOfRange(body, headEnd + 4, next));
            pos = next + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) q.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
