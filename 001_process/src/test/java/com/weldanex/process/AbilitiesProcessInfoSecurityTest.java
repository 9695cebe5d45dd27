/*
 * Integration tests for the process, info and security abilities. Three inputs go through the
 * external execute endpoint: an OFD with custom data and one custom tag, a TestOfd-sealed OFD, and
 * an OFD stamped by ofdrw with an SES v4 seal. Rows whose ability writes a file expect the source
 * bytes back, and the other rows expect a JSON fragment in the answer. A second test checks the
 * 400 messages for missing or malformed input.
 */
package com.weldanex.process;

import com.alibaba.fastjson2.JSONObject;
import com.yh.scofd.agent.TestOfd;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.ofdrw.gm.ses.v1.SES_ESPictrueInfo;
import org.ofdrw.gm.ses.v1.SES_Header;
import org.ofdrw.gm.ses.v4.CertInfoList;
import org.ofdrw.gm.ses.v4.SES_CertList;
import org.ofdrw.gm.ses.v4.SES_ESPropertyInfo;
import org.ofdrw.gm.ses.v4.SES_SealInfo;
import org.ofdrw.gm.ses.v4.SESeal;
import org.ofdrw.reader.OFDReader;
import org.ofdrw.sign.OFDSigner;
import org.ofdrw.sign.signContainer.SESV4Container;
import org.ofdrw.sign.stamppos.NormalStampPos;
import org.springframework.http.HttpHeaders;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Process, info and security abilities through the external execute endpoint. */
class AbilitiesProcessInfoSecurityTest extends ProcessTestBase {

    /** 3 pages, Title, custom data author=Li Lei, one custom tag (archive: DocNo=A-17). */
    private static final byte[] OFD = tagged(TestOfd.ofd("Quarterly report", Map.of("author", "Li Lei"),
            "first page", "second page", "third page"));
    /**
     * One-page OFD carrying a seal with id seal-7, which the seal and signature rows look up.
     */
    private static final byte[] SEALED = TestOfd.sealed("seal-7", "Sealed", Map.of(), "only page");

    @Test
    void eachAbilityAnswersFromTheDocumentOrStoresItsResult() throws Exception {
        // bad holds plain text rather than an OFD, so page counting fails.
        String src = upload("report.ofd", OFD), sealed = upload("sealed.ofd", SEALED), bad = upload("bad.txt", "no ofd".getBytes());
        String b64 = Base64.getEncoder().encodeToString(OFD);
        // Registers src as a personal document of user u10 through the platform's internal
        // auto-import endpoint, whose answer gives the numeric fileId that CHECK_FILE takes.
        Object fileId = post("http://localhost:" + PLATFORM.port() + "/internal/index/personal-docs/auto-import",
                Map.of("userId", "u10", "items", List.of(Map.of("storeKey", src, "fileName", "report.ofd"))), new HttpHeaders())
                .getJSONObject("data").getJSONArray("fileIds").get(0);
        // Shorthand params naming the tagged OFD or the sealed OFD as sourceFileUrl.
        Map<String, Object> s = Map.of("sourceFileUrl", src), ss = Map.of("sourceFileUrl", sealed);
        // The batch CHECK_FILE row pairs the real fileId with 999999 and expects per-item results,
        // with the second item success false and ids as strings, rather than a failed call.
        // CHECK_SEAL finds the ofdrw SES seal valid and the TestOfd seal invalid, CHECK_SEAL_OES
        // accepts seal-7 by id, and the unreadable file answers code 5001 rather than 400.
        Object[][] table = { // ability, params, fragment of the answer (null: a stored result, the stand-in's echo of the source)
                {"ADD_ATTACHMENT", Map.of("sourceFileUrl", src, "files", List.of(Map.of("fileName", "a.txt", "fileBase64", "aGk="))), null},
                {"ADD_EXPAND", Map.of("sourceFileUrl", src, "expands", Map.of("dept", "QA")), null},
                {"SET_METADATA", Map.of("sourceFileUrl", src, "metadata", Map.of("Author", "Han")), null},
                {"ADD_OUTLINES", Map.of("sourceFileUrl", src, "outlines", Map.of("Intro", 1), "metadata", Map.of("Author", "Han")), null},
                {"COMPRESSION", Map.of("sourceFileUrl", src, "ratio", 0.5), null},
                {"COMPRESSION_PDF", Map.of("sourceFileUrl", src, "quality", 0.3), null},
                {"GET_ATTACHMENT", s, null},
                {"ENCRYPT", Map.of("sourceFileUrl", src, "cipher", Map.of("userPass", "u", "ownerPass", "o")), null},
                {"DECRYPT", Map.of("sourceFileUrl", src, "cipher", Map.of("password", "u")), null},
                {"REMOVE_SEAL", Map.of("sourceFileUrl", src, "wipeList", List.of(Map.of("mode", "Signature", "removeData", true))), null},
                {"GET_EXPAND", s, "{\"expandData\":{\"author\":\"Li Lei\"}}"},
                {"GET_PAGE_COUNT", s, "{\"pageCount\":3}"},
                {"GET_FILE_INFO", s, "{\"fileInfo\":{\"pageCount\":3}}"},
                {"GET_METADATA", s, "\"Title\":\"Quarterly report\",\"author\":\"Li Lei\""},
                {"GET_CUSTOM_TAGS", Map.of("sourceFileBase64", b64),
                        "\"customTags\":[{\"typeID\":\"archive\",\"nameSpace\":\"urn:test\",\"fileLoc\":\"Tag_0.xml\",\"content\":{\"DocNo\":\"A-17\"}}]"},
                {"CHECK_FILE", Map.of("sourceFileBase64", b64), "{\"checkResult\":{\"result\":\"true\",\"message\":\"OK\",\"pageCount\":\"3\"}}"},
                {"CHECK_FILE", Map.of("fileIds", List.of(fileId, 999999)), "{\"results\":[{\"fileId\":\"" + fileId
                        + "\",\"success\":true,\"checkResult\":{\"result\":\"true\",\"message\":\"OK\",\"pageCount\":\"3\"}},{\"fileId\":\"999999\",\"success\":false"},
                {"CHECK_SEAL", Map.of("sourceFileBase64", Base64.getEncoder().encodeToString(sesSealed(OFD))), "{\"valid\":true"},
                {"CHECK_SEAL", ss, "{\"valid\":false"},
                {"CHECK_SEAL_OES", Map.of("sourceFileUrl", sealed, "sealId", "seal-7"), "{\"valid\":true}"},
                {"CHECK_SIGNATURE", Map.of("sourceFileUrl", sealed, "signatureId", "other"), "{\"valid\":false}"},
                {"GET_SEAL", ss, "{\"seals\":{\"seal-7\":\"{type=Seal, provider=Test, signTime=20240101000000Z"},
                {"GET_SIGNATURE", ss, "{\"signatures\":{\"seal-7\":\"{type=Seal"},
                {"GET_PAGE_COUNT", Map.of("sourceFileUrl", bad), "\"code\":5001,\"msg\":\"获取页数失败"},
        };
        for (Object[] row : table) {
            @SuppressWarnings("unchecked")
            JSONObject answer = execute((String) row[0], (Map<String, Object>) row[1]);
            if (row[2] == null) {
                assertEquals(200, answer.getIntValue("code"), row[0] + ": " + answer);
                // An ability that stores a file is expected to return the source bytes unchanged,
                // so equality with OFD is the whole check.
                assertArrayEquals(OFD, download(answer.getJSONObject("data")), row[0] + " result");
            } else {
                // A substring match on the serialized answer, code and msg included, so key order
                // and formatting matter.
                assertTrue(answer.toJSONString().contains((String) row[2]), row[0] + ": " + answer);
            }
        }
    }

    @Test
    void inputChecksOfEachFamilyAnswer400() {
        String src = upload("report.ofd", OFD);
        // Without files, attachments or a single-attachment pair, ADD_ATTACHMENT answers with the
        // full message listing every accepted input form.
        assertEquals("请提供 files 数组（每项 fileId / fileUrl / fileBase64 之一，或 multipart 的 fileBytes），或 attachments 数组，或 attachmentName + (attachmentUrl | attachmentFileId) 单附件",
                execute("ADD_ATTACHMENT", Map.of("sourceFileUrl", src)).getString("msg"));
        // The offending non-numeric entry is named in the message.
        assertEquals("fileIds 每项须为数字 fileId: abc", execute("CHECK_FILE", Map.of("fileIds", List.of("abc"))).getString("msg"));
        JSONObject noCipher = execute("ENCRYPT", Map.of("sourceFileUrl", src));
        assertEquals(400, noCipher.getIntValue("code"));
        assertEquals("cipher不能为空", noCipher.getString("msg"));
    }

    /** The OFD with one custom tag: Document.xml names Tags/CustomTags.xml, whose FileLoc Tag_0.xml lies beside it. */
    private static byte[] tagged(byte[] ofd) {
        // Each entry is decoded as UTF-8 and written back. An entry with a closing Pages element
        // gains the CustomTags reference right after that element, and the others are copied
        // unchanged.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(ofd)); ZipOutputStream out = new ZipOutputStream(bos)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(xml.replace("</ofd:Pages>", "</ofd:Pages><ofd:CustomTags>Tags/CustomTags.xml</ofd:CustomTags>").getBytes(StandardCharsets.UTF_8));
            }
            // The added files sit under Doc_0, so the reference resolves only if the fixture's
            // document lives in Doc_0.
            out.putNextEntry(new ZipEntry("Doc_0/Tags/CustomTags.xml"));
            out.write(("<ofd:CustomTags xmlns:ofd=\"http://www.ofdspec.org/2016\"><ofd:CustomTag TypeID=\"archive\" NameSpace=\"urn:test\">"
                    + "<ofd:FileLoc>Tag_0.xml</ofd:FileLoc></ofd:CustomTag></ofd:CustomTags>").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("Doc_0/Tags/Tag_0.xml"));
            out.write("<Tag><DocNo>A-17</DocNo></Tag>".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Checked exceptions become unchecked so the method can initialise a static field.
            throw new IllegalStateException(e);
        }
        return bos.toByteArray();
    }

    /** The OFD stamped by ofdrw with an SES v4 (GB/T 38540) seal made from a fresh SM2 key and self-signed certificate. */
    private static byte[] sesSealed(byte[] ofd) throws Exception {
        // Fresh BouncyCastleProvider instances are passed per call instead of being registered
        // globally, so the JVM-wide provider list is left alone.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
        gen.initialize(new ECGenParameterSpec("sm2p256v1"));
        KeyPair key = gen.generateKeyPair();
        // The certificate is valid from 24 hours before now to 24 hours after (86_400_000 ms each
        // way), so time checks during the test pass.
        Date from = new Date(System.currentTimeMillis() - 86_400_000L), to = new Date(System.currentTimeMillis() + 86_400_000L);
        X509Certificate cert = new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider()).getCertificate(new JcaX509v3CertificateBuilder(new X500Name("CN=test"),
                BigInteger.ONE, from, to, new X500Name("CN=test"), key.getPublic())
                .build(new JcaContentSignerBuilder("SM3withSM2").setProvider(new BouncyCastleProvider()).build(key.getPrivate())));
        // Seal info holds a version-4 header, seal id seal-1, a property block with the
        // certificate and validity times, and a 40x40 PNG picture entry of one byte.
        SES_SealInfo info = new SES_SealInfo(new SES_Header(new ASN1Integer(4), new DERIA5String("test")), new DERIA5String("seal-1"),
                new SES_ESPropertyInfo(new ASN1Integer(1), new DERUTF8String("test seal"), new ASN1Integer(1),
                        new SES_CertList(new CertInfoList().add(new DEROctetString(cert.getEncoded()))),
                        new ASN1GeneralizedTime(from), new ASN1GeneralizedTime(from), new ASN1GeneralizedTime(to)),
                new SES_ESPictrueInfo(new DERIA5String("PNG"), new DEROctetString(new byte[]{1}), new ASN1Integer(40), new ASN1Integer(40)), null);
        Signature sm2 = Signature.getInstance("SM3withSM2", new BouncyCastleProvider());
        sm2.initSign(key.getPrivate());
        // The seal's signature covers the DER encoding of the seal info and uses the same SM2 key
        // the certificate holds.
        sm2.update(info.getEncoded("DER"));
        SESeal seal = new SESeal(info, new DEROctetString(cert.getEncoded()), new ASN1ObjectIdentifier("1.2.156.10197.1.501"), new DERBitString(sm2.sign()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The container signs with that key and certificate and stamps a 40x40 appearance at (50,
        // 50) on page 1. The try block closes the signer before out is read, so its bytes are
        // complete.
        try (OFDReader reader = new OFDReader(new ByteArrayInputStream(ofd)); OFDSigner signer = new OFDSigner(reader, out)) {
            signer.setSignContainer(new SESV4Container(key.getPrivate(), seal, cert));
            signer.addApPos(new NormalStampPos(1, 50, 50, 40, 40));
            signer.exeSign();
        }
        return out.toByteArray();
    }
}
