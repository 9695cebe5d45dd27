package com.yh.scofd.agent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A minimal OFD package for tests: DocInfo (Title, CustomDatas), one TextObject per page, optionally one seal. */
public class TestOfd {
    /**
     * Added to every root tag. ConversionServer matches local names, so the "ofd" prefix only has
     * to be declared consistently.
     */
    private static final String NS = " xmlns:ofd=\"http://www.ofdspec.org/2016\"";

    /**
     * The same package without any signature files.
     */
    public static byte[] ofd(String title, Map<String, String> customData, String... pageTexts) {
        return sealed(null, title, customData, pageTexts);
    }

    /** As ofd(...), plus (when sealId is not null) one seal with that ID: Signatures.xml, Signature.xml, SignedValue.dat. */
    public static byte[] sealed(String sealId, String title, Map<String, String> customData, String... pageTexts) {
        // pages is filled in the page loop and used in Document.xml, which is therefore written
        // last.
        StringBuilder custom = new StringBuilder(), pages = new StringBuilder();
        // CustomData elements follow the map's iteration order, so Map.of gives no fixed order.
        customData.forEach((k, v) -> custom.append("<ofd:CustomData Name=\"").append(esc(k)).append("\">")
                .append(esc(v)).append("</ofd:CustomData>"));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bos)) {
            put(zip, "OFD.xml", "<ofd:OFD" + NS + " Version=\"1.0\" DocType=\"OFD\"><ofd:DocBody><ofd:DocInfo>"
                    + "<ofd:DocID>test</ofd:DocID><ofd:Title>" + esc(title) + "</ofd:Title><ofd:CustomDatas>" + custom
                    + "</ofd:CustomDatas></ofd:DocInfo><ofd:DocRoot>Doc_0/Document.xml</ofd:DocRoot>"
                    + (sealId == null ? "" : "<ofd:Signatures>Doc_0/Signs/Signatures.xml</ofd:Signatures>") + "</ofd:DocBody></ofd:OFD>");
            if (sealId != null) {
                // BaseLoc is relative to the Signs folder, giving
                // Doc_0/Signs/Sign_0/Signature.xml.
                put(zip, "Doc_0/Signs/Signatures.xml", "<ofd:Signatures" + NS + "><ofd:MaxSignId>1</ofd:MaxSignId><ofd:Signature ID=\""
                        + esc(sealId) + "\" Type=\"Seal\" BaseLoc=\"Sign_0/Signature.xml\"/></ofd:Signatures>");
                put(zip, "Doc_0/Signs/Sign_0/Signature.xml", "<ofd:Signature" + NS + "><ofd:SignedInfo><ofd:Provider ProviderName=\"Test\"/>"
                        + "<ofd:SignatureMethod>1.2.156.10197.1.501</ofd:SignatureMethod><ofd:SignatureDateTime>20240101000000Z"
                        + "</ofd:SignatureDateTime></ofd:SignedInfo><ofd:SignedValue>SignedValue.dat</ofd:SignedValue></ofd:Signature>");
                // Written raw, without an XML declaration. ConversionServer counts the seal as
                // verified only if this file exists.
                zip.putNextEntry(new ZipEntry("Doc_0/Signs/Sign_0/SignedValue.dat"));
                zip.write(new byte[]{1, 2, 3});
            }
            for (int i = 0; i < pageTexts.length; i++) {
                // Page IDs start at 1 but folders at 0. BaseLoc is relative to Document.xml, so
                // page 0 is Doc_0/Pages/Page_0/Content.xml.
                pages.append("<ofd:Page ID=\"").append(i + 1).append("\" BaseLoc=\"Pages/Page_").append(i).append("/Content.xml\"/>");
                // Pages set no Area, so a page's size falls back to the document's PageArea.
                put(zip, "Doc_0/Pages/Page_" + i + "/Content.xml", "<ofd:Page" + NS + "><ofd:Content><ofd:Layer ID=\"100\">"
                        + "<ofd:TextObject ID=\"101\" Boundary=\"10 10 190 20\" Font=\"1\" Size=\"5\"><ofd:TextCode X=\"0\" Y=\"5\">"
                        + esc(pageTexts[i]) + "</ofd:TextCode></ofd:TextObject></ofd:Layer></ofd:Content></ofd:Page>");
            }
            // MaxUnitID 101 equals the highest ID used, the TextObject's.
            put(zip, "Doc_0/Document.xml", "<ofd:Document" + NS + "><ofd:CommonData><ofd:MaxUnitID>101</ofd:MaxUnitID>"
                    + "<ofd:PageArea><ofd:PhysicalBox>0 0 210 297</ofd:PhysicalBox></ofd:PageArea></ofd:CommonData>"
                    + "<ofd:Pages>" + pages + "</ofd:Pages></ofd:Document>");
        } catch (IOException e) {
            // Unchecked, so static field initialisers in tests can call this method without
            // handling an exception.
            throw new UncheckedIOException(e);
        }
        return bos.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, String xml) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        // Every XML entry is encoded as UTF-8 and declares it, so Chinese titles and page texts
        // round-trip.
        zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        // "&" must be replaced first, or the entities added afterwards would be escaped again.
        // Apostrophes are left as they are, since every attribute uses double quotes.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
