/*
 * Integration tests for the conversion, watermark and page abilities. A table runs each ability
 * through the external execute endpoint and checks the stored result's metadata and bytes,
 * collecting failures with assertAll. Further tests cover the multipart endpoint, format-based
 * routing on the internal convert endpoint and a missing required parameter.
 */
package com.weldanex.process;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.yh.scofd.agent.TestOfd;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Format conversion, watermarks and page edits, each through its whole chain to a downloadable result. */
class AbilitiesConvertWatermarkPageTest extends ProcessTestBase {

    /**
     * Three-page OFD with custom data k=v. The DOCX, PDF and HTML arrays are short text rather
     * than real documents, because results are compared to the bytes sent and never parsed.
     */
    private static final byte[] OFD = TestOfd.ofd("Abilities", Map.of("k", "v"), "one", "two", "three");
    private static final byte[] DOCX = "docx bytes".getBytes(StandardCharsets.UTF_8);
    private static final byte[] PDF = "%PDF-1.4 test".getBytes(StandardCharsets.UTF_8);
    private static final byte[] HTML = "<html><body>page</body></html>".getBytes(StandardCharsets.UTF_8);

    /**
     * One table row: ability code, params, expected output extension and expected result bytes.
     */
    private record Row(String code, Map<String, Object> params, String ext, byte[] result) {
    }

    @Test
    void everyAbilityRunsThroughExternalExecuteToADownloadableResult() throws IOException {
        // The watermark image is a real PNG from png(), unlike the other sample bytes.
        byte[] png = png();
        String ofd = upload("doc.ofd", OFD), docx = upload("report.docx", DOCX), pdf = upload("report.pdf", PDF),
                img = upload("mark.png", png), html = upload("page.html", HTML),
                insert = upload("insert.ofd", TestOfd.ofd("Insert", Map.of(), "inserted"));
        // The .invalid domain never resolves; the HTML_TO_PDF row expects the URI's own bytes
        // back.
        String htmlStr = "<p>hello</p>", uri = "http://example.invalid/page.html";
        Map<String, Object> textInfo = Map.of("text", "CONFIDENTIAL", "fontSize", 30, "color", "#FF0000", "rotate", 45, "tiled", false);
        Map<String, Object> position = Map.of("x", 10, "y", 10, "width", 50, "height", 30, "pages", List.of(1, 2));
        // The stand-in answers with the packet's first data entry: the first source file, or the HTML text/URI sent.
        List<Row> table = List.of(
                new Row("nothing", Map.of("sourceFileUrl", ofd), ".ofd", OFD),
                new Row("HTML_TO_OFD", Map.of("sourceFileUrl", html), ".ofd", HTML),
                new Row("HTML_TO_OFD", Map.of("htmlStr", htmlStr), ".ofd", htmlStr.getBytes(StandardCharsets.UTF_8)),
                new Row("HTML_TO_PDF", Map.of("uri", uri), ".pdf", uri.getBytes(StandardCharsets.UTF_8)),
                new Row("IMAGES_TO_OFD", Map.of("sourceFileUrls", List.of(img), "dpi", 96), ".ofd", png),
                new Row("OFD_TO_PDF", Map.of("sourceFileBase64", Base64.getEncoder().encodeToString(OFD)), ".pdf", OFD),
                new Row("OFFICE_TO_IMAGE", Map.of("sourceFileUrl", docx, "dpi", 96, "imageSuffix", "png"), ".zip", DOCX),
                new Row("OFFICE_TO_OFD", Map.of("sourceFileUrls", List.of(docx)), ".ofd", DOCX),
                new Row("OFFICE_TO_PDF", Map.of("sourceFileUrl", docx, "metas", Map.of("Title", "T")), ".pdf", DOCX),
                new Row("PDF_TO_OFD", Map.of("sourceFileUrl", pdf), ".ofd", PDF),
                new Row("ADD_IMAGE_MARK", Map.of("sourceFileUrl", ofd, "imageInfo", Map.of("imagePath", img, "rotate", 45,
                        "tiled", true), "markPosition", position), ".ofd", OFD),
                new Row("ADD_IMAGE_MARK_TO_PDF", Map.of("sourceFileUrl", pdf, "imageInfo", Map.of("imagePath", img,
                        "width", 40, "height", 30, "dpi", 150)), ".pdf", PDF),
                new Row("ADD_TEXT_MARK", Map.of("sourceFileUrl", ofd, "textInfo", textInfo, "markPosition", position,
                        "printable", false), ".ofd", OFD),
                new Row("ADD_TEXT_MARK_MULTI_LINE", Map.of("sourceFileUrl", ofd, "waterMarkInfos", List.of(
                        Map.of("textInfo", Map.of("text", "line A"), "markPosition", Map.of("startPage", 1, "endPage", 2)),
                        Map.of("textInfo", Map.of("text", "line B"), "markPosition", Map.of("pages", List.of(3))),
                        Map.of("textInfo", Map.of("text", "line C")))), ".ofd", OFD),
                new Row("ADD_TEXT_MARK_TO_PDF", Map.of("sourceFileUrl", pdf, "textInfo", Map.of("text", "DRAFT")), ".pdf", PDF),
                new Row("DELETE_PAGE", Map.of("sourceFileUrl", ofd, "pages", List.of(2)), ".ofd", OFD),
                new Row("INSERT_PAGE", Map.of("sourceFileUrl", ofd, "insertFileUrl", insert, "index", 2), ".ofd", OFD),
                new Row("ROTATE_PAGE", Map.of("sourceFileUrl", ofd, "rotate", 90, "pages", List.of(1, 3)), ".ofd", OFD),
                new Row("SWAP_PAGE", Map.of("sourceFileUrl", ofd, "swapPairs", List.of(Map.of("a", 1, "b", 3))), ".ofd", OFD));
        // Each row becomes an Executable and assertAll runs every one, so one failing ability
        // doesn't hide the rest.
        List<Executable> checks = new ArrayList<>();
        for (Row row : table) {
            checks.add(() -> {
                JSONObject answer = execute(row.code(), row.params());
                assertEquals(200, answer.getIntValue("code"), row.code() + ": " + answer);
                JSONObject data = answer.getJSONObject("data");
                assertEquals("LOCAL", data.getString("storageType"), row.code());
                // Stored names start with the ability code and an underscore; for example, a
                // DELETE_PAGE result's URL contains DELETE_PAGE_.
                assertTrue(data.getString("resultFileUrl").contains(row.code() + "_"), row.code() + ": " + data);
                // The extension follows the target format, and OFFICE_TO_IMAGE answers a .zip.
                assertTrue(data.getString("outputFileName").endsWith(row.ext()), row.code() + ": " + data);
                // For OFFICE_TO_PDF this is 10, the length of "docx bytes".
                assertEquals(row.result().length, data.getLongValue("fileSize"), row.code());
                assertNotNull(data.getString("sm3Hash"), row.code());
                assertArrayEquals(row.result(), download(data), row.code());
            });
        }
        assertAll(checks);
    }

    @Test
    void multipartSourceFileIsTheSource() {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // The metadata part carries the ability and its params as JSON text; outputFileName names
        // the result.
        form.add("metadata", JSON.toJSONString(Map.of("abilityCode", "nothing", "params", Map.of("outputFileName", "copy.ofd"))));
        // ByteArrayResource has no file name of its own; overriding getFilename makes the part go
        // out as a file named doc.ofd.
        form.add("sourceFile", new ByteArrayResource(OFD) {
            @Override
            public String getFilename() {
                return "doc.ofd";
            }
        });
        HttpHeaders headers = new HttpHeaders();
        // The request is sent through rest directly, so the app key header and the multipart
        // content type are set by hand.
        headers.set("X-App-Key", appKey());
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        JSONObject answer = JSON.parseObject(rest.postForObject("/api/process/external/execute-multipart",
                new HttpEntity<>(form, headers), String.class));
        assertEquals(200, answer.getIntValue("code"), answer.toString());
        assertEquals("copy.ofd", answer.getJSONObject("data").getString("outputFileName"));
        // The result must equal the uploaded part, since the nothing ability returns its source.
        assertArrayEquals(OFD, download(answer.getJSONObject("data")));
    }

    @Test
    void officeToImagesByFormatReachesOfficeToImage() {
        JSONObject answer = post("/internal/process/ofd/convert", Map.of("sourceFormat", "docx", "targetFormat", "png",
                "params", Map.of("sourceFileUrl", upload("report.docx", DOCX))), internal());
        assertEquals(200, answer.getIntValue("code"), answer.toString());
        JSONObject data = answer.getJSONObject("data");
        // The file name shows which ability the docx-to-png pair reached: an office_to_image_
        // prefix and a .zip suffix.
        assertTrue(data.getString("fileName").startsWith("office_to_image_") && data.getString("fileName").endsWith(".zip"));
        assertEquals(DOCX.length, data.getLongValue("fileSize"));
        // On this endpoint the stored-result fields sit under extra, so that object is passed to
        // download.
        assertArrayEquals(DOCX, download(data.getJSONObject("extra")));
    }

    @Test
    void missingRequiredParameterIsRefusedAsValidateParamsSays() {
        // DELETE_PAGE without pages is refused before it runs, and the exact message is checked.
        JSONObject answer = execute("DELETE_PAGE", Map.of("sourceFileUrl", upload("doc.ofd", OFD)));
        assertEquals(400, answer.getIntValue("code"));
        assertEquals("pages不能为空", answer.getString("msg"));
    }

    private static byte[] png() throws IOException {
        // A 4x3 RGB image with one red pixel, encoded as PNG so the image abilities get a
        // decodable picture.
        BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xFF0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
