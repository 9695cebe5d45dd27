/*
 * Runs HTTPAgent's file-based queries and edits against a local ConversionServer, using one sealed
 * two-page OFD. The server, the agent and the file are created once in start and released in stop,
 * so every test shares them. The queries check parsed values, while the jobs that write output
 * only check that the returned bytes equal the input OFD.
 */
package com.yh.scofd.agent;

import com.yh.scofd.agent.extend.FileConvertAgent;
import com.yh.scofd.agent.extend.FileDataSource;
import com.yh.scofd.agent.wrapper.Const;
import com.yh.scofd.agent.wrapper.model.catelog.Catalog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.ConversionServer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The File-based API against the conversion stand-in, on a 2-page OFD with one seal. */
class FileApiTest {
    /**
     * The seal id, title and custom pair built here reappear in the checks below: s1 in the seal
     * checks, 报告 as Title, and 部门=财务 in both the metadata and the expand results.
     */
    private static final byte[] OFD = TestOfd.sealed("s1", "报告", Map.of("部门", "财务"), "第一页", "第二页");
    /**
     * Page texts keyed from 0, compared against the text query, the OCR query and the double-layer
     * result.
     */
    private static final Map<Integer, String> TEXTS = Map.of(0, "第一页", 1, "第二页");

    @TempDir
    static Path dir;
    private static ConversionServer server;
    private static HTTPAgent agent;
    private static File ofd;

    @BeforeAll
    static void start() throws Exception {
        // Started with 0, then addressed through the port it reports.
        server = ConversionServer.start(0);
        agent = new HTTPAgent("http://localhost:" + server.port(), 10L);
        // Written once; every test reads this same file.
        ofd = Files.write(dir.resolve("a.ofd"), OFD).toFile();
    }

    @AfterAll
    static void stop() throws Exception {
        // The agent is closed before the server stops.
        agent.close();
        server.stop();
    }

    @Test
    void pageCountFileInfoAndPageSize() throws Exception {
        assertEquals(2, agent.getPageCount(ofd));
        assertEquals("getPageCount", agent.methodName); // the query's logged name
        assertEquals(Map.of("pageCount", 2, "signatureCount", 1, "sealCount", 1, "attachmentCount", 0),
                agent.getOfdFileInfo(ofd));
        assertEquals(Map.of("pageCount", 2), agent.getOfdFileInfo(ofd, Const.FileInfoType.PAGE_COUNT));
        // Only page 1 is requested, and the map's single key echoes that page number.
        assertEquals(Map.of(1, "210x297"), agent.getFilePageSize(ofd, new int[]{1}));
    }

    @Test
    void metadataAndExpand() throws Exception {
        assertEquals(List.of(Map.of("DocID", "test", "Title", "报告", "部门", "财务")), agent.getMetaData(ofd));
        assertEquals(Map.of("部门", "财务"), agent.getExpand(ofd));
    }

    @Test
    void checkFileSignatureAndSeal() throws Exception {
        assertEquals(Map.of("result", "true", "message", "OK", "pageCount", "2"), agent.checkFile(ofd));
        assertTrue(agent.checkSignature(ofd, "s1"));
        assertTrue(agent.checkSeal(ofd, "s1"));
        // s2 is not a seal in the document, so this check must be false.
        assertFalse(agent.checkSeal(ofd, "s2"));
        assertEquals(Set.of("s1"), agent.getSignature(ofd).keySet());
        // Seal details are checked only through their text form.
        assertTrue(agent.getSeal(ofd).get("s1").toString().contains("type=Seal"));
    }

    @Test
    void text() throws Exception {
        assertEquals(TEXTS, agent.getFileText(ofd));
        assertEquals(TEXTS, agent.getOcrText(ofd));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Both results are checked: the page texts that come back and the bytes written to out.
        assertEquals(TEXTS, agent.imagesToDoubleLayerOFDAndGetText(List.of(ofd), out, null));
        assertArrayEquals(OFD, out.toByteArray());
    }

    @Test
    void catalogueOfFilesPermissionsAndCustomTagExport() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A one-entry catalogue titled 报告, bound to the OFD and passed with the last two arguments
        // null.
        agent.mergeFilesGenerateOFDWithCatalog(List.of(Catalog.create("报告").bindFiles(
                List.of(FileDataSource.fromFile(ofd)))), out, null, null);
        assertArrayEquals(OFD, out.toByteArray());
        // reset reuses the buffer, so each check sees only the latest output.
        out.reset();
        // Print and Edit are both turned off in one call.
        agent.addPermission(ofd, out, Map.of(Const.Perm.Print, false, Const.Perm.Edit, false));
        assertArrayEquals(OFD, out.toByteArray());
        out.reset();
        // A separate FileConvertAgent on the same server, closed before its output is checked.
        try (FileConvertAgent files = new FileConvertAgent("http://localhost:" + server.port(), 10L)) {
            files.exportOFDCustomTag(FileDataSource.fromFile(ofd), Const.CustomTagExportType.XML, out);
        }
        assertArrayEquals(OFD, out.toByteArray());
    }
}
