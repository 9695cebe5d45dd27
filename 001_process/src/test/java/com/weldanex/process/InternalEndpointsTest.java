package com.weldanex.process;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.yh.scofd.agent.TestOfd;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Internal management endpoints: catalogue, examples, documents, statistics, user records, files. */
class InternalEndpointsTest extends ProcessTestBase {

    private static final byte[] OFD = TestOfd.ofd("Report13", Map.of(), "page one", "page two");

    /**
     * The secret portal JWTs are verified with, so the test can mint a token the app accepts.
     */
    @Value("${jwt.secret}")
    private String jwtSecret;

    // ---------- 1. ability catalogue ----------

    @Test
    void abilityCatalogueIsManagedAndReadExternally() {
        String base = "/internal/process/ability";
        assertEquals(200, post(base, Map.of("abilityCode", "T13_ABILITY", "abilityName", "Demo",
                "abilityCategory", "INFO", "paramSchema", Map.of("a", 1)), internal()).getIntValue("code"));
        // A second create with an existing code conflicts, even when only the code is given.
        assertEquals(409, post(base, Map.of("abilityCode", "T13_ABILITY"), internal()).getIntValue("code"));
        assertEquals("Demo2", call(HttpMethod.PUT, base + "/T13_ABILITY", Map.of("abilityName", "Demo2"), internal())
                .getJSONObject("data").getString("abilityName"));
        // Each "action:STATUS" pair calls the action endpoint, then checks the stored status. The
        // sequence ends back on ENABLED.
        for (String status : List.of("disable:DISABLED", "maintenance:MAINTENANCE", "enable:ENABLED")) {
            String[] s = status.split(":");
            post(base + "/T13_ABILITY/" + s[0], Map.of(), internal());
            assertEquals(s[1], call(HttpMethod.GET, base + "/T13_ABILITY", null, internal()).getJSONObject("data").getString("status"));
        }
        // A disabled ability refuses new tasks with 503.
        post(base + "/T13_ABILITY/disable", Map.of(), internal());
        assertEquals(503, post("/internal/process/task/submit", Map.of("abilityCode", "T13_ABILITY", "params", Map.of()),
                internal()).getIntValue("code"));
        // an ability without a category is listed but belongs to no branch of the tree
        post(base, Map.of("abilityCode", "T13_NO_CATEGORY"), internal());
        assertTrue(call(HttpMethod.GET, base + "/list", null, internal()).getString("data").contains("T13_NO_CATEGORY"));
        JSONArray tree = call(HttpMethod.GET, base + "/tree", null, internal()).getJSONArray("data");
        JSONObject info = tree.stream().map(JSONObject.class::cast)
                .filter(c -> "INFO".equals(c.getString("categoryCode"))).findFirst().orElseThrow();
        // The abilities array is searched as serialised text.
        assertTrue(info.getString("abilities").contains("T13_ABILITY"));
        // The external tree also lists the new ability, without auth.
        assertTrue(rest.getForObject("/api/process/external/abilities/tree", String.class).contains("T13_ABILITY"));
        JSONObject external = JSON.parseObject(rest.getForObject("/api/process/external/ability/T13_ABILITY", String.class));
        // paramSchema is sent as a map and comes back as the same JSON object.
        assertEquals(Map.of("a", 1), external.getJSONObject("data").getJSONObject("paramSchema"));

        assertEquals(200, call(HttpMethod.DELETE, base + "/T13_ABILITY", null, internal()).getIntValue("code"));
        call(HttpMethod.DELETE, base + "/T13_NO_CATEGORY", null, internal());
        // After deletion a lookup answers 400, not 404.
        assertEquals(400, call(HttpMethod.GET, base + "/T13_ABILITY", null, internal()).getIntValue("code"));
        // Without headers the internal endpoints refuse with 401.
        assertEquals(401, call(HttpMethod.GET, base + "/list", null, new HttpHeaders()).getIntValue("code"));
    }

    // ---------- 2. API examples ----------

    @Test
    void apiExamplesAreCreatedUpdatedListedAndDeleted() {
        String base = "/internal/process/api-example";
        JSONObject created = post(base, Map.of("apiCode", "T13_API", "exampleName", "basic",
                "requestExample", Map.of("sourceFileUrl", "k")), internal()).getJSONObject("data");
        String code = created.getString("exampleCode");
        // Generated codes are "EX" plus eight upper-case hex digits, e.g. EX0A1B2C3D.
        assertTrue(code.matches("EX[0-9A-F]{8}"));
        assertEquals("k", call(HttpMethod.GET, base + "/" + code, null, internal())
                .getJSONObject("data").getJSONObject("requestExample").getString("sourceFileUrl"));
        // apiCode is sent again with the update.
        call(HttpMethod.PUT, base + "/" + code, Map.of("apiCode", "T13_API", "exampleName", "renamed", "sortOrder", 3), internal());
        JSONArray listed = call(HttpMethod.GET, base + "/api/T13_API", null, internal()).getJSONArray("data");
        assertEquals(1, listed.size());
        assertEquals("renamed", listed.getJSONObject(0).getString("exampleName"));
        assertEquals(3, listed.getJSONObject(0).getIntValue("sortOrder"));

        call(HttpMethod.DELETE, base + "/" + code, null, internal());
        assertEquals(400, call(HttpMethod.GET, base + "/" + code, null, internal()).getIntValue("code"));
        assertTrue(call(HttpMethod.GET, base + "/api/T13_API", null, internal()).getJSONArray("data").isEmpty());
        // With only apiCode given, creation is refused.
        assertEquals(400, post(base, Map.of("apiCode", "T13_API"), internal()).getIntValue("code"));
    }

    // ---------- 3. documents and folders ----------

    @Test
    void documentTreeIsBuiltQueriedMovedAndDeletedRecursively() {
        String base = "/internal/process/document";
        // An owner id used only by this test, so the totals below count just its three nodes.
        long own = 1313;
        // Type 0 entries act as folders here, while type 1 is a file with a suffix.
        long a = post(base, Map.of("name", "A", "type", 0, "ownId", own), internal()).getJSONObject("data").getLongValue("id");
        long b = post(base, Map.of("name", "B", "type", 0, "ownId", own, "parentId", a), internal()).getJSONObject("data").getLongValue("id");
        long f = post(base, Map.of("name", "f.ofd", "type", 1, "suffix", "ofd", "ownId", own, "parentId", b), internal())
                .getJSONObject("data").getLongValue("id");
        // The same name under the same parent is refused, even without ownId.
        assertEquals(400, post(base, Map.of("name", "f.ofd", "type", 1, "parentId", b), internal()).getIntValue("code"));
        assertEquals("g.ofd", call(HttpMethod.PUT, base + "/" + f, Map.of("name", "g.ofd"), internal())
                .getJSONObject("data").getString("name"));
        // f moves from B to A, so A now holds both B and f.
        assertEquals(a, call(HttpMethod.PATCH, base + "/" + f + "/move", Map.of("targetParentId", a), internal())
                .getJSONObject("data").getLongValue("parentId"));
        // Moving A under its own child B would form a cycle and is refused.
        assertEquals(400, call(HttpMethod.PATCH, base + "/" + a + "/move", Map.of("targetParentId", b), internal()).getIntValue("code"));
        // The same rule holds through PUT, including making A its own parent.
        assertEquals(400, call(HttpMethod.PUT, base + "/" + a, Map.of("parentId", b), internal()).getIntValue("code"));
        assertEquals(400, call(HttpMethod.PUT, base + "/" + a, Map.of("parentId", a), internal()).getIntValue("code"));
        assertEquals(b, call(HttpMethod.GET, base + "/" + b, null, internal()).getJSONObject("data").getLongValue("id"));

        // Three nodes with a page size of 2 give a total of 3 and two entries on page 1.
        JSONObject page = post(base + "/query", Map.of("ownId", own, "page", 1, "pageSize", 2), internal()).getJSONObject("data");
        assertEquals(3, page.getLongValue("total"));
        assertEquals(2, page.getJSONArray("list").size());
        // A's children are B and f.
        assertEquals(2, call(HttpMethod.GET, base + "/list?parentId=" + a, null, internal()).getJSONArray("data").size());
        JSONArray tree = call(HttpMethod.GET, base + "/tree?ownId=" + own, null, internal()).getJSONArray("data");
        // One root, A, with its two children B and f.
        assertEquals(1, tree.size());
        assertEquals(2, tree.getJSONObject(0).getJSONArray("children").size());
        // Rooted at A, the answer lists its two children.
        assertEquals(2, call(HttpMethod.GET, base + "/tree/root/" + a, null, internal()).getJSONArray("data").size());

        call(HttpMethod.DELETE, base + "/" + a, null, internal());
        // Deleting A removes B with it.
        assertEquals(400, call(HttpMethod.GET, base + "/" + b, null, internal()).getIntValue("code"));
        assertTrue(call(HttpMethod.GET, base + "/tree?ownId=" + own, null, internal()).getJSONArray("data").isEmpty());
    }

    // ---------- 4. statistics (service_call_log is written by async task runs) ----------

    @Test
    void statisticsCountAsyncTaskRuns() throws InterruptedException {
        // Counts are compared as increases over these readings, since other tests add calls and
        // logs on the same day.
        String today = LocalDate.now().toString();
        String calls = "/internal/process/statistics/calls?startDate=" + today + "&endDate=" + today;
        JSONObject callsBefore = call(HttpMethod.GET, calls, null, internal()).getJSONObject("data");
        int logsBefore = performance().getIntValue("totalCalls");

        String path = upload("stat.ofd", OFD);
        // One task on a real file and one on a missing path. Both runs are logged, but only the
        // first succeeds.
        for (String source : List.of(path, "2000/01/01/missing.ofd")) {
            post("/internal/process/task/submit", Map.of("abilityCode", "GET_PAGE_COUNT",
                    "params", Map.of("sourceFileUrl", source)), internal());
        }
        // Waits up to 10 seconds (100 × 100 ms) for both runs to be logged.
        for (int i = 0; i < 100 && performance().getIntValue("totalCalls") < logsBefore + 2; i++) Thread.sleep(100);

        JSONObject perf = performance();
        assertTrue(perf.getIntValue("totalCalls") >= logsBefore + 2);
        assertTrue(perf.getJSONObject("avgDurationByAbility").containsKey("GET_PAGE_COUNT"));
        JSONObject after = call(HttpMethod.GET, calls, null, internal()).getJSONObject("data");
        // Uses >= because other runs may finish in between.
        assertTrue(after.getIntValue("totalTasks") >= callsBefore.getIntValue("totalTasks") + 2);
        assertTrue(after.getIntValue("successTasks") >= callsBefore.getIntValue("successTasks") + 1);
        assertTrue(after.getJSONObject("byAbility").getIntValue("GET_PAGE_COUNT") >= 2);

        JSONObject abilities = call(HttpMethod.GET, "/internal/process/statistics/abilities", null, internal()).getJSONObject("data");
        // totalAbilities must equal the size of the ability list.
        assertEquals(call(HttpMethod.GET, "/internal/process/ability/list", null, internal()).getJSONArray("data").size(),
                abilities.getIntValue("totalAbilities"));
    }

    private JSONObject performance() {
        return call(HttpMethod.GET, "/internal/process/statistics/performance", null, internal()).getJSONObject("data");
    }

    // ---------- 5. a portal user's own records; 6. trusted reports ----------

    @Test
    void userManagesOwnRecordsByXUserId() {
        // Fresh user ids, so the records counted belong only to this test.
        String me = "t13-" + UUID.randomUUID(), other = "t13-" + UUID.randomUUID();
        String path = upload("mine.ofd", OFD);
        // An execute and a download as me give two records, one ATOMIC and one DOWNLOAD.
        post("/internal/process/execute", Map.of("abilityCode", "ADD_TEXT_MARK",
                "params", Map.of("sourceFileUrl", path, "textInfo", Map.of("text", "hi"))), asUser(internal(), me));
        rest.postForObject("/internal/process/result/download", new HttpEntity<>(
                JSON.toJSONString(Map.of("resultFileUrl", path)), json(asUser(internal(), me))), byte[].class);
        // A record for the other user, used to check that users see only their own records.
        post("/internal/process/ofd-user-operations/record-outgoing", Map.of("userId", other), internal());

        JSONObject page = page(asUser(internal(), me), "");
        assertEquals(2, page.getLongValue("total"));
        assertEquals(Set.of("DOWNLOAD", "ATOMIC"), page.getJSONArray("list").stream()
                .map(r -> ((JSONObject) r).getString("operationCategory")).collect(Collectors.toSet()));
        assertEquals(1, page(asUser(internal(), me), "&operationCategory=DOWNLOAD").getLongValue("total"));
        String othersRecord = page(asUser(internal(), other), "").getJSONArray("list").getJSONObject(0).getString("recordId");
        // Deleting another user's record answers 400.
        assertEquals(400, deleteRecord(othersRecord, asUser(internal(), me)).getIntValue("code"));

        String mine = page.getJSONArray("list").getJSONObject(0).getString("recordId");
        assertEquals(200, deleteRecord(mine, asUser(internal(), me)).getIntValue("code"));
        assertEquals(1, page(asUser(internal(), me), "").getLongValue("total"));
        // "mine/all" in the id position deletes all of the caller's records.
        deleteRecord("mine/all", asUser(internal(), me));
        assertEquals(0, page(asUser(internal(), me), "").getLongValue("total"));
        // The other user's record survives both deletions.
        assertEquals(1, page(asUser(internal(), other), "").getLongValue("total"));
        assertEquals(401, page(new HttpHeaders(), "").getIntValue("code"));
        // X-User-Id counts only from an internal caller
        assertEquals(401, page(asUser(new HttpHeaders(), other), "").getIntValue("code"));
    }

    @Test
    void userManagesOwnRecordsByPortalJwt() {
        String me = "t13-" + UUID.randomUUID(), other = "t13-" + UUID.randomUUID();
        // me twice and other once, so the JWT page should show 2.
        for (String user : List.of(me, me, other)) {
            post("/internal/process/ofd-user-operations/record-doc-download", Map.of("userId", user, "fileCount", 1), internal());
        }
        HttpHeaders jwt = new HttpHeaders();
        // Signed with the configured jwt.secret; the userId claim names the user.
        jwt.setBearerAuth(Jwts.builder().claim("userId", me).claim("account", "jwt-user")
                .signWith(Keys.hmacShaKeyFor(jwtSecret.getBytes(StandardCharsets.UTF_8))).compact());
        assertEquals(2, page(jwt, "").getLongValue("total"));
        HttpHeaders forged = new HttpHeaders();
        // Signed with a key other than jwt.secret, so the claimed user is refused.
        forged.setBearerAuth(Jwts.builder().claim("userId", other).signWith(Keys.hmacShaKeyFor(new byte[32])).compact());
        assertEquals(401, page(forged, "").getIntValue("code"));
    }

    @Test
    void trustedReportsWriteRecordsForTheUserTheyCarry() {
        String base = "/internal/process/ofd-user-operations/";
        // Trusted reports name the user in the body, not in a header.
        post(base + "record-doc-download", Map.of("userId", "u1001", "fileCount", 3, "fileSummary", "a, b, c",
                "abilityCode", "T13_DOWNLOAD"), internal());
        post(base + "record-outgoing", Map.of("userId", "u1002", "abilityCode", "T13_OUTGOING", "fileSummary", "x.ofd",
                "resultSummary", "shared", "responseData", "{\"shareId\":7}"), internal());

        JSONObject download = record("u1001", "T13_DOWNLOAD");
        assertEquals("DOWNLOAD", download.getString("operationCategory"));
        assertEquals("a, b, c", download.getString("fileNames"));
        // The summary mentions the file count of 3.
        assertTrue(download.getString("resultSummary").contains("3"));
        JSONObject outgoing = record("u1002", "T13_OUTGOING");
        assertEquals("OUTGOING", outgoing.getString("operationCategory"));
        assertEquals("shared", outgoing.getString("resultSummary"));
        assertEquals("{\"shareId\":7}", outgoing.getString("responseData"));

        // A fileCount of 0 is refused, and so is a report without a userId.
        assertEquals(400, post(base + "record-doc-download", Map.of("userId", "u1001", "fileCount", 0), internal()).getIntValue("code"));
        assertEquals(400, post(base + "record-outgoing", Map.of("fileSummary", "x"), internal()).getIntValue("code"));
        assertEquals(401, post(base + "record-outgoing", Map.of("userId", "u1001"), new HttpHeaders()).getIntValue("code"));
    }

    private JSONObject record(String userId, String abilityCode) {
        // A pageSize of 100 keeps the wanted record on the first page.
        return page(asUser(internal(), userId), "&pageSize=100").getJSONArray("list").stream()
                .map(JSONObject.class::cast).filter(r -> abilityCode.equals(r.getString("abilityCode"))).findFirst().orElseThrow();
    }

    private JSONObject page(HttpHeaders headers, String query) {
        JSONObject answer = call(HttpMethod.GET, "/internal/process/ofd-user-operations/page?page=1" + query, null, headers);
        // Answers data on success. Otherwise it answers the whole body, so callers can read the
        // error code.
        return answer.getIntValue("code") == 200 ? answer.getJSONObject("data") : answer;
    }

    private JSONObject deleteRecord(String recordId, HttpHeaders headers) {
        return call(HttpMethod.DELETE, "/internal/process/ofd-user-operations/" + recordId, null, headers);
    }

    // ---------- 7. upload and result download, both sides ----------

    @Test
    void storedFileIsUploadedAndDownloadedOnBothSides() {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // Gives the multipart part a filename; without one Spring does not send the resource as a
        // file.
        form.add("file", new ByteArrayResource(OFD) {
            @Override
            public String getFilename() {
                return "ext.ofd";
            }
        });
        // An app with no allowedApis, yet signed upload and download still work for it.
        JSONObject app = post("/internal/process/third-party-app", Map.of("appName", "t13-app", "contactName", "t"), internal())
                .getJSONObject("data");
        assertEquals(401, JSON.parseObject(rest.postForObject("/api/process/external/upload", form, String.class)).getIntValue("code"));
        JSONObject stored = JSON.parseObject(rest.postForObject("/api/process/external/upload",
                new HttpEntity<>(form, signed(app, "/api/process/external/upload")), String.class)).getJSONObject("data");
        assertEquals(OFD.length, stored.getIntValue("fileSize"));
        String external = stored.getString("storagePath");
        // The stored path ends with "_" followed by the original filename.
        assertTrue(external.endsWith("_ext.ofd"));
        // Internal side: the helper uploads, then the download returns the same bytes.
        assertArrayEquals(OFD, download(new JSONObject(Map.of("resultFileUrl", upload("int.ofd", OFD)))));

        ResponseEntity<byte[]> answer = rest.exchange("/api/process/external/result/download", HttpMethod.POST, new HttpEntity<>(
                JSON.toJSONString(Map.of("resultFileUrl", external, "outputFileName", "r.ofd")),
                json(signed(app, "/api/process/external/result/download"))), byte[].class);
        assertArrayEquals(OFD, answer.getBody());
        // outputFileName comes back in X-Suggested-Filename.
        assertEquals("r.ofd", answer.getHeaders().getFirst("X-Suggested-Filename"));

        JSONObject unknown = JSON.parseObject(rest.postForObject("/api/process/external/result/download", new HttpEntity<>(
                JSON.toJSONString(Map.of("resultFileUrl", "2000/01/01/unknown.ofd")),
                json(signed(app, "/api/process/external/result/download"))), String.class));
        // An unknown path answers 404, with the path in the message.
        assertEquals(404, unknown.getIntValue("code"));
        assertTrue(unknown.getString("msg").contains("2000/01/01/unknown.ofd"));
        HttpHeaders keyOnly = new HttpHeaders();
        keyOnly.set("X-App-Key", app.getString("appKey"));
        // The app key alone does not open result download; only the execute endpoints accept it.
        assertEquals(401, post("/api/process/external/result/download", Map.of("resultFileUrl", external), keyOnly).getIntValue("code"));
    }

    // ---------- helpers ----------

    private JSONObject call(HttpMethod method, String path, Object body, HttpHeaders headers) {
        // A null body sends no content. Every call goes out as JSON.
        HttpEntity<String> entity = new HttpEntity<>(body == null ? null : JSON.toJSONString(body), json(headers));
        return JSON.parseObject(rest.exchange(path, method, entity, String.class).getBody());
    }

    private static HttpHeaders json(HttpHeaders headers) {
        headers.setContentType(MediaType.APPLICATION_JSON);
        return headers;
    }

    /**
     * Changes the given headers and returns them, so calls can be chained.
     */
    private static HttpHeaders asUser(HttpHeaders headers, String userId) {
        headers.set("X-User-Id", userId);
        return headers;
    }
}
