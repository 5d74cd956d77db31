// Replacement for the store's server: the book, audio and picture files it hands out, made from the catalog.
package storeserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import com.artifex.mupdfdemo.MuPDFCore;

import unnamed.CryptoUtils;

final class BookFiles {

    private BookFiles() {
    }

    static long crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    /** A chapter page: its title and its text in twelve paragraphs, enough for a few screens. */
    static String page(String title, String text) {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < 12; i++)
            body.append("<p>").append(text).append("</p>");
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>"
                + title + "</title></head>\n<body><h1>" + title + "</h1>" + body + "</body></html>\n";
    }

    /**
     * An EPUB of the book's chapters (a sample holds only the first); when pageKey is given, each
     * page is stored as CryptoUtils text under that key, as the app's BookContentReader reads it.
     */
    static byte[] epub(JSONObject book, boolean sample, String pageKey) throws Exception {
        JSONArray chapters = book.getJSONArray("chapters");
        int count = sample ? 1 : chapters.length();
        String lang = book.getInt("rtl") == 1 ? "fa" : "en";
        StringBuilder manifest = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        ZipEntry mime = new ZipEntry("mimetype");
        mime.setMethod(ZipEntry.STORED);
        byte[] mimeType = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
        mime.setSize(mimeType.length);
        mime.setCrc(crc(mimeType));
        mime.setTime(0);
        zip.putNextEntry(mime);
        zip.write(mimeType);
        zip.setLevel(Deflater.BEST_COMPRESSION);
        put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?>\n<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>\n");
        for (int i = 0; i < count; i++) {
            JSONArray chapter = chapters.getJSONArray(i);
            String name = "chapter" + (i + 1) + ".xhtml";
            String text = page(chapter.getString(0), chapter.getString(1));
            put(zip, "OEBPS/" + name, pageKey == null ? text : CryptoUtils.encrypt(text, pageKey));
            manifest.append("<item id=\"c").append(i + 1).append("\" href=\"").append(name).append("\" media-type=\"application/xhtml+xml\"/>");
            spine.append("<itemref idref=\"c").append(i + 1).append("\"/>");
            nav.append("<navPoint id=\"n").append(i + 1).append("\" playOrder=\"").append(i + 1).append("\"><navLabel><text>")
                    .append(chapter.getString(0)).append("</text></navLabel><content src=\"").append(name).append("\"/></navPoint>");
        }
        put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + book.getString("book_title") + "</dc:title>"
                + "<dc:language>" + lang + "</dc:language><dc:identifier id=\"id\">" + book.getString("book_id") + "</dc:identifier></metadata>\n"
                + "<manifest>" + manifest + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/></manifest>\n"
                + "<spine toc=\"ncx\"" + (lang.equals("fa") ? " page-progression-direction=\"rtl\"" : "") + ">" + spine + "</spine></package>\n");
        put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">"
                + "<docTitle><text>" + book.getString("book_title") + "</text></docTitle><navMap>" + nav + "</navMap></ncx>\n");
        zip.close();
        return bytes.toByteArray();
    }

    /** The app's next version as the update screen fetches it: an archive of an APK's usual size (22 MB). */
    static byte[] apk() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        put(zip, "AndroidManifest.xml", "<manifest package=\"com.fennodor.neyestan.white\"/>");
        byte[] code = new byte[22 * 1024 * 1024];
        ZipEntry entry = new ZipEntry("classes.dex");
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(code.length);
        entry.setCrc(crc(code));
        zip.putNextEntry(entry);
        zip.write(code);
        zip.close();
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(0);
        zip.putNextEntry(entry);
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * A PDF of plain pages (A5), each showing its number; with a password, under the standard
     * security handler (revision 2: RC4 with a 40-bit key), so it opens only with that password.
     */
    static byte[] pdf(int pages, String password) throws Exception {
        byte[] id = MessageDigest.getInstance("MD5").digest(("pdf" + pages + password).getBytes(StandardCharsets.UTF_8));
        byte[] owner = MessageDigest.getInstance("MD5").digest(("owner" + password).getBytes(StandardCharsets.UTF_8));
        owner = java.util.Arrays.copyOf(java.util.Arrays.copyOf(owner, 16), 32);
        byte[] key = password == null ? null : MuPDFCore.fileKey(password, owner, -44, id);
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        java.util.List<Integer> offsets = new java.util.ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++)
            kids.append(3 + 2 * i).append(" 0 R ");
        offsets.add(out.length());
        out.append("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        offsets.add(out.length());
        out.append("2 0 obj\n<< /Type /Pages /Kids [").append(kids).append("] /Count ").append(pages).append(" >>\nendobj\n");
        for (int i = 0; i < pages; i++) {
            String content = "BT /F1 48 Tf 180 300 Td (" + (i + 1) + ") Tj ET";
            if (key != null)
                content = new String(MuPDFCore.rc4(objectKey(key, 4 + 2 * i), content.getBytes(StandardCharsets.ISO_8859_1)), StandardCharsets.ISO_8859_1);
            offsets.add(out.length());
            out.append(3 + 2 * i).append(" 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 420 595] /Contents ")
                    .append(4 + 2 * i).append(" 0 R /Resources << /Font << /F1 << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> >> >> >>\nendobj\n");
            offsets.add(out.length());
            out.append(4 + 2 * i).append(" 0 obj\n<< /Length ").append(content.length()).append(" >>\nstream\n")
                    .append(content).append("\nendstream\nendobj\n");
        }
        if (key != null) {
            offsets.add(out.length());
            out.append(3 + 2 * pages).append(" 0 obj\n<< /Filter /Standard /V 1 /R 2 /O <").append(hex(owner)).append("> /U <")
                    .append(hex(MuPDFCore.rc4(key, MuPDFCore.PADDING))).append("> /P -44 >>\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(offsets.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets)
            out.append(String.format("%010d 00000 n \n", offset));
        out.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R /ID [<").append(hex(id)).append("> <")
                .append(hex(id)).append(">]").append(key == null ? "" : " /Encrypt " + (3 + 2 * pages) + " 0 R")
                .append(" >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] objectKey(byte[] key, int object) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(key);
        md5.update(new byte[]{(byte) object, (byte) (object >> 8), (byte) (object >> 16), 0, 0});
        return java.util.Arrays.copyOf(md5.digest(), 10);
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes)
            out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    /** Silence: 8 kHz, 8-bit mono WAV of the given length. */
    static byte[] wav(int seconds) {
        int size = 8000 * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('R'); out.write('I'); out.write('F'); out.write('F');
        le(out, 36 + size, 4);
        out.write('W'); out.write('A'); out.write('V'); out.write('E');
        out.write('f'); out.write('m'); out.write('t'); out.write(' ');
        le(out, 16, 4); le(out, 1, 2); le(out, 1, 2); le(out, 8000, 4); le(out, 8000, 4); le(out, 1, 2); le(out, 8, 2);
        out.write('d'); out.write('a'); out.write('t'); out.write('a');
        le(out, size, 4);
        for (int i = 0; i < size; i++)
            out.write(128);
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++)
            out.write((value >> (8 * i)) & 0xff);
    }

    /** A solid square PNG of the given colour. */
    static byte[] png(int rgb, int size) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write((rgb >> 16) & 0xff);
                raw.write((rgb >> 8) & 0xff);
                raw.write(rgb & 0xff);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buffer = new byte[raw.size() + 64];
        int length = deflater.deflate(buffer);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        be(header, size); be(header, size);
        header.write(new byte[]{8, 2, 0, 0, 0});
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", java.util.Arrays.copyOf(buffer, length));
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void be(ByteArrayOutputStream out, int value) {
        for (int i = 3; i >= 0; i--)
            out.write((value >> (8 * i)) & 0xff);
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        be(out, data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(typeBytes);
        out.write(data);
        be(out, (int) crc.getValue());
    }
}
