package com.telnelio.lukkitwrapper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LukkitWrapperPluginTest {
    /**
     * Each test expects this string to select legacy mode, and MODERN to select modern mode.
     */
    static final String LEGACY = "git-Spigot-79a30d7 (MC: 1.12.2)";
    static final String MODERN = "1.21.10-117-main@3f6c2a1 (MC: 1.21.10)";

    /**
     * JUnit gives each test a fresh directory, so folders built by different tests never collide.
     */
    @TempDir
    Path temp;

    /** A plugins folder with the plug-in's jar (target/classes and the given entries; null makes a folder), and a Lukkit jar if wanted. */
    Path plugins(String name, Map<String, byte[]> entries, boolean withLukkit) throws IOException {
        // createDirectories also makes any parent folders, which the extraction test needs for
        // names like "my server/...".
        Path plugins = Files.createDirectories(temp.resolve(name));
        // Copied into a TreeMap because Map.of is immutable, and so that entries are written in
        // sorted order, with a folder entry such as "lukkit-plugins/" before the files inside it.
        Map<String, byte[]> all = new TreeMap<>(entries);
        Path classes = Path.of("target/classes");
        try (Stream<Path> files = Files.walk(classes).filter(Files::isRegularFile)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                all.put(classes.relativize(file).toString(), Files.readAllBytes(file));
            }
        }
        writeJar(plugins.resolve("LukkitWrapper.jar"), all);
        if (withLukkit) {
            // An empty jar is enough here: only its name and presence matter, and the server skips
            // it because it has no plugin.yml.
            writeJar(plugins.resolve("Lukkit-2.2.0.jar"), Map.of());
        }
        return plugins;
    }

    static void writeJar(Path jar, Map<String, byte[]> entries) throws IOException {
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            for (var entry : entries.entrySet()) {
                out.putNextEntry(new JarEntry(entry.getKey()));
                // A null value writes an entry with no data, which is how folder entries are made.
                if (entry.getValue() != null) {
                    out.write(entry.getValue());
                }
            }
        }
    }

    /** Runs the stand-in server in a java process of its own, as a user starts a server; returns its log. */
    static String start(Path plugins, String version, String downloadUrls) throws Exception {
        // Launches the child process with the same JDK that runs the tests.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The classpath is wherever the Bukkit class was loaded from, which also holds
        // StandInServer and the other stub classes.
        String api = Path.of(Bukkit.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        ProcessBuilder command = new ProcessBuilder(java, "-Dlukkitwrapper.downloadUrls=" + downloadUrls, "-cp", api,
                "org.bukkit.plugin.java.StandInServer", plugins.toString());
        // With no version argument, the stub's Bukkit.getVersion throws, which the plug-in must
        // report as an undetected version.
        if (version != null) {
            command.command().add(version);
        }
        // Standard error is merged into the log, and all output is read before waitFor so the
        // child cannot stall on a full pipe.
        Process server = command.redirectErrorStream(true).start();
        String log = new String(server.getInputStream().readAllBytes());
        // A non-zero exit status fails the test and shows the whole log.
        assertEquals(0, server.waitFor(), log);
        return log;
    }

    @Test
    void startsInTheModeOfTheServerVersionAndStops() throws Exception {
        String legacy = start(plugins("legacy", Map.of(), true), LEGACY, "");
        assertTrue(legacy.contains("LukkitWrapper starting... (Legacy Mode (1.8-1.12.2))"), legacy);
        assertTrue(legacy.contains("LukkitWrapper disabled."), legacy);

        String modern = start(plugins("modern", Map.of(), true), MODERN, "");
        assertTrue(modern.contains("LukkitWrapper starting... (Modern Mode (1.13+))"), modern);

        String unknown = start(plugins("unknown", Map.of(), true), null, "");
        assertTrue(unknown.contains("Could not detect version, defaulting to legacy mode."), unknown);
        assertTrue(unknown.contains("LukkitWrapper starting... (Legacy Mode (1.8-1.12.2))"), unknown);
    }

    @Test
    void downloadsLukkitFromTheNextUrlWhenOneFailsAndOnlyWhenItIsMissing() throws Exception {
        byte[] served = "the Lukkit jar".getBytes();
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is then read back from getAddress below.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/Lukkit.jar", exchange -> {
            requests.incrementAndGet();
            // Sends a fixed length so the client receives a complete body.
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        http.createContext("/broken.jar", exchange -> {
            // A length of 0 makes the response chunked; throwing after the flush leaves it without
            // its final chunk, so the client sees a truncated download.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(served);
            exchange.getResponseBody().flush();
            throw new IOException("cut off before the last chunk");
        });
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        try {
            Path plugins = plugins("download", Map.of(), false);
            // The first URL has no context and gets a 404 and the second succeeds, so the test
            // expects one logged failure and no use of the third URL.
            String log = start(plugins, MODERN, url + "missing.jar," + url + "Lukkit.jar," + url + "missing.jar");
            assertTrue(log.contains("Download attempt 1 failed: HTTP error code: 404"), log);
            assertTrue(log.contains("LukkitWrapper setup complete!"), log);
            assertArrayEquals(served, Files.readAllBytes(plugins.resolve("Lukkit-2.2.0.jar")));

            Path failing = plugins("failing", Map.of(), false);
            // Both URLs fail, one with a 404 and one cut off, so setup must fail and leave no
            // Lukkit jar behind.
            log = start(failing, MODERN, url + "missing.jar," + url + "broken.jar");
            assertTrue(log.contains("Place Lukkit-2.2.0.jar in your plugins folder"), log);
            assertTrue(log.contains("Failed to setup: All download attempts failed"), log);
            assertFalse(Files.exists(failing.resolve("Lukkit-2.2.0.jar")));

            // Reset so that the check below counts only requests from the run where the jar is
            // already present.
            requests.set(0);
            Path present = plugins("present", Map.of(), true);
            byte[] before = Files.readAllBytes(present.resolve("Lukkit-2.2.0.jar"));
            log = start(present, MODERN, url + "Lukkit.jar");
            assertTrue(log.contains("already exists, skipping download."), log);
            assertEquals(0, requests.get());
            assertArrayEquals(before, Files.readAllBytes(present.resolve("Lukkit-2.2.0.jar")));
        } finally {
            http.stop(0);
        }
    }

    @Test
    void extractsBundledPluginsOnLegacyAndModernServersLeavingWhatIsThere() throws Exception {
        Map<String, byte[]> bundled = new TreeMap<>();
        bundled.put("lukkit-plugins/", null);
        bundled.put("lukkit-plugins/hello.lkt", "hello".getBytes());
        bundled.put("lukkit-plugins/kept.lkt", "bundled".getBytes());
        bundled.put("lukkit-plugins/shop/", null);
        bundled.put("lukkit-plugins/shop/main.lua", "print('shop')".getBytes());
        for (String version : new String[] {LEGACY, MODERN}) {
            // The first six characters give "git-Sp" and "1.21.1", so each version gets its own
            // folder, and the space in "my server" is part of what is tested.
            Path plugins = plugins("my server/" + version.substring(0, 6), bundled, true);
            // This file exists before extraction, and the user's content must survive in place of
            // the bundled "bundled".
            Files.write(plugins.resolve("kept.lkt"), "the user's".getBytes());
            String log = start(plugins, version, "");
            assertFalse(log.contains("No Lukkit plugins found to extract!"), log);
            assertArrayEquals("hello".getBytes(), Files.readAllBytes(plugins.resolve("hello.lkt")), log);
            assertArrayEquals("print('shop')".getBytes(), Files.readAllBytes(plugins.resolve("shop/main.lua")), log);
            assertArrayEquals("the user's".getBytes(), Files.readAllBytes(plugins.resolve("kept.lkt")), log);
        }

        // No lukkit-plugins entries are bundled here, so there is nothing to extract.
        String none = start(plugins("none", Map.of(), true), MODERN, "");
        assertTrue(none.contains("No Lukkit plugins found to extract!"), none);
    }
}
