package com.yh.scofd.agent.wrapper;

import com.yh.scofd.agent.wrapper.model.Common;
import com.yh.scofd.agent.wrapper.model.MarkPosition;
import com.yh.scofd.agent.wrapper.model.TextInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class PacketTest {

    @Test
    void packWritesSourceFileMetadataAndTextMark() throws Exception {
        byte[] source = "source document".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD)) {
            packet.file(new Common("doc", "ofd", source));
            packet.metadata(Const.Meta.CUSTOM_DATA, "作者=李");
            packet.textMark(new TextInfo("机密", "SimSun", 12f, "#ff0000", 45),
                    new MarkPosition(10, 20, 30, 40, new int[]{1, 2}), true, false);
            packet.pack(out);
        }

        Map<String, byte[]> zip = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) zip.put(e.getName(), in.readAllBytes());
        }
        assertEquals(List.of("packet.properties", "files/0.ofd"), List.copyOf(zip.keySet()));
        assertArrayEquals(source, zip.get("files/0.ofd"));

        Properties p = new Properties();
        p.load(new StringReader(new String(zip.get("packet.properties"), StandardCharsets.UTF_8)));
        assertEquals("COMMON", p.getProperty("packType"));
        assertEquals("OFD", p.getProperty("target"));
        assertEquals("1", p.getProperty("file.count"));
        assertEquals("doc", p.getProperty("file.0.name"));
        assertEquals("files/0.ofd", p.getProperty("file.0.entry"));
        assertEquals("1", p.getProperty("meta.count"));
        assertEquals("CUSTOM_DATA", p.getProperty("meta.0.name"));
        assertEquals("作者=李", p.getProperty("meta.0.value"));
        assertEquals("1", p.getProperty("item.count"));
        assertEquals("textMark", p.getProperty("item.0.kind"));
        assertEquals("机密", p.getProperty("item.0.text.text"));
        assertEquals("SimSun", p.getProperty("item.0.text.fontName"));
        assertEquals("45", p.getProperty("item.0.text.rotate"));
        assertEquals("10.0", p.getProperty("item.0.position.x"));
        assertEquals("1,2", p.getProperty("item.0.position.index"));
        assertEquals("true", p.getProperty("item.0.printable"));
        assertEquals("false", p.getProperty("item.0.visible"));
    }
}
