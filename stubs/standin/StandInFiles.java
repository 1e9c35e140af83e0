/*
 * Stand-in for the files the Agylia servers hold (course packages, PDFs, images, audio, video):
 * small, valid placeholders made in code from the stand-in's data, for standin.StandInServer.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class StandInFiles {

    private StandInFiles() {
    }

    /** A file made for its name: its extension picks the kind, the title is written into it. */
    static byte[] forName(String name, String title) {
        switch (extension(name)) {
            case "pdf": return pdf(title, name);
            case "png": return png(64, 64, 0xFF000000 | (name.hashCode() & 0xFFFFFF));
            case "wav": return wav(1);
            case "mp4": return mp4(1024);
            case "zip": return zip(Map.of("index.html", html(title, title)));
            case "html": return html(title, title);
            default: return (title + "\n").getBytes(StandardCharsets.UTF_8);
        }
    }

    static String mimeType(String name) {
        switch (extension(name)) {
            case "pdf": return "application/pdf";
            case "png": return "image/png";
            case "wav": return "audio/wav";
            case "mp4": return "video/mp4";
            case "zip": return "application/zip";
            case "html": return "text/html; charset=utf-8";
            case "xml": return "application/xml";
            case "js": return "text/javascript";
            default: return "text/plain; charset=utf-8";
        }
    }

    private static String extension(String name) {
        String base = name.contains("?") ? name.substring(0, name.indexOf('?')) : name;
        int dot = base.lastIndexOf('.');
        return dot < 0 ? "" : base.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    static byte[] html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head><body><h1>" + escape(title) + "</h1>" + body + "</body></html>";
        return page.getBytes(StandardCharsets.UTF_8);
    }

    static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * The files of a course package: the launch page, a tincan.xml naming it, and for a bridged
     * course the bridge page, which opens the launch path of its query (relative to the package).
     */
    static Map<String, byte[]> coursePackage(String title, String description, String activityId, String launchPath, boolean bridged) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put(launchPath, html(title, "<p>" + escape(description) + "</p>"));
        String manifest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<tincan xmlns=\"http://projecttincan.com/tincan.xsd\">"
                + "<activities><activity id=\"" + escape(activityId) + "\" type=\"http://adlnet.gov/expapi/activities/course\">"
                + "<name>" + escape(title) + "</name><description lang=\"en-US\">" + escape(description) + "</description>"
                + "<launch lang=\"en-us\">" + escape(launchPath) + "</launch></activity></activities></tincan>\n";
        files.put("tincan.xml", manifest.getBytes(StandardCharsets.UTF_8));
        if (bridged) {
            files.put(".orbit/bridge/index.html", html("Bridge", "<iframe id=\"content\"></iframe><script>"
                    + "var query = new URLSearchParams(location.search);"
                    + "var page = new URL(query.get('launch_path'), new URL('../../', location.href));"
                    + "if (query.get('access_token')) page.searchParams.set('access_token', query.get('access_token'));"
                    + "document.getElementById('content').src = page;</script>"));
        }
        return files;
    }

    static byte[] zip(Map<String, byte[]> files) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A one-page PDF with the given lines in Helvetica. */
    static byte[] pdf(String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 18 Tf 72 760 Td 24 TL");
        for (String line : lines) {
            text.append(" (").append(String.valueOf(line).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
        }
        text.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        // Only ASCII goes in, so character offsets are byte offsets.
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A PNG of one solid colour (argb). */
    static byte[] png(int width, int height, int argb) {
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            rows.write(0);
            for (int x = 0; x < width; x++) {
                rows.write(argb >> 16);
                rows.write(argb >> 8);
                rows.write(argb);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(rows.toByteArray());
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            packed.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        pngChunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        pngChunk(png, "IDAT", packed.toByteArray());
        pngChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void pngChunk(ByteArrayOutputStream png, String type, byte[] content) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(content);
        png.writeBytes(ByteBuffer.allocate(4).putInt(content.length).array());
        png.writeBytes(typeBytes);
        png.writeBytes(content);
        png.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** A WAV of a 440 Hz tone, 8 kHz 8-bit mono. */
    static byte[] wav(int seconds) {
        int samples = 8000 * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        wav.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++) {
            wav.put((byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / 8000.0)));
        }
        return wav.array();
    }

    /**
     * A one-second MP4 (ftyp, moov, mdat) whose whole size is the given size: its one track is
     * timed text, a single empty one-second sample, so a player reads it as one second long.
     */
    static byte[] mp4(int size) {
        byte[] ftyp = box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), ints(512), "isommp41".getBytes(StandardCharsets.US_ASCII));
        int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, 1000, 0x00010000, 0x01000000, 0, 0), ints(matrix), new byte[24], ints(2));
        byte[] tkhd = box("tkhd", ints(7, 0, 0, 1, 0, 1000, 0, 0, 0, 0), ints(matrix), ints(0, 0));
        byte[] mdhd = box("mdhd", ints(0, 0, 0, 1000, 1000, 0x55c40000));
        byte[] hdlr = box("hdlr", ints(0, 0), "text".getBytes(StandardCharsets.US_ASCII), new byte[13]);
        byte[] stbl = box("stbl", box("stsd", ints(0, 1), box("tx3g", ints(0, 1))), box("stts", ints(0, 1, 1, 1000)),
                box("stsc", ints(0, 1, 1, 1, 1)), box("stsz", ints(0, 2, 1)), box("stco", ints(0, 1, 0)));
        byte[] moov = box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr, box("minf", stbl))));
        ByteBuffer.wrap(moov).putInt(moov.length - 4, ftyp.length + moov.length + 8); // the sample's offset, ending moov
        return concat(ftyp, moov, box("mdat", new byte[Math.max(2, size - ftyp.length - moov.length - 8)]));
    }

    private static byte[] box(String type, byte[]... contents) {
        byte[] content = concat(contents);
        return concat(ByteBuffer.allocate(8).putInt(8 + content.length).put(type.getBytes(StandardCharsets.US_ASCII)).array(), content);
    }

    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
