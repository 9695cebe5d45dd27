package com.weldanex.process;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import stubs.ConversionServer;
import stubs.PlatformServices;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * The whole application on H2 (MySQL mode, same scripts), with both stand-ins started in-process on free ports.
 * The stand-ins and the storage root are shared by every test class, so one Spring context serves them all.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
public abstract class ProcessTestBase {

    protected static final String INTERNAL_TOKEN = "med-internal-token";
    protected static final Path WORK_DIR;
    protected static final ConversionServer CONVERSION;
    protected static final PlatformServices PLATFORM;

    static {
        try {
            WORK_DIR = Files.createTempDirectory("med-process-test");
            Path platformData = WORK_DIR.resolve("platform");
            Path source = Paths.get("../stubs/data");
            try (Stream<Path> files = Files.walk(source)) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    Path target = platformData.resolve(source.relativize(p).toString());
                    if (Files.isDirectory(p)) Files.createDirectories(target);
                    else Files.copy(p, target);
                }
            }
            CONVERSION = ConversionServer.start(0);
            PLATFORM = PlatformServices.start(0, platformData);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @DynamicPropertySource
    static void standIns(DynamicPropertyRegistry registry) {
        registry.add("process.conversion.base-url", () -> "http://localhost:" + CONVERSION.port() + "/");
        for (String service : new String[]{"med-auth", "med-index", "med-operation-log"}) {
            registry.add("spring.cloud.discovery.client.simple.instances." + service + "[0].uri",
                    () -> "http://localhost:" + PLATFORM.port());
        }
        registry.add("storage.local.root", () -> WORK_DIR.resolve("storage").toString());
    }

    @Autowired
    protected TestRestTemplate rest;
}
