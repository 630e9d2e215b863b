/*
 * Makes sure resourcepacks/ holds a pack built from the configured archive, reusing it when
 * PackConverter.valid accepts it. The work runs under a file lock in the config directory: check
 * the cache, download into a temporary directory, verify size and SHA-256, convert into a
 * temporary file beside the pack, validate it, then atomically move it over the old pack. A
 * failure before the move leaves the existing pack untouched, and temporary files are removed on
 * success and failure. The Downloader is injectable; the default fetches over HttpURLConnection
 * with redirect, size and time limits.
 */
package dev.tc4.resourceadapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.function.Consumer;

public final class PackInstaller {
    public static final String PACK_NAME = "Modernity-TC4-1.20.1.zip";
    /**
     * 256 MiB cap on the downloaded archive.
     */
    private static final long MAX_DOWNLOAD = 256L * 1024L * 1024L;

    @FunctionalInterface
    public interface Downloader {
        void download(URI source, Path target) throws IOException;
    }

    /**
     * conversion is null when an existing pack was reused.
     */
    public record Result(Path pack, boolean reused, PackConverter.Result conversion) {}

    private final Downloader downloader;
    private final Consumer<String> log;

    public PackInstaller(Consumer<String> log) {
        this(PackInstaller::download, log);
    }

    public PackInstaller(Downloader downloader, Consumer<String> log) {
        this.downloader = downloader;
        this.log = log;
    }

    public Result prepare(Path game, AdapterConfig config, ResourceMapping mapping) throws IOException {
        Path configDirectory = game.resolve("config");
        Files.createDirectories(configDirectory);
        Path packDirectory = game.resolve("resourcepacks");
        Files.createDirectories(packDirectory);
        Path pack = packDirectory.resolve(PACK_NAME);
        // A symbolic link at the pack path stops preparation before locking or downloading,
        // instead of being replaced by the later move.
        if (Files.isSymbolicLink(pack)) throw new IOException("Refusing to replace a symlink: " + pack);
        // The file lock keeps concurrent clients from generating the pack at the same time
        try (FileChannel channel = FileChannel.open(configDirectory.resolve("thaumcraftresourceadapter.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                FileLock ignored = acquire(channel)) {
            // The cache is checked only after the lock is held, so a client that waited on
            // another's build reuses that pack instead of downloading again.
            if (PackConverter.valid(pack, mapping, config)) {
                log.accept("CACHE_VALID: " + pack);
                return new Result(pack, true, null);
            }
            // The archive goes to the system temporary directory; only the converted pack is
            // written under the game directory.
            Path work = Files.createTempDirectory("thaumcraft-resource-adapter-");
            Path archive = work.resolve("modernity.zip");
            Path candidate = null;
            try {
                log.accept("DOWNLOAD_BEGIN: Modernity " + config.sourceSha256());
                downloader.download(config.sourceUrl(), archive);
                // The size is checked before hashing, and the comparison works because both hashes
                // are lowercase hex.
                if (Files.size(archive) > MAX_DOWNLOAD || !PackConverter.sha256(archive).equals(config.sourceSha256())) {
                    throw new IOException("Modernity download SHA-256 mismatch; check the sourceUrl/sourceSha256 pair");
                }
                // The candidate lives in the pack's own directory so the atomic move below is a
                // rename on one filesystem; the leading dot keeps it apart from the final name.
                candidate = Files.createTempFile(packDirectory, ".thaumcraft-resource-adapter-", ".tmp");
                var conversion = PackConverter.convert(archive, candidate, mapping, config);
                // The same check used for the cache is applied to the fresh pack, so an installed
                // pack is one the next start would reuse.
                if (!PackConverter.valid(candidate, mapping, config)) {
                    throw new IOException("Generated resource pack validation failed");
                }
                // REPLACE_EXISTING swaps the old pack in one step, so readers see either the old
                // file or the complete new one.
                try { Files.move(candidate, pack, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
                catch (AtomicMoveNotSupportedException unsupported) {
                    throw new IOException("This filesystem does not support atomic resource-pack replacement", unsupported);
                }
                log.accept("PACK_READY: " + conversion.textures() + " textures; " + conversion.namespaces() + "; " + pack);
                return new Result(pack, false, conversion);
            } finally {
                // Nested finally blocks attempt each deletion even if an earlier one throws; after
                // a successful move the candidate is already gone. TEMP_CLEANED is logged only
                // when all deletions succeed.
                try { if (candidate != null) Files.deleteIfExists(candidate); }
                finally { try { Files.deleteIfExists(archive); } finally { Files.deleteIfExists(work); } }
                log.accept("TEMP_CLEANED");
            }
        }
    }

    private static FileLock acquire(FileChannel channel) throws IOException {
        // Waits at most six minutes for another client to finish.
        long deadline = System.nanoTime() + Duration.ofMinutes(6).toNanos();
        while (System.nanoTime() < deadline) {
            try {
                FileLock lock = channel.tryLock();
                if (lock != null) return lock;
            } catch (OverlappingFileLockException ignored) { }
            // Polling every 50 ms gives about 7,200 attempts within the six-minute window.
            try { Thread.sleep(50); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IOException("Interrupted waiting for the adapter lock", e); }
        }
        throw new IOException("Another client is still generating the resource pack");
    }

    static void download(URI source, Path target) throws IOException {
        URI current = source;
        // One deadline covers all requests and the body transfer and is checked per chunk; the
        // connect and read timeouts bound each single wait.
        long deadline = System.nanoTime() + Duration.ofMinutes(4).toNanos();
        // The counter allows six requests, the first plus up to five redirects; a sixth redirect
        // response ends the loop with the error below.
        for (int redirects = 0; redirects < 6; redirects++) {
            // Reuse the configuration URL checks for every redirect target
            try { new AdapterConfig(current, AdapterConfig.SHA256); }
            catch (IllegalArgumentException invalid) {
                throw new IOException("Unsafe download redirect", invalid);
            }
            HttpURLConnection connection = (HttpURLConnection) current.toURL().openConnection();
            // Redirects are followed by hand so every target passes the URL checks above.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            connection.setRequestProperty("User-Agent", "ThaumcraftResourceAdapter/1.0.0");
            connection.setRequestProperty("Accept", "application/zip, application/octet-stream");
            try {
                int code = connection.getResponseCode();
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("Download redirect has no Location");
                    // A relative Location is resolved against the current URL; "/file.zip" keeps
                    // the current scheme and host.
                    URI next = current.resolve(location);
                    // This is stricter than the loopback rule: once on HTTPS, a redirect may never
                    // lead to HTTP, even on localhost.
                    if ("https".equals(current.getScheme()) && !"https".equals(next.getScheme())) {
                        throw new IOException("Refusing HTTPS downgrade");
                    }
                    current = next;
                    continue;
                }
                if (code != 200) throw new IOException("Modernity download returned HTTP " + code);
                // An unknown length (-1) passes here; the running count below still enforces the
                // limit.
                if (connection.getContentLengthLong() > MAX_DOWNLOAD) throw new IOException("Modernity download exceeds size limit");
                try (InputStream input = connection.getInputStream(); OutputStream output = Files.newOutputStream(target)) {
                    byte[] buffer = new byte[65536];
                    long total = 0;
                    int size;
                    while ((size = input.read(buffer)) != -1) {
                        total += size;
                        if (total > MAX_DOWNLOAD) throw new IOException("Modernity download exceeds size limit");
                        if (System.nanoTime() > deadline) throw new IOException("Modernity download timed out");
                        // Interruption is checked per chunk so a cancelled worker stops
                        // mid-download.
                        if (Thread.currentThread().isInterrupted()) throw new IOException("Modernity download interrupted");
                        output.write(buffer, 0, size);
                    }
                }
                return;
            } finally { connection.disconnect(); }
        }
        throw new IOException("Too many Modernity download redirects");
    }
}
