/*
 * Builds a resource-pack zip from a downloaded archive. Textures named by the mapping are copied
 * to their new paths along with checked animation metadata, and pack metadata, credits, optional
 * upstream license files and a manifest of SHA-256 hashes are added. valid re-reads a pack and
 * accepts it only when the manifest matches the current format, source hash and mapping
 * fingerprint and every listed file still hashes to its recorded value. The installer uses valid
 * both to reuse a cached pack and to check a fresh one. Limits on entry count, single entries and
 * total output bound the memory used.
 */
package dev.tc4.resourceadapter;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class PackConverter {
    public static final String MANIFEST = "thaumcraftresourceadapter-manifest.json";
    public static final int FORMAT = 1;
    /**
     * 16 MiB cap on any single entry read from a zip.
     */
    static final int MAX_ENTRY = 16 * 1024 * 1024;
    /**
     * 128 MiB cap on all converted resources together.
     */
    static final long MAX_OUTPUT = 128L * 1024L * 1024L;

    private PackConverter() {}

    /**
     * files counts every written entry including the manifest; namespaces counts textures per
     * second path segment of the output path.
     */
    public record Result(int textures, int files, Map<String, Integer> namespaces) {}

    public static Result convert(Path source, Path output, ResourceMapping mapping, AdapterConfig config) throws IOException {
        TreeMap<String, byte[]> resources = new TreeMap<>();
        TreeMap<String, Integer> namespaces = new TreeMap<>();
        long total = 0;
        int textures = 0;
        try (ZipFile zip = new ZipFile(source.toFile())) {
            // Keys are lowercased paths starting at "assets/", so the archive's top-level folder
            // does not matter.
            Map<String, ZipEntry> index = index(zip);
            // Each pair maps an output path (key) to an archive path (value); the value is
            // lowercased to match the index, and pairs whose texture is absent are skipped.
            for (var pair : mapping.targets().entrySet()) {
                ZipEntry entry = index.get(pair.getValue().toLowerCase(Locale.ROOT));
                if (entry == null) continue;
                byte[] png = read(zip, entry);
                // PNG signature and minimal header length
                if (png.length < 24 || png[0] != (byte) 0x89 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') {
                    throw new IOException("Invalid PNG: " + entry.getName());
                }
                resources.put(pair.getKey(), png);
                total += png.length;
                textures++;
                // The namespace is the second path segment: "assets/thaumcraft/textures/a.png"
                // counts toward "thaumcraft".
                namespaces.merge(pair.getKey().split("/")[1], 1, Integer::sum);
                // An animation file beside the texture is optional; when present it is checked,
                // rewritten and stored beside the new texture path.
                ZipEntry metadata = index.get((pair.getValue() + ".mcmeta").toLowerCase(Locale.ROOT));
                if (metadata != null) {
                    byte[] bytes = normalizeMetadata(read(zip, metadata));
                    resources.put(pair.getKey() + ".mcmeta", bytes);
                    total += bytes.length;
                }
                // The limit is checked after each texture and its metadata, so one pair can push
                // the total past 128 MiB before conversion fails.
                if (total > MAX_OUTPUT) throw new IOException("Converted resource pack is too large");
            }
            // At least one texture must land in the thaumcraft namespace, otherwise the archive is
            // treated as the wrong one.
            if (textures == 0 || !namespaces.containsKey("thaumcraft")) {
                throw new IOException("The archive contains no supported Thaumcraft textures");
            }
            // Upstream license and readme files are copied only when the archive has a single root
            TreeSet<String> roots = new TreeSet<>();
            // Each file whose path has "assets/" at the start or right after a slash adds the
            // prefix before it: "Pack-main/assets/x.png" gives "Pack-main/", and a top-level
            // "assets/x.png" gives the empty root.
            zip.stream().filter(e -> !e.isDirectory()).map(ZipEntry::getName).forEach(name -> {
                int at = name.indexOf("assets/");
                if (at == 0 || at > 0 && name.charAt(at - 1) == '/') roots.add(name.substring(0, at));
            });
            if (roots.size() == 1) {
                String root = roots.first();
                for (String name : new String[]{"LICENSE", "LICENSE.md", "LICENSE.txt", "README.md"}) {
                    ZipEntry entry = zip.getEntry(root + name);
                    // Upstream files go under upstream/ so they cannot collide with pack
                    // resources.
                    if (entry != null) resources.put("upstream/" + name, read(zip, entry));
                }
            }
        }
        resources.put("pack.mcmeta", "{\"pack\":{\"pack_format\":15,\"description\":\"Modernity - Thaumcraft ports (Minecraft 1.20.1)\"}}\n".getBytes(StandardCharsets.UTF_8));
        resources.put("CREDITS.txt", ("Artwork: Modernity-GTNH and its contributors.\n"
                + "https://github.com/ModernityGTNH/Modernity-GTNH\n"
                + "Locally adapted by ThaumcraftResourceAdapter. Source archive SHA-256: " + config.sourceSha256()
                + "\nOnly resource paths and animation JSON are adapted; see upstream credits and licenses.\n").getBytes(StandardCharsets.UTF_8));
        JsonObject manifest = new JsonObject();
        manifest.addProperty("format", FORMAT);
        manifest.addProperty("sourceSha256", config.sourceSha256());
        manifest.addProperty("mappingSha256", mapping.fingerprint());
        manifest.addProperty("textures", textures);
        JsonObject hashes = new JsonObject();
        // Hashes cover every entry added so far, and the manifest is added afterwards, so it never
        // lists itself; valid relies on this by expecting exactly one more zip entry than listed
        // files.
        resources.forEach((name, bytes) -> hashes.addProperty(name, sha256(bytes)));
        manifest.add("files", hashes);
        resources.put(MANIFEST, new Gson().toJson(manifest).getBytes(StandardCharsets.UTF_8));
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(output))) {
            for (var entry : resources.entrySet()) {
                ZipEntry zipEntry = new ZipEntry(entry.getKey());
                // A fixed timestamp keeps run-specific times out of the archive; with the sorted
                // TreeMap order, equal inputs give equal entries.
                zipEntry.setTime(0);
                out.putNextEntry(zipEntry);
                out.write(entry.getValue());
                out.closeEntry();
            }
        }
        return new Result(textures, resources.size(), Map.copyOf(namespaces));
    }

    static Map<String, ZipEntry> index(ZipFile zip) throws IOException {
        // More than 100,000 entries rejects the archive before any entry is inspected.
        if (zip.size() > 100_000) throw new IOException("Too many archive entries");
        HashMap<String, ZipEntry> result = new HashMap<>();
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String name = entry.getName();
            if (entry.isDirectory()) continue;
            int at = name.indexOf("assets/");
            // The same prefix rule as the root scan: "assets/" must start the name or follow a
            // slash, so "xassets/a.png" is ignored.
            if (at != 0 && (at < 0 || name.charAt(at - 1) != '/')) continue;
            // Only names that pass the assets filter are checked by ResourceMapping.safe; one
            // refused name fails the whole archive.
            if (!ResourceMapping.safe(name)) throw new IOException("Unsafe archive path: " + name);
            String key = name.substring(at).toLowerCase(Locale.ROOT);
            // Names that differ only in case or prefix, such as "a/assets/x.png" and
            // "b/assets/X.png", share the key "assets/x.png" and fail the conversion instead of
            // one silently winning.
            if (result.putIfAbsent(key, entry) != null) throw new IOException("Ambiguous archive resource: " + key);
        }
        return result;
    }

    static byte[] normalizeMetadata(byte[] bytes) throws IOException {
        try {
            // A leading byte-order mark is removed so files saved with one are read as plain JSON.
            String text = new String(bytes, StandardCharsets.UTF_8).replaceFirst("^\\uFEFF", "");
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            // Only the type of animation is checked: a missing key passes, while an array or
            // string fails.
            if (json.has("animation") && !json.get("animation").isJsonObject()) {
                throw new IllegalArgumentException("Invalid animation");
            }
            // Re-serializing keeps all keys but drops formatting and comments-free whitespace,
            // giving compact UTF-8 JSON.
            return new Gson().toJson(json).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            throw new IOException("Invalid texture animation metadata", e);
        }
    }

    public static boolean valid(Path pack, ResourceMapping mapping, AdapterConfig config) {
        // NOFOLLOW_LINKS makes a symbolic link count as not valid, so it is never reused as a
        // cache.
        if (!Files.isRegularFile(pack, LinkOption.NOFOLLOW_LINKS)) return false;
        try (ZipFile zip = new ZipFile(pack.toFile())) {
            ZipEntry entry = zip.getEntry(MANIFEST);
            if (entry == null) return false;
            JsonObject manifest = JsonParser.parseString(new String(read(zip, entry), StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing manifest field makes get return null and the call throw, which the catch
            // below turns into false.
            if (manifest.get("format").getAsInt() != FORMAT || manifest.get("textures").getAsInt() < 1
                    || !manifest.get("sourceSha256").getAsString().equals(config.sourceSha256())
                    || !manifest.get("mappingSha256").getAsString().equals(mapping.fingerprint())) return false;
            // Example: three listed files plus the manifest must give exactly four zip entries, so
            // no unlisted file can ride along.
            JsonObject files = manifest.getAsJsonObject("files");
            // Every entry except the manifest itself must be listed with its hash
            if (zip.size() != files.size() + 1 || !files.has("pack.mcmeta")) return false;
            // The running total applies the same 128 MiB cap as conversion across all entries
            // read.
            long total = 0;
            for (var file : files.entrySet()) {
                ZipEntry resource = zip.getEntry(file.getKey());
                if (resource == null) return false;
                byte[] bytes = read(zip, resource);
                total += bytes.length;
                if (total > MAX_OUTPUT || !sha256(bytes).equals(file.getValue().getAsString())) return false;
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    static byte[] read(ZipFile zip, ZipEntry entry) throws IOException {
        // The declared size is checked first; an unknown size (-1) passes and is caught by the
        // bounded read below.
        if (entry.getSize() > MAX_ENTRY) throw new IOException("Resource exceeds size limit: " + entry.getName());
        try (InputStream in = zip.getInputStream(entry)) {
            // Reading one byte past the limit detects oversized entries whose declared size was
            // wrong or missing, without ever buffering more than 16 MiB plus one byte.
            byte[] bytes = in.readNBytes(MAX_ENTRY + 1);
            if (bytes.length > MAX_ENTRY) throw new IOException("Resource exceeds size limit: " + entry.getName());
            return bytes;
        }
    }

    public static String sha256(byte[] bytes) {
        try {
            // HexFormat.of() yields lowercase hex, matching the lowercase hash that AdapterConfig
            // stores.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) { throw new AssertionError(impossible); }
    }

    public static String sha256(Path file) throws IOException {
        try (InputStream input = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The file is hashed in 64 KiB chunks, so a large download is never held in memory at
            // once.
            byte[] buffer = new byte[65536];
            int size;
            while ((size = input.read(buffer)) != -1) digest.update(buffer, 0, size);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) { throw new AssertionError(impossible); }
    }
}
