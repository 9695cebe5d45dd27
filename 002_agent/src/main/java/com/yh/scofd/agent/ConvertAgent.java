/*
 * Turns document operations into Packet requests and sends each one through a single transport
 * that subclasses implement. The operations cover Office, PDF, OFD, HTML and image conversion,
 * marks, masking, seals, encryption, page editing, attachments, templates, archives and queries.
 * Most public methods build a Packet, either through the private packet helpers (which append
 * files and then metadata) or directly. They then add commands or items for the operation and call
 * convert(Packet, OutputStream), which copies the multiple flag and the calling method's name into
 * the packet, serializes it with store and passes the stream to the abstract convert. Query
 * methods go through query, which buffers the output and deserializes it with a filter that admits
 * only java.lang and java.util classes. The multiple and methodName fields are per-instance state
 * read or written on every convert call, so setMultiple must come before the operation it should
 * affect.
 */
package com.yh.scofd.agent;

import com.yh.scofd.agent.extend.FileDataSource;
import com.yh.scofd.agent.wrapper.Const;
import com.yh.scofd.agent.wrapper.PackException;
import com.yh.scofd.agent.wrapper.Packet;
import com.yh.scofd.agent.wrapper.model.ArchiveInfo;
import com.yh.scofd.agent.wrapper.model.Attachment;
import com.yh.scofd.agent.wrapper.model.Cipher;
import com.yh.scofd.agent.wrapper.model.Common;
import com.yh.scofd.agent.wrapper.model.Group;
import com.yh.scofd.agent.wrapper.model.ImageInfo;
import com.yh.scofd.agent.wrapper.model.MarkPosition;
import com.yh.scofd.agent.wrapper.model.MergeOption;
import com.yh.scofd.agent.wrapper.model.Pair;
import com.yh.scofd.agent.wrapper.model.SealInfo;
import com.yh.scofd.agent.wrapper.model.TempInfo;
import com.yh.scofd.agent.wrapper.model.Template;
import com.yh.scofd.agent.wrapper.model.TextInfo;
import com.yh.scofd.agent.wrapper.model.TextMask;
import com.yh.scofd.agent.wrapper.model.TextWaterMarkInfo;
import com.yh.scofd.agent.wrapper.model.catelog.Catalog;
import com.yh.scofd.agent.wrapper.model.catelog.CatalogStyle;
import com.yh.scofd.agent.wrapper.model.semantic.SemanticMask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 转换代理：打包、转换选项与结果读取；传输（convert / submit / convertNoWait 流方式）由子类实现。
 */
public abstract class ConvertAgent implements Closeable {

    /**
     * Copied into every packet by convert(Packet, OutputStream) through setMultiple, so a value
     * set once applies to all later operations on this agent until it is changed again.
     */
    protected boolean multiple = false;
    /**
     * Name of the public operation that most recently reached convert(Packet, OutputStream); it is
     * overwritten on each such call and handed to the packet's log info, so it only ever reflects
     * the latest operation on this instance.
     */
    protected String methodName;

    /**
     * Takes effect at the next convert call rather than on a packet already built, because the
     * flag is written into the packet only when it is sent.
     */
    public void setMultiple(boolean state) {
        this.multiple = state;
    }

    /**
     * 打包；超过 5 MiB 时落到临时文件，读完关闭即删除
     */
    public static InputStream store(Packet packet) throws IOException {
        // Delegates entirely to ByteAgent.store; the stream it returns is what convert(Packet,
        // OutputStream) hands to the abstract transport.
        return ByteAgent.store(packet);
    }

    /**
     * 读取序列化的结果，只接受 java.lang / java.util 的类（及其数组、基本类型数组）
     */
    protected static ObjectInputStream resultStream(InputStream in) throws IOException {
        // The filter is attached before any object is read, so it governs every class met while
        // readObject walks the result graph.
        ObjectInputStream ois = new ObjectInputStream(in);
        ois.setObjectInputFilter(info -> {
            // serialClass is null when the filter is consulted only for depth or reference limits;
            // the loop and check below let such calls through as UNDECIDED. Arrays are unwrapped,
            // so String[][] is judged as String.
            Class<?> c = info.serialClass();
            while (c != null && c.isArray()) c = c.getComponentType();
            // Primitive component types return UNDECIDED and leave the decision to any other
            // filter in effect; a byte[] value inside a result map reaches this branch.
            if (c == null || c.isPrimitive()) return ObjectInputFilter.Status.UNDECIDED;
            // The package match is exact. Example: java.util.HashMap and java.lang.Integer are
            // allowed, while java.util.concurrent.ConcurrentHashMap, whose package is
            // java.util.concurrent, is rejected.
            String pkg = c.getPackageName();
            return "java.lang".equals(pkg) || "java.util".equals(pkg)
                    ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
        });
        return ois;
    }

    /**
     * Recognised keys go in under their own Const.Meta constant; any key that Const.Meta.of does
     * not map is folded into CUSTOM_DATA as key=value. Example: an unrecognised key k with value v
     * yields CUSTOM_DATA "k=v", and a null value gives "k=null" through string concatenation. A
     * null or empty map adds nothing.
     */
    protected void metadata(Packet packet, Map<String, String> metas) {
        if (null == metas || metas.isEmpty()) return;
        for (Map.Entry<String, String> entry : metas.entrySet()) {
            Const.Meta name = Const.Meta.of(entry.getKey());
            if (name != null) {
                packet.metadata(name, entry.getValue());
            } else {
                packet.metadata(Const.Meta.CUSTOM_DATA, entry.getKey() + "=" + entry.getValue());
            }
        }
    }

    /**
     * 【文件方式】添加源文件：w/h 大于 0 按尺寸，否则 dpi 大于 0 按 dpi，否则不带尺寸
     */
    protected void append(Packet packet, File file, float w, float h, int dpi) throws PackException {
        // Each file is wrapped by FileDataSource.fromFile and appended with the width, height and
        // dpi hints unchanged.
        packet.appendFileDataSource(FileDataSource.fromFile(file), w, h, dpi);
    }

    /**
     * 应用转换选项后打包并转换
     */
    public void convert(Packet packet, OutputStream result) throws IOException, ConvertException {
        // Element 0 of this array is getStackTrace itself and element 1 is this method, so element
        // 2 is the direct caller.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // 值查询经 query 转调，取其调用者（公开方法）的名称
        methodName = stack["query".equals(stack[2].getMethodName()) ? 3 : 2].getMethodName();
        // The flag and log info are set before store serializes the packet, so both are part of
        // the stored bytes.
        packet.setMultiple(multiple);
        packet.setLogInfo(null, null, methodName);
        // This path always sends a null token and raise=false; a caller needing other values must
        // build the stream itself and call the abstract overload.
        convert(store(packet), result, null, false);
    }

    /**
     * Transport implemented by subclasses: it receives the stored packet stream and writes the
     * converted result to result.
     */
    public abstract void convert(InputStream packet, OutputStream result, String token, boolean raise)
            throws ConvertException, IOException;

    /**
     * 提交包裹，返回任务编号
     */
    public abstract String submit(InputStream packet, String token, boolean raise) throws IOException;

    /**
     * No method in this class calls this or submit; callers build the packet stream themselves,
     * for example with store, and receive the outcome through the callback.
     */
    public abstract void convertNoWait(InputStream packet, ConvertCallback callback, String token, boolean raise)
            throws IOException;

    // ---------- 文件方式：包裹与结果（与 ByteAgent / FileConvertAgent 的同名方法组同样的包裹） ----------

    /** 新建包裹，源文件按 append(w, h, dpi) 加入，写入元数据；加入失败时关闭包裹 */
    private Packet packet(Const.PackType type, Const.Target target, List<File> files, float w, float h, int dpi,
                          Map<String, String> metas) throws PackException {
        // Files go in before metadata, so metadata is only added to a packet whose sources were
        // all appended.
        Packet packet = new Packet(type, target);
        try {
            // An empty list adds no sources; this is how the template, catalog and raw-byte
            // operations get a packet that carries only metadata.
            for (File file : files) append(packet, file, w, h, dpi);
        } catch (PackException | RuntimeException e) {
            // Closing here releases whatever the partly built packet holds before the failure
            // propagates, so the caller never receives a half-filled packet.
            IOUtils.closeQuietly(packet);
            throw e;
        }
        metadata(packet, metas);
        return packet;
    }

    private Packet packet(Const.Target target, List<File> files, Map<String, String> metas) throws PackException {
        // Zero width, height and dpi mean the files are added without size hints, under the COMMON
        // pack type.
        return packet(Const.PackType.COMMON, target, files, 0, 0, 0, metas);
    }

    private Packet packet(Const.Target target, File file) throws PackException {
        // List.of rejects a null file with NullPointerException before any packet is created.
        return packet(target, List.of(file), null);
    }

    /**
     * Returns the same packet so a command can be chained directly inside a convert or query call.
     */
    private static Packet command(Packet packet, String name, String... args) {
        packet.command(name, args);
        return packet;
    }

    /** 图片包裹：TempInfo 同 ByteAgent.append(TempInfoByte)，有宽高或 dpi 时带 mmUnit */
    private Packet images(List<TempInfo> srcFiles, Map<String, String> metas) throws IOException {
        // Starts from an OFD packet with no sources so that metadata is already present, then adds
        // each image as an in-memory Common entry instead of a file data source.
        Packet packet = packet(Const.Target.OFD, List.of(), metas);
        for (TempInfo info : srcFiles) {
            File file = info.getFile();
            String ext = ext(file);
            // The whole image is read into memory; a missing or unreadable file fails here with
            // IOException before anything is converted.
            byte[] data = FileUtils.readFileToByteArray(file);
            // Any positive width, height or dpi selects the constructor that carries mmUnit, and
            // only the positive values are then set. Example: width 210, height 0 and dpi 0 set
            // the width alone; all three at zero use the plain Common constructor.
            if (info.getWidth() > 0 || info.getHeight() > 0 || info.getDpi() > 0) {
                Common common = new Common(file.getName(), ext, info.isMmUnit(), data);
                if (info.getDpi() > 0) common.setDpi(info.getDpi());
                if (info.getWidth() > 0) common.setWidth(info.getWidth());
                if (info.getHeight() > 0) common.setHeight(info.getHeight());
                packet.file(common);
            } else {
                packet.file(new Common(file.getName(), ext, data));
            }
        }
        return packet;
    }

    /** 双层 OFD 包裹（ByteAgent.imagesToDoubleLayerFile） */
    private Packet doubleLayer(List<File> srcFiles, Const.Target saveType, Map<String, String> metas,
                               List<Group<String, String, File>> attachs) throws IOException {
        // Sources go in as DOUBLE_OFD with target DOUBLE_OFD; the requested OFD or PDF output is
        // carried separately through setSavaType below.
        Packet packet = packet(Const.PackType.DOUBLE_OFD, Const.Target.DOUBLE_OFD, srcFiles, 0, 0, 0, metas);
        if (attachs != null) {
            for (Group<String, String, File> g : attachs) {
                // Each Group supplies two strings (key and value) and a File (type); the file is
                // opened as a stream and handed to the packet, and a missing file fails here with
                // IOException.
                packet.attach(g.key(), g.value(), FileUtils.openInputStream(g.type()));
            }
        }
        packet.setSavaType(saveType);
        return packet;
    }

    /** 没有文件的 HTML：URI 或 HTML 文本按字节记录 */
    private static Packet html(Const.Target target, String field, List<String> values) {
        // No files are read; every value becomes its own "html" item, under field "uri" or "text"
        // as the caller chose.
        Packet packet = new Packet(Const.PackType.HTML, target);
        // Each value is encoded as UTF-8 bytes, so a null entry fails with NullPointerException.
        for (String value : values) packet.item("html", field, value.getBytes(StandardCharsets.UTF_8));
        return packet;
    }

    private static String ext(File file) throws PackException {
        // Used where a Common entry needs an explicit suffix; a blank suffix stops the operation
        // with PackException before the file is read.
        String ext = FileDataSource.fromFile(file).getFileSuffix();
        if (StringUtils.isBlank(ext)) throw new PackException("Not found ext : " + ext);
        return ext;
    }

    /** 转换包裹并读取序列化的结果 */
    private <T> T query(Packet packet) throws IOException, ConvertException, ClassNotFoundException {
        // The whole result is buffered in memory, because deserialization needs the complete
        // bytes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Calling convert(Packet, OutputStream) from here is what lets that method skip query on
        // the stack and record the public caller's name.
        convert(packet, baos);
        return read(baos.toByteArray());
    }

    @SuppressWarnings("unchecked")
    private static <T> T read(byte[] result) throws IOException, ClassNotFoundException {
        try (ObjectInputStream ois = resultStream(new ByteArrayInputStream(result))) {
            // The cast is unchecked, so a type mismatch surfaces as ClassCastException where the
            // caller uses the result; for getPageCount, checkSignature and checkSeal a null result
            // would fail when unboxed.
            return (T) ois.readObject();
        }
    }

    // ---------- Office / OFD / PDF 转换 ----------

    public void officeToOFD(File srcFile, OutputStream out) throws IOException, ConvertException {
        officeToOFD(srcFile, out, null);
    }

    public void officeToOFD(File srcFile, OutputStream out, Map<String, String> metas)
            throws IOException, ConvertException {
        // Overloads without metas pass null, which metadata treats as nothing to add.
        convert(packet(Const.Target.OFD, List.of(srcFile), metas), out);
    }

    public void officesToOFD(List<File> srcFiles, OutputStream out) throws IOException, ConvertException {
        officesToOFD(srcFiles, out, null);
    }

    public void officesToOFD(List<File> srcFiles, OutputStream out, Map<String, String> metas)
            throws IOException, ConvertException {
        // All files go into one OFD-target packet in list order.
        convert(packet(Const.Target.OFD, srcFiles, metas), out);
    }

    public void officeToPDF(File srcFile, OutputStream out) throws IOException, ConvertException {
        officeToPDF(srcFile, out, null);
    }

    public void officeToPDF(File srcFile, OutputStream out, Map<String, String> metas)
            throws IOException, ConvertException {
        // Same packet shape as officeToOFD, differing only in the PDF target.
        convert(packet(Const.Target.PDF, List.of(srcFile), metas), out);
    }

    public void officesToPDF(List<File> srcFiles, OutputStream out) throws IOException, ConvertException {
        officesToPDF(srcFiles, out, null);
    }

    public void officesToPDF(List<File> srcFiles, OutputStream out, Map<String, String> metas)
            throws IOException, ConvertException {
        convert(packet(Const.Target.PDF, srcFiles, metas), out);
    }

    public void OFDToPDF(File srcFile, OutputStream out) throws IOException, ConvertException {
        OFDToPDF(srcFile, out, null);
    }

    public void OFDToPDF(File srcFile, OutputStream out, Map<String, String> metas)
            throws IOException, ConvertException {
        // Builds exactly the packet officeToPDF builds; only the method name recorded by convert
        // differs.
        convert(packet(Const.Target.PDF, List.of(srcFile), metas), out);
    }

    public void OFDToPDF(List<File> srcFiles, OutputStream out) throws IOException, ConvertException {
        OFDToPDF(srcFiles, out, null);
    }

    public void OFDToPDF(List<File> srcFiles, OutputStream out, Map<String, String> metas)
            throws IOException, ConvertException {
        convert(packet(Const.Target.PDF, srcFiles, metas), out);
    }

    public void pdfToOFD(byte[] srcFile, OutputStream out, Map<String, String> metas)
            throws IOException, ConvertException {
        // Wraps the single array in a list and reuses pdfsToOFD, so that name is the one recorded
        // by convert.
        pdfsToOFD(List.of(srcFile), out, metas);
    }

    public void pdfsToOFD(List<byte[]> srcFiles, OutputStream out, Map<String, String> metas)
            throws IOException, ConvertException {
        Packet packet = packet(Const.Target.OFD, List.of(), metas);
        // Every entry gets the fixed name "name" and suffix "pdf"; the bytes themselves are not
        // inspected here.
        for (byte[] bytes : srcFiles) packet.file(new Common("name", "pdf", bytes));
        convert(packet, out);
    }

    public void addMetaData(File srcFile, OutputStream out, Map<String, String> metas)
            throws IOException, ConvertException {
        // Sends the same packet as officeToOFD with metadata; only the recorded method name
        // differs.
        convert(packet(Const.Target.OFD, List.of(srcFile), metas), out);
    }

    public void multiFilesToOFD(List<File> srcFiles, OutputStream out, Map<String, String> metas, MergeOption option)
            throws IOException, ConvertException {
        Packet packet = packet(Const.Target.OFD, srcFiles, metas);
        // The MergeOption object is placed into the item as given, after the sources and metadata.
        packet.item("mergeOption", "option", option);
        convert(packet, out);
    }

    // ---------- 图片转 OFD ----------

    public void imagesToOFD(List<File> srcFiles, OutputStream out, float pgWidth) throws IOException, ConvertException {
        imagesToOFD(srcFiles, out, null, pgWidth);
    }

    public void imagesToOFD(List<File> srcFiles, OutputStream out, int dpi) throws IOException, ConvertException {
        imagesToOFD(srcFiles, out, null, dpi);
    }

    public void imagesToOFD(List<File> srcFiles, OutputStream out, Map<String, String> metas, float pgWidth)
            throws IOException, ConvertException {
        // pgWidth is sent as the width with height and dpi at zero, so append sizes by width.
        // Example: pgWidth 210 gives w=210, h=0, dpi=0; the int overload below instead sends w=0,
        // h=0 and the dpi.
        convert(packet(Const.PackType.COMMON, Const.Target.OFD, srcFiles, pgWidth, 0, 0, metas), out);
    }

    public void imagesToOFD(List<File> srcFiles, OutputStream out, Map<String, String> metas, int dpi)
            throws IOException, ConvertException {
        convert(packet(Const.PackType.COMMON, Const.Target.OFD, srcFiles, 0, 0, dpi, metas), out);
    }

    public void imagesToOFD(List<TempInfo> srcFiles, OutputStream out) throws IOException, ConvertException {
        imagesToOFD(srcFiles, out, null);
    }

    public void imagesToOFD(List<TempInfo> srcFiles, OutputStream out, Map<String, String> metas)
            throws IOException, ConvertException {
        convert(images(srcFiles, metas), out);
    }

    public void imagesToOFD(List<TempInfo> srcFiles, OutputStream out, Map<String, String> metas,
                            Map<String, String> expands) throws IOException, ConvertException {
        // Map.of() supplies an empty outline map, so only the expands are added.
        imagesToOFD(srcFiles, out, metas, expands, Map.of());
    }

    public void imagesToOFD(List<TempInfo> srcFiles, OutputStream out, Map<String, String> metas,
                            Map<String, String> expands, Map<String, String> outlines)
            throws IOException, ConvertException {
        Packet packet = images(srcFiles, metas);
        // Expand entries are added before outlines, and each outline becomes its own item holding
        // its title and page strings.
        expands.forEach(packet::expand);
        outlines.forEach((title, page) -> packet.item("outline", "title", title, "page", page));
        convert(packet, out);
    }

    public void imagesToOFD(List<TempInfo> srcFiles, OutputStream out, TextInfo textInfo, MarkPosition mk)
            throws IOException, ConvertException {
        Packet packet = images(srcFiles, null);
        // On this path the text mark is always printable and visible.
        packet.textMark(textInfo, mk, true, true);
        convert(packet, out);
    }

    public void imagesToOFD(List<TempInfo> srcFiles, OutputStream out, ImageInfo imageInfo, MarkPosition mk)
            throws IOException, ConvertException {
        Packet packet = images(srcFiles, null);
        // The image mark is added after all images, using the metadata-free packet from images.
        packet.addImageMark(imageInfo, mk);
        convert(packet, out);
    }

    // ---------- 双层 OFD / PDF ----------

    public void imagesToDoubleLayerOFD(List<File> srcFiles, OutputStream out, Map<String, String> metas,
                                       Group<String, String, File>... attachs) throws IOException, ConvertException {
        // The varargs array is adapted to a list; a null array is passed on as null, which
        // doubleLayer treats as no attachments.
        imagesToDoubleLayerOFD(srcFiles, out, metas, attachs == null ? null : Arrays.asList(attachs));
    }

    public void imagesToDoubleLayerOFD(List<File> srcFiles, OutputStream out, Map<String, String> metas,
                                       List<Group<String, String, File>> attachs) throws IOException, ConvertException {
        Packet packet = doubleLayer(srcFiles, Const.Target.OFD, metas, attachs);
        // archiveStamp is called with null on both double-layer paths.
        packet.archiveStamp(null);
        convert(packet, out);
    }

    public void imagesToDoubleLayerPDF(List<File> srcFiles, OutputStream out, Map<String, String> metas,
                                       Group<String, String, File>... attachs) throws IOException, ConvertException {
        // Same packet as the OFD variant, except that the save type is PDF.
        Packet packet = doubleLayer(srcFiles, Const.Target.PDF, metas, attachs == null ? null : Arrays.asList(attachs));
        packet.archiveStamp(null);
        convert(packet, out);
    }

    /** 结果为 {"ofd": OFD 字节, "text": 序列化的页文字}；OFD 写入 out */
    public Map<Integer, String> imagesToDoubleLayerOFDAndGetText(List<File> srcFiles, OutputStream out,
                                                                 Map<String, String> metas)
            throws IOException, ConvertException, ClassNotFoundException {
        Packet packet = doubleLayer(srcFiles, Const.Target.OFD, metas, null);
        // With grouped text the service returns a map of byte arrays instead of the plain OFD
        // stream.
        packet.setGroupText(true);
        // The outer map is deserialized through the filter. The OFD bytes are copied to out, and
        // the "text" bytes are deserialized a second time by read, under the same filter.
        Map<String, byte[]> result = query(packet);
        out.write(result.get("ofd"));
        return read(result.get("text"));
    }

    // ---------- HTML ----------

    public void htmlToOFD(String uri, OutputStream out) throws IOException, ConvertException {
        // Every HTML method in this group uses the pack type HTML; these string-based ones carry
        // no files at all.
        convert(html(Const.Target.OFD, "uri", List.of(uri)), out);
    }

    public void htmlsToOFD(List<String> uris, OutputStream out) throws IOException, ConvertException {
        convert(html(Const.Target.OFD, "uri", uris), out);
    }

    public void htmlToPDF(String uri, OutputStream out) throws IOException, ConvertException {
        convert(html(Const.Target.PDF, "uri", List.of(uri)), out);
    }

    public void htmlToPDF(List<String> uris, OutputStream out) throws IOException, ConvertException {
        convert(html(Const.Target.PDF, "uri", uris), out);
    }

    public void htmlStrToOFD(String html, OutputStream out) throws IOException, ConvertException {
        convert(html(Const.Target.OFD, "text", List.of(html)), out);
    }

    public void htmlStrToPDF(String html, OutputStream out) throws IOException, ConvertException {
        convert(html(Const.Target.PDF, "text", List.of(html)), out);
    }

    public void htmlFileToOFD(File srcFile, OutputStream out) throws IOException, ConvertException {
        // Defaults to width 1024 and height 768 as size hints.
        htmlFileToOFD(srcFile, out, 1024f, 768f);
    }

    public void htmlFileToOFD(File srcFile, OutputStream out, float w, float h) throws IOException, ConvertException {
        // Width and height are passed with dpi 0, so append sizes by width and height.
        convert(packet(Const.PackType.HTML, Const.Target.OFD, List.of(srcFile), w, h, 0, null), out);
    }

    public void htmlFilesToOFD(List<File> srcFiles, OutputStream out) throws IOException, ConvertException {
        // The multi-file and PDF variants send no size hints.
        convert(packet(Const.PackType.HTML, Const.Target.OFD, srcFiles, 0, 0, 0, null), out);
    }

    public void htmlFileToPDF(File srcFile, OutputStream out) throws IOException, ConvertException {
        htmlFilesToPDF(List.of(srcFile), out);
    }

    public void htmlFilesToPDF(List<File> srcFiles, OutputStream out) throws IOException, ConvertException {
        convert(packet(Const.PackType.HTML, Const.Target.PDF, srcFiles, 0, 0, 0, null), out);
    }

    // ---------- 转图片 ----------

    public void officeToImage(File srcFile, OutputStream out, float w, boolean roadConvert)
            throws IOException, ConvertException {
        officeToImage(List.of(srcFile), out, w, roadConvert);
    }

    public void officeToImage(File srcFile, OutputStream out, int dpi, boolean roadConvert)
            throws IOException, ConvertException {
        officeToImage(List.of(srcFile), out, dpi, roadConvert);
    }

    public void officeToImage(List<File> srcFiles, OutputStream out, float w, boolean roadConvert)
            throws IOException, ConvertException {
        // roadConvert selects the IMAGE target; otherwise the TIFF target is used.
        Const.Target target = roadConvert ? Const.Target.IMAGE : Const.Target.TIFF;
        convert(packet(Const.PackType.IMAGE, target, srcFiles, w, 0, 0, null), out);
    }

    public void officeToImage(List<File> srcFiles, OutputStream out, int dpi, boolean roadConvert)
            throws IOException, ConvertException {
        Const.Target target = roadConvert ? Const.Target.IMAGE : Const.Target.TIFF;
        // A width of -1 is not greater than 0, so append's rule falls through to dpi. Example: dpi
        // 150 gives w=-1, h=0, dpi=150.
        convert(packet(Const.PackType.IMAGE, target, srcFiles, -1f, 0, dpi, null), out);
    }

    public void officeToImage(File srcFile, OutputStream out, int dpi, String imageSuffix)
            throws IOException, ConvertException {
        Packet packet = packet(Const.PackType.IMAGE, Const.Target.IMAGE, List.of(srcFile), 0, 0, dpi, null);
        // The suffix item is added after the single source, so the file is converted to IMAGE in
        // the requested format.
        packet.item("imageSuffix", "suffix", imageSuffix);
        convert(packet, out);
    }

    public void officeToImage(File srcFile, OutputStream out, float w, String imageSuffix)
            throws IOException, ConvertException {
        Packet packet = packet(Const.PackType.IMAGE, Const.Target.IMAGE, List.of(srcFile), w, 0, 0, null);
        packet.item("imageSuffix", "suffix", imageSuffix);
        convert(packet, out);
    }

    // ---------- 水印、遮盖、脱敏 ----------

    public void addImageMark(File srcFile, OutputStream out, ImageInfo imageInfo, MarkPosition mk)
            throws IOException, ConvertException {
        Packet packet = packet(Const.Target.OFD, srcFile);
        packet.addImageMark(imageInfo, mk);
        convert(packet, out);
    }

    public void addImageMarkToPDF(File srcFile, OutputStream out, ImageInfo imageInfo, MarkPosition mk)
            throws IOException, ConvertException {
        Packet packet = packet(Const.Target.PDF, srcFile);
        packet.addImageMark(imageInfo, mk);
        convert(packet, out);
    }

    public void addImageMark(File srcFile, OutputStream out, InputStream image, String imageType, MarkPosition mk,
                             boolean printable, boolean visible) throws IOException, ConvertException {
        Packet packet = packet(Const.Target.OFD, srcFile);
        // The image stream, type, position and the printable and visible flags are forwarded
        // unchanged.
        packet.imageMark(image, imageType, mk, printable, visible, null);
        convert(packet, out);
    }

    public void addTextMark(File srcFile, OutputStream out, TextInfo text, MarkPosition mk, boolean printable,
                            boolean visible) throws IOException, ConvertException {
        Packet packet = packet(Const.Target.OFD, srcFile);
        packet.textMark(text, mk, printable, visible);
        convert(packet, out);
    }

    public void addTextMarkToPDF(File srcFile, OutputStream out, TextInfo text, MarkPosition mk, boolean printable,
                                 boolean visible) throws IOException, ConvertException {
        Packet packet = packet(Const.Target.PDF, srcFile);
        packet.textMark(text, mk, printable, visible);
        convert(packet, out);
    }

    public void addTextMarkToOFD(byte[] srcFile, OutputStream out, TextInfo text, MarkPosition mk, boolean printable,
                                 boolean visible) throws IOException, ConvertException {
        // Built without the packet helpers because the source is a byte array, so no metadata is
        // added; the suffix is fixed to "ofd".
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        packet.file(new Common("name", "ofd", srcFile));
        packet.textMark(text, mk, printable, visible);
        convert(packet, out);
    }

    public void addTextMarkMultiLine(File srcFile, OutputStream out, List<TextWaterMarkInfo> marks)
            throws IOException, ConvertException {
        Packet packet = packet(Const.Target.OFD, srcFile);
        // One text mark is added per entry, in list order, each with its own printable and visible
        // flags.
        for (TextWaterMarkInfo m : marks) {
            packet.textMark(m.getTextInfo(), m.getMarkPosition(), m.isPrintable(), m.isVisible());
        }
        convert(packet, out);
    }

    public void addMask(File srcFile, OutputStream out, List<MarkPosition> markPositions)
            throws IOException, ConvertException {
        Packet packet = packet(Const.Target.OFD, srcFile);
        // All mask positions are passed together in one call.
        packet.addMask(markPositions);
        convert(packet, out);
    }

    public void fileTextDesensitizer(File srcFile, List<TextMask> textMaskList, Const.Target target,
                                     Const.DesensitizationMode desensitizationMode, int dpi, OutputStream out)
            throws IOException, ConvertException {
        // Pack type DOUBLE_OFD with target MASK. The caller's target becomes the save type, the
        // mode is recorded as a root attribute, and the dpi reaches append as its only size hint.
        Packet packet = packet(Const.PackType.DOUBLE_OFD, Const.Target.MASK, List.of(srcFile), 0, 0, dpi, null);
        packet.addRootAttribute("DesensitizationMode", desensitizationMode);
        packet.textMask(textMaskList);
        packet.setSavaType(target);
        convert(packet, out);
    }

    public void fileTextMask(File srcFile, OutputStream out, List<TextMask> textMaskList)
            throws IOException, ConvertException {
        Packet packet = packet(Const.Target.OFD, srcFile);
        packet.textMask(textMaskList);
        convert(packet, out);
    }

    public void semanticDesensitize(File srcFile, List<SemanticMask> semanticMaskList, OutputStream out)
            throws IOException, ConvertException {
        Packet packet = packet(Const.Target.OFD, srcFile);
        // The semantic mask list is forwarded as given, after the single source.
        packet.semanticDesensitize(semanticMaskList);
        convert(packet, out);
    }

    // ---------- 权限、签章、加解密 ----------

    public void addPermission(File srcFile, OutputStream out, Map<Const.Perm, Object> ps)
            throws IOException, ConvertException {
        Packet packet = packet(Const.Target.OFD, srcFile);
        // Each permission entry is added in the map's iteration order.
        ps.forEach(packet::permission);
        convert(packet, out);
    }

    public void addSeal(File srcFile, OutputStream out, SealInfo info) throws IOException, ConvertException {
        Packet packet = packet(Const.Target.OFD, srcFile);
        // The two fixed strings are passed as given, together with the caller's SealInfo.
        packet.seal("YH", "YH-OES", info);
        convert(packet, out);
    }

    public void removeSeal(File srcFile, OutputStream out, Pair<Const.SealMode, Boolean>... option)
            throws IOException, ConvertException {
        // The removeSeal command is set first, followed by one removal entry per pair of seal mode
        // and flag; with no pairs only the command is sent.
        Packet packet = command(packet(Const.Target.OFD, srcFile), "removeSeal");
        for (Pair<Const.SealMode, Boolean> pair : option) packet.removeSeal(pair.key(), pair.value());
        convert(packet, out);
    }

    public void encrypt(File srcFile, OutputStream out, Cipher encryption) throws IOException, ConvertException {
        Packet packet = packet(Const.Target.OFD, srcFile);
        packet.encrypt(encryption);
        convert(packet, out);
    }

    public void decrypt(File srcFile, OutputStream out, Cipher decryption) throws IOException, ConvertException {
        Packet packet = packet(Const.Target.OFD, srcFile);
        packet.decrypt(decryption);
        convert(packet, out);
    }

    // ---------- 页面、合并拆分、扩展信息、大纲、压缩 ----------

    public void insertPage(File srcFile, OutputStream out, InputStream source, int srcStart, int srcEnd, int index)
            throws IOException, ConvertException {
        Packet packet = packet(Const.Target.OFD, srcFile);
        // The source stream, the page range and the insert index are passed unchanged; this method
        // does not interpret their base.
        packet.insertPage(source, srcStart, srcEnd, index);
        convert(packet, out);
    }

    public void deletePage(File srcFile, OutputStream out, int... pages) throws IOException, ConvertException {
        Packet packet = packet(Const.Target.OFD, srcFile);
        // Page numbers are forwarded as given, without checking or sorting.
        packet.deletePage(pages);
        convert(packet, out);
    }

    public void swapPage(File srcFile, OutputStream out, Pair<Integer, Integer>... swap)
            throws IOException, ConvertException {
        Packet packet = packet(Const.Target.OFD, srcFile);
        // Each pair is passed to the packet unchanged.
        packet.swapPage(swap);
        convert(packet, out);
    }

    public void rotate(File srcFile, OutputStream out, float angle, int... pages) throws IOException, ConvertException {
        Packet packet = packet(Const.Target.OFD, srcFile);
        // The angle applies to every listed page.
        packet.rotate(angle, pages);
        convert(packet, out);
    }

    public void OFDMerge(File srcFile, List<InputStream> srcFiles, OutputStream out)
            throws IOException, ConvertException {
        Packet packet = packet(Const.Target.OFD, srcFile);
        // Streams are numbered from 1 in list order; for example, three streams get 1, 2 and 3.
        for (int i = 0; i < srcFiles.size(); i++) packet.mergeDoc(srcFiles.get(i), i + 1);
        convert(packet, out);
    }

    public void OFDSplit(File srcFile, OutputStream out, String... splitPages) throws IOException, ConvertException {
        Packet packet = packet(Const.Target.OFD, srcFile);
        // Split specifications are passed as raw strings.
        packet.splitDoc(splitPages);
        convert(packet, out);
    }

    public void mergeFilesGenerateOFDWithCatalog(List<Catalog> catalogs, OutputStream out, CatalogStyle catalogStyle,
                                                 Map<String, String> metas) throws IOException, ConvertException {
        // The packet has no sources; the catalog list and its style travel together as one item.
        Packet packet = packet(Const.Target.OFD, List.of(), metas);
        packet.item("catalog", "catalogs", catalogs, "style", catalogStyle);
        convert(packet, out);
    }

    public void addExpand(File srcFile, OutputStream out, Map<String, String> expands)
            throws IOException, ConvertException {
        Packet packet = packet(Const.Target.OFD, srcFile);
        // Each expand entry is added in the map's iteration order.
        expands.forEach(packet::expand);
        convert(packet, out);
    }

    /** outlines：标题 -> 页索引（从 0 起） */
    public void addOutlines(File srcFile, OutputStream out, Map<String, String> outlines)
            throws IOException, ConvertException {
        Packet packet = packet(Const.Target.OFD, srcFile);
        outlines.forEach((title, page) -> packet.item("outline", "title", title, "page", page));
        convert(packet, out);
    }

    public void compression(File srcFile, OutputStream out) throws IOException, ConvertException {
        // Adds only the command to the single-source packet.
        convert(command(packet(Const.Target.OFD, srcFile), "compression"), out);
    }

    public void compression(File srcFile, OutputStream out, float compressionRatio)
            throws IOException, ConvertException {
        // Built directly so that the compression ratio can go into a Common holding the whole
        // file's bytes; no file data source and no metadata are added.
        Packet packet = command(new Packet(Const.PackType.COMMON, Const.Target.OFD), "compression");
        packet.file(new Common(srcFile.getName(), ext(srcFile), FileUtils.readFileToByteArray(srcFile), compressionRatio));
        convert(packet, out);
    }

    public void compressionPDF(File srcFile, OutputStream out, float quality) throws IOException, ConvertException {
        Packet packet = command(new Packet(Const.PackType.COMMON, Const.Target.PDF), "compression");
        // Mirrors the OFD ratio variant, with quality in the same position and a PDF target.
        packet.file(new Common(srcFile.getName(), ext(srcFile), FileUtils.readFileToByteArray(srcFile), quality));
        convert(packet, out);
    }

    // ---------- 附件 ----------

    public void addAttachment(File srcFile, OutputStream out, Group<String, String, InputStream>... attachs)
            throws IOException, ConvertException {
        Packet packet = packet(Const.Target.OFD, srcFile);
        // Each Group gives two strings and an open stream, and the stream is handed to the packet
        // as is.
        for (Group<String, String, InputStream> g : attachs) packet.attach(g.key(), g.value(), g.type());
        convert(packet, out);
    }

    public void getAttachment(File srcFile, OutputStream out) throws IOException, ConvertException {
        // Adds only the getAttach command; the extracted result is written to out.
        convert(command(packet(Const.Target.OFD, srcFile), "getAttach"), out);
    }

    public void removeAttachment(File srcFile, OutputStream out, List<String> attachmentNameList)
            throws IOException, ConvertException {
        Packet packet = command(new Packet(Const.PackType.COMMON, Const.Target.OFD), "removeAttachment");
        // Unlike the compression variants, this Common receives an open stream of the file plus
        // the names of the attachments to remove.
        packet.file(new Common(srcFile.getName(), ext(srcFile), FileUtils.openInputStream(srcFile), attachmentNameList));
        convert(packet, out);
    }

    public void removeAllAttachment(File srcFile, OutputStream out) throws IOException, ConvertException {
        convert(command(packet(Const.Target.OFD, srcFile), "removeAllAttachment"), out);
    }

    // ---------- 模板、归档 ----------

    public void appendTemplate(File src, OutputStream out, int index, InputStream fragment)
            throws IOException, ConvertException {
        Packet packet = packet(Const.Target.OFD, src);
        // The index and fragment stream are forwarded unchanged.
        packet.appendTemplate(index, fragment);
        convert(packet, out);
    }

    public void templateToOFD(String title, InputStream template, InputStream data, OutputStream out,
                              Map<String, String> metas) throws IOException, ConvertException {
        Packet packet = packet(Const.Target.OFD, List.of(), metas);
        // The packet has no sources; the template and data streams travel inside the Template
        // object.
        packet.data(new Template(title, template, data));
        convert(packet, out);
    }

    public void templateToOFDAndPDF(String title, InputStream template, InputStream data, OutputStream out,
                                    Map<String, String> metas) throws IOException, ConvertException {
        // Builds the same packet as templateToOFD; only the method name recorded by convert
        // differs.
        Packet packet = packet(Const.Target.OFD, List.of(), metas);
        packet.data(new Template(title, template, data));
        convert(packet, out);
    }

    public void fastTemplateToOFD(String title, InputStream template, InputStream data, OutputStream out,
                                  Map<String, String> metas) throws IOException, ConvertException {
        Packet packet = packet(Const.Target.OFD, List.of(), metas);
        Template t = new Template(title, template, data);
        // The only difference from templateToOFD is the fast flag.
        t.setFast(true);
        packet.data(t);
        convert(packet, out);
    }

    public void flowTemplateToOFD(FileDataSource template, OutputStream out) throws IOException, ConvertException {
        flowTemplateToOFD(template, null, out);
    }

    /** 模板为第一个源文件，XML 数据（可空）为第二个 */
    public void flowTemplateToOFD(FileDataSource template, FileDataSource xmlData, OutputStream out)
            throws IOException, ConvertException {
        // Both sources are added without size hints; when xmlData is null the packet carries only
        // the template.
        Packet packet = command(new Packet(Const.PackType.COMMON, Const.Target.OFD), "flowTemplateToOFD");
        packet.appendFileDataSource(template, 0, 0, 0);
        if (xmlData != null) packet.appendFileDataSource(xmlData, 0, 0, 0);
        convert(packet, out);
    }

    /** 模板为源文件；封面、表单数据记录为 archive 项，每个附件一项（文件内容为数据条目） */
    @SuppressWarnings("unchecked")
    public void fileArchive(ArchiveInfo info, OutputStream out, Map<String, String> metas)
            throws IOException, ConvertException {
        // info.getTemp() supplies the single source file, followed by the metadata.
        Packet packet = packet(Const.Target.OFD, List.of(info.getTemp()), metas);
        packet.item("archive", "unzipFile", info.isUnzipFile(), "parseAttachDir", info.isParseAttachDir(),
                "cover", info.getGroupCover(), "forms", info.getGroupForms());
        Group<Integer, String, Object> group = info.getGroupAttachment();
        if (group != null) {
            // The group's value is cast to a list of Attachment without checking. Every attachment
            // shares the group's page ID and column, and its file is opened as a stream; for
            // example, a group with key 3 and two attachments produces two items that both carry
            // pageID 3.
            for (Attachment a : (List<Attachment>) group.type()) {
                packet.item("archiveAttachment", "pageID", group.key(), "column", group.value(),
                        "customs", a.getCustoms(), "data", FileUtils.openInputStream(a.getFile()));
            }
        }
        convert(packet, out);
    }

    // ---------- 查询（结果为序列化对象） ----------

    public int getPageCount(File srcFile) throws IOException, ConvertException, ClassNotFoundException {
        // The deserialized Integer is unboxed to int on return.
        return query(command(packet(Const.Target.OFD, srcFile), "getPageCount"));
    }

    public Map<String, Integer> getOfdFileInfo(File srcFile)
            throws IOException, ConvertException, ClassNotFoundException {
        return getOfdFileInfo(srcFile, null);
    }

    public Map<String, Integer> getOfdFileInfo(File srcFile, Const.FileInfoType fileInfoType)
            throws IOException, ConvertException, ClassNotFoundException {
        Packet packet = packet(Const.Target.OFD, srcFile);
        // With a type, its value is the command's only argument; without one, the command has no
        // arguments.
        if (fileInfoType != null) packet.command("getFileInfo", fileInfoType.value());
        else packet.command("getFileInfo");
        return query(packet);
    }

    public List<Map<String, String>> getMetaData(File srcFile)
            throws IOException, ConvertException, ClassNotFoundException {
        // The result is the deserialized list exactly as produced.
        return query(command(packet(Const.Target.OFD, srcFile), "getMetaData"));
    }

    public Map<String, String> getExpand(File srcFile) throws IOException, ConvertException, ClassNotFoundException {
        return query(command(packet(Const.Target.OFD, srcFile), "getExpand"));
    }

    public Map<String, String> checkFile(File srcFile) throws IOException, ConvertException, ClassNotFoundException {
        return query(command(packet(Const.Target.OFD, srcFile), "checkFile"));
    }

    public boolean checkSignature(File srcFile, String id)
            throws IOException, ConvertException, ClassNotFoundException {
        // The id is the command's only argument; checkSeal below follows the same pattern.
        return query(command(packet(Const.Target.OFD, srcFile), "checkSignature", id));
    }

    public boolean checkSeal(File srcFile, String id) throws IOException, ConvertException, ClassNotFoundException {
        return query(command(packet(Const.Target.OFD, srcFile), "checkSeal", id));
    }

    public Map<String, Object> getSignature(File srcFile) throws IOException, ConvertException, ClassNotFoundException {
        return query(command(packet(Const.Target.OFD, srcFile), "getSignature"));
    }

    public Map<String, Object> getSeal(File srcFile) throws IOException, ConvertException, ClassNotFoundException {
        return query(command(packet(Const.Target.OFD, srcFile), "getSeal"));
    }

    public Map<Integer, String> getFileText(File srcFile) throws IOException, ConvertException, ClassNotFoundException {
        // Text queries use the TEXT pack type and target rather than OFD.
        Packet packet = packet(Const.PackType.TEXT, Const.Target.TEXT, List.of(srcFile), 0, 0, 0, null);
        return query(command(packet, "getFileText"));
    }

    public Map<Integer, String> getOcrText(File srcFile) throws IOException, ConvertException, ClassNotFoundException {
        Packet packet = packet(Const.PackType.TEXT, Const.Target.TEXT, List.of(srcFile), 0, 0, 0, null);
        // Same packet as getFileText, apart from the command name and its "true" argument.
        return query(command(packet, "getOcrText", "true"));
    }

    /** index：页索引（从 0 起）；结果为 页索引 -> "宽x高" */
    public Map<Integer, String> getFilePageSize(File srcFile, int[] index)
            throws IOException, ConvertException, ClassNotFoundException {
        // The int indices are converted to strings for the command; for example, {0, 2} becomes
        // the arguments "0" and "2".
        String[] pages = Arrays.stream(index).mapToObj(String::valueOf).toArray(String[]::new);
        return query(command(packet(Const.Target.OFD, srcFile), "getFilePageSize", pages));
    }
}
