/*
 * Holds the checked table of pack paths and archive paths. bundled parses the JSON resource into a
 * map. The compact constructor runs safe on every key and value and keeps an unmodifiable sorted
 * copy. fingerprint hashes that copy, so the same pairs give the same hash whatever order the file
 * listed them in.
 */
package dev.tc4.resourceadapter;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Target path in the pack -> source path in the archive, both from "assets/" on. The constructor
 * rejects anything else, so every instance holds only safe paths, in sorted order.
 */
public record ResourceMapping(Map<String, String> targets) {
    public static final String BUNDLED = "mapping.json";

    /**
     * A null map, key or value throws NullPointerException, and the first bad path stops
     * construction, so no partial mapping is ever built.
     */
    public ResourceMapping {
        for (var pair : targets.entrySet()) {
            for (String path : new String[]{pair.getKey(), pair.getValue()}) {
                if (!path.startsWith("assets/") || !safe(path)) {
                    throw new IllegalArgumentException("Invalid mapping path: " + path);
                }
            }
        }
        // Copying means later changes to the caller's map never reach the record.
        targets = Collections.unmodifiableSortedMap(new TreeMap<>(targets));
    }

    /**
     * Reads the mapping shipped in the jar beside this class: one JSON object of string paths.
     */
    public static ResourceMapping bundled() throws IOException {
        try (InputStream input = ResourceMapping.class.getResourceAsStream(BUNDLED)) {
            if (input == null) throw new IOException("Bundled mapping is missing: " + BUNDLED);
            TreeMap<String, String> targets = new TreeMap<>();
            // Bad JSON, non-string values and the constructor's IllegalArgumentException are all
            // unchecked, so the catch below turns each into IOException.
            JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()
                    .entrySet().forEach(pair -> targets.put(pair.getKey(), pair.getValue().getAsString()));
            return new ResourceMapping(targets);
        } catch (RuntimeException e) {
            throw new IOException("Invalid bundled mapping", e);
        }
    }

    /**
     * SHA-256 of the sorted mapping as JSON, so any changed path gives another fingerprint.
     */
    public String fingerprint() {
        return PackConverter.sha256(new Gson().toJson(targets).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A plain relative path: not absolute, no backslash, and no empty, "." or ".." segment.
     */
    static boolean safe(String path) {
        if (path.contains("\\")) return false;
        // The -1 limit keeps trailing empty segments, so "assets/" fails; a leading slash gives an
        // empty first segment, so absolute paths fail too.
        for (String segment : path.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) return false;
        }
        return true;
    }
}
