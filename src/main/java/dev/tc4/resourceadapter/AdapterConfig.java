package dev.tc4.resourceadapter;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

public record AdapterConfig(URI sourceUrl, String sourceSha256) {
    public static final String REVISION = "fa35a3d8f152336c081fe5328f41035cffba796f";
    public static final URI SOURCE = URI.create(
            "https://codeload.github.com/ModernityGTNH/Modernity-GTNH/zip/" + REVISION);
    public static final String SHA256 =
            "d2cf647032dcf22361b13ee66f438368ce0c1f22904cae1882a2336eda098a0b";
    public static final String FILE = "thaumcraftresourceadapter.json";

    public AdapterConfig {
        // Plain HTTP is only accepted for loopback hosts
        if (sourceUrl == null || sourceUrl.getHost() == null || sourceUrl.getUserInfo() != null
                || sourceUrl.getFragment() != null || !("https".equals(sourceUrl.getScheme())
                || "http".equals(sourceUrl.getScheme()) && ("127.0.0.1".equals(sourceUrl.getHost())
                || "localhost".equals(sourceUrl.getHost())))) {
            throw new IllegalArgumentException("Modernity sourceUrl must be HTTPS (HTTP is only allowed on loopback for tests)");
        }
        if (sourceSha256 == null || !sourceSha256.matches("(?i)[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Modernity sourceSha256 must contain 64 hexadecimal characters");
        }
        // An uppercase hash in the file still matches the lowercase output of PackConverter.sha256
        // after this step.
        sourceSha256 = sourceSha256.toLowerCase(Locale.ROOT);
    }

    public static AdapterConfig load(Path game) throws IOException {
        Path file = game.resolve("config").resolve(FILE);
        if (!Files.exists(file)) {
            Files.createDirectories(file.getParent());
            JsonObject json = new JsonObject();
            json.addProperty("sourceUrl", SOURCE.toString());
            json.addProperty("sourceSha256", SHA256);
            // The temporary file sits in the same directory as the target, so the atomic move
            // below stays on one filesystem and readers see either no file or a complete one.
            Path candidate = Files.createTempFile(file.getParent(), ".resourceadapter-config-", ".tmp");
            try {
                Files.writeString(candidate, new GsonBuilder().setPrettyPrinting().create().toJson(json) + "\n");
                try {
                    // On a lost race the recursive call reads and validates the file that won,
                    // rather than assuming it holds these defaults.
                    Files.move(candidate, file, StandardCopyOption.ATOMIC_MOVE);
                } catch (FileAlreadyExistsException concurrent) {
                    // Another process wrote the default configuration first
                    return load(game);
                }
            } finally {
                // After a successful move the temporary path no longer exists, so this only
                // removes leftovers when writing or moving failed.
                Files.deleteIfExists(candidate);
            }
            // The defaults just written are returned directly instead of being read back.
            return new AdapterConfig(SOURCE, SHA256);
        }
        try {
            // Files over 16 KiB (16,384 bytes) are rejected before being read into memory.
            if (Files.size(file) > 16 * 1024) {
                throw new IOException("Adapter configuration is too large");
            }
            JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            // Any key other than the two fields rejects the file, so a misspelled key fails
            // instead of being silently ignored.
            for (String key : json.keySet()) {
                if (!key.equals("sourceUrl") && !key.equals("sourceSha256")) {
                    throw new IllegalArgumentException("Unknown configuration key: " + key);
                }
            }
            // A missing key makes json.get return null and the call throw, and that error, like a
            // constructor rejection, is caught below and reported as an invalid configuration.
            return new AdapterConfig(URI.create(json.get("sourceUrl").getAsString()),
                    json.get("sourceSha256").getAsString());
        } catch (RuntimeException e) {
            throw new IOException("Invalid configuration: " + file, e);
        }
    }
}
