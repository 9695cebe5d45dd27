/*
 * Integration tests for the advanced document abilities. Sample OFDs are uploaded, and each
 * ability runs through the external execute endpoint or the internal merge endpoint. The answer's
 * code, its data and the downloadable result are then checked. Table-driven tests confirm that the
 * catalogue and archive builders refuse bad input with a 400 and a specific message. archiveRules
 * also rewrites the platform's encapsulation config file and restores it afterwards.
 */
package com.weldanex.process;

import com.alibaba.fastjson2.JSONObject;
import com.yh.scofd.agent.TestOfd;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Advanced abilities, OFD merge and merge with catalogue. */
class AbilitiesAdvancedTest extends ProcessTestBase {

    /**
     * Two-page source whose first page begins with the keyword RULES masks and includes an
     * 18-digit number for the ID-number semantic type.
     */
    private static final byte[] A = TestOfd.ofd("A", Map.of(), "张三 110101199001011234", "page two");
    private static final byte[] B = TestOfd.ofd("B", Map.of(), "检验报告");
    /**
     * One keyword rule that replaces the keyword with two asterisks.
     */
    private static final List<Map<String, Object>> RULES = List.of(Map.of("keyword", "张三", "replaceStr", "**"));

    /** Each advanced ability through /api/process/external/execute: code, params, what its answer data must contain. */
    @Test
    void advancedAbilitiesRunThroughExternalExecute() throws IOException {
        // upload returns the reference each ability takes as source, template or attachment; the
        // template OFD has no page text.
        String a = upload("a.ofd", A), b = upload("b.ofd", B), tpl = upload("tpl.ofd", TestOfd.ofd("T", Map.of()));
        String xml = upload("data.xml", "<Data><Name>Alice</Name></Data>".getBytes(StandardCharsets.UTF_8));
        String png = upload("scan.png", new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        Map<String, Object> template = Map.of("templateFileUrl", tpl, "xmlFileUrl", xml);
        // Rows hold an ability code, its params and a fragment the data's JSON must contain; most
        // rows only require a resultFileUrl key. Repeated codes cover alternate inputs: composite
        // desensitising by sourceFileId instead of sourceFileUrl, and archiving in simple mode
        // (attachment ids and names) and in full mode (template plus tagged attachment groups).
        Object[][] table = {
                {"ADD_MASK", Map.of("sourceFileUrl", a, "positions", List.of(Map.of("x", 10, "y", 10, "page", 1))), "resultFileUrl"},
                {"DOCUMENT_COMPOSITE_DESENSITIZE", Map.of("sourceFileUrl", a, "keyword", Map.of("sdk", "FILE_TEXT_DESENSITIZER",
                        "rules", RULES), "region", Map.of("positions", List.of(Map.of("x", 1, "y", 1)))), "resultFileUrl"},
                {"DOCUMENT_COMPOSITE_DESENSITIZE", Map.of("sourceFileId", a, "keyword", Map.of("rules", RULES)), "resultFileUrl"},
                {"FILE_TEXT_DESENSITIZER", Map.of("sourceFileUrl", a, "rules", RULES), "resultFileUrl"},
                {"FAST_TEMPLATE_TO_OFD", template, "resultFileUrl"},
                {"FLOW_TEMPLATE_TO_OFD", template, "resultFileUrl"},
                {"TEMPLATE_TO_OFD", template, "resultFileUrl"},
                {"TEMPLATE_TO_OFD_AND_PDF", template, "resultFileUrl"},
                {"FILE_PACKAGE", Map.of("sourceFileUrls", List.of(a, b)), "resultFileUrl"},
                {"FILE_ARCHIVE", Map.of("attachmentFileIds", List.of(a, b), "attachmentFileNames", List.of("a.ofd", "b.ofd")), "resultFileUrl"},
                {"FILE_ARCHIVE", Map.of("templateFileUrl", tpl, "attachmentGroups", List.of(Map.of("index", 2, "tag", "JNML",
                        "attachments", List.of(Map.of("sourceFileUrl", b, "customProperties", Map.of("XH", "1")))))), "resultFileUrl"},
                {"GET_FILE_TEXT", Map.of("sourceFileUrl", a), "{\"textMap\":{\"0\":\"张三 110101199001011234\""},
                {"GET_OCR_TEXT", Map.of("sourceFileUrl", a), "ocrText"},
                {"IMAGES_TO_DOUBLE_LAYER_OFD", Map.of("sourceFileUrls", List.of(png), "attachments",
                        List.of(Map.of("name", "att", "attachmentUrl", b, "fileName", "b.attachment"))), "resultFileUrl"},
                {"MERGE_FILES_WITH_CATALOG", Map.of("sourceFileUrls", List.of(a, b), "catalogs", List.of(
                        Map.of("name", "1", "fileIndexes", List.of(0), "pageIndex", 1),
                        Map.of("name", "2", "children", List.of(Map.of("name", "2.1", "fileIndexes", List.of(0, 1), "fileIndex", 1))))),
                        "resultFileUrl"},
        };
        // Plain asserts in a loop, so the first failing row stops the test and later rows go
        // unchecked.
        for (Object[] row : table) {
            @SuppressWarnings("unchecked")
            JSONObject answer = execute((String) row[0], (Map<String, Object>) row[1]);
            assertEquals(200, answer.getIntValue("code"), row[0] + ": " + answer);
            JSONObject data = answer.getJSONObject("data");
            assertTrue(data.toJSONString().contains((String) row[2]), row[0] + ": " + data);
            // Only answers that stored a file are downloaded, and that file must not be empty.
            if (data.containsKey("resultFileUrl")) assertTrue(download(data).length > 0, (String) row[0]);
        }
        // the attachment's temporary file is deleted with the images'
        try (var temp = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            // Matches the b.attachment name given in the double-layer OFD row; a leftover from any
            // earlier run in the shared temp directory also fails this check.
            assertTrue(temp.noneMatch(f -> f.toString().endsWith(".attachment")));
        }

        // several sources: one desensitised OFD per source, answered as a zip
        JSONObject zip = execute("DOCUMENT_COMPOSITE_DESENSITIZE", Map.of("sourceFileUrls", List.of(a, b),
                "semantic", Map.of("types", List.of("身份证号")), "outputFileName", "batch")).getJSONObject("data");
        // The output name sent as batch comes back with .zip added.
        assertEquals("batch.zip", zip.getString("outputFileName"));
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(download(zip)))) {
            for (var e = in.getNextEntry(); e != null; e = in.getNextEntry()) entries.add(e.getName());
        }
        // Two sources give two entries.
        assertEquals(2, entries.size(), entries.toString());
    }

    @Test
    void ofdMergeMergesSourceFileUrls() {
        String a = upload("a.ofd", A), b = upload("b.ofd", B);
        JSONObject data = post("/internal/process/ofd/merge",
                Map.of("sourceFileUrls", List.of(a, b), "targetFileName", "merged.ofd"), internal()).getJSONObject("data");
        assertEquals("merged.ofd", data.getString("fileName"));
        // The merged file must equal A byte for byte, A being the first source sent. Its fileUrl
        // is rewrapped under resultFileUrl, the key the result objects passed to download carry in
        // the other tests.
        assertArrayEquals(A, download(new JSONObject(Map.of("resultFileUrl", data.getString("fileUrl")))));
    }

    /** Rules buildCatalog (and Catalog) check, each answered as a parameter error. */
    @Test
    void catalogueRules() {
        // A single source file, so index 0 is the only valid value for fileIndexes and fileIndex.
        String a = upload("a.ofd", A);
        // Each row holds one catalogue node and the expected message fragment: a blank name,
        // fileIndexes 1 out of range, a negative pageIndex, fileIndex 1 out of range, and children
        // under a node that already names files.
        Object[][] table = {
                {Map.of("name", " "), "目录名称name不能为空"},
                {Map.of("name", "x", "fileIndexes", List.of(1)), "fileIndexes越界"},
                {Map.of("name", "x", "fileIndexes", List.of(0), "pageIndex", -1), "pageIndex不能为负数"},
                {Map.of("name", "x", "fileIndexes", List.of(0), "fileIndex", 1), "fileIndex越界"},
                {Map.of("name", "x", "fileIndexes", List.of(0), "children", List.of(Map.of("name", "y"))), "不可再添加子节点"},
        };
        for (Object[] row : table) {
            JSONObject answer = execute("MERGE_FILES_WITH_CATALOG", Map.of("sourceFileUrls", List.of(a), "catalogs", List.of(row[0])));
            assertEquals(400, answer.getIntValue("code"), answer.toString());
            assertTrue(answer.getString("msg").contains((String) row[1]), answer.getString("msg"));
        }
    }

    /** Rules the archive builder checks: full-mode groups, simple-mode attachments, the auth encapsulation config. */
    @Test
    void archiveRules() throws IOException {
        String a = upload("a.ofd", A);
        // A templateFileUrl selects full mode, so attachmentGroups become required.
        Map<String, Object> full = Map.of("templateFileUrl", a);
        // The last two rows leave full mode: a blank first attachment id, reported 1-based as item
        // 1, and templateId 3, which matches no built-in template.
        Object[][] table = {
                {full, "attachmentGroups不能为空"},
                {with(full, "attachmentGroups", List.of(Map.of("tag", " ", "attachments", List.of()))), "非空 tag"},
                {with(full, "attachmentGroups", List.of(Map.of("tag", "JNML", "attachments", List.of()))), "attachments 不能为空"},
                {with(full, "attachmentGroups", List.of(Map.of("tag", "JNML", "attachments", List.of(Map.of("fileName", "x"))))),
                        "sourceFileUrl 或 sourceFileUrls[0]"},
                {Map.of("attachmentFileIds", List.of(" ")), "附件第 1 项 fileId/地址为空"},
                {Map.of("templateId", 3), "内置模板不存在"},
        };
        for (Object[] row : table) assertArchiveFails(row[0], (String) row[1]);

        Path config = WORK_DIR.resolve("platform/config-encapsulation.properties");
        byte[] original = Files.readAllBytes(config);
        // The config changes between requests and the expected messages follow it, so it is read
        // while the ability runs; the finally block restores the original bytes for later tests.
        try {
            Files.writeString(config, "encapsulation-config=[{\"enabled\":false}]");
            // Empty params still produce the config's message, so this check comes before the
            // parameter rules.
            assertArchiveFails(Map.of(), "至少有一项 enabled=true");
            Files.writeString(config, "encapsulation-config=[{},{},{\"enabled\":true}]");
            // The only enabled entry sits at index 2, outside the supported 0 to 1.
            assertArchiveFails(Map.of(), "当前仅支持下标 0～1");
        } finally {
            Files.write(config, original);
        }
    }

    @SuppressWarnings("unchecked")
    private void assertArchiveFails(Object params, String message) {
        JSONObject answer = execute("FILE_ARCHIVE", (Map<String, Object>) params);
        assertEquals(400, answer.getIntValue("code"), answer.toString());
        assertTrue(answer.getString("msg").contains(message), answer.getString("msg"));
    }

    private static Map<String, Object> with(Map<String, Object> base, String key, Object value) {
        // Copied into a HashMap because Map.of maps are immutable; base stays unchanged.
        Map<String, Object> m = new HashMap<>(base);
        m.put(key, value);
        return m;
    }
}
