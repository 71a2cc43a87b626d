/*
 * Builds name lookups for fonts and caches loaded Typeface objects. enumerateInstalledFontPaths
 * first fills two static maps with the bundled fonts from DBDefaultFonts, then scans the system
 * font folders and reads each file's name through TTFAnalyzer. enumerateFonts runs that scan and
 * returns the names. getTypefaceByPath loads each path once, from app assets for a bundled file
 * name and from disk otherwise, then keeps the result in a cache. The maps are static and never
 * cleared, so a repeated scan only adds or overwrites entries.
 */
package com.torvotro.bookshelf.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Toast;

import com.belvinix.bookshelf.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class FontManager {

    /**
     * Each constant pairs a display name with a file name that getTypefaceByPath opens from the
     * app's assets.
     */
    public enum DBDefaultFonts {

        ROBOTO("Roboto Regular", "Roboto_Regular.ttf"),
        LORA("Lora", "Lora_Regular.ttf"),
        ARVO("Arvo", "Arvo_Regular.ttf"),
        LIBRE_BACKERVILLE("Libre Baskerville", "LibreBaskerville_Regular.ttf"),
        CRIMSON_TEXT("Crimson Text", "CrimsonText_Regular.ttf"),
        SOURCE_SERIF_PRO("Source Serif Pro", "SourceSerifPro-Regular.ttf"),
        OPEN_SANS("Open Sans", "OpenSans_Regular.ttf"),
        MULI("Muli", "Muli_Regular.ttf"),
        INCONSOLATA("Inconsolata", "Inconsolata_Regular.ttf"),
        OPEN_DYSLEXIC("Open Dyslexic", "OpenDyslexic_Regular.otf");

        private String path;
        private String name;

        DBDefaultFonts(String name, String path) {

            this.name = name;
            this.path = path;
        }

        public String getName() {

            return name;
        }

        public String getPath() {

            return path;
        }

        /**
         * Compares case-insensitively against all ten asset file names, so "roboto_regular.TTF"
         * counts as bundled. A null path returns false.
         */
        public static boolean isDefaultFont(String path) {
            if (path != null) {
                return (path.equalsIgnoreCase(ROBOTO.getPath()) ||
                        path.equalsIgnoreCase(LORA.getPath()) ||
                        path.equalsIgnoreCase(ARVO.getPath()) ||
                        path.equalsIgnoreCase(LIBRE_BACKERVILLE.getPath()) ||
                        path.equalsIgnoreCase(CRIMSON_TEXT.getPath()) ||
                        path.equalsIgnoreCase(SOURCE_SERIF_PRO.getPath()) ||
                        path.equalsIgnoreCase(OPEN_SANS.getPath()) ||
                        path.equalsIgnoreCase(MULI.getPath()) ||
                        path.equalsIgnoreCase(INCONSOLATA.getPath()) ||
                        path.equalsIgnoreCase(OPEN_DYSLEXIC.getPath()));
            }
            return false;
        }

    }

    /**
     * The first map goes from file path to font name, and the public map is its inverse. typefaces
     * is keyed by path and guarded by its own monitor.
     */
    private static final HashMap<String, String> fileNameFontNameMap = new HashMap<String, String>();
    public static final HashMap<String, String> fontNameFileNameMap = new HashMap<String, String>();
    private static final HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

    public static HashMap<String, String> enumerateInstalledFontPaths() {
        // Folders that do not exist, or whose listing returns null, are skipped.
        String[] fontDirs = {"/system/fonts", "/system/font", "/data/fonts"};
        TTFAnalyzer analyzer = new TTFAnalyzer();

        for (DBDefaultFonts dbDefaultFonts : DBDefaultFonts.values()) {
            fileNameFontNameMap.put(dbDefaultFonts.getPath(), dbDefaultFonts.getName());
            fontNameFileNameMap.put(dbDefaultFonts.getName(), dbDefaultFonts.getPath());
        }

        for (String s : fontDirs) {
            File fontsFolder = new File(s);
            if (fontsFolder.exists()) {
                File[] files = fontsFolder.listFiles();
                if (files != null) {
                    for (File f : files) {
                        String fontName = analyzer.getTtfFontName(f.getAbsolutePath());
                        // A system font named "Roboto Regular" is dropped so that this name keeps
                        // pointing at the bundled asset file rather than a system path.
                        if (fontName != null && !fontName.equals("Roboto Regular")) {
                            // If two files share a font name, the later one replaces the earlier
                            // in the name-to-path map. The path-to-name map keeps both, so
                            // enumerateFonts can list that name twice.
                            fileNameFontNameMap.put(f.getAbsolutePath(), fontName);
                            fontNameFileNameMap.put(fontName, f.getAbsolutePath());
                        }
                    }
                }
            }
        }

        if (fontNameFileNameMap.isEmpty())
            return null;

        return fontNameFileNameMap;

    }

    public static List<String> enumerateFonts() {
        enumerateInstalledFontPaths();
        // The order follows HashMap iteration, not sorting, and duplicate names can appear.
        return new ArrayList<String>(fileNameFontNameMap.values());
    }

    public static Typeface getTypefaceByPath(Context ctx, String path) {
        synchronized (typefaces) {
            // Only successful loads are cached. A missing or unreadable file stores nothing, so
            // the next call for that path tries again.
            if (!typefaces.containsKey(path)) {
                // Bundled names are relative asset paths, so they go through the asset manager,
                // not the file system.
                if (DBDefaultFonts.isDefaultFont(path))
                    typefaces.put(path, Typeface.createFromAsset(ctx.getApplicationContext().getAssets(), path));
                else {
                    try {
                        // A missing file shows a toast containing the path, and the method then
                        // returns null from the get below.
                        if (new File(path).exists())
                            typefaces.put(path, Typeface.createFromFile(path));
                        else
                            Toast.makeText(ctx, ctx.getString(R.string.file_not_found) + path, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Nothing is cached on failure, so a later call retries the same file.
                        return null;    // font file may be corrupted, so return null
                    }
                }
            }
            return typefaces.get(path);
        }
    }

}
