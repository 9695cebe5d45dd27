/*
 * Collects a conversion request in memory and writes it out as a zip: header settings, metadata
 * pairs, source files and an ordered list of processing items. Setters write text straight into
 * the head Properties, while file and item only queue objects. Nothing is flattened until pack or
 * close calls manifest, which turns everything into packet.properties keys and gives each stream
 * or byte array its own zip entry. pack writes that manifest first and then the entries in the
 * order they were assigned. Streams handed in stay with the packet until pack consumes them or
 * close releases them.
 */
package com.yh.scofd.agent.wrapper;

import com.yh.scofd.agent.extend.FileDataSource;
import com.yh.scofd.agent.wrapper.model.ArchiveStamp;
import com.yh.scofd.agent.wrapper.model.CA;
import com.yh.scofd.agent.wrapper.model.Cipher;
import com.yh.scofd.agent.wrapper.model.Common;
import com.yh.scofd.agent.wrapper.model.ImageInfo;
import com.yh.scofd.agent.wrapper.model.MarkPosition;
import com.yh.scofd.agent.wrapper.model.Pair;
import com.yh.scofd.agent.wrapper.model.SealInfo;
import com.yh.scofd.agent.wrapper.model.TempInfoByte;
import com.yh.scofd.agent.wrapper.model.Template;
import com.yh.scofd.agent.wrapper.model.TextInfo;
import com.yh.scofd.agent.wrapper.model.TextMask;
import com.yh.scofd.agent.wrapper.model.semantic.Semantic;
import com.yh.scofd.agent.wrapper.model.semantic.SemanticMask;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 转换包裹：按调用顺序记录一切，pack 写成 zip：
 * packet.properties（清单），files/&lt;i&gt;.&lt;ext&gt;（源文件），entries/&lt;n&gt;（其余数据）。
 */
public class Packet implements Closeable {
    /**
     * Header keys as text; set drops a key when given null, so pack writes only keys that have
     * values.
     */
    private final Properties head = new Properties();
    /**
     * Metadata as [enum constant name, value] pairs, written in insertion order as meta.<i>.name
     * and meta.<i>.value.
     */
    private final List<String[]> metas = new ArrayList<>();
    /**
     * Source files; the i-th becomes zip entry files/<i>.<ext> and the manifest keys file.<i>.*.
     */
    private final List<Common> files = new ArrayList<>();
    /**
     * Each element is [kind, name1, value1, name2, value2, ...] as built by item; position j gives
     * the item.<j> key prefix.
     */
    private final List<Object[]> items = new ArrayList<>();

    /**
     * Seeds defaults, so a fresh packet already carries doubleLayer=false, doubleLayerDPI=0.0,
     * multiple=false, priorityLevel=0, outLineLevel=4 and groupText=false; the float DPI prints as
     * 0.0 through String.valueOf.
     */
    public Packet(Const.PackType packType, Const.Target target) {
        set("packType", packType);
        set("target", target);
        setDoubleLayer(false);
        setDoubleLayerDPI(0);
        setMultiple(false);
        setPriorityLevel(0);
        setOutLineLevel(4);
        setGroupText(false);
    }

    // ---------- 包头 ----------

    public void command(String name, String... args) {
        set("command", name);
        set("commandArg", args.length > 0 ? String.join(",", args) : null);
    }

    public void setSavaType(Const.Target target) {
        set("saveType", target);
    }

    public void setGroupText(boolean groupText) {
        set("groupText", groupText);
    }

    public void setDoubleLayer(boolean doubleLayer) {
        set("doubleLayer", doubleLayer);
    }

    public void setDoubleLayerDPI(float dpi) {
        set("doubleLayerDPI", dpi);
    }

    public void setMultiple(boolean multiple) {
        set("multiple", multiple);
    }

    public void setPriorityLevel(int priorityLevel) {
        set("priorityLevel", priorityLevel);
    }

    public void setOutLineLevel(int outLineLevel) {
        set("outLineLevel", outLineLevel);
    }

    /**
     * All three keys are set together; a null argument removes only its own key.
     */
    public void setLogInfo(String filePath, String token, String methodName) {
        set("log.filePath", filePath);
        set("log.token", token);
        set("log.methodName", methodName);
    }

    /**
     * Each attribute becomes its own attr.<name> header key; repeating a name overwrites the
     * earlier value, and null removes it.
     */
    public void addRootAttribute(String name, Object value) {
        set("attr." + name, value);
    }

    public void metadata(Const.Meta name, String value) {
        // Only the enum constant's name is kept; duplicate names are all kept, each at its own
        // index.
        metas.add(new String[]{name.name(), value});
    }

    // ---------- 源文件 ----------

    public void file(Common common) {
        files.add(common);
    }

    public void appendFileDataSource(FileDataSource source, float w, float h, int dpi) throws PackException {
        // Name, suffix and stream are read from the source once, at call time; the stream is then
        // held in the Common until pack or close.
        String name = source.getFileName();
        String ext = source.getFileSuffix();
        // The check runs before getInputStream is called, so a rejected source opens no stream.
        if (StringUtils.isBlank(ext)) {
            throw new PackException("Not found ext : " + ext);
        }
        InputStream in = source.getInputStream();
        // Picks a Common constructor by which values are positive. Any positive width or height
        // wins, then a positive dpi, else neither is used: w=0, h=0, dpi=300 takes the dpi form,
        // while w=595, h=0, dpi=300 ignores the dpi.
        file(w > 0 || h > 0 ? new Common(name, ext, w, h, in)
                : dpi > 0 ? new Common(name, ext, dpi, in) : new Common(name, ext, in));
    }

    // ---------- 处理项 ----------

    /** 记录一项：kind 及成对的字段名、值 */
    public void item(String kind, Object... fields) {
        // The kind sits at index 0 and the varargs are copied after it; manifest's pairwise loop
        // later skips a trailing name that has no value.
        Object[] item = new Object[fields.length + 1];
        item[0] = kind;
        System.arraycopy(fields, 0, item, 1, fields.length);
        items.add(item);
    }

    public void attach(String name, String type, InputStream data) {
        // Without visible and customFileName, no keys for them appear in the manifest.
        item("attach", "name", name, "type", type, "data", data);
    }

    public void attach(String title, String type, InputStream data, boolean visible, boolean customFileName) {
        item("attach", "name", title, "type", type, "data", data, "visible", visible, "customFileName", customFileName);
    }

    public void textMark(TextInfo text, MarkPosition position, boolean printable, boolean visible) {
        item("textMark", "text", text, "position", position, "printable", printable, "visible", visible);
    }

    public void imageMark(InputStream image, String imageType, MarkPosition position, boolean printable,
                          boolean visible, Object extra) {
        item("imageMark", "image", image, "imageType", imageType, "position", position, "printable", printable,
                "visible", visible, "extra", extra);
    }

    public void addImageMark(ImageInfo image, MarkPosition position) {
        item("addImageMark", "image", image, "position", position);
    }

    public void signature(String provider, String placeholder) {
        item("signature", "provider", provider, "placeholder", placeholder);
    }

    public void signature(CA ca) {
        item("signature", "ca", ca);
    }

    public void seal(String provider, String placeholder, SealInfo info) {
        item("seal", "provider", provider, "placeholder", placeholder, "info", info);
    }

    public void seal(CA ca, InputStream esl, SealInfo info) {
        item("seal", "ca", ca, "esl", esl, "info", info);
    }

    public void permission(Const.Perm perm, Object value) {
        item("permission", "perm", perm, "value", value);
    }

    public void expand(String key, String value) {
        item("expand", "key", key, "value", value);
    }

    public void addMask(List<MarkPosition> masks) {
        item("addMask", "masks", masks);
    }

    public void fileHandler(String name, String fhClass, Pair<String, String>... customDatas) {
        // Pair values are not simple, so each is expanded by its fields into
        // item.<j>.customDatas.<n>.key and item.<j>.customDatas.<n>.value.
        item("fileHandler", "name", name, "fhClass", fhClass, "customDatas", customDatas);
    }

    /**
     * Page strings are joined into one key: splitDoc("1-2", "3") gives item.<j>.pages=1-2,3.
     */
    public void splitDoc(String... pages) {
        item("splitDoc", "pages", pages);
    }

    public void mergeDoc(InputStream doc, int index) {
        item("mergeDoc", "doc", doc, "index", index);
    }

    public void insertPage(InputStream src, int srcStart, int srcEnd, int index) {
        item("insertPage", "src", src, "srcStart", srcStart, "srcEnd", srcEnd, "index", index);
    }

    public void data(Template template) {
        item("data", "template", template);
    }

    /**
     * An int array is joined the same way: deletePage(1, 3) gives item.<j>.pages=1,3.
     */
    public void deletePage(int... pages) {
        item("deletePage", "pages", pages);
    }

    /**
     * Each Integer pair expands to swap.<n>.key and swap.<n>.value.
     */
    public void swapPage(Pair<Integer, Integer>... swap) {
        item("swapPage", "swap", swap);
    }

    /**
     * A null removeData writes no key, unlike false.
     */
    public void removeSeal(Const.SealMode mode, Boolean removeData) {
        item("removeSeal", "mode", mode, "removeData", removeData);
    }

    /**
     * The float angle is written as text, so 90 becomes 90.0.
     */
    public void rotate(float angle, int... pages) {
        item("rotate", "angle", angle, "pages", pages);
    }

    public void encrypt(Cipher cipher) {
        item("encrypt", "cipher", cipher);
    }

    public void decrypt(Cipher cipher) {
        item("decrypt", "cipher", cipher);
    }

    public void copyEntry(Const.EntryType type, String name, InputStream data) {
        item("copyEntry", "type", type, "name", name, "data", data);
    }

    public void appendTemplate(int index, InputStream fragment) {
        item("appendTemplate", "index", index, "fragment", fragment);
    }

    public void fastTemp(TempInfoByte info) {
        item("fastTemp", "info", info);
    }

    public void archiveStamp(ArchiveStamp stamp) {
        item("archiveStamp", "stamp", stamp);
    }

    /**
     * The tree bytes become a data entry, named by item.<j>.tree.entry.
     */
    public void semantic(byte[] tree) {
        item("semantic", "tree", tree);
    }

    public void semantic(List<Semantic> semantics) {
        item("semantic", "semantics", semantics);
    }

    public void textMask(List<TextMask> masks) {
        item("textMask", "masks", masks);
    }

    public void semanticDesensitize(List<SemanticMask> masks) {
        item("semanticDesensitize", "masks", masks);
    }

    // ---------- 输出 ----------

    public void pack(OutputStream out) throws IOException {
        // A fresh Properties is used on each call, so the head is copied in and never altered.
        Properties p = new Properties();
        Map<String, Object> entries = manifest(p);
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry("packet.properties"));
        // Properties.store flushes the writer, so the text lands in this entry before the next
        // putNextEntry. The writer is left open because closing it would also close the zip and
        // out.
        p.store(new OutputStreamWriter(zip, StandardCharsets.UTF_8), null);
        // Entries come out in manifest order, files/<i> first and then entries/<n>, matching the
        // names recorded in packet.properties.
        for (Map.Entry<String, Object> e : entries.entrySet()) {
            zip.putNextEntry(new ZipEntry(e.getKey()));
            // Each stream is closed once copied, so InputStream values can be packed only once;
            // byte arrays give a fresh stream each time.
            try (InputStream in = stream(e.getValue())) {
                in.transferTo(zip);
            }
        }
        // finish completes the zip without closing it, leaving out open for the caller.
        zip.finish();
    }

    @Override
    public void close() {
        // Rebuilds the manifest only to reach every data value and closes each quietly. Close
        // after pack therefore just closes already-consumed streams again.
        manifest(new Properties()).values().forEach(d -> IOUtils.closeQuietly(stream(d)));
    }

    private void set(String key, Object value) {
        // Null removes the key; any other value is stored as its String.valueOf text.
        if (value == null) head.remove(key);
        else head.setProperty(key, String.valueOf(value));
    }

    /** 填写清单，返回按顺序写入的数据条目（条目名 -> 数据） */
    private Map<String, Object> manifest(Properties p) {
        // Insertion order fixes the zip entry order.
        Map<String, Object> entries = new LinkedHashMap<>();
        // Data values in first-seen order; index n becomes entries/<n>.
        List<Object> data = new ArrayList<>();
        // Head keys go in first; the count keys that follow are written directly.
        p.putAll(head);
        p.setProperty("meta.count", String.valueOf(metas.size()));
        for (int i = 0; i < metas.size(); i++) {
            put(p, data, "meta." + i + ".name", metas.get(i)[0]);
            put(p, data, "meta." + i + ".value", metas.get(i)[1]);
        }
        p.setProperty("file.count", String.valueOf(files.size()));
        for (int i = 0; i < files.size(); i++) {
            // Common's fields are read reflectively. Its field named data is pulled out as the
            // file entry, and the rest go under file.<i>.*. A first file whose ext field is docx
            // gives files/0.docx.
            Map<String, Object> f = fields(files.get(i));
            String entry = "files/" + i + "." + f.get("ext");
            entries.put(entry, f.remove("data"));
            put(p, data, "file." + i, f);
            p.setProperty("file." + i + ".entry", entry);
        }
        p.setProperty("item.count", String.valueOf(items.size()));
        for (int j = 0; j < items.size(); j++) {
            Object[] item = items.get(j);
            p.setProperty("item." + j + ".kind", (String) item[0]);
            // Walks name/value pairs from index 1; the test k + 1 < length drops a trailing
            // unpaired name. [seal, provider, p, info, i] gives item.<j>.provider and
            // item.<j>.info.
            for (int k = 1; k + 1 < item.length; k += 2) {
                put(p, data, "item." + j + "." + item[k], item[k + 1]);
            }
        }
        // Data entries are numbered only after the files are placed, so they follow the files/
        // entries in the map.
        for (int n = 0; n < data.size(); n++) {
            entries.put("entries/" + n, data.get(n));
        }
        return entries;
    }

    /** 一个值写成一个或多个键：流/字节（及 FileDataSource 的数据）为数据条目，数组与列表以逗号连接，模型按字段名展开 */
    private static void put(Properties p, List<Object> data, String key, Object v) {
        // A null value writes no key at all, so readers see absence rather than the text null.
        if (v == null) return;
        // Checked before the java.* branch, because stream classes such as ByteArrayInputStream
        // are java.* and would otherwise be written as text. The entry number is the data list's
        // size before adding, so the third data value becomes entries/2.
        if (v instanceof InputStream || v instanceof PackEntry || v instanceof byte[]) {
            p.setProperty(key + ".entry", "entries/" + data.size());
            data.add(v);
        } else if (v instanceof Map<?, ?> map) {
            map.forEach((k, x) -> put(p, data, key + "." + k, x));
        } else if (v instanceof Collection<?> || v.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            if (v instanceof Collection<?> c) list.addAll(c);
            else for (int i = 0; i < Array.getLength(v); i++) list.add(Array.get(v, i));
            // An all-simple list becomes one comma-joined key, so int[]{1, 3} gives 1,3. An empty
            // list sets the key to an empty value, and a null element prints as null because
            // simple accepts null. Any other list gives each element its own key.<i>.
            if (list.stream().allMatch(Packet::simple)) {
                p.setProperty(key, list.stream().map(String::valueOf).collect(Collectors.joining(",")));
            } else {
                for (int i = 0; i < list.size(); i++) put(p, data, key + "." + i, list.get(i));
            }
        } else if (v instanceof FileDataSource s) {
            // Flattened like a model, with its stream added under data so that it ends up as a
            // key.data.entry key.
            Map<String, Object> f = fields(s);
            f.put("data", s.getInputStream());
            put(p, data, key, f);
        } else if (simple(v) || v.getClass().getName().startsWith("java.")) {
            p.setProperty(key, String.valueOf(v));
        } else {
            // Any remaining object is expanded by its instance fields, recursively: a field named
            // name becomes key.name.
            fields(v).forEach((k, x) -> put(p, data, key + "." + k, x));
        }
    }

    private static boolean simple(Object v) {
        // Null counts as simple, so lists with null elements can still be joined.
        return v == null || v instanceof CharSequence || v instanceof Number || v instanceof Boolean
                || v instanceof Character || v instanceof Enum;
    }

    private static Map<String, Object> fields(Object o) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Climbs the superclass chain up to Object; putIfAbsent keeps the subclass field when a
        // superclass declares the same name. Order within a class follows getDeclaredFields, which
        // the JVM does not promise.
        for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // Static and synthetic fields are skipped, so class constants and synthetic fields
                // stay out of the map.
                if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
                try {
                    // setAccessible lets private fields be read; an IllegalAccessException is
                    // rethrown unchecked.
                    f.setAccessible(true);
                    m.putIfAbsent(f.getName(), f.get(o));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return m;
    }

    private static InputStream stream(Object d) {
        // A byte[] gives a fresh ByteArrayInputStream, a PackEntry hands over its own stream, and
        // anything else must already be an InputStream.
        return d instanceof byte[] b ? new ByteArrayInputStream(b) : d instanceof PackEntry e ? e.stream : (InputStream) d;
    }
}
