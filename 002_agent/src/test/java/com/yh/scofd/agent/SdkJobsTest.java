/*
 * Exercises each client agent type end to end against a local ConversionServer. Conversions must
 * return bytes equal to the source, value queries on OFD bytes must return page counts or text,
 * and failures must surface as exceptions or failure callbacks. Packets are built with Packet and
 * either passed directly or first serialized by ConvertAgent.store through the packed helper.
 * Asynchronous jobs are observed through a proxy callback that records hook names until onFinally.
 */
package com.yh.scofd.agent;

import com.yh.scofd.agent.extend.FileConvertAgent;
import com.yh.scofd.agent.extend.FileDataSource;
import com.yh.scofd.agent.wrapper.Const;
import com.yh.scofd.agent.wrapper.PackException;
import com.yh.scofd.agent.wrapper.Packet;
import com.yh.scofd.agent.wrapper.io.ScInputStream;
import com.yh.scofd.agent.wrapper.model.Common;
import com.yh.scofd.agent.wrapper.model.TempInfoByte;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.ConversionServer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The SDK's jobs against the conversion stand-in (which answers a conversion with its source file unchanged). */
class SdkJobsTest {
    /**
     * Arbitrary text bytes posed as a docx, so a conversion result can be compared byte for byte.
     */
    private static final byte[] SRC = "source document".getBytes(StandardCharsets.UTF_8);
    /**
     * A two-page OFD used for the page-count and text queries.
     */
    private static final byte[] OFD = TestOfd.ofd("t", Map.of(), "page one", "page two");
    private static ConversionServer server;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        server = ConversionServer.start(0);
        // The trailing slash is kept so that reader paths can be matched as base + reader?file=.
        base = "http://localhost:" + server.port() + "/";
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** A packet of one source file, packed; with a command it is a value query. */
    private static InputStream packed(byte[] src, String ext, String... command) throws Exception {
        // Only command[0] is used; with no command the packet is a plain conversion.
        Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        if (command.length > 0) packet.command(command[0]);
        packet.file(new Common("doc", ext, src));
        // ConvertAgent.store turns the packet into an InputStream for agents that take an already
        // packed stream.
        return ConvertAgent.store(packet);
    }

    @Test
    void httpAgentConvertsAFile(@TempDir Path dir) throws Exception {
        // Source written as report.docx; the result lands in report.ofd.
        File in = Files.write(dir.resolve("report.docx"), SRC).toFile(), outFile = dir.resolve("report.ofd").toFile();
        // Resources close in reverse order: out, then the packet, which releases the source
        // stream, then the agent.
        try (HTTPAgent agent = new HTTPAgent(base);
             Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
             OutputStream out = new FileOutputStream(outFile)) {
            // Zeros for width, height and dpi select the plain Common constructor in
            // appendFileDataSource.
            packet.appendFileDataSource(FileDataSource.fromFile(in), 0, 0, 0);
            agent.convert(packet, out);
        }
        assertArrayEquals(SRC, Files.readAllBytes(outFile.toPath()));
    }

    @Test
    void httpAgentAsync() throws Exception {
        try (HTTPAgentAsync agent = new HTTPAgentAsync(base, 20)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The synchronous call returns the text 1000 and fills out.
            assertEquals("1000", agent.convert(packed(SRC, "docx"), out, null, false));
            assertArrayEquals(SRC, out.toByteArray());

            // A successful no-wait job runs upload, ticket and start, then download with
            // openOutput between its start and end hooks, and onFinally last.
            assertEquals(List.of("onUploadStart", "onUploadEnd", "onTicket", "onStart", "onDownloadStart",
                    "openOutput", "onDownloadEnd", "onSuccess", "onFinally"), noWait(agent, packed(SRC, "docx")));
            // A getPageCount command on a docx fails right after the ticket with code 1003 and
            // skips every download hook; onFinally still fires.
            assertEquals(List.of("onUploadStart", "onUploadEnd", "onTicket", "onFailed 1003", "onFinally"),
                    noWait(agent, packed(SRC, "docx", "getPageCount")));

            // submit returns a ticket rather than content; the check treats a blank value, or one
            // starting with Failed, as a failed submit.
            String ticket = agent.submit(packed(SRC, "docx"), null, false);
            assertTrue(!ticket.isBlank() && !ticket.startsWith("Failed"), ticket);
            // The reader path is built on the same base URL.
            String reader = agent.getWebReaderPath(packed(SRC, "docx"));
            assertTrue(reader.startsWith(base + "reader?file="), reader);
            // an unknown ticket's 404 is no result
            assertThrows(IOException.class, () -> agent.download("no-such-ticket", new ByteArrayOutputStream(), null));
        }
    }

    /** convertNoWait with a callback that records its hooks (with the failure code) until onFinally. */
    private static List<String> noWait(HTTPAgentAsync agent, InputStream packet) throws Exception {
        // The CopyOnWriteArrayList and the latch let the test read the calls after onFinally,
        // whichever thread ran the hooks.
        List<String> calls = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        // One proxy implements both callback interfaces. onFailed is recorded with its first
        // argument, onFinally releases the latch, and openOutput gets a fresh buffer while every
        // other hook returns null.
        Object callback = Proxy.newProxyInstance(SdkJobsTest.class.getClassLoader(),
                new Class<?>[]{ConvertCallback.class, TransferCallback.class}, (p, m, args) -> {
                    calls.add(m.getName().equals("onFailed") ? "onFailed " + args[0] : m.getName());
                    if (m.getName().equals("onFinally")) done.countDown();
                    return m.getName().equals("openOutput") ? new ByteArrayOutputStream() : null;
                });
        // convertNoWait does not wait for the job to finish, so the latch does the waiting.
        agent.convertNoWait(packet, (ConvertCallback) callback, null, false);
        // The wait is capped at 10 seconds, so a missing onFinally fails the test instead of
        // hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return calls;
    }

    @Test
    void uiHttpAgent() throws Exception {
        try (UIHTTPAgent agent = new UIHTTPAgent(base, 20)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            agent.convert(packed(SRC, "docx"), out, null, false);
            assertArrayEquals(SRC, out.toByteArray());
            String ticket = agent.submit(packed(SRC, "docx"), null, false);
            assertTrue(!ticket.isBlank() && !ticket.startsWith("Failed"), ticket);
            // Unlike with HTTPAgentAsync, the reader path here is requested with an unpacked
            // Packet.
            Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
            packet.file(new Common("doc", "docx", SRC));
            assertTrue(agent.getWebReaderPath(packet).startsWith(base + "reader?file="));
        }
    }

    @Test
    void byteAgent() throws Exception {
        // ByteAgent wraps an HTTPAgent and takes its sources as BytesFile values tagged with an
        // extension.
        try (ByteAgent agent = new ByteAgent(new HTTPAgent(base, 20))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            agent.officeToOFD(new BytesFile(SRC, "docx"), out);
            assertArrayEquals(SRC, out.toByteArray());
            // Matches the two pages built into OFD.
            assertEquals(2, agent.getPageCount(new BytesFile(OFD, "ofd")));
            // a source without extension fails, as in the other byte-mode jobs
            assertThrows(PackException.class, () -> agent.appendTemplate(List.of(new TempInfoByte(new BytesFile(SRC, ""), 0f, 0f)),
                    new ByteArrayOutputStream(), 0, new ByteArrayInputStream(SRC)));
        }
    }

    @Test
    void convertAgentStream() throws Exception {
        try (ConvertAgentStream agent = new ConvertAgentStream(new HTTPAgent(base, 20))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // ScInputStream pairs the raw stream with its extension.
            agent.officeToOFD(new ScInputStream(new ByteArrayInputStream(SRC), "docx"), out);
            assertArrayEquals(SRC, out.toByteArray());
        }
    }

    @Test
    void fileConvertAgent(@TempDir Path dir) throws Exception {
        try (FileConvertAgent agent = new FileConvertAgent(base, 20)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            agent.officeToPDF(FileDataSource.fromFile(Files.write(dir.resolve("a.docx"), SRC).toFile()), out, null);
            assertArrayEquals(SRC, out.toByteArray());
            // Text keyed 0 and 1 for the two pages built into OFD.
            assertEquals(Map.of(0, "page one", 1, "page two"),
                    agent.getFileText(FileDataSource.fromBytes(OFD, "ofd", "t.ofd")));
        }
    }

    @Test
    void failureStatusIsAConvertException() throws Exception {
        // Four agents on one server, all closed in reverse order when the block ends.
        try (HTTPAgent http = new HTTPAgent(base, 20); ByteAgent bytes = new ByteAgent(http);
             FileConvertAgent files = new FileConvertAgent(base, 20); UIHTTPAgent ui = new UIHTTPAgent(base, 20)) {
            // Each line asks a value query of a docx source, and every agent type must report the
            // failure as a ConvertException, including ui.convert with null output.
            assertThrows(ConvertException.class, () -> bytes.getPageCount(new BytesFile(SRC, "docx")));
            assertThrows(ConvertException.class, () -> files.getFileText(FileDataSource.fromBytes(SRC, "docx", "a.docx")));
            assertThrows(ConvertException.class, () -> ui.convert(packed(SRC, "docx", "getPageCount"), null, null, false));
        }
    }
}
