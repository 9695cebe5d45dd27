/*
 * Packages one or more source documents into a Packet aimed at OFD output, then sends the packed
 * stream through an HTTPAgent and writes the reply to a caller's OutputStream. Each public
 * operation builds a fresh Packet, optionally sets a command string, adds attachments, source
 * files and metadata, and closes the Packet quietly in a finally block. The packet-level convert
 * copies this instance's settings (double layer, priority, outline level, log info) onto the
 * Packet just before it is stored and sent. close() only stops the thread pool created with each
 * instance.
 */
package com.yh.scofd.agent;

import com.yh.scofd.agent.wrapper.Const;
import com.yh.scofd.agent.wrapper.PackException;
import com.yh.scofd.agent.wrapper.Packet;
import com.yh.scofd.agent.wrapper.io.ScInputStream;
import com.yh.scofd.agent.wrapper.model.AttachmentInfo;
import com.yh.scofd.agent.wrapper.model.Common;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConvertAgentStream implements Closeable {

    private static final Logger log = LoggerFactory.getLogger(ConvertAgentStream.class);
    /**
     * Sized by YhConfig.nThreads and created for every instance; close() stops it with
     * shutdownNow, which interrupts running tasks and does not wait for them.
     */
    protected ExecutorService executor = Executors.newFixedThreadPool(YhConfig.nThreads);
    /* 双层 是否双层 */
    private boolean doubleLayer = false;
    /* 多线程转换 调用方法是否使用多线程*/
    private boolean multiple = false;
    /*  调用方法名称*/
    private String methodName;
    /* 文件路径 */
    private String filePath;
    /* 优先级 */
    private int priorityLevel = 0;
    /**
     * Passed unchanged to every Packet in convert unless changed first.
     */
    private int outLineLevel= 4;
    /**
     * Used twice per conversion: in the Packet's log info and as the token for the HTTPAgent call.
     */
    private String token;

    public void close() throws IOException {
        executor.shutdownNow();
    }

    /**
     * Known keys become typed entries, and unknown ones are folded into CUSTOM_DATA as
     * "key=value"; for example ("foo","bar") with Const.Meta.of("foo") null is added as
     * CUSTOM_DATA "foo=bar". Null or empty maps add nothing.
     */
    public void metadata(Packet packet, Map<String, String> metas) {
        if (metas == null || metas.isEmpty()) {
            return;
        }

        for (Map.Entry<String, String> entry : metas.entrySet()) {
            Const.Meta meta = Const.Meta.of(entry.getKey());
            if (meta != null) {
                packet.metadata(meta, entry.getValue());
            } else {
                packet.metadata(Const.Meta.CUSTOM_DATA, entry.getKey() + "=" + entry.getValue());
            }
        }
    }

    public void append(Packet packet, ScInputStream file, float w, int dpi) throws PackException, IOException {
        // Passing h as 0 means dpi decides the size unless w is positive.
        append(packet, file, w, 0, dpi);
    }

    /**
     * Sizing rule: a positive width or height wins, then a positive dpi, else 96 dpi. Example:
     * append(packet, f, 0, 0) reaches here with w=0, h=0, dpi=0 and falls through to 96.
     */
    protected void append(Packet packet, ScInputStream scInputStream, float w, float h, int dpi) throws PackException, IOException {
        String name = System.currentTimeMillis() + "";
        String ext = scInputStream.getSrcExt();
        // Checked before the stream is fetched, so a missing extension fails the whole operation
        // and the finally block in the caller closes the Packet.
        if (ext == null) {
            throw new PackException("srcExt can`t be null!");
        }
        InputStream in = scInputStream.getInputStream();
        if (w > 0 || h > 0) {
            packet.file(new Common(name, ext, w, h, in));
        } else if (dpi > 0) {
            packet.file(new Common(name, ext, dpi, in));
        } else {
            packet.file(new Common(name, ext, 96, in));
        }
    }

    /**
     * Same naming and extension check as the sized variant, but the Common carries a list of
     * attachment names instead of a size.
     */
    protected void append(Packet packet, ScInputStream scInputStream, List<String> attachmentNameList) throws PackException, IOException {
        String name = System.currentTimeMillis() + "";
        String ext = scInputStream.getSrcExt();
        if (ext == null) {
            throw new PackException("srcExt can`t be null!");
        }
        InputStream in = scInputStream.getInputStream();
        packet.file(new Common(name, ext, in, attachmentNameList));
    }

    public void officeToOFD(ScInputStream srcFile, OutputStream out) throws IOException, ConvertException, PackException {
        // An empty map makes metadata a no-op.
        officeToOFD(srcFile, out, new HashMap<String, String>());
    }

    public void officeToOFD(ScInputStream srcFile, OutputStream out, Map<String, String> metas) throws IOException, ConvertException, PackException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            append(packet, srcFile, 0, 0);
            metadata(packet, metas);
            convert(packet, out);
        } finally {
            // Runs even when append, metadata or convert throws, so the Packet is always closed
            // after the attempt.
            IOUtils.closeQuietly(packet);
        }
    }

    public void officesToOFD(List<ScInputStream> srcFiles, OutputStream out) throws PackException, IOException, ConvertException {
        // A null map is allowed because metadata returns early on null.
        officesToOFD(srcFiles, out, null);
    }

    public void officesToOFD(List<ScInputStream> srcFiles, OutputStream out, Map<String, String> metas) throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            // Each source becomes its own Common in list order; a null list throws before anything
            // is sent.
            for (ScInputStream f : srcFiles) {
                append(packet, f, 0F, 0);
            }
            metadata(packet, metas);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    public void addAttachment(ScInputStream srcFile, OutputStream out, List<AttachmentInfo> attachmentInfos) throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            for (AttachmentInfo attachmentInfo : attachmentInfos) {
                // Null entries are skipped; all attachments are added before the source file.
                if (null != attachmentInfo) {
                    packet.attach(attachmentInfo.getTitle(), attachmentInfo.getType(), attachmentInfo.getInputStream(), attachmentInfo.isVisible(), attachmentInfo.isCustomFileName());
                }
            }
            append(packet, srcFile, 0, 0);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    public void getAttachment(ScInputStream srcFile, OutputStream out) throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            // The command is set before the source is appended, the same order the other
            // command-based operations use.
            packet.command("getAttach");
            append(packet, srcFile, 0, 0);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    public void getAttachment(ScInputStream srcFile, OutputStream out, List<String> attachmentNameList) throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            packet.command("getAttach");
            append(packet, srcFile, attachmentNameList);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    public void removeAttachment(ScInputStream srcFile, OutputStream out, List<String> attachmentNameList) throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            packet.command("removeAttachment");
            append(packet, srcFile, attachmentNameList);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }

    public void removeAllAttachment(ScInputStream srcFile, OutputStream out) throws PackException, IOException, ConvertException {
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            packet.command("removeAllAttachment");
            append(packet, srcFile, 0, 0);
            convert(packet, out);
        } finally {
            IOUtils.closeQuietly(packet);
        }
    }
    /** 与 ByteAgent.store 相同：超过 5 MiB 落盘，打包失败时删除临时文件 */
    public static InputStream store(Packet packet) throws IOException {
        return ByteAgent.store(packet);
    }

    public void convert(Packet packet, OutputStream result) throws IOException, ConvertException {
        // records the name of the public method that started this conversion
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Index 0 is getStackTrace and 1 is this method, so 2 is the public operation that called
        // it, such as officeToOFD; if convert is called directly, it is the outside caller
        // instead.
        StackTraceElement caller = stackTrace[2];
        // Stored in an instance field, so after a call it holds the last caller's name.
        methodName = caller.getMethodName();
        packet.setDoubleLayer(doubleLayer);
        // Stays 0 unless the field is set elsewhere, since it has no initializer.
        packet.setDoubleLayerDPI(doublelayerdpi);
        packet.setMultiple(multiple);
        packet.setPriorityLevel(priorityLevel);
        packet.setOutLineLevel(outLineLevel);
        packet.setLogInfo(filePath, token,  methodName);
        // Store packs the Packet into a stream, which is then sent by the stream-based overload.
        convert(store(packet), result);
    }

    /*** 双层 */
    private float doublelayerdpi;

    private HTTPAgent httpAgent;

    /**
     * Only the agent is set here; every other setting keeps its field default.
     */
    public ConvertAgentStream(HTTPAgent httpAgent) {
        this.httpAgent = httpAgent;
    }

    public void convert(InputStream packet, OutputStream result) throws ConvertException, IOException {
        // Reuses this instance's token for the HTTP call and passes false as the last argument.
        httpAgent.convert(packet, result, token, false);
    }
}
