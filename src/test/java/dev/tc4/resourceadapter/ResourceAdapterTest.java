/*
 * Drives config loading, download, conversion, installation and mod startup against a loopback
 * HTTP server that serves one zip built in memory. The static fields outlive single tests:
 * downloads counts archive requests, so tests compare before and after, and gate lets a test hold
 * the archive handler until it counts down. Each test gets its own game directory, and configure
 * writes a config aimed at the server before loading it.
 */
package dev.tc4.resourceadapter;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.minecraft.server.packs.PackType;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ResourceAdapterTest {
    /**
     * Every entry of the served archive sits under this top folder, which conversion must see
     * past; the LICENSE beneath it comes out as upstream/LICENSE.
     */
    static final String ROOT = "Modernity-GTNH-main/";
    static final String TEXTURES = ROOT + "assets/thaumcraft/textures/";
    /**
     * Built once, so the bytes the server sends and the hash configure writes agree in every test.
     */
    static final byte[] ARCHIVE = zip(source());
    static final AtomicInteger downloads = new AtomicInteger();
    /**
     * Server threads read it, hence volatile; a zero count lets the handler straight through until
     * a test swaps in a closed latch.
     */
    static volatile CountDownLatch gate = new CountDownLatch(0);
    static HttpServer server;

    @TempDir Path game;

    @BeforeAll
    static void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The target is relative, so a successful prepare shows download follows a same-host
        // redirect; /unsafe points at another host instead.
        server.createContext("/start", exchange -> redirect(exchange, "/archive.zip"));
        server.createContext("/unsafe", exchange -> redirect(exchange, "http://example.com/archive.zip"));
        server.createContext("/archive.zip", exchange -> {
            // The 10-second timeout keeps a test that never counts down from hanging, and the 200
            // ms pause keeps one download running while a concurrent prepare arrives.
            try { gate.await(10, TimeUnit.SECONDS); Thread.sleep(200); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            downloads.incrementAndGet();
            exchange.sendResponseHeaders(200, ARCHIVE.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(ARCHIVE); }
        });
        // A pool lets other requests, such as the /start redirect, be served while one request
        // waits on the gate.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @AfterAll
    static void stop() { server.stop(0); }

    static void redirect(com.sun.net.httpserver.HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().add("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    /**
     * Starts with the first four PNG signature bytes and carries the seed in its last byte, so
     * images differ; the other bytes stay zero.
     */
    static byte[] png(int seed) {
        byte[] bytes = new byte[32];
        bytes[0] = (byte) 0x89; bytes[1] = 'P'; bytes[2] = 'N'; bytes[3] = 'G'; bytes[31] = (byte) seed;
        return bytes;
    }

    static Map<String, byte[]> source() {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put(TEXTURES + "blocks/wardedglass.png", png(1));
        // Differs in case from the mapping, which the lookup ignores
        entries.put(TEXTURES + "items/KeyIron.png", png(2));
        entries.put(TEXTURES + "items/discovery.png", png(3));
        // A byte order mark and loose spacing; the install test expects compact JSON without the
        // mark in the pack.
        entries.put(TEXTURES + "items/discovery.png.mcmeta", "\uFEFF{ \"animation\": { \"frametime\": 2 } }".getBytes(StandardCharsets.UTF_8));
        entries.put(ROOT + "LICENSE", "licence".getBytes(StandardCharsets.UTF_8));
        return entries;
    }

    static byte[] zip(Map<String, byte[]> entries) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (var entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
            }
        } catch (IOException e) { throw new AssertionError(e); }
        return bytes.toByteArray();
    }

    AdapterConfig configure(String path, String sha256) throws IOException {
        Files.createDirectories(game.resolve("config"));
        // load accepts this plain http URL to the loopback address, while the refused-config test
        // shows http to example.com failing.
        Files.writeString(game.resolve("config").resolve(AdapterConfig.FILE), "{\"sourceUrl\": \"http://127.0.0.1:"
                + server.getAddress().getPort() + path + "\", \"sourceSha256\": \"" + sha256 + "\"}");
        return AdapterConfig.load(game);
    }

    AdapterConfig configure() throws IOException {
        // Upper case on purpose: the first test expects load to give back the hash exactly as
        // sha256 returns it.
        return configure("/start", PackConverter.sha256(ARCHIVE).toUpperCase());
    }

    PackInstaller.Result prepare(AdapterConfig config, List<String> log) throws IOException {
        return new PackInstaller(log::add).prepare(game, config, ResourceMapping.bundled());
    }

    static String read(ZipFile zip, String name) throws IOException {
        return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void configDefaultsAreWrittenAndAnEditedFileIsRead() throws IOException {
        // The first load finds no file and writes the defaults; the second reads that file back
        // and must give an equal record.
        assertEquals(new AdapterConfig(AdapterConfig.SOURCE, AdapterConfig.SHA256), AdapterConfig.load(game));
        assertEquals(new AdapterConfig(AdapterConfig.SOURCE, AdapterConfig.SHA256), AdapterConfig.load(game));
        AdapterConfig edited = configure();
        assertEquals("/start", edited.sourceUrl().getPath());
        assertEquals(PackConverter.sha256(ARCHIVE), edited.sourceSha256());
    }

    @Test
    void invalidConfigurationsAreRefused() throws IOException {
        Path file = game.resolve("config").resolve(AdapterConfig.FILE);
        Files.createDirectories(file.getParent());
        String sha = "\"sourceSha256\": \"" + AdapterConfig.SHA256 + "\"";
        // Each is refused for one reason: plain http to another host, a short hash, an unknown
        // field, a missing sourceUrl.
        for (String json : new String[]{
                "{\"sourceUrl\": \"http://example.com/a.zip\", " + sha + "}",
                "{\"sourceUrl\": \"https://example.com/a.zip\", \"sourceSha256\": \"abc\"}",
                "{\"sourceUrl\": \"https://example.com/a.zip\", " + sha + ", \"extra\": 1}",
                "{" + sha + "}"}) {
            Files.writeString(file, json);
            assertThrows(IOException.class, () -> AdapterConfig.load(game), json);
        }
    }

    @Test
    void prepareDownloadsThroughARedirectConvertsAndInstalls() throws IOException {
        // Snapshot of matching temp directories, so any that the install leaves behind shows up as
        // a difference at the end.
        List<String> leftovers = tempDirectories();
        List<String> log = new ArrayList<>();
        PackInstaller.Result result = prepare(configure(), log);
        assertFalse(result.reused());
        // Three PNGs in the source: wardedglass, KeyIron and discovery; neither the mcmeta nor
        // LICENSE counts.
        assertEquals(3, result.conversion().textures());
        assertEquals(game.resolve("resourcepacks").resolve(PackInstaller.PACK_NAME), result.pack());
        try (ZipFile pack = new ZipFile(result.pack().toFile())) {
            // blocks becomes block, items becomes item, and KeyIron.png is found and stored as
            // keyiron.png.
            assertNotNull(pack.getEntry("assets/thaumcraft/textures/block/wardedglass.png"));
            assertNotNull(pack.getEntry("assets/thaumcraft/textures/item/keyiron.png"));
            assertEquals("{\"animation\":{\"frametime\":2}}", read(pack, "assets/thaumcraft/textures/item/discovery.png.mcmeta"));
            assertEquals("licence", read(pack, "upstream/LICENSE"));
        }
        try (Stream<Path> packs = Files.list(game.resolve("resourcepacks"))) { assertEquals(1, packs.count()); }
        assertEquals(leftovers, tempDirectories());
        assertTrue(log.contains("TEMP_CLEANED"));
    }

    static List<String> tempDirectories() throws IOException {
        try (Stream<Path> files = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            return files.map(Path::toString).filter(name -> name.contains("thaumcraft-resource-adapter-")).sorted().toList();
        }
    }

    @Test
    void aMatchingPackIsReusedAndAChangedOneRebuilt() throws Exception {
        AdapterConfig config = configure();
        int before = downloads.get();
        // Two prepares at once: one downloads, the other waits on the lock and reuses
        var pool = Executors.newFixedThreadPool(2);
        Future<PackInstaller.Result> first = pool.submit(() -> prepare(config, new ArrayList<>()));
        Future<PackInstaller.Result> second = pool.submit(() -> prepare(config, new ArrayList<>()));
        // Unequal flags mean exactly one of the two reused, whichever thread got the lock first.
        assertNotEquals(first.get().reused(), second.get().reused());
        pool.shutdown();
        assertTrue(prepare(config, new ArrayList<>()).reused());
        // Three prepares, one download.
        assertEquals(before + 1, downloads.get());
        // Rewrites one texture inside the installed pack through a zip file system, so the file
        // still exists but its contents no longer match.
        try (FileSystem pack = FileSystems.newFileSystem(game.resolve("resourcepacks").resolve(PackInstaller.PACK_NAME))) {
            Files.write(pack.getPath("assets/thaumcraft/textures/block/wardedglass.png"), png(9));
        }
        // Reuse therefore checks contents, not mere presence, and the rebuild costs a second
        // download.
        assertFalse(prepare(config, new ArrayList<>()).reused());
        assertEquals(before + 2, downloads.get());
    }

    @Test
    void aFailureKeepsThePreviousPackAndNamesTheConfigFile() throws IOException {
        Path pack = prepare(configure(), new ArrayList<>()).pack();
        byte[] previous = Files.readAllBytes(pack);
        // A well-formed hash that is not the archive's, so load accepts it and only the download
        // check fails.
        AdapterConfig wrong = configure("/start", "0".repeat(64));
        IOException failure = assertThrows(IOException.class, () -> prepare(wrong, new ArrayList<>()));
        assertTrue(failure.getMessage().contains("SHA-256 mismatch"));
        assertArrayEquals(previous, Files.readAllBytes(pack));
        // The same failure run through StartupTask comes out of await, called here with a no-op
        // callback, as IllegalStateException naming the config file.
        StartupTask<PackInstaller.Result> task = new StartupTask<>(() -> prepare(wrong, new ArrayList<>()));
        IllegalStateException stopped = assertThrows(IllegalStateException.class, () -> task.await(() -> {}));
        assertTrue(stopped.getMessage().contains("config/" + AdapterConfig.FILE));
        assertTrue(stopped.getMessage().contains("SHA-256 mismatch"));
    }

    @Test
    void downloadRefusesUnsafeRedirectsAndErrors() {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Path target = game.resolve("archive.zip");
        IOException unsafe = assertThrows(IOException.class, () -> PackInstaller.download(URI.create(base + "/unsafe"), target));
        assertEquals("Unsafe download redirect", unsafe.getMessage());
        // No context is registered for /missing, so HttpServer answers 404 and download reports
        // that status.
        IOException missing = assertThrows(IOException.class, () -> PackInstaller.download(URI.create(base + "/missing"), target));
        assertEquals("Modernity download returned HTTP 404", missing.getMessage());
    }

    @Test
    void unsafeAmbiguousOrUnusableArchivesFailConversion() throws IOException {
        assertTrue(ResourceMapping.safe("assets/thaumcraft/textures/a.png"));
        // In order: an empty first segment, a backslash, an empty middle segment, a "." segment
        // and a ".." segment.
        for (String path : new String[]{"/assets/a.png", "assets\\a.png", "assets//a.png", "assets/./a.png", "assets/../a.png"}) {
            assertFalse(ResourceMapping.safe(path), path);
        }
        AdapterConfig config = new AdapterConfig(AdapterConfig.SOURCE, AdapterConfig.SHA256);
        List<Map<String, byte[]>> archives = new ArrayList<>();
        archives.add(Map.of("x/../" + TEXTURES + "blocks/wardedglass.png", png(1)));
        // Two entries differing only in top folder and letter case reach the same target once case
        // is ignored, so conversion must refuse both.
        archives.add(Map.of(TEXTURES + "blocks/wardedglass.png", png(1), "other/" + TEXTURES.substring(ROOT.length()) + "blocks/WardedGlass.png", png(2)));
        archives.add(Map.of(TEXTURES + "blocks/wardedglass.png", "not a png at all, just some text".getBytes(StandardCharsets.UTF_8)));
        // Only a texture the mapping never names, so no mapped source can be found.
        archives.add(Map.of(ROOT + "assets/minecraft/textures/block/stone.png", png(1)));
        for (Map<String, byte[]> archive : archives) {
            Path source = Files.write(game.resolve("source.zip"), zip(archive));
            assertThrows(IOException.class, () -> PackConverter.convert(source, game.resolve("out.zip"), ResourceMapping.bundled(), config),
                    archive.keySet().toString());
        }
    }

    @Test
    void theModWaitsForThePackOnlyAtClientResourceDiscovery() throws IOException {
        AdapterConfig config = configure();
        FMLPaths.GAMEDIR.set(game);
        // A closed latch holds the server's archive handler, so any download stays blocked until
        // countDown.
        gate = new CountDownLatch(1);
        // The stub's dist defaults to CLIENT, so construction reaches ClientStartup.register.
        new ThaumcraftResourceAdapter();
        // Server data discovery is not held up, so the download is still waiting on the gate
        FMLJavaModLoadingContext.get().getModEventBus().post(new AddPackFindersEvent(PackType.SERVER_DATA));
        Path pack = game.resolve("resourcepacks").resolve(PackInstaller.PACK_NAME);
        assertFalse(Files.exists(pack));
        // Released before the client post, which must not return until the pack is ready, since
        // valid is checked straight after it.
        gate.countDown();
        FMLJavaModLoadingContext.get().getModEventBus().post(new AddPackFindersEvent(PackType.CLIENT_RESOURCES));
        assertTrue(PackConverter.valid(pack, ResourceMapping.bundled(), config));
    }
}
