/*
 * Walks the font file's table directory to the name table, then scans its name records for the
 * full name. It prefers a Unicode or Windows record and falls back to the first Mac one. A read
 * error or an offset past the file's end gives null instead of an exception.
 */
package com.torvotro.bookshelf.utils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Reads the full font name (name table, name id 4) of a TrueType/OpenType font file.
 */
public class TTFAnalyzer {

    private static final int NAME_TAG = 0x6E616D65; // "name"
    private static final int FULL_FONT_NAME_ID = 4;

    /**
     * @return the font's full name, or null when the file is no readable TrueType/OpenType font
     */
    public String getTtfFontName(String fontFilename) {
        try (RandomAccessFile file = new RandomAccessFile(fontFilename, "r")) {
            int version = file.readInt();
            // TrueType 1.0, "true" (Mac) or "OTTO" (OpenType with CFF outlines)
            if (version != 0x00010000 && version != 0x74727565 && version != 0x4F54544F) {
                return null;
            }
            int numTables = file.readUnsignedShort();
            // Skips the rest of the header: searchRange, entrySelector and rangeShift.
            file.skipBytes(6);
            for (int i = 0; i < numTables; i++) {
                int tag = file.readInt();
                file.skipBytes(4);
                // Each 16-byte table record holds tag, checksum, offset and length; the offset is
                // read unsigned so that large values stay positive.
                long offset = file.readInt() & 0xFFFFFFFFL;
                file.skipBytes(4);
                if (tag == NAME_TAG) {
                    return readFullName(file, offset);
                }
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
        return null;
    }

    private String readFullName(RandomAccessFile file, long tableOffset) throws IOException {
        // Skips the format field; records start 6 bytes in and take 12 bytes each: platform,
        // encoding, language, name id, length and string offset.
        file.seek(tableOffset + 2);
        int count = file.readUnsignedShort();
        int stringOffset = file.readUnsignedShort();
        String macName = null;
        for (int i = 0; i < count; i++) {
            file.seek(tableOffset + 6 + i * 12L);
            int platformId = file.readUnsignedShort();
            file.skipBytes(4);
            int nameId = file.readUnsignedShort();
            int length = file.readUnsignedShort();
            int offset = file.readUnsignedShort();
            if (nameId != FULL_FONT_NAME_ID || length == 0) {
                continue;
            }
            byte[] bytes = new byte[length];
            file.seek(tableOffset + stringOffset + offset);
            file.readFully(bytes);
            // Unicode and Windows names are UTF-16BE and are returned at once; a Mac name is read
            // as Latin-1 and kept only in case no such record follows.
            if (platformId == 0 || platformId == 3) {
                return new String(bytes, StandardCharsets.UTF_16BE);
            }
            if (platformId == 1 && macName == null) {
                macName = new String(bytes, StandardCharsets.ISO_8859_1);
            }
        }
        return macName;
    }
}
