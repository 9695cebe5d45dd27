/*
 * Exercises third-party apps from both sides: the internal endpoints that manage an app's status,
 * limits, permissions, secret and access log, and the external execute endpoint the app then
 * calls. Each test creates its own app with a random name, so quota use, nonces and status changes
 * in one test do not touch another test's app in the shared context. External calls carry either
 * the base class's signed headers or the app key alone. The nested class posts a valid page-count
 * call under faulty credentials and checks both the HTTP status and the body of each refusal.
 */
package com.weldanex.process;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.yh.scofd.agent.TestOfd;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The external API as a third party uses it: apps managed internally, calls signed with HMAC-SHA256 (hex). */
class ExternalApiAuthTest extends ProcessTestBase {

    private static final String APPS = "/internal/process/third-party-app";
    /**
     * The path is also part of the signed string, so it is passed both as the URL and to signed.
     */
    private static final String EXECUTE = "/api/process/external/execute";

    /** Creates an app (name, contact and the given fields); answers its data (appId, appKey, appSecret, ...). */
    private JSONObject createApp(Map<String, Object> fields) {
        // A random app name keeps names unique across tests; the mutable copy lets the given
        // fields add to or override the two defaults.
        Map<String, Object> body = new HashMap<>(Map.of("appName", "app-" + UUID.randomUUID(), "contactName", "tester"));
        body.putAll(fields);
        return post(APPS, body, internal()).getJSONObject("data");
    }

    /**
     * Takes any HTTP method, unlike post; a null body sends no content, as GET, PATCH and DELETE
     * here need.
     */
    private JSONObject send(HttpMethod method, String path, Object body, HttpHeaders headers) {
        headers.setContentType(MediaType.APPLICATION_JSON);
        String json = body == null ? null : JSON.toJSONString(body);
        // The answer body is parsed whatever the HTTP status, so refusals come back as their
        // Result JSON.
        return JSON.parseObject(rest.exchange(path, method, new HttpEntity<>(json, headers), String.class).getBody());
    }

    /**
     * Uploads a fresh two-page file on each call, so GET_PAGE_COUNT answers 2 for it.
     */
    private Map<String, Object> pageCountCall() {
        String ofd = upload("two.ofd", TestOfd.ofd("t", Map.of(), "one", "two"));
        return Map.of("abilityCode", "GET_PAGE_COUNT", "params", Map.of("sourceFileUrl", ofd));
    }

    @Test
    void appsAreManagedThroughTheInternalApi() {
        JSONObject app = createApp(Map.of("allowedApis", List.of("OFD_TO_PDF"), "qpsLimit", 5));
        String path = APPS + "/" + app.getString("appId");
        assertEquals("ACTIVE", send(HttpMethod.GET, path, null, internal()).getJSONObject("data").getString("status"));

        // The update body omits qpsLimit; checking below that it is still 5 shows a PUT keeps
        // fields it is not given.
        JSONObject updated = send(HttpMethod.PUT, path, Map.of("appName", "renamed-" + app.getString("appId"),
                "contactName", "tester", "dailyLimit", 7), internal()).getJSONObject("data");
        assertEquals(7, updated.getIntValue("dailyLimit"));
        assertEquals(5, updated.getIntValue("qpsLimit"));
        // The new name is unique through its appId suffix, so the paged query must find exactly
        // one app.
        JSONObject page = send(HttpMethod.GET, APPS + "/query?appName=renamed-" + app.getString("appId"), null, internal());
        assertEquals(1, page.getJSONObject("data").getIntValue("total"));

        // Resetting answers a new secret, which must differ from the one issued at creation.
        String secret = send(HttpMethod.PATCH, path + "/reset-secret", null, internal()).getJSONObject("data").getString("appSecret");
        assertNotEquals(app.getString("appSecret"), secret);
        send(HttpMethod.PATCH, path + "/disable", null, internal());
        assertEquals("DISABLED", send(HttpMethod.GET, path, null, internal()).getJSONObject("data").getString("status"));
        send(HttpMethod.PATCH, path + "/enable", null, internal());
        assertEquals("ACTIVE", send(HttpMethod.GET, path, null, internal()).getJSONObject("data").getString("status"));

        // Replaces the app's abilities with GET_PAGE_COUNT alone, so OFD_TO_PDF from creation must
        // now show as unassigned.
        send(HttpMethod.PATCH, path + "/permissions", List.of("GET_PAGE_COUNT"), internal());
        Map<String, Boolean> assigned = new HashMap<>();
        // The tree holds categories, each with its abilities; flattening it into a
        // code-to-assigned map lets the two codes be checked whatever category holds them.
        send(HttpMethod.GET, path + "/permission-tree", null, internal()).getJSONArray("data").forEach(category ->
                ((JSONObject) category).getJSONArray("abilities").forEach(a ->
                        assigned.put(((JSONObject) a).getString("abilityCode"), ((JSONObject) a).getBoolean("assigned"))));
        assertTrue(assigned.get("GET_PAGE_COUNT"));
        assertFalse(assigned.get("OFD_TO_PDF"));

        send(HttpMethod.DELETE, path, null, internal());
        // After deletion the lookup answers code 400 in its body.
        assertEquals(400, send(HttpMethod.GET, path, null, internal()).getIntValue("code"));
    }

    @Test
    void abilityRunsWithHmacHeadersOrWithAnAppKeyAloneOnExecute() {
        JSONObject app = createApp(Map.of("allowedApis", List.of("GET_PAGE_COUNT")));
        Map<String, Object> call = pageCountCall();
        // Signed headers from the base class; the two-page file yields pageCount 2.
        assertEquals(2, post(EXECUTE, call, signed(app, EXECUTE)).getJSONObject("data").getIntValue("pageCount"));

        HttpHeaders keyOnly = new HttpHeaders();
        keyOnly.set("X-App-Key", app.getString("appKey"));
        // The same call with only X-App-Key also succeeds on execute.
        assertEquals(2, post(EXECUTE, call, keyOnly).getJSONObject("data").getIntValue("pageCount"));
        // X-App-Key alone opens only the two execute endpoints
        assertEquals(401, post("/api/process/external/async/submit", call, keyOnly).getIntValue("code"));
    }

    @Test
    void abilityOutsideTheAllowedListIsRefused() {
        JSONObject app = createApp(Map.of("allowedApis", List.of("OFD_TO_PDF")));
        // The app allows OFD_TO_PDF only, so GET_PAGE_COUNT is refused with 403 and the message
        // names the refused code.
        JSONObject answer = post(EXECUTE, pageCountCall(), signed(app, EXECUTE));
        assertEquals(403, answer.getIntValue("code"));
        assertTrue(answer.getString("msg").contains("GET_PAGE_COUNT"));
    }

    @Test
    void appPastItsLimitsIsRefused() {
        // Limits of one call per second and one per day: the first call uses the quota and an
        // immediate second call exceeds it.
        JSONObject app = createApp(Map.of("allowedApis", List.of("*"), "qpsLimit", 1, "dailyLimit", 1));
        Map<String, Object> call = pageCountCall();
        assertEquals(200, post(EXECUTE, call, signed(app, EXECUTE)).getIntValue("code"));
        JSONObject refused = post(EXECUTE, call, signed(app, EXECUTE));
        assertEquals(403, refused.getIntValue("code"));
        // The refusal text must contain the limit wording the service uses.
        assertTrue(refused.getString("msg").contains("限制"));
    }

    @Test
    void externalCallsAreWrittenToTheAccessLog() {
        JSONObject app = createApp(Map.of("allowedApis", List.of("*")));
        Map<String, Object> call = pageCountCall();
        // One successful execute, whose log row is then looked up by the app's id.
        post(EXECUTE, call, signed(app, EXECUTE));

        // The app's log may hold other rows, so the first row whose URL is the execute path is
        // taken; orElseThrow fails the test if none was written.
        JSONObject logged = send(HttpMethod.GET, APPS + "/access-log/query?appId=" + app.getString("appId"), null, internal())
                .getJSONObject("data").getJSONArray("list").stream().map(JSONObject.class::cast)
                .filter(row -> EXECUTE.equals(row.getString("requestUrl"))).findFirst().orElseThrow();
        assertEquals("SUCCESS", logged.getString("status"));
        assertEquals(200, logged.getIntValue("responseCode"));
        // The logged parameters must equal the body exactly as it was serialized for sending.
        assertEquals(JSON.toJSONString(call), logged.getString("requestParams"));
        String apiName = logged.getString("apiName");
        // The api name is expected to start with the controller class and method name.
        assertTrue(apiName.startsWith("ExternalApiController.execute"));
        // The logged name must also be among the names the access-log api-names endpoint lists.
        assertTrue(send(HttpMethod.GET, APPS + "/access-log/api-names", null, internal()).getJSONArray("data").contains(apiName));
    }

    /** The interceptor's refusals, each with the HTTP status it writes (also the code in the body). */
    @Nested
    class Refusals {

        /**
         * Posts directly rather than through post so the HTTP status line can be checked as well
         * as the code in the body; the message is also the assertion's failure text.
         */
        private void assertRefused(int status, String message, HttpHeaders headers) {
            headers.setContentType(MediaType.APPLICATION_JSON);
            var answer = rest.postForEntity(EXECUTE, new HttpEntity<>(JSON.toJSONString(pageCountCall()), headers), String.class);
            assertEquals(status, answer.getStatusCode().value());
            JSONObject body = JSON.parseObject(answer.getBody());
            assertEquals(status, body.getIntValue("code"));
            assertTrue(body.getString("msg").contains(message), body.getString("msg"));
        }

        @Test
        void disabledOrExpiredAppIsRefused() {
            // Disabling through the internal API must make even a correctly signed call fail.
            JSONObject disabled = createApp(Map.of("allowedApis", List.of("*")));
            send(HttpMethod.PATCH, APPS + "/" + disabled.getString("appId") + "/disable", null, internal());
            assertRefused(403, "Client is disabled", signed(disabled, EXECUTE));

            // An expire time in the past makes the credentials expired from creation.
            JSONObject expired = createApp(Map.of("allowedApis", List.of("*"), "expireTime", "2000-01-01 00:00:00"));
            assertRefused(403, "Client credentials expired", signed(expired, EXECUTE));
        }

        @Test
        void badSignatureReplayedNonceAndOldTimestampAreRefused() {
            JSONObject app = createApp(Map.of("allowedApis", List.of("*")));
            // One timestamp serves all three cases, so only the secret, the nonce reuse or the age
            // changes between them.
            long now = System.currentTimeMillis();
            // Signing with a different secret gives a signature that does not match.
            assertRefused(401, "Signature verification failed",
                    signed(app, EXECUTE, now, UUID.randomUUID().toString(), "not-" + app.getString("appSecret")));

            String nonce = UUID.randomUUID().toString();
            // The first use of this nonce, correctly signed, succeeds.
            assertEquals(200, post(EXECUTE, pageCountCall(), signed(app, EXECUTE, now, nonce, app.getString("appSecret"))).getIntValue("code"));
            // Replaying the same nonce and timestamp is refused under the same message as a bad
            // signature.
            assertRefused(401, "Signature verification failed", signed(app, EXECUTE, now, nonce, app.getString("appSecret")));

            // A timestamp ten minutes old is refused under that message even though its signature
            // matches the secret.
            assertRefused(401, "Signature verification failed",
                    signed(app, EXECUTE, now - 600_000, UUID.randomUUID().toString(), app.getString("appSecret")));
        }

        @Test
        void callerOutsideTheIpWhitelistIsRefused() {
            JSONObject app = createApp(Map.of("allowedApis", List.of("*"), "allowedIps", List.of("10.20.30.40")));
            assertRefused(403, "Access denied", signed(app, EXECUTE));
            HttpHeaders listed = signed(app, EXECUTE);
            // With X-Forwarded-For set to the listed address the same signed call passes, so the
            // service takes that header as the caller's address.
            listed.set("X-Forwarded-For", "10.20.30.40");
            assertEquals(200, post(EXECUTE, pageCountCall(), listed).getIntValue("code"));
        }
    }
}
