/*
 * Boots the application once on a random port with the test profile and sets up what every test
 * class shares. A static block copies seed data into a fresh temporary directory and starts the
 * conversion and platform servers, then a dynamic property source points the conversion URL, three
 * discovered services and local storage at them. Subclasses reach the application only over HTTP
 * through these helpers: internal calls with the bearer token, uploads and downloads, and external
 * calls with the app key alone or with HMAC headers.
 */
package com.weldanex.process;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import stubs.ConversionServer;
import stubs.PlatformServices;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * The whole application on H2 (MySQL mode, same scripts), with both stand-ins started in-process on free ports.
 * The stand-ins and the storage root are shared by every test class, so one Spring context serves them all.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
public abstract class ProcessTestBase {

    /**
     * Sent as the bearer token by internal() on every internal endpoint call.
     */
    protected static final String INTERNAL_TOKEN = "med-internal-token";
    protected static final Path WORK_DIR;
    protected static final ConversionServer CONVERSION;
    protected static final PlatformServices PLATFORM;

    static {
        // Runs once when the class loads, before Spring reads the dynamic properties, so the ports
        // and paths exist by then.
        try {
            WORK_DIR = Files.createTempDirectory("med-process-test");
            Path platformData = WORK_DIR.resolve("platform");
            // Resolved against the working directory; the seed tree is copied rather than used in
            // place, so the platform server's writes leave it untouched.
            Path source = Paths.get("../stubs/data");
            try (Stream<Path> files = Files.walk(source)) {
                // Files.walk visits a directory before its contents, so each directory is created
                // before files are copied into it.
                for (Path p : (Iterable<Path>) files::iterator) {
                    // Relativizing against the source and resolving under platformData rebuilds
                    // the same tree; the source root itself maps to platformData.
                    Path target = platformData.resolve(source.relativize(p).toString());
                    if (Files.isDirectory(p)) Files.createDirectories(target);
                    else Files.copy(p, target);
                }
            }
            // Started with 0; the port each server ends up on is read back through port() when the
            // properties are registered.
            CONVERSION = ConversionServer.start(0);
            PLATFORM = PlatformServices.start(0, platformData);
        } catch (IOException e) {
            // Rethrown unchecked, since a static initializer cannot throw a checked exception.
            throw new UncheckedIOException(e);
        }
    }

    @DynamicPropertySource
    static void standIns(DynamicPropertyRegistry registry) {
        registry.add("process.conversion.base-url", () -> "http://localhost:" + CONVERSION.port() + "/");
        // Each of the three services is given a single instance through the simple discovery
        // client, all at the platform server's port.
        for (String service : new String[]{"med-auth", "med-index", "med-operation-log"}) {
            registry.add("spring.cloud.discovery.client.simple.instances." + service + "[0].uri",
                    () -> "http://localhost:" + PLATFORM.port());
        }
        // Stored files land under WORK_DIR/storage, next to the platform data.
        registry.add("storage.local.root", () -> WORK_DIR.resolve("storage").toString());
    }

    @Autowired
    protected TestRestTemplate rest;

    /**
     * Static, so the app is created once and reused by every subclass running in the shared
     * context.
     */
    private static String appKey;

    /** Headers of an internal caller (the shared bearer token). */
    protected static HttpHeaders internal() {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(INTERNAL_TOKEN);
        return headers;
    }

    /** POSTs JSON with the given headers and answers the Result as JSON. */
    protected JSONObject post(String path, Object body, HttpHeaders headers) {
        // Sets the content type on the caller's headers object; the body is serialized with
        // fastjson2 and the raw answer parsed whatever its HTTP status.
        headers.setContentType(MediaType.APPLICATION_JSON);
        return JSON.parseObject(rest.postForObject(path, new HttpEntity<>(JSON.toJSONString(body), headers), String.class));
    }

    /** The appKey of a third-party app allowed every ability, created once through the internal API. */
    protected String appKey() {
        // The first call creates the app through the internal API; later calls reuse its key.
        if (appKey == null) {
            JSONObject app = post("/internal/process/third-party-app",
                    Map.of("appName", "test-app", "contactName", "tester", "allowedApis", List.of("*")), internal());
            appKey = app.getJSONObject("data").getString("appKey");
        }
        return appKey;
    }

    /** Runs an ability through the external execute endpoint with X-App-Key only; answers the whole Result. */
    protected JSONObject execute(String abilityCode, Map<String, Object> params) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-App-Key", appKey());
        return post("/api/process/external/execute", Map.of("abilityCode", abilityCode, "params", params), headers);
    }

    /** Stores a file through /internal/process/upload; answers its storage path. */
    protected String upload(String fileName, byte[] bytes) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // Overriding getFilename gives the multipart part a filename, which a plain
        // ByteArrayResource lacks.
        form.add("file", new ByteArrayResource(bytes) {
            @Override
            public String getFilename() {
                return fileName;
            }
        });
        HttpHeaders headers = internal();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        String answer = rest.postForObject("/internal/process/upload", new HttpEntity<>(form, headers), String.class);
        // The storagePath answered here is what the abilities accept as sourceFileUrl.
        return JSON.parseObject(answer).getJSONObject("data").getString("storagePath");
    }

    /** Downloads a stored result through /internal/process/result/download, given an ability's answer data. */
    protected byte[] download(JSONObject data) {
        // The ability's answer data is posted back as it is, so its own result fields name the
        // file to fetch.
        HttpHeaders headers = internal();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Read as byte[] so the raw file comes back without any JSON parsing.
        return rest.postForObject("/internal/process/result/download",
                new HttpEntity<>(data.toJSONString(), headers), byte[].class);
    }

    /** The four HMAC headers: signature = hex HMAC-SHA256(appSecret, "POST" + path + timestamp + nonce). */
    protected static HttpHeaders signed(JSONObject app, String path, long timestamp, String nonce, String secret) {
        try {
            // A new Mac is made on each call, keyed with the given secret.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            HttpHeaders headers = new HttpHeaders();
            headers.set("X-App-Key", app.getString("appKey"));
            headers.set("X-Timestamp", String.valueOf(timestamp));
            headers.set("X-Nonce", nonce);
            // The signed string joins method, path, timestamp and nonce with no separators: for
            // path /x, timestamp 1000 and nonce n it is POST/x1000n.
            headers.set("X-Signature", HexFormat.of().formatHex(
                    mac.doFinal(("POST" + path + timestamp + nonce).getBytes(StandardCharsets.UTF_8))));
            return headers;
        } catch (Exception e) {
            // Checked crypto exceptions are wrapped so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Signs for the current time with a fresh random nonce and the app's own secret.
     */
    protected static HttpHeaders signed(JSONObject app, String path) {
        return signed(app, path, System.currentTimeMillis(), UUID.randomUUID().toString(), app.getString("appSecret"));
    }
}
