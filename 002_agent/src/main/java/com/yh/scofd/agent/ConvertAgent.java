package com.yh.scofd.agent;

import com.yh.scofd.agent.extend.FileDataSource;
import com.yh.scofd.agent.wrapper.Const;
import com.yh.scofd.agent.wrapper.PackException;
import com.yh.scofd.agent.wrapper.Packet;
import com.yh.scofd.agent.wrapper.io.AutoDeleteFileInputStream;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.DeferredFileOutputStream;

/**
 * 转换代理：打包、转换选项与结果读取；传输（convert / submit / convertNoWait 流方式）由子类实现。
 */
public abstract class ConvertAgent implements Closeable {

    protected boolean doubleLayer = false;
    protected float doublelayerdpi;
    protected boolean multiple = false;
    protected String methodName;
    protected String filePath;
    protected String token;
    protected int priorityLevel = 0;
    protected int outLineLevel = 4;

    public void setMultiple(boolean state) {
        this.multiple = state;
    }

    /**
     * 打包；超过 5 MiB 时落到临时文件，读完关闭即删除
     */
    public static InputStream store(Packet packet) throws IOException {
        DeferredFileOutputStream dfos = new DeferredFileOutputStream(5242880, "Agent-", ".packet",
                FileUtils.getTempDirectory());
        try {
            packet.pack(dfos);
        } finally {
            IOUtils.closeQuietly(packet);
            IOUtils.closeQuietly(dfos);
        }
        return dfos.isInMemory() ? new ByteArrayInputStream(dfos.getData())
                : new AutoDeleteFileInputStream(dfos.getFile());
    }

    /**
     * 读取序列化的结果，只接受 java.lang / java.util 的类（及其数组、基本类型数组）
     */
    protected static ObjectInputStream resultStream(InputStream in) throws IOException {
        ObjectInputStream ois = new ObjectInputStream(in);
        ois.setObjectInputFilter(info -> {
            Class<?> c = info.serialClass();
            while (c != null && c.isArray()) c = c.getComponentType();
            if (c == null || c.isPrimitive()) return ObjectInputFilter.Status.UNDECIDED;
            String pkg = c.getPackageName();
            return "java.lang".equals(pkg) || "java.util".equals(pkg)
                    ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
        });
        return ois;
    }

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
        packet.appendFileDataSource(FileDataSource.fromFile(file), w, h, dpi);
    }

    /**
     * 应用转换选项后打包并转换
     */
    public void convert(Packet packet, OutputStream result) throws IOException, ConvertException {
        methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
        packet.setDoubleLayer(doubleLayer);
        packet.setDoubleLayerDPI(doublelayerdpi);
        packet.setMultiple(multiple);
        packet.setPriorityLevel(priorityLevel);
        packet.setOutLineLevel(outLineLevel);
        packet.setLogInfo(filePath, token, methodName);
        convert(store(packet), result, token, false);
    }

    public abstract void convert(InputStream packet, OutputStream result, String token, boolean raise)
            throws ConvertException, IOException;

    /**
     * 提交包裹，返回任务编号
     */
    public abstract String submit(InputStream packet, String token, boolean raise) throws IOException;

    public abstract void convertNoWait(InputStream packet, ConvertCallback callback, String token, boolean raise)
            throws IOException;
}
