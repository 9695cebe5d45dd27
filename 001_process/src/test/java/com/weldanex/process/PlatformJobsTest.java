/*
 * Checks jobs that reach the in-process platform server: auth lookups, indexing of result files
 * and operation logging. That server keeps its state as files under the work directory,
 * index.properties mapping each fileId to a store key and file name and operation-log.jsonl
 * holding one JSON record per line, so the tests read those files directly. A file gets a fileId
 * by being compressed as a user through execute with X-User-Id and then waiting until the registry
 * lists its result; the watermark and numeric-source tests build on that.
 */
package com.weldanex.process;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.weldanex.process.entity.OfdUserOperationRecord;
import com.weldanex.process.mapper.OfdUserOperationRecordMapper;
import com.yh.scofd.agent.TestOfd;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** Jobs that go through the platform stand-in: auth, index and operation-log. */
class PlatformJobsTest extends ProcessTestBase {

    /**
     * The copy of the seed data made by the base class, which the platform server reads and
     * writes.
     */
    private static final Path PLATFORM_DATA = WORK_DIR.resolve("platform");

    @Autowired
    private OfdUserOperationRecordMapper recordMapper;

    @Test
    void systemWatermarkIsAppliedToAnIndexedFile() throws Exception {
        byte[] ofd = TestOfd.ofd("wm", Map.of(), "one", "two");
        // The fileId taken from the registry is text, parsed to a number for the watermark
        // request.
        long fileId = Long.parseLong(importedAsUser("u1002", ofd, "wm.ofd").getString("fileId"));

        // Applies the system watermark to the indexed file, named by its numeric id.
        JSONObject vo = post("/internal/process/apply-system-watermark", Map.of("fileId", fileId, "fileName", "wm.ofd"), internal())
                .getJSONObject("data");
        assertTrue(vo.getBooleanValue("applied"));
        // the conversion stand-in answers with the source unchanged
        assertArrayEquals(ofd, Base64.getDecoder().decode(vo.getString("contentBase64")));
        // A .docx name is not watermarked, and the answer carries applied false.
        JSONObject skipped = post("/internal/process/apply-system-watermark", Map.of("fileId", fileId, "fileName", "a.docx"), internal());
        assertFalse(skipped.getJSONObject("data").getBooleanValue("applied"));
    }

    @Test
    void numericFileIdIsReadAsSource() throws Exception {
        String fileId = importedAsUser("u1002", TestOfd.ofd("ids", Map.of(), "1", "2", "3"), "ids.ofd").getString("fileId");

        // A bare numeric sourceFileUrl is taken as a fileId and resolved through the index; the
        // three-page file gives 3.
        assertEquals(3, execute("GET_PAGE_COUNT", Map.of("sourceFileUrl", fileId)).getJSONObject("data").getIntValue("pageCount"));
        // An id absent from the index must fail with a message containing file not found.
        JSONObject unknown = execute("GET_PAGE_COUNT", Map.of("sourceFileUrl", "987654321"));
        assertNotEquals(200, unknown.getIntValue("code"));
        assertTrue(unknown.getString("msg").contains("file not found"), unknown.getString("msg"));
    }

    @Test
    void operLogEndpointReachesTheOperationLogService() throws IOException {
        // The nanoTime suffix makes the name unique so this upload's log line can be found among
        // earlier ones; the bytes need not be an OFD file.
        String path = upload("oplog-" + System.nanoTime() + ".ofd", new byte[]{1, 2, 3});

        // There is no wait here: the test relies on the record being in the file by the time the
        // upload answers.
        JSONObject log = Files.readAllLines(PLATFORM_DATA.resolve("operation-log.jsonl")).stream()
                .filter(l -> l.contains(path)).map(JSON::parseObject).findFirst().orElseThrow();
        assertEquals("上传处理文件", log.getString("title"));
        assertEquals("/internal/process/upload", log.getString("requestUrl"));
        assertEquals("SUCCESS", log.getString("status"));
    }

    @Test
    void userIdOnlyGetsTheAccountFromAuth() {
        String name = "attributed-" + System.nanoTime() + ".ofd";
        String path = upload("a.ofd", TestOfd.ofd("a", Map.of(), "a"));
        // The call carries only the user id, with no account; the unique output name finds the
        // record afterwards.
        assertEquals(200, executeAs("u1001", "COMPRESSION", Map.of("sourceFileUrl", path, "outputFileName", name)).getIntValue("code"));

        List<OfdUserOperationRecord> rows = recordMapper.selectList(
                new LambdaQueryWrapper<OfdUserOperationRecord>().like(OfdUserOperationRecord::getFileNames, name));
        // Exactly one record, whose account must be the one the auth service holds for u1001.
        assertEquals(1, rows.size());
        assertEquals("u1001", rows.get(0).getUserId());
        assertEquals("zhangsan", rows.get(0).getUserAccount());
    }

    @Test
    void fileResultOfAUserIsAutoImportedIntoTheIndex() throws Exception {
        JSONObject imported = importedAsUser("u1002", TestOfd.ofd("auto", Map.of(), "x"), "auto.ofd");

        Properties registry = registry();
        // The result's storage key is registered under the new fileId together with the requested
        // output name.
        assertEquals(imported.getString("resultFileUrl"), registry.getProperty(imported.getString("fileId") + ".storeKey"));
        assertEquals("auto.ofd", registry.getProperty(imported.getString("fileId") + ".fileName"));
    }

    /** Runs COMPRESSION on the file as the user and waits for the auto-import; answers the result plus its new fileId. */
    private JSONObject importedAsUser(String userId, byte[] ofd, String outputFileName) throws Exception {
        // The prefix gives the uploaded source a name different from the result's output name.
        String path = upload("src-" + outputFileName, ofd);
        JSONObject result = executeAs(userId, "COMPRESSION", Map.of("sourceFileUrl", path, "outputFileName", outputFileName))
                .getJSONObject("data");
        String key = result.getString("resultFileUrl");
        // Polls the registry up to 100 times, 100 ms apart, since the import happens after execute
        // has answered.
        for (int i = 0; i < 100; i++) {
            Properties registry = registry();
            for (String name : registry.stringPropertyNames()) {
                // A property name is the fileId, a dot and a field, so the id is the text before
                // the first dot.
                if (name.endsWith(".storeKey") && key.equals(registry.getProperty(name))) {
                    return result.fluentPut("fileId", name.substring(0, name.indexOf('.')));
                }
            }
            Thread.sleep(100);
        }
        // fail always throws; its generic return type only lets this line end the method.
        return fail("not imported: " + key);
    }

    private JSONObject executeAs(String userId, String abilityCode, Map<String, Object> params) {
        HttpHeaders headers = new HttpHeaders();
        // The app key alone, with no signature; X-User-Id attributes the call to that user.
        headers.set("X-App-Key", appKey());
        headers.set("X-User-Id", userId);
        return post("/api/process/external/execute", Map.of("abilityCode", abilityCode, "params", params), headers);
    }

    /**
     * Re-read from disk on each call, since the platform server writes the file while tests run.
     */
    private static Properties registry() throws IOException {
        Properties p = new Properties();
        // Read through a UTF-8 Reader because Properties.load from a stream would decode the file
        // as ISO-8859-1.
        try (Reader r = Files.newBufferedReader(PLATFORM_DATA.resolve("index.properties"), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }
}
