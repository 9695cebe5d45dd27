package com.yh.scofd.agent;

import com.yh.scofd.agent.wrapper.Const;
import com.yh.scofd.agent.wrapper.PackException;
import com.yh.scofd.agent.wrapper.Packet;
import com.yh.scofd.agent.wrapper.io.AutoDeleteFileInputStream;
import com.yh.scofd.agent.wrapper.model.ArchiveStamp;
import com.yh.scofd.agent.wrapper.model.CA;
import com.yh.scofd.agent.wrapper.model.Cipher;
import com.yh.scofd.agent.wrapper.model.Common;
import com.yh.scofd.agent.wrapper.model.Group;
import com.yh.scofd.agent.wrapper.model.ImageInfo;
import com.yh.scofd.agent.wrapper.model.MarkPosition;
import com.yh.scofd.agent.wrapper.model.Pair;
import com.yh.scofd.agent.wrapper.model.SealInfo;
import com.yh.scofd.agent.wrapper.model.TempInfoByte;
import com.yh.scofd.agent.wrapper.model.Template;
import com.yh.scofd.agent.wrapper.model.TextInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.DeferredFileOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p><b>Notice!</b> {@code 当前类为字节方式操作类。}</p>
 */
public class ByteAgent implements Closeable {

    /**
     * Every operation below follows one pattern. It builds a Packet with a pack type and target,
     * adds commands and source files, converts through convertAgent, and closes the packet in
     * finally. The packet is closed again on the success path because store already closed it; the
     * finally covers failures before store is reached.
     */
    public ByteAgent(ConvertAgent convertAgent){
        this.convertAgent = convertAgent;
    }

    private static Logger log = LoggerFactory.getLogger(ConvertAgent.class);

    /**
     * One fixed pool per agent, sized by YhConfig.nThreads when the agent is created. It lives
     * until close().
     */
    protected ExecutorService executor = Executors.newFixedThreadPool(YhConfig.nThreads);

    private ConvertAgent convertAgent;
    /**
     * Defaults when no setter is called: single layer, dpi 0, not multiple, priority 0, outline
     * level 4. These reach a packet only through convert(Packet, OutputStream).
     */
    private boolean doubleLayer = false;
    private float doubleLayerDpi;
    private boolean multiple = false;
    private String methodName;
    private String filePath;
    private String token;
    private int priorityLevel = 0;
    private int outLineLevel = 4;

    @Override
    public void close() throws IOException {
        // shutdownNow interrupts running tasks and drops queued ones. A pool cannot be restarted,
        // so the executor is unusable after close.
        executor.shutdownNow();
    }

    public void setDoubleLayer(boolean state) {
        this.doubleLayer = state;
    }

    /**
     * The value is stored as given, with no range check. It stays 0 until set and reaches packets
     * only through convert(Packet, OutputStream).
     */
    public void setDoubleLayerDPI(float dpi) {
        this.doubleLayerDpi = dpi;

    }

    public void setMultiple(boolean state) {
        this.multiple = state;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setOutLineLevel(int outLineLevel) {
        this.outLineLevel = outLineLevel;
    }

    public void setPriorityLevel(int priorityLevel) {
        this.priorityLevel = priorityLevel;
    }

    /**
     * A key known to Const.Meta becomes its own metadata entry. Any other key is kept as one
     * CUSTOM_DATA entry of the form key=value: if "dept" is not a Const.Meta name, {"dept": "A1"}
     * yields CUSTOM_DATA "dept=A1". A null or empty map adds nothing.
     */
    protected void metadata(Packet packet, Map<String, String> metas) {
        if (null == metas || metas.isEmpty()) return;
        for (Map.Entry<String, String> entry : metas.entrySet()) {
            Const.Meta name = Const.Meta.of(entry.getKey());
            if (name != null) {
                packet.metadata(name, entry.getValue());
            } else {
                packet.metadata(Const.Meta.CUSTOM_DATA,
                        entry.getKey() + "=" + entry.getValue());
            }
        }
    }

    /**
     * Packs the packet into a stream that can be sent. The packet is closed here whether packing
     * succeeds or fails, so it must be completely filled before this call. The returned stream is
     * the caller's to close.
     */
    public static InputStream store(Packet packet) throws IOException {
        // Up to 5242880 bytes (5 × 1024 × 1024) stay in memory. The first byte beyond that moves
        // the data into a temp file "Agent-….packet" in the system temp directory. A packet of
        // exactly 5242880 bytes never reaches disk; one of 5242881 bytes does.
        DeferredFileOutputStream dfos = new DeferredFileOutputStream(
                5242880,
                "Agent-", ".packet",
                FileUtils.getTempDirectory());
        // Set only after pack returns, so the finally block can tell a failed pack from a complete
        // one.
        boolean packed = false;
        try {
            packet.pack(dfos);
            packed = true;
        } finally {
            IOUtils.closeQuietly(packet);
            // Closing dfos releases the temp file handle before the file is reopened below or
            // deleted. If packing failed while the data was still in memory, getFile() is null and
            // deleteQuietly ignores it.
            IOUtils.closeQuietly(dfos);
            // 打包失败时删除已落盘的临时文件
            if (!packed) FileUtils.deleteQuietly(dfos.getFile());
        }
        // On success nothing is deleted here. A file-backed result goes to the caller inside
        // AutoDeleteFileInputStream; an in-memory one is wrapped directly.
        return dfos.isInMemory() ?
                new ByteArrayInputStream(dfos.getData()) :
                new AutoDeleteFileInputStream(dfos.getFile());
    }

    /**
     * Every command reply is read through this stream. Only classes whose package is exactly
     * java.lang or java.util are resolved, plus arrays of those or of primitives. Any other class
     * ends the read with InvalidClassException. The package is everything before the last dot, so
     * java.util.HashMap passes while java.util.concurrent.ConcurrentHashMap is refused.
     */
    private static ObjectInputStream resultStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                // An array descriptor carries one '[' per dimension. Stripping them all lets "[[I"
                // be judged by its element type alone.
                boolean array = name.startsWith("[");
                while (name.startsWith("[")) {
                    name = name.substring(1);
                }
                // After stripping, a single letter is a primitive element type and needs no
                // package check. For example, "[B" is the byte[] held in the double-layer result
                // map.
                if (array && name.length() == 1) {
                    return super.resolveClass(desc);
                }
                // An object array is written as "[Lpkg.Name;". Dropping the L and the semicolon
                // turns "[Ljava.lang.String;" into "java.lang.String". The L is removed only for
                // arrays, so a plain class whose simple name starts with L keeps its name.
                if (array && name.startsWith("L") && name.endsWith(";")) {
                    name = name.substring(1, name.length() - 1);
                }
                int dot = name.lastIndexOf('.');
                // A name with no dot, or with its only dot at position 0, gets an empty package
                // and is refused.
                String pkg = dot > 0 ? name.substring(0, dot) : "";
                if (!"java.lang".equals(pkg) && !"java.util".equals(pkg)) {
                    throw new InvalidClassException(desc.getName(), "Unexpected result type");
                }
                // The original descriptor is resolved, not the stripped name, so an array still
                // comes back as an array class.
                return super.resolveClass(desc);
            }

            // Dynamic proxies are always refused, whatever interfaces they list.
            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("Unexpected result type");
            }
        };
    }

    /**
     * 异步提交包裹
     *
     * @param packet 包裹文件存储
     * @return 返回任务编号
     * @throws IOException 异常
     */
    public String submit(Packet packet) throws
            IOException {
        // store closes the packet first. The resulting stream is passed on and not closed here.
        return this.submit(store(packet));
    }

    /**
     * 异步提交包裹
     *
     * @param packet 包裹文件存储
     * @return 返回任务编号
     * @throws IOException 异常
     */
    public String submit(InputStream packet) throws IOException {
        // Sends with no token and raise set to false.
        return this.submit(packet, null, false);
    }

    /**
     * 异步提交包裹
     *
     * @param packet 包裹文件存储
     * @param raise  异步转换模式
     * @return 返回任务编号
     * @throws IOException 异常
     */
    public String submit(InputStream packet, String token, boolean raise) throws IOException {
        return convertAgent.submit(packet, token, raise);
    }

    /**
     * 【追加】【字节方式】添加单独的文件到包裹中。
     *
     * @param packet   工作包
     * @param bytesFile 封装实体
     * @throws PackException 异常
     * @throws IOException   异常
     */
    protected void append(Packet packet, BytesFile bytesFile, float w, float h, int dpi) throws PackException, IOException {
        // Adds one source file under the fixed name "name". A null or blank extension throws
        // PackException before anything is added. Size wins over resolution: when w > 0 or h > 0
        // the dpi is ignored. A dpi is sent only when both sizes are zero or negative. With all
        // three not positive, the file goes in with no size or resolution.
        String ext = bytesFile.getSrcExt();
        if (ext == null || ext.trim().length() == 0) {
            throw new PackException("Not found ext : " + ext);
        } else {
            // Any non-positive value counts as unset. That is why the -1 width passed by the
            // dpi-based officeToImage still reaches the dpi branch.
            if (w > 0 || h > 0) {
                packet.file(new Common("name", ext, w, h, bytesFile.getSrcFileBytes()));
            } else if (dpi > 0) {
                packet.file(new Common("name", ext, dpi, bytesFile.getSrcFileBytes()));
            } else {
                packet.file(new Common("name", ext, bytesFile.getSrcFileBytes()));
            }
        }
    }

    /**
     * 【追加】【字节方式】添加单独的文件到包裹中。
     *
     * @param packet   工作包
     * @param bytesFile 封装实体
     * @throws PackException 异常
     * @throws IOException   异常
     */
    protected void append(Packet packet, BytesFile bytesFile, List<String> attachmentNameList) throws PackException, IOException {
        // Used by removeAttachment. The attachment names travel inside the file entry, not as a
        // command argument.
        String ext = bytesFile.getSrcExt();
        if (ext == null || ext.trim().length() == 0) {
            throw new PackException("Not found ext : " + ext);
        } else {
            packet.file(new Common("name", ext, bytesFile.getSrcFileBytes(), attachmentNameList));
        }
    }

    /**
     * 【追加】【字节方式】添加临时信息文件到包裹中。
     *
     * @param packet        工作包
     * @param tempInfoByte 封装实体(mm/像素)
     * @throws PackException 异常
     */
    protected void append(Packet packet, TempInfoByte tempInfoByte) throws PackException {
        // Unlike the w/h/dpi form, width, height and dpi may all be sent together. Each one is set
        // only when positive, and the mm flag says whether width and height are millimetres or
        // pixels. With none of them positive, the mm flag is dropped as well and the file is added
        // plain.
        BytesFile bytesFile = tempInfoByte.getBytesFile();
        String ext = bytesFile.getSrcExt();
        if (ext == null || ext.trim().length() == 0) {
            throw new PackException("Not found ext : " + ext);
        } else {
            if (tempInfoByte.getWidth() > 0 || tempInfoByte.getHeight() > 0 || tempInfoByte.getDpi() > 0) {
                // Only the unit goes into the constructor. The sizes are set one by one below, so
                // zero or negative values are never set.
                Common common = new Common("name", ext, tempInfoByte.isMmUnit(), bytesFile.getSrcFileBytes());
                if (tempInfoByte.getDpi() > 0) {
                    common.setDpi(tempInfoByte.getDpi());
                }
                if (tempInfoByte.getWidth() > 0) {
                    common.setWidth(tempInfoByte.getWidth());
                }
                if (tempInfoByte.getHeight() > 0) {
                    common.setHeight(tempInfoByte.getHeight());
                }
                packet.file(common);
            } else {
                packet.file(new Common("name", ext, bytesFile.getSrcFileBytes()));
            }
        }
    }

    /**
     * 【追加】【字节方式】添加带压缩比的文件到包裹中。
     *
     * @param packet   工作包
     * @param bytesFile 封装实体
     * @throws PackException 异常
     * @throws IOException   异常
     */
    protected void append(Packet packet, BytesFile bytesFile, float compressionRatio) throws PackException, IOException {
        // The ratio is forwarded as given, with no range check here. Only compression(BytesFile,
        // OutputStream, float) uses this form.
        String ext = bytesFile.getSrcExt();
        if (ext == null || ext.trim().length() == 0) {
            throw new PackException("Not found ext : " + ext);
        } else {
            packet.file(new Common("name", ext, bytesFile.getSrcFileBytes(), compressionRatio));
        }
    }

    /**
     * 【字节方式】提交方法
     *
     * @param packet 包裹文件存储
     * @param result 转换结果存储
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void convert(Packet packet, OutputStream result) throws IOException, ConvertException {
        // Copies this agent's current settings and log info onto the packet, then packs and
        // converts it. Only this overload does so. convert(Packet, OutputStream, String, boolean)
        // sends the packet with whatever settings it already carries.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Index 0 is getStackTrace itself and index 1 is this method, so index 2 is the caller of
        // convert. This assumes the JVM keeps every frame. officeToOFD(srcFile, out) forwards to
        // the three-argument officeToOFD, which makes the call, so the name logged is
        // "officeToOFD". All double-layer methods log "imagesToDoubleLayerFile".
        StackTraceElement element = stack[2];
        // methodName is an instance field and is rewritten by every call to this method on this
        // agent.
        methodName = element.getMethodName();
        // Setter values apply to every packet converted after they change, not only to the next
        // one.
        packet.setDoubleLayer(doubleLayer);
        packet.setDoubleLayerDPI(doubleLayerDpi);
        packet.setMultiple(multiple);
        packet.setPriorityLevel(priorityLevel);
        packet.setOutLineLevel(outLineLevel);

        packet.setLogInfo(filePath, token, methodName);
        convert(store(packet), result);
    }

    /**
     * Token and raise are passed through. The agent's double-layer, multiple, priority, outline
     * and log settings are not applied on this path.
     */
    public void convert(Packet packet, OutputStream result, String token, boolean raise) throws IOException
            , ConvertException {
        convert(store(packet), result, token, raise);
    }

    /**
     * 【字节方式】提交方法
     *
     * @param packet 包裹文件存储
     * @param result 转换结果存储
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void convert(InputStream packet, OutputStream result) throws ConvertException, IOException {
        // Sends with no token and raise set to false. The stream is not closed here.
        convert(packet, result, null, false);
    }

    /**
     * 【字节方式】提交方法
     *
     * @param packet 包裹文件存储
     * @param result 转换结果存储
     * @param raise  转换方式
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void convert(InputStream packet, OutputStream result, String token,
                        boolean raise) throws ConvertException, IOException {
        convertAgent.convert(packet, result, token, raise);
    }

    /**
     * 异步非阻塞提交转换方式。
     *
     * @param packet   待转换包裹
     * @param callback 结果回调
     * @throws IOException IO异常
     */
    public void convertNoWait(final Packet packet, final ConvertCallback callback) throws IOException {
        // Same as the four-argument form, with no token and raise set to false.
        convertNoWait(packet, callback, null, false);
    }

    /**
     * 异步非阻塞提交转换方式。
     *
     * @param packet   待转换包裹
     * @param callback 结果回调
     * @throws IOException IO异常
     */
    public void convertNoWait(final InputStream packet, final ConvertCallback callback) throws IOException {
        convertNoWait(packet, callback, null, false);
    }


    /**
     * 异步非阻塞提交转换方式。
     *
     * @param packet   待转换包裹
     * @param callback 结果回调
     * @throws IOException IO异常
     */
    public void convertNoWait(final Packet packet, final ConvertCallback callback, final String token,
                              final boolean raise) throws IOException {
        // Packing runs on the calling thread before the asynchronous hand-off. A TransferCallback
        // is told when packing starts and ends. If store throws, onPackEnd is never called and the
        // exception goes to the caller, not the callback.
        final boolean isTransferCallback = callback instanceof TransferCallback;
        if (isTransferCallback) {
            ((TransferCallback) callback).onPackStart();
        }
        // store closes the packet, so it cannot be reused after this call, even if the send fails.
        InputStream src = store(packet);
        if (isTransferCallback) {
            ((TransferCallback) callback).onPackEnd();
        }
        convertNoWait(src, callback, token, raise);
    }

    /**
     * 异步非阻塞提交转换方式。
     *
     * @param packet   待转换包裹
     * @param callback 结果回调
     * @throws IOException IO异常
     */
    public void convertNoWait(final InputStream packet, final ConvertCallback callback,
                              final String token,
                              final boolean raise) throws IOException {
        convertAgent.convertNoWait(packet, callback, token, raise);
    }


    /**
     * 【字节方式】文档文件转换到OFD
     *
     * @param srcFile 数据源文件
     * @param out     输出路径
     * @throws IOException      异常
     * @throws ConvertException 异常
     * @throws PackException    异常
     */
    public void officeToOFD(BytesFile srcFile, OutputStream out) throws IOException,
            ConvertException, PackException {
        officeToOFD(srcFile, out, null);
    }

    /**
     * 【字节方式】文档数据源转成OFD文件。
     *
     * @param bytesFile 数据源文件
     * @param out       输出流
     * @throws IOException      异常
     * @throws ConvertException 异常
     * @throws PackException    异常
     */
    public void officeToOFD(BytesFile bytesFile, OutputStream out, Map<String, String> metas)
            throws IOException, ConvertException, PackException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            append(packet, bytesFile, 0, 0, 0);
            metadata(packet, metas);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】文档数据源转成PDF文件。
     *
     * @param bytesFile 数据源文件
     * @param out       输出流
     * @param metas     元数据
     * @throws IOException      异常
     * @throws ConvertException 异常
     * @throws PackException    异常
     */
    public void officeToPDF(BytesFile bytesFile, OutputStream out, Map<String, String> metas)
            throws IOException, ConvertException, PackException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.PDF);
        try {
            append(packet, bytesFile, 0, 0, 0);
            metadata(packet, metas);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】文档数据源转成PDF文件。
     *
     * @param bytesFile 数据源文件
     * @param out       输出流
     * @throws ConvertException 异常
     * @throws IOException      异常
     * @throws PackException    异常
     */
    public void officeToPDF(BytesFile bytesFile, OutputStream out) throws ConvertException,
            IOException, PackException {
        officeToPDF(bytesFile, out, null);
    }

    /**
     * 【字节方式】多个文档数据源转成一个PDF文件。
     *
     * @param bytesFiles 多个数据源文件
     * @param out        输出流
     * @throws IOException      异常
     * @throws ConvertException 异常
     * @throws PackException    异常
     */
    public void officesToPDF(List<BytesFile> bytesFiles, OutputStream out, Map<String, String> metas)
            throws IOException, ConvertException, PackException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.PDF);
        try {
            for (BytesFile f : bytesFiles) {
                append(packet, f, 0, 0, 0);
            }
            metadata(packet, metas);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】多个文档数据源转成一个PDF文件。
     *
     * @param bytesFiles 多个数据源文件
     * @param out        输出流
     * @throws ConvertException 异常
     * @throws IOException      异常
     * @throws PackException    异常
     */
    public void officesToPDF(List<BytesFile> bytesFiles, OutputStream out) throws ConvertException,
            IOException, PackException {
        officesToPDF(bytesFiles, out, null);
    }

    /**
     * 【字节方式】多个文档数据源转成一个OFD文件。
     *
     * @param bytesFiles 数据源文件
     * @param out        输出流
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void officesToOFD(List<BytesFile> bytesFiles, OutputStream out) throws PackException,
            IOException, ConvertException {
        officesToOFD(bytesFiles, out, null);
    }

    /**
     * 【字节方式】多个文档数据源转成一个OFD文件。
     *
     * @param bytesFiles 数据源文件
     * @param out        输出流
     * @param metas      元数据
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void officesToOFD(List<BytesFile> bytesFiles, OutputStream out,
                             Map<String, String> metas) throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            for (BytesFile f : bytesFiles) {
                append(packet, f, 0, 0, 0);
            }
            metadata(packet, metas);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * @param bytesFiles 数据源文件
     * @param out        输出流
     * @param metas      元数据
     * @param attachs    附件列表
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void officesToOFD(List<BytesFile> bytesFiles, OutputStream out, Map<String, String> metas,
                             Group<String, String, byte[]>... attachs) throws PackException,
            IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            for (BytesFile f : bytesFiles) {
                append(packet, f, 0, 0, 0);
            }
            // attachs is null only when a caller passes null explicitly. An omitted varargs
            // argument arrives as an empty array.
            if (null != attachs) {
                for (Group<String, String, byte[]> param : attachs) {
                    // Each group's key and value name the attachment, and type() supplies its
                    // bytes. The stream is handed to the packet and not closed here.
                    packet.attach(param.key(), param.value(),
                            new ByteArrayInputStream(param.type()));
                }
            }
            metadata(packet, metas);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】图片转生成OFD文件。
     *
     * @param bytesFiles 数据源文件
     * @param out        输出流
     * @param metas      元数据
     * @param pgWidth    尺寸 (mm)
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void imagesToOFD(List<BytesFile> bytesFiles, OutputStream out,
                            Map<String, String> metas, float pgWidth) throws PackException, IOException, ConvertException {
        // Every image gets the same page width pgWidth. A width of 0 or less adds the images with
        // no size.
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            for (BytesFile f : bytesFiles) {
                append(packet, f, pgWidth, 0.0f, 0);
            }
            metadata(packet, metas);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】图片转生成OFD文件。
     *
     * @param bytesFiles 数据源文件
     * @param out        输出流
     * @param pgWidth    尺寸 (mm)
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void imagesToOFD(List<BytesFile> bytesFiles, OutputStream out, float pgWidth)
            throws PackException, IOException, ConvertException {
        // A float literal and an int literal select different overloads. imagesToOFD(files, out,
        // 210f) sets a page width; imagesToOFD(files, out, 210) sets a dpi.
        imagesToOFD(bytesFiles, out, null, pgWidth);
    }

    /**
     * 【字节方式】图片集合生成OFD文件。
     *
     * @param bytesFiles 数据源文件
     * @param dstFile    目标文件
     * @param metas      元数据
     * @param dpi        显示分辨率
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void imagesToOFD(List<BytesFile> bytesFiles, OutputStream dstFile,
                            Map<String, String> metas, int dpi) throws PackException, IOException,
            ConvertException {
        // Every image gets the same dpi. A dpi of 0 or less adds the images with no resolution.
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            for (BytesFile f : bytesFiles) {
                append(packet, f, 0.0f, 0.0f, dpi);
            }
            metadata(packet, metas);
            convert(packet, dstFile);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】图片集合生成OFD文件。
     *
     * @param bytesFiles 数据源文件
     * @param out        输出流
     * @param dpi        显示分辨率
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void imagesToOFD(List<BytesFile> bytesFiles, OutputStream out, int dpi)
            throws PackException, IOException, ConvertException {
        imagesToOFD(bytesFiles, out, null, dpi);
    }

    /**
     * 【字节方式】图片集合生成OFD文件。
     *
     * @param srcFiles 数据源文件 (mm/像素)
     * @param dstFile  目标文件
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void imagesToOFD(List<TempInfoByte> srcFiles, OutputStream dstFile)
            throws PackException, IOException, ConvertException {
        imagesToOFD(srcFiles, dstFile, null);
    }

    /**
     * 【字节方式】图片集合生成OFD文件。
     *
     * @param srcFiles 数据源文件 (mm/像素)
     * @param dstFile  目标文件
     * @param metas    元数据
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void imagesToOFD(List<TempInfoByte> srcFiles, OutputStream dstFile,
                            Map<String, String> metas) throws PackException, IOException,
            ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            for (TempInfoByte tempInfo : srcFiles) {
                append(packet, tempInfo);
            }
            metadata(packet, metas);
            convert(packet, dstFile);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】图片集合转生成双层OFD文件。
     *
     * @param srcFiles 数据源文件
     * @param out      输出源
     * @param metas    元数据
     * @param attachs  附件列表
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void imagesToDoubleLayerOFD(List<BytesFile> srcFiles, OutputStream out,
                                       Map<String, String> metas, Group<String, String, File>... attachs)
            throws PackException, IOException, ConvertException {
        imagesToDoubleLayerFile(srcFiles, 0, out, Const.Target.OFD, null, metas, attachs);
    }

    /**
     * 【字节方式】图片集合转生成双层OFD文件。
     *
     * @param srcFiles     数据源文件
     * @param out          输出源
     * @param metas        元数据
     * @param archiveStamp 归档印章
     * @param attachs      附件列表
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void imagesToDoubleLayerOFD(List<BytesFile> srcFiles, OutputStream out,
                                       Map<String, String> metas, ArchiveStamp archiveStamp,
                                       Group<String, String, File>... attachs) throws PackException, IOException, ConvertException {
        imagesToDoubleLayerFile(srcFiles, 0, out, Const.Target.OFD, archiveStamp, metas, attachs);
    }

    /**
     * 【字节方式】图片集合转生成双层PDF文件。
     *
     * @param srcFiles 图片源文件
     * @param out      输出源
     * @param metas    元数据
     * @param attachs  附件列表
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void imagesToDoubleLayerPDF(List<BytesFile> srcFiles, OutputStream out,
                                       Map<String, String> metas, Group<String, String, File>... attachs)
            throws PackException, IOException, ConvertException {
        imagesToDoubleLayerFile(srcFiles, 0, out, Const.Target.PDF, null, metas, attachs);
    }

    /**
     * 【字节方式】图片集合转生成双层OFD文件。
     *
     * @param srcFiles 图片源文件
     * @param dpi      显示分辨率
     * @param out      输出源
     * @param metas    元数据
     * @param attachs  附件列表
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void imagesToDoubleLayerOFD(List<BytesFile> srcFiles, OutputStream out, int dpi,
                                       Map<String, String> metas, Group<String, String, File>... attachs)
            throws PackException, IOException, ConvertException {
        imagesToDoubleLayerFile(srcFiles, dpi, out, Const.Target.OFD, null, metas, attachs);
    }

    private void imagesToDoubleLayerFile(List<BytesFile> srcFiles, int dpi, OutputStream out,
                                         Const.Target target,
                                         ArchiveStamp archiveStamp, Map<String, String> metas,
                                         Group<String, String, File>... attachs) throws PackException, IOException, ConvertException {
        // Pack type and target are always DOUBLE_OFD. The requested output format travels
        // separately through setSavaType, so OFD and PDF output share this path.
        Packet packet = new Packet(Const.PackType.DOUBLE_OFD, Const.Target.DOUBLE_OFD);
        try {
            for (BytesFile f : srcFiles) {
                append(packet, f, 0, 0, dpi);
            }
            if (null != attachs) {
                for (Group<String, String, File> param : attachs) {
                    // Each attachment file is opened here and its stream handed to the packet. A
                    // missing file throws FileNotFoundException before conversion, and the packet
                    // is still closed in finally.
                    packet.attach(param.key(), param.value(),
                            new FileInputStream(param.type()));
                }
            }
            // archiveStamp may be null. Every overload without a stamp passes null.
            packet.archiveStamp(archiveStamp);
            packet.setSavaType(target);
            metadata(packet, metas);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】图片集合转生成双层OFD文件，同时获取识别得到的文字
     *
     * @param srcFiles 图片源文件
     * @param out      输出源
     * @param dpi      显示分辨率
     * @param metas    元数据
     * @param attachs  附件列表
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public Map<Integer, String> imagesToDoubleLayerOFDAndGetText(List<BytesFile> srcFiles,
                                                                 OutputStream out, int dpi, Map<String, String> metas,
                                                                 Group<String, String, File>... attachs)
            throws PackException, IOException, ConvertException, ClassNotFoundException {
        // The reply is read as a serialized Map<String, byte[]>. Its "ofd" entry holds the
        // document bytes, and its "text" entry holds a second serialized Map<Integer, String>. The
        // whole reply is buffered in memory before any of it is read.
        Packet packet = new Packet(Const.PackType.DOUBLE_OFD, Const.Target.DOUBLE_OFD);
        packet.setGroupText(true);
        try {
            for (BytesFile f : srcFiles) {
                append(packet, f, 0, 0, dpi);
            }
            if (null != attachs) {
                for (Group<String, String, File> param : attachs) {
                    packet.attach(param.key(), param.value(),
                            new FileInputStream(param.type()));
                }
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The output format is fixed to OFD here, and no archive stamp is set on this path.
            packet.setSavaType(Const.Target.OFD);
            metadata(packet, metas);
            convert(packet, baos);
            ByteArrayInputStream ofdSwapStream = new ByteArrayInputStream(baos.toByteArray());
            ObjectInputStream ois = resultStream(ofdSwapStream);
            // Both layers go through resultStream, so only java.lang and java.util types and
            // primitive arrays can appear. The generic types are not checked beyond Map.
            Map<String, byte[]> resultMap = (Map<String, byte[]>) ois.readObject();
            byte[] ofdFileResult = resultMap.get("ofd");
            byte[] textBytes = resultMap.get("text");
            // If the reply has no "text" entry, textBytes is null and this line throws
            // NullPointerException before anything is written to out.
            ByteArrayInputStream textSwapStream = new ByteArrayInputStream(textBytes);
            ObjectInputStream textOis = resultStream(textSwapStream);
            Map<Integer, String> textMap = (Map<Integer, String>) textOis.readObject();
            // out receives the OFD only after both layers have been decoded, so a decoding failure
            // leaves out untouched. A missing "ofd" entry fails here with NullPointerException.
            IOUtils.copy(new ByteArrayInputStream(ofdFileResult), out);
            IOUtils.closeQuietly(ofdSwapStream);
            IOUtils.closeQuietly(textSwapStream);
            // These closes run only on success. All four streams read from byte arrays.
            IOUtils.closeQuietly(ois);
            IOUtils.closeQuietly(textOis);
            return textMap;
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】图片集合转生成双层OFD文件，同时获取识别得到的文字
     *
     * @param srcFiles 图片源文件
     * @param out      输出源
     * @param metas    元数据
     * @param attachs  附件列表
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public Map<Integer, String> imagesToDoubleLayerOFDAndGetText(List<BytesFile> srcFiles,
                                                                 OutputStream out, Map<String, String> metas,
                                                                 Group<String, String, File>... attachs)
            throws PackException, IOException, ConvertException, ClassNotFoundException {
        return imagesToDoubleLayerOFDAndGetText(srcFiles, out, 0, metas, attachs);
    }

    /**
     * 【字节方式】OFD转PDF
     *
     * @param bytesFile 数据源文件
     * @param out       输出路径
     * @throws IOException      异常
     * @throws ConvertException 异常
     * @throws PackException    异常
     */
    public void OFDToPDF(BytesFile bytesFile, OutputStream out)
            throws PackException, IOException, ConvertException {
        OFDToPDF(bytesFile, out, null);
    }

    /**
     * 【字节方式】OFD转PDF
     *
     * @param bytesFile 数据源文件
     * @param out       输出路径
     * @throws IOException      异常
     * @throws ConvertException 异常
     * @throws PackException    异常
     */
    public void OFDToPDF(BytesFile bytesFile, OutputStream out, Map<String, String> metas)
            throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.PDF);
        try {
            append(packet, bytesFile, 0, 0, 0);
            metadata(packet, metas);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】多个OFD转一个PDF
     *
     * @param bytesFiles 数据源文件
     * @param out        输出路径
     * @throws IOException      异常
     * @throws ConvertException 异常
     * @throws PackException    异常
     */
    public void OFDToPDF(List<BytesFile> bytesFiles, OutputStream out, Map<String, String> metas)
            throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.PDF);
        try {
            for (BytesFile f : bytesFiles) {
                append(packet, f, 0, 0, 0);
            }
            metadata(packet, metas);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】多个OFD转一个PDF
     *
     * @param bytesFiles 数据源文件
     * @param out        输出路径
     * @throws IOException      异常
     * @throws ConvertException 异常
     * @throws PackException    异常
     */
    public void OFDToPDF(List<BytesFile> bytesFiles, OutputStream out)
            throws PackException, IOException, ConvertException {
        OFDToPDF(bytesFiles, out, null);
    }

    /**
     * 【字节方式】HTML数据源转成OFD文件。
     *
     * @param bytesFile 数据源文件
     * @throws IOException      异常
     * @throws ConvertException 异常
     * @throws PackException    异常
     */
    public void htmlFileToOFD(BytesFile bytesFile, OutputStream out) throws ConvertException,
            IOException, PackException {
        Packet packet = new Packet(Const.PackType.HTML, Const.Target.OFD);
        try {
            // Without a size argument, the page is laid out at 1024 × 768. Because w > 0, no dpi
            // could apply.
            append(packet, bytesFile, 1024f, 768f, 0);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】HTML数据源转成OFD文件。
     *
     * @param bytesFile 数据源文件
     * @param out       输出流
     * @param w         宽度(像素)
     * @param h         高度(像素)
     * @throws IOException      异常
     * @throws ConvertException 异常
     * @throws PackException    异常
     */
    public void htmlFileToOFD(BytesFile bytesFile, OutputStream out, float w, float h)
            throws ConvertException, IOException, PackException {
        Packet packet = new Packet(Const.PackType.HTML, Const.Target.OFD);
        try {
            append(packet, bytesFile, w, h, 0);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】多个HTML数据源转成一个OFD文件。
     *
     * @param bytesFiles 多个数据源文件
     * @throws IOException      异常
     * @throws ConvertException 异常
     * @throws PackException    异常
     */
    public void htmlFilesToOFD(List<BytesFile> bytesFiles, OutputStream out) throws ConvertException,
            IOException, PackException {
        // No default size here. Each file goes in with w and h at 0, unlike the single-file
        // htmlFileToOFD, which uses 1024 × 768. No metadata is sent.
        Packet packet = new Packet(Const.PackType.HTML, Const.Target.OFD);
        try {
            for (BytesFile f : bytesFiles) {
                append(packet, f, 0, 0, 0);
            }
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】HTML数据源转成PDF文件。
     *
     * @param bytesFile 数据源文件
     * @throws IOException      异常
     * @throws ConvertException 异常
     * @throws PackException    异常
     */
    public void htmlFileToPDF(BytesFile bytesFile, OutputStream out) throws ConvertException,
            IOException, PackException {
        Packet packet = new Packet(Const.PackType.HTML, Const.Target.PDF);
        try {
            append(packet, bytesFile, 0, 0, 0);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】多个HTML数据源转成一个PDF文件。
     *
     * @param bytesFiles 多个数据源文件
     * @throws IOException      异常
     * @throws ConvertException 异常
     * @throws PackException    异常
     */
    public void htmlFilesToPDF(List<BytesFile> bytesFiles, OutputStream out) throws ConvertException,
            IOException, PackException {
        Packet packet = new Packet(Const.PackType.HTML, Const.Target.PDF);
        try {
            for (BytesFile f : bytesFiles) {
                append(packet, f, 0, 0, 0);
            }
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】基于OFD文件，添加签章公共方法
     *
     * @param bytesFile   数据源文件
     * @param out         输出路径
     * @param provider    签章提供者
     * @param placeholder 占位标识
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void addSignature(BytesFile bytesFile, OutputStream out, String provider, String placeholder)
            throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            append(packet, bytesFile, 0, 0, 0);
            packet.signature(provider, placeholder);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】添加签名
     *
     * @param out      输出路径
     * @param bytesFile 数据源文件
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void addSignature(BytesFile bytesFile, OutputStream out, CA ca)
            throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            append(packet, bytesFile, 0, 0, 0);
            packet.signature(ca);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】添加印章公共方法。
     *
     * @param bytesFile   数据源文件
     * @param provider    印章提供者
     * @param placeholder 占位标识
     * @param sealInfo    印章信息
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void addSeal(BytesFile bytesFile, OutputStream out, String provider, String placeholder, SealInfo sealInfo)
            throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            append(packet, bytesFile, 0, 0, 0);
            packet.seal(provider, placeholder, sealInfo);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】添加印章数据的方式
     *
     * @param bytesFile 数据源文件
     * @param out       输出路径
     * @param ca        证书
     * @param esl       印章
     * @param sealInfo  印章信息
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void addSeal(BytesFile bytesFile, OutputStream out, CA ca, byte[] esl, SealInfo sealInfo)
            throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            append(packet, bytesFile, 0, 0, 0);
            // esl must be non-null, since its stream is built here before conversion.
            packet.seal(ca, new ByteArrayInputStream(esl), sealInfo);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】添加图片水印。
     *
     * @param bytesFile  数据源文件
     * @param out        输出路径
     * @param image      图片字节数组
     * @param imageType  图片类型(PNG/JPG)
     * @param mk         水印信息
     * @param printable  是否可打印
     * @param visible    是否可见
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void addImageMark(BytesFile bytesFile, OutputStream out, byte[] image, String imageType,
                             MarkPosition mk, boolean printable, boolean visible)
            throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            // image must be non-null, since ByteArrayInputStream rejects null with
            // NullPointerException.
            packet.imageMark(new ByteArrayInputStream(image), imageType, mk, printable, visible, null);
            append(packet, bytesFile, 0, 0, 0);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】公common的水印添加方式(图片)。
     *
     * @param bytesFile   数据源
     * @param out         输出路径
     * @param imageInfo   图片信息
     * @param markPosition 水印基础信息
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void addImageMark(BytesFile bytesFile, OutputStream out,
                             ImageInfo imageInfo, MarkPosition markPosition)
            throws PackException, IOException, ConvertException {
        addImageMark(bytesFile, out, imageInfo, markPosition, Const.Target.OFD);
    }

    /**
     * 【字节方式】PDF同common的水印添加方式
     *
     * @param bytesFile    数据源文件
     * @param out          输出路径
     * @param imageInfo    图片信息
     * @param markPosition 水印基础信息
     * @throws PackException    异常
     * @throws ConvertException 异常
     * @throws IOException      异常
     */
    public void addImageMarkToPDF(BytesFile bytesFile, OutputStream out,
                                  ImageInfo imageInfo, MarkPosition markPosition)
            throws PackException, IOException, ConvertException {
        addImageMark(bytesFile, out, imageInfo, markPosition, Const.Target.PDF);
    }

    /**
     * @param bytesFile    数据源文件
     * @param out          输出路径
     * @param imageInfo    图片信息
     * @param markPosition 水印基础信息
     * @param target       目标类型(OFD/PDF)
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    private void addImageMark(BytesFile bytesFile, OutputStream out,
                              ImageInfo imageInfo, MarkPosition markPosition, Const.Target target)
            throws PackException, IOException, ConvertException {
        // One path serves both OFD and PDF watermarks; only the target differs.
        Packet packet = new Packet(Const.PackType.COMMON, target);
        try {
            packet.addImageMark(imageInfo, markPosition);
            append(packet, bytesFile, 0.0f, 0.0f, 0);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】添加文字水印。
     *
     * @param bytesFile   数据源文件
     * @param out         输出路径
     * @param text        文字信息
     * @param mk          水印信息
     * @param printable   是否可打印
     * @param visible     是否可见
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void addTextMark(BytesFile bytesFile, OutputStream out, TextInfo text, MarkPosition mk,
                            boolean printable, boolean visible) throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            packet.textMark(text, mk, printable, visible);
            append(packet, bytesFile, 0.0f, 0.0f, 0);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】PDF文字水印添加
     *
     * @param bytesFile    数据源文件
     * @param out          输出路径
     * @param text         文字信息
     * @param markPosition 水印信息
     * @param printable    是否可打印
     * @param visible      是否可见
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void addTextMarkToPDF(BytesFile bytesFile, OutputStream out, TextInfo text, MarkPosition markPosition,
                                 boolean printable, boolean visible) throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.PDF);
        try {
            packet.textMark(text, markPosition, printable, visible);
            append(packet, bytesFile, 0.0f, 0.0f, 0);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】添加权限。
     *
     * @param bytesFile 数据源文件
     * @param out       输出路径
     * @param ps        权限信息
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void addPermission(BytesFile bytesFile, OutputStream out, Map<Const.Perm, Object> ps)
            throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            // Each entry becomes one permission, in the map's iteration order. A null map throws
            // NullPointerException before the file is added.
            for (Map.Entry<Const.Perm, Object> entry : ps.entrySet()) {
                packet.permission(entry.getKey(), entry.getValue());
            }
            append(packet, bytesFile, 0.0f, 0.0f, 0);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】添加附件。
     *
     * @param bytesFile 数据源文件
     * @param out       输出路径
     * @param attachs   零到多个附件
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void addAttachment(BytesFile bytesFile, OutputStream out, Group<String, String, byte[]>... attachs)
            throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            // An empty attachment list still converts the file unchanged apart from the conversion
            // itself.
            for (Group<String, String, byte[]> param : attachs) {
                packet.attach(param.key(), param.value(),
                        new ByteArrayInputStream(param.type()));
            }
            append(packet, bytesFile, 0.0f, 0.0f, 0);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】添加扩展信息。
     *
     * @param bytesFile 数据源文件
     * @param out       输出路径
     * @param expands   扩展信息
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void addExpand(BytesFile bytesFile, OutputStream out, Map<String, String> expands)
            throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            // Each entry becomes one expand pair, in the map's iteration order. An empty map adds
            // none.
            for (Map.Entry<String, String> entry : expands.entrySet()) {
                packet.expand(entry.getKey(), entry.getValue());
            }
            append(packet, bytesFile, 0.0f, 0.0f, 0);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * Sends the "getExpand" command with the file and reads the reply as a Map. The cast checks
     * only for Map; the key and value types are not checked until the caller uses them.
     */
    public Map<String, String> getExpand(BytesFile bytesFile)
            throws PackException, IOException, ConvertException, ClassNotFoundException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            packet.command("getExpand");
            append(packet, bytesFile, 0.0f, 0.0f, 0);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            convert(packet, baos);
            ByteArrayInputStream swapStream = new ByteArrayInputStream(baos
                    .toByteArray());
            ObjectInputStream ois = resultStream(swapStream);
            Map<String, String> ret = (Map<String, String>) ois.readObject();
            baos.close();
            swapStream.close();
            ois.close();
            return ret;
        } finally {
            IOUtils.closeQuietly(packet);
        }

    }

    /**
     * Same as passing a null type.
     */
    public Map<String, Integer> getOfdFileInfo(BytesFile bytesFile) throws PackException, IOException,
            ConvertException, ClassNotFoundException {
        return getOfdFileInfo(bytesFile, null);
    }

    public Map<String, Integer> getOfdFileInfo(BytesFile bytesFile, Const.FileInfoType fileInfoType)
            throws PackException, IOException, ConvertException, ClassNotFoundException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            // A null fileInfoType sends "getFileInfo" with no argument. Otherwise
            // fileInfoType.value() is sent as the argument.
            if (fileInfoType != null) {
                packet.command("getFileInfo", fileInfoType.value());
            } else {
                packet.command("getFileInfo");
            }
            append(packet, bytesFile, 0.0f, 0.0f, 0);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            convert(packet, baos);
            ByteArrayInputStream swapStream = new ByteArrayInputStream(baos
                    .toByteArray());
            ObjectInputStream ois = resultStream(swapStream);
            Map<String, Integer> ret = (Map<String, Integer>) ois.readObject();
            baos.close();
            swapStream.close();
            ois.close();
            return ret;
        } finally {
            IOUtils.closeQuietly(packet);
        }

    }

    /**
     * 【字节方式】压缩
     *
     * @param bytesFile 数据源文件
     * @param out       输出路径
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void compression(BytesFile bytesFile, OutputStream out)
            throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            packet.command("compression");
            append(packet, bytesFile, 0.0f, 0.0f, 0);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }

    }
    public void compression(BytesFile bytesFile, OutputStream out,float compressionRatio)
            throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            packet.command("compression");
            append(packet, bytesFile, compressionRatio);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }

    }

    /**
     * 【字节方式】获取附件
     *
     * @param bytesFile 数据源文件
     * @param out       输出路径
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void getAttachment(BytesFile bytesFile, OutputStream out)
            throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            packet.command("getAttach");
            append(packet, bytesFile, 0.0f, 0.0f, 0);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】删除OFD中指定的附件
     *
     * @param bytesFile         数据源文件
     * @param out               输出路径
     * @param attachmentNameList 附件名称
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void removeAttachment(BytesFile bytesFile, OutputStream out, List<String> attachmentNameList)
            throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            packet.command("removeAttachment");
            append(packet, bytesFile, attachmentNameList);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】删除OFD中所有附件
     *
     * @param bytesFile 数据源文件
     * @param out       输出路径
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void removeAllAttachment(BytesFile bytesFile, OutputStream out)
            throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            packet.command("removeAllAttachment");
            append(packet, bytesFile, 0.0f, 0.0f, 0);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }

    }

    public int getPageCount(BytesFile bytesFile)
            throws PackException, IOException, ConvertException, ClassNotFoundException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            packet.command("getPageCount");
            append(packet, bytesFile, 0.0f, 0.0f, 0);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            convert(packet, baos);
            ByteArrayInputStream swapStream = new ByteArrayInputStream(baos.
                    toByteArray());
            ObjectInputStream ois = resultStream(swapStream);
            // The reply must be an Integer. A null reply throws NullPointerException on unboxing,
            // and any other type throws ClassCastException.
            int ret = (Integer) ois.readObject();
            baos.close();
            swapStream.close();
            ois.close();
            return ret;
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】获取签名验证结果
     *
     * @param bytesFile 数据源文件
     * @param signId    签名域ID
     * @return 验证结果
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public boolean checkSignature(BytesFile bytesFile, String signId)
            throws PackException, IOException, ConvertException, ClassNotFoundException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            // signId is forwarded as the command argument without a null or blank check.
            packet.command("checkSignature", signId);
            append(packet, bytesFile, 0.0f, 0.0f, 0);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            convert(packet, baos);
            ByteArrayInputStream swapStream = new ByteArrayInputStream(baos.toByteArray());
            ObjectInputStream ois = resultStream(swapStream);
            // The reply must be a Boolean. A null reply throws NullPointerException on unboxing.
            boolean ret = (Boolean) ois.readObject();
            ois.close();
            swapStream.close();
            baos.close();
            return ret;
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】获取印章验证结果
     *
     * @param bytesFile 数据源文件
     * @param signId    签名域ID
     * @return 验证结果
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public boolean checkSeal(BytesFile bytesFile, String signId)
            throws PackException, IOException, ConvertException, ClassNotFoundException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            packet.command("checkSeal", signId);
            append(packet, bytesFile, 0.0f, 0.0f, 0);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            convert(packet, baos);
            ByteArrayInputStream swapStream = new ByteArrayInputStream(baos.toByteArray());
            ObjectInputStream ois = resultStream(swapStream);
            // Same Boolean rule as checkSignature: a null reply throws NullPointerException here.
            boolean ret = (Boolean) ois.readObject();
            ois.close();
            swapStream.close();
            baos.close();
            return ret;
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】获取签名信息
     *
     * @param bytesFile 数据源文件
     * @return 签名信息
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public Map<String, String> getSignature(BytesFile bytesFile)
            throws PackException, IOException, ConvertException, ClassNotFoundException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            packet.command("getSignature");
            append(packet, bytesFile, 0.0f, 0.0f, 0);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            convert(packet, baos);
            ByteArrayInputStream swapStream = new ByteArrayInputStream(baos
                    .toByteArray());
            ObjectInputStream ois = resultStream(swapStream);
            Map<String, String> ret = (Map<String, String>) ois.readObject();
            baos.close();
            swapStream.close();
            ois.close();
            return ret;
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】获取印章信息
     *
     * @param bytesFile 数据源文件
     * @return 印章信息
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public Map<String, String> getSeal(BytesFile bytesFile)
            throws PackException, IOException, ConvertException, ClassNotFoundException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            packet.command("getSeal");
            append(packet, bytesFile, 0.0f, 0.0f, 0);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            convert(packet, baos);
            ByteArrayInputStream swapStream = new ByteArrayInputStream(baos.toByteArray());
            ObjectInputStream ois = resultStream(swapStream);
            Map<String, String> ret = (Map<String, String>) ois.readObject();
            baos.close();
            swapStream.close();
            ois.close();
            return ret;
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】检测OFD文件完整性
     *
     * @param bytesFile 数据源文件
     * @return 检测结果
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public Map<String, String> checkFile(BytesFile bytesFile)
            throws PackException, IOException, ConvertException, ClassNotFoundException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            packet.command("checkFile");
            append(packet, bytesFile, 0.0f, 0.0f, 0);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            convert(packet, baos);
            ByteArrayInputStream swapStream = new ByteArrayInputStream(baos.toByteArray());
            ObjectInputStream ois = resultStream(swapStream);
            Map<String, String> ret = (Map<String, String>) ois.readObject();
            ois.close();
            swapStream.close();
            baos.close();
            return ret;
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】添加遮罩。
     *
     * @param bytesFile      数据源文件
     * @param markPositions 位置信息
     * @param out           输出路径
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void addMask(BytesFile bytesFile, OutputStream out,
                        List<MarkPosition> markPositions)
            throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            packet.addMask(markPositions);
            append(packet, bytesFile, 0.0f, 0.0f, 0);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】获取元数据
     *
     * @param bytesFile 数据源文件
     * @return 元数据
     * @throws PackException          异常
     * @throws IOException            异常
     * @throws ConvertException       异常
     * @throws ClassNotFoundException 字节转换类异常
     */
    public List<Map<String, String>> getMetaData(BytesFile bytesFile)
            throws PackException, IOException, ConvertException, ClassNotFoundException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            packet.command("getMetaData");
            append(packet, bytesFile, 0.0f, 0.0f, 0);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            convert(packet, baos);
            ByteArrayInputStream swapStream = new ByteArrayInputStream(baos.
                    toByteArray());
            ObjectInputStream ois = resultStream(swapStream);
            // The cast checks only for List. The maps inside are taken as they arrive.
            List<Map<String, String>> ret = (List<Map<String, String>>) ois.readObject();
            baos.close();
            swapStream.close();
            ois.close();
            return ret;
        } finally {
            IOUtils.closeQuietly(packet);
        }

    }

    /**
     * 【字节方式】注入自定义操作(参数以字符串方式传递。)
     *
     * @param bytesFile   数据源
     * @param out         输出路径
     * @param name        操作名称
     * @param fhClass     操作执行类
     * @param customDatas 自定义数据
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void addFileHandler(BytesFile bytesFile, OutputStream out,
                               String name, String fhClass, Pair<String, String>... customDatas)
            throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            packet.fileHandler(name, fhClass, customDatas);
            append(packet, bytesFile, 0.0f, 0.0f, 0);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】转成image/tiff
     *
     * @param bytesFile   数据源文件
     * @param out         输出路径
     * @param pgWidth     宽度
     * @param roadConvert Image模式为true, Tiff模式为false
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void officeToImage(BytesFile bytesFile, OutputStream out,
                              float pgWidth, boolean roadConvert) throws PackException,
            IOException, ConvertException {
        // roadConvert chooses only the target: true gives IMAGE, false gives TIFF. The pack type
        // stays IMAGE either way.
        Packet packet = new Packet(Const.PackType.IMAGE, roadConvert ? Const.Target.IMAGE
                : Const.Target.TIFF);
        try {
            append(packet, bytesFile, pgWidth, 0.0f, 0);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】转成image/tiff
     *
     * @param bytesFile 数据源文件
     * @param out       输出路径
     * @param dpi       图片分辨率
     * @param roadConvert 转换模式 image:true;tiff:false
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void officeToImage(BytesFile bytesFile, OutputStream out, int dpi, boolean roadConvert) throws PackException,
            IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.IMAGE, roadConvert ? Const.Target.IMAGE
                : Const.Target.TIFF);
        try {
            append(packet, bytesFile, 0.0f, 0.0f, dpi);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】多个转成image/tiff
     *
     * @param bytesFiles  数据源文件
     * @param out         输出路径
     * @param pgWidth     宽度
     * @param roadConvert Image模式为true, Tiff模式为false
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void officeToImage(List<BytesFile> bytesFiles, OutputStream out,
                              float pgWidth, boolean roadConvert) throws PackException,
            IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.IMAGE, roadConvert ? Const.Target.IMAGE
                : Const.Target.TIFF);
        try {
            for (BytesFile f : bytesFiles) {
                append(packet, f, pgWidth, 0.0f, 0);
            }
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】多个转成image/tiff
     *
     * @param bytesFiles  数据源文件
     * @param out         输出路径
     * @param dpi         图片分辨率
     * @param roadConvert image/tiff
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void officeToImage(List<BytesFile> bytesFiles, OutputStream out,
                              int dpi, boolean roadConvert) throws PackException, IOException,
            ConvertException {
        Packet packet = new Packet(Const.PackType.IMAGE, roadConvert ? Const.Target.IMAGE
                : Const.Target.TIFF);
        try {
            for (BytesFile f : bytesFiles) {
                // The -1 width keeps append on the dpi branch. The single-file dpi form passes
                // 0.0f for the same effect.
                append(packet, f, -1.0f, 0.0f, dpi);
            }
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】多个转成image/tiff
     *
     * @param srcFiles    数据源文件
     * @param dstFile     目标文件
     * @param roadConvert image/tiff
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void officeToImage(List<TempInfoByte> srcFiles, OutputStream dstFile,
                              boolean roadConvert) throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.IMAGE, roadConvert ? Const.Target.IMAGE
                : Const.Target.TIFF);
        try {
            for (TempInfoByte tempInfoByte : srcFiles) {
                append(packet, tempInfoByte);
            }
            convert(packet, dstFile);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】OFD分割
     *
     * @param bytesFile   数据源文件
     * @param out         输出路径
     * @param splitPages  分割页码 其中颗粒度精确到页码：1、2-3、4-6
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void OFDSplit(BytesFile bytesFile, OutputStream out, String... splitPages)
            throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            // The range strings go to splitDoc exactly as given, in the form the javadoc shows.
            packet.splitDoc(splitPages);
            append(packet, bytesFile, 0, 0, 0);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】OFD合并
     *
     * @param srcFile  数据源文件
     * @param srcFiles 数据源文件
     * @param out      输出路径
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void OFDMerge(BytesFile srcFile, List<byte[]> srcFiles, OutputStream out)
            throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            for (int i = 0; i < srcFiles.size(); i++) {

                // Merged documents are numbered from 1 in list order, so the first byte[] is merge
                // 1. An empty list merges nothing and converts srcFile alone.
                packet.mergeDoc(new ByteArrayInputStream(srcFiles.get(i)), i + 1);
            }
            append(packet, srcFile, 0, 0, 0);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】OFD插页
     *
     * @param srcFile  合并的目的文件数据
     * @param source   待合并文件组数据
     * @param srcStart source 开始编号
     * @param srcEnd   source 结束编号
     * @param index    插入位置
     * @param out      输出路径
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void insertPage(BytesFile srcFile, OutputStream out, byte[] source,
                           int srcStart, int srcEnd, int index) throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            // source must be non-null, since ByteArrayInputStream rejects null. srcStart, srcEnd
            // and index are forwarded with no range check here.
            packet.insertPage(new ByteArrayInputStream(source), srcStart, srcEnd, index);
            append(packet, srcFile, 0, 0, 0);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】模板渲染(xml与json方式)
     *
     * @param title    主模板名称
     * @param template 模板数据
     * @param data     数据渲染
     * @param out      输出路径
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void templateToOFD(String title, byte[] template, InputStream data, OutputStream out)
            throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            // template must be non-null. The data stream is handed to the Template and is not
            // closed here.
            Template t = new Template(title, new ByteArrayInputStream(template), data);
            packet.data(t);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】指定缓存key,可便捷取值与销毁。模板渲染(xml与json方式)
     *
     * @param title    主模板名称
     * @param template 模板数据
     * @param cacheKey 缓存key
     * @param data     数据渲染
     * @param out      输出路径
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void templateToOFD(String title, byte[] template, String cacheKey, InputStream data, OutputStream out)
            throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            Template t = new Template(title, new ByteArrayInputStream(template), data);
            // cacheKey goes into the template through setHandler. The other templateToOFD forms
            // leave it unset.
            t.setHandler(cacheKey);
            packet.data(t);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }

    }

    /**
     * 【字节方式】指定缓存key,可便捷取值与销毁。模板渲染(xml与json方式)，同时可以附加其他信息
     *
     * @param title    主模板名称
     * @param template 模板数据
     * @param cacheKey 缓存key
     * @param data     数据渲染
     * @param out      输出路径
     * @param metas    元数据信息
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void templateToOFD(String title, byte[] template, String cacheKey, InputStream data, OutputStream out, Map<String, String> metas)
            throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            Template t = new Template(title, new ByteArrayInputStream(template), data);
            t.setHandler(cacheKey);
            packet.data(t);
            metadata(packet, metas);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }

    }

    /**
     * 【字节方式】模板渲染(xml与json方式)，同时可以附加其他信息
     *
     * @param title    主模板名称
     * @param template 模板数据
     * @param data     数据渲染
     * @param out      输出路径
     * @param metas    元数据信息
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void templateToOFD(String title, byte[] template, InputStream data, OutputStream out,
                              Map<String, String> metas) throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            Template t = new Template(title, new ByteArrayInputStream(template), data);
            packet.data(t);
            metadata(packet, metas);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】模板渲染(xml与json方式)，同时可以附加其他信息
     *
     * @param title    主模板名称
     * @param template 模板数据
     * @param data     数据渲染
     * @param out      输出路径
     * @param metas    元数据信息
     * @param attachs  附件列表
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void templateToOFD(String title, byte[] template, InputStream data, OutputStream out,
                              Map<String, String> metas, Group<String, String, BytesFile>... attachs) throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            if (null != attachs) {
                for (Group<String, String, BytesFile> param : attachs) {
                    // Each attachment's bytes come from its BytesFile, so a BytesFile without
                    // bytes fails here before the template is built.
                    packet.attach(param.key(), param.value(),
                            new ByteArrayInputStream(param.type().getSrcFileBytes()));
                }
            }
            Template t = new Template(title, new ByteArrayInputStream(template), data);
            packet.data(t);
            metadata(packet, metas);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    public void fastTemplateToOFD(String title, byte[] template, InputStream data, OutputStream out,
                                  Map<String, String> metas, Group<String, String, BytesFile>... attachs)
            throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            if (null != attachs) {
                for (Group<String, String, BytesFile> param : attachs) {
                    packet.attach(param.key(), param.value(),
                            new ByteArrayInputStream(param.type().getSrcFileBytes()));
                }
            }
            Template t = new Template(title, new ByteArrayInputStream(template), data);
            // The fast flag is the only difference from templateToOFD with attachments.
            t.setFast(true);
            packet.data(t);
            metadata(packet, metas);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】模板渲染(xml 转 pdf与ofd)
     *
     * @param title    主模板名称
     * @param template 模板数据
     * @param data     数据渲染
     * @param out      输出路径
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void templateToOFDAndPDF(String title, byte[] template, InputStream data, OutputStream out,
                                    Map<String, String> metas) throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            Template t = new Template(title, new ByteArrayInputStream(template), data);
            packet.data(t);
            metadata(packet, metas);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】删除页
     *
     * @param srcFile 数据源文件
     * @param out     输出路径
     * @param pages   要删除的页码
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void deletePage(BytesFile srcFile, OutputStream out, int... pages)
            throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            // Page numbers are forwarded as given. Duplicates and out-of-range values are not
            // filtered here.
            packet.deletePage(pages);
            append(packet, srcFile, 0, 0, 0);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    /**
     * 【字节方式】交换页
     *
     * @param srcFile 数据源文件
     * @param out     输出路径
     * @param swap    需要交换的页码
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void swapPage(BytesFile srcFile, OutputStream out, Pair<Integer, Integer>... swap)
            throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            packet.swapPage(swap);
            append(packet, srcFile, 0, 0, 0);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }

    }

    /**
     * 【字节方式】删除印章
     *
     * @param srcFile 数据源文件
     * @param out     输出路径
     * @param option  配置
     * @throws PackException    异常
     * @throws IOException      异常
     * @throws ConvertException 异常
     */
    public void removeSeal(BytesFile srcFile, OutputStream out, Pair<Const.SealMode, Boolean>... option)
            throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            // The command is always set. With no option pairs, only the bare command goes out.
            packet.command("removeSeal");
            for (Pair<Const.SealMode, Boolean> pair : option) {
                packet.removeSeal(pair.key(), pair.value());
            }
            append(packet, srcFile, 0, 0, 0);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    public void rotate(BytesFile srcFile, OutputStream out, float angle, int... pages) throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            packet.rotate(angle, pages);
            append(packet, srcFile, 0, 0, 0);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    public void encrypt(BytesFile srcFile, OutputStream out, Cipher encryption)
            throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            packet.encrypt(encryption);
            append(packet, srcFile, 0, 0, 0);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }

    }

    public void decrypt(BytesFile srcFile, OutputStream out, Cipher decryption)
            throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            packet.decrypt(decryption);
            append(packet, srcFile, 0, 0, 0);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }

    }

    public void copyCustomTag(BytesFile srcFile, OutputStream out, byte[] custom)
            throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            // The entry is copied with a null second argument. custom must be non-null.
            packet.copyEntry(Const.EntryType.CustomTag, null,
                    new ByteArrayInputStream(custom));
            append(packet, srcFile, 0, 0, 0);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }

    }

    public void appendTemplate(BytesFile src, OutputStream out, int index, InputStream fragment)
            throws ConvertException, IOException, PackException {
        // As with imagesToOFD, the literal picks the overload. appendTemplate(src, out, 1, frag,
        // 300) sets a dpi; 300f would set a width.
        appendTemplate(src, out, index, fragment, 0, 0);
    }

    public void appendTemplate(BytesFile src, OutputStream out, int index, InputStream fragment,
                               float width) throws ConvertException, IOException, PackException {
        appendTemplate(src, out, index, fragment, width, 0);
    }

    public void appendTemplate(BytesFile src, OutputStream out, int index, InputStream fragment,
                               int dpi) throws ConvertException, IOException, PackException {
        appendTemplate(src, out, index, fragment, 0, dpi);
    }

    /**
     * 【字节方式】追加模板
     *
     * @param src      源文件
     * @param out      输出 文件
     * @param index    追加 某页 的
     * @param fragment 模板数据
     * @throws ConvertException 异常
     * @throws IOException      异常
     * @throws PackException    异常
     */
    public void appendTemplate(BytesFile src, OutputStream out, int index, InputStream fragment, float w, int dpi)
            throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            // index and fragment are forwarded as given, with no range or null check here.
            packet.appendTemplate(index, fragment);
            // When both w and dpi are positive, w wins and the dpi is dropped, as in append.
            append(packet, src, w, 0, dpi);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }


    /**
     * 【字节方式】追加模板
     *
     * @param tempInfos 源目标文件集
     * @param out       输出路径
     * @param index     追加 某页 的
     * @param fragment  模板数据
     * @throws ConvertException 异常
     * @throws IOException      异常
     * @throws PackException    异常
     */
    public void appendTemplate(List<TempInfoByte> tempInfos, OutputStream out, int index, InputStream fragment) throws PackException, IOException, ConvertException {
        appendTemplateFast(tempInfos, null, out, index, fragment);
    }

    /**
     * 【字节方式】追加模板
     *
     * @param out   输出路径
     * @param index 追加 某页 的
     */
    public void templateToOFD(List<TempInfoByte> tempInfos, InputStream data, OutputStream out, int index, InputStream fragment) throws PackException, IOException, ConvertException {
        appendTemplateFast(tempInfos, data, out, index, fragment);
    }

    // === 更快的合成模式[字节方式] === //

    private void appendTemplateFast(List<TempInfoByte> tempInfos, InputStream data, OutputStream out, int index, InputStream fragment) throws PackException, IOException, ConvertException {
        // tempInfos must hold at least one entry. An empty list throws IndexOutOfBoundsException
        // after the fragment has already been added. Every entry, the first included, is also
        // passed to fastTemp.
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            packet.appendTemplate(index, fragment);
            for (TempInfoByte info : tempInfos) {
                packet.fastTemp(info);
            }

            if (data != null) {
                // With data, the first entry's bytes become the template named "Template" and no
                // file is appended. Without data, that entry is appended as the source file.
                Template t = new Template("Template", new ByteArrayInputStream(tempInfos.get(0).getBytesFile().getSrcFileBytes()), data);
                packet.data(t);
            } else {
                append(packet, tempInfos.get(0));
            }
            convert(packet, out);
        } catch (Exception e) {
            // The exception is printed and rethrown unchanged. Precise rethrow lets a caught
            // Exception go out here because the try block can throw only the declared checked
            // types.
            e.printStackTrace();
            throw e;
        }finally {
            IOUtils.closeQuietly(packet);
        }
    }


}
