/*
 * Installs a Lukkit runtime on a Bukkit server when this plugin is enabled. onEnable first sets
 * the legacy flag from the server version string, then resolves the plugins folder and, if the
 * Lukkit jar is absent, downloads it there. It then copies everything bundled under
 * lukkit-plugins/ in this plugin's own jar into that folder. The legacy flag, plugins folder and
 * jar file are instance fields set in that order, and the later steps read them, so they rely on
 * onEnable having set them first. Nothing is loaded into the running server; the new files take
 * effect after a restart.
 */
package com.telnelio.lukkitwrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class LukkitWrapperPlugin extends JavaPlugin {
    
    // Using maintained Lukkit-PaperFix first, upstream Lukkit as fallback
    private static final String LUKKIT_JAR = "Lukkit-2.2.0.jar";
    /**
     * URLs are tried in order and the first that answers 200 wins. Whichever one succeeds, the
     * file is saved under the LUKKIT_JAR name, whatever version the URL points to.
     */
    private static final String[] LUKKIT_DOWNLOAD_URLS = {
        "https://lukkit-paperfix.example/releases/download/Lukkit/Lukkit-2.2.0.jar",
        "https://github.com/Lukkit/Lukkit/releases/download/v2.1.2/Lukkit-2.1.2.jar"
    };
    
    private File pluginsFolder;
    private File lukkitJarFile;
    /**
     * Set only by detectVersion; it picks how extracted files are copied and is shown in the
     * startup log.
     */
    private boolean isLegacyVersion;
    
    @Override
    public void onEnable() {
        // Detect server version
        detectVersion();
        
        // The data folder is plugins/<plugin name>, so its parent is the server's plugins
        // directory, where both the Lukkit jar and the extracted files go.
        pluginsFolder = getDataFolder().getParentFile();
        lukkitJarFile = new File(pluginsFolder, LUKKIT_JAR);
        
        String mode = isLegacyVersion ? "Legacy Mode (1.8-1.12.2)" : "Modern Mode (1.13+)";
        
        getLogger().info(getDescription().getName() + " starting... (" + mode + ")");
        
        // One try covers both steps, so a failed download skips extraction. Errors are logged
        // rather than rethrown, so this plugin stays enabled.
        try {
            downloadLukkit();
            extractLukkitPlugins();
            getLogger().info("§a" + getDescription().getName() + " setup complete! Restart server to load Lukkit plugins.");
            getLogger().info("§eUsing Lukkit-PaperFix for maximum compatibility!");
        } catch (Exception e) {
            getLogger().severe("Failed to setup: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    private void detectVersion() {
        try {
            String version = Bukkit.getVersion();
            getLogger().info("Detected server: " + version);
            
            // Check if legacy (1.8-1.12.2)
            if (version.contains("MC: 1.8") || version.contains("MC: 1.9") || 
                version.contains("MC: 1.10") || version.contains("MC: 1.11") || 
                version.contains("MC: 1.12")) {
                isLegacyVersion = true;
                getLogger().info("Using legacy compatibility mode.");
            } else {
                isLegacyVersion = false;
                getLogger().info("Using modern API mode.");
            }
        } catch (Exception e) {
            // Default to legacy mode
            isLegacyVersion = true;
            getLogger().warning("Could not detect version, defaulting to legacy mode.");
        }
    }
    
    private void downloadLukkit() throws IOException {
        // Any existing file with this name stops the download; its contents and size are not
        // checked.
        if (lukkitJarFile.exists()) {
            getLogger().info("Lukkit-PaperFix already exists, skipping download.");
            return;
        }
        
        getLogger().info("§eDownloading Lukkit-PaperFix...");
        getLogger().info("This may take a moment (10MB file)...");
        
        // The system property lukkitwrapper.downloadUrls, a comma-separated list, replaces the
        // built-in list entirely. Without it, the two defaults are joined and split again, giving
        // the same array.
        String[] downloadUrls = System.getProperty("lukkitwrapper.downloadUrls", String.join(",", LUKKIT_DOWNLOAD_URLS)).split(",");
        for (int i = 0; i < downloadUrls.length; i++) {
            String downloadUrl = downloadUrls[i];
            getLogger().info("Attempting download " + (i + 1) + "/" + downloadUrls.length + "...");
            
            try {
                URL url = new URL(downloadUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 LukkitInstaller/1.0");
                connection.setRequestProperty("Accept", "*/*");
                // HttpURLConnection follows redirects only within the same protocol, so an
                // http-to-https hop still ends in a non-200 code below.
                connection.setInstanceFollowRedirects(true);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(60000); // Longer timeout for large files
                
                int responseCode = connection.getResponseCode();
                // Any other status, including a redirect that was not followed, becomes an
                // IOException caught below, which moves on to the next URL.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP error code: " + responseCode);
                }
                
                // Returns -1 when no Content-Length is sent, hence the check. The MB figure is
                // truncated: 10,485,760 bytes logs 10 and 3,000,000 logs 2.
                long fileSize = connection.getContentLengthLong();
                if (fileSize > 0) {
                    getLogger().info("File size: " + (fileSize / 1024 / 1024) + "MB");
                } else {
                    getLogger().info("Downloading (size unknown)...");
                }
                
                try (InputStream inputStream = connection.getInputStream();
                     FileOutputStream outputStream = new FileOutputStream(lukkitJarFile)) {
                    
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    long totalBytesRead = 0;
                    long lastProgressReport = 0;
                    
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                        totalBytesRead += bytesRead;
                        
                        // Progress update every 2MB
                        if (totalBytesRead - lastProgressReport > 2 * 1024 * 1024) {
                            // The test is strictly greater than 2 MiB. With 8192-byte reads, 256
                            // reads reach exactly 2,097,152 and log nothing, while the 257th
                            // reaches 2,105,344 and logs. lastProgressReport then moves up to that
                            // total.
                            getLogger().info("Downloaded " + (totalBytesRead / 1024 / 1024) + "MB...");
                            lastProgressReport = totalBytesRead;
                        }
                    }
                    
                    getLogger().info("§aLukkit-PaperFix downloaded successfully! (" + (totalBytesRead / 1024 / 1024) + "MB)");
                    return; // Success!
                }
            } catch (Exception e) {
                getLogger().warning("Download attempt " + (i + 1) + " failed: " + e.getMessage());
                // The output file is opened before the first byte is read, so a failure mid-stream
                // leaves a partial jar. Deleting it keeps the exists() check at the top from
                // accepting it on a later start.
                if (lukkitJarFile.exists()) {
                    lukkitJarFile.delete();
                }
                
                // If this was the last attempt, throw
                if (i == downloadUrls.length - 1) {
                    getLogger().severe("§c========================================");
                    getLogger().severe("§c  DOWNLOAD FAILED!");
                    getLogger().severe("§c========================================");
                    getLogger().severe("§cCould not download Lukkit-PaperFix automatically.");
                    getLogger().severe("§cPlease download manually from:");
                    getLogger().severe("§e  https://lukkit-paperfix.example/releases");
                    getLogger().severe("§cPlace " + LUKKIT_JAR + " in your plugins folder");
                    getLogger().severe("§cand restart the server.");
                    getLogger().severe("§c========================================");
                    throw new IOException("All download attempts failed");
                }
            }
        }
    }
    
    private void extractLukkitPlugins() throws IOException, URISyntaxException {
        getLogger().info("Extracting Lukkit plugins...");
        
        // The code source location is this plugin's jar on disk; going through toURI turns escaped
        // characters such as spaces back into a usable file path.
        File ourJar = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
        getLogger().info("Reading from jar: " + ourJar.getAbsolutePath());
        
        if (!ourJar.exists()) {
            getLogger().warning("Could not locate our jar file, skipping plugin extraction.");
            return;
        }
        
        boolean extractedAny = false;
        
        try (JarFile jarFile = new JarFile(ourJar)) {
            Enumeration<JarEntry> entries = jarFile.entries();
            
            getLogger().info("Scanning jar for lukkit-plugins entries...");
            
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String entryName = entry.getName();
                
                if (entryName.startsWith("lukkit-plugins/")) {
                    getLogger().info("Found entry: " + entryName);
                    // Stripping the prefix maps lukkit-plugins/foo/main.lua to
                    // plugins/foo/main.lua. The bare directory entry lukkit-plugins/ leaves an
                    // empty path and is skipped.
                    String targetPath = entryName.substring("lukkit-plugins/".length());
                    
                    if (targetPath.isEmpty()) {
                        continue;
                    }
                    
                    File targetFile = new File(pluginsFolder, targetPath);
                    
                    // Anything already present, file or directory, is left untouched, so
                    // re-enabling never overwrites files already on disk.
                    if (targetFile.exists()) {
                        getLogger().info("Skipping " + targetPath + " (already exists)");
                        continue;
                    }
                    
                    if (entry.isDirectory()) {
                        targetFile.mkdirs();
                        getLogger().info("Created directory: " + targetPath);
                    } else {
                        // A jar need not list directory entries before their files, so parents are
                        // created here too. The mkdirs result is not checked; if it fails, opening
                        // the output stream throws.
                        File parentDir = targetFile.getParentFile();
                        if (parentDir != null && !parentDir.exists()) {
                            parentDir.mkdirs();
                        }
                        
                        try (InputStream is = jarFile.getInputStream(entry)) {
                            // Both branches write the same bytes. Existing targets were skipped
                            // above, so REPLACE_EXISTING only matters if the file appears in
                            // between.
                            if (isLegacyVersion) {
                                // Use compatible method for legacy servers (1.8-1.12)
                                try (OutputStream os = new FileOutputStream(targetFile)) {
                                    byte[] buffer = new byte[1024];
                                    int length;
                                    while ((length = is.read(buffer)) > 0) {
                                        os.write(buffer, 0, length);
                                    }
                                }
                            } else {
                                // Use modern API for 1.13+
                                Files.copy(is, targetFile.toPath(), 
                                    StandardCopyOption.REPLACE_EXISTING);
                            }
                        }
                        
                        getLogger().info("§aExtracted: " + targetPath);
                        // Only written files count. A jar holding only directories still ends with
                        // the warning below.
                        extractedAny = true;
                    }
                }
            }
        } catch (Exception e) {
            getLogger().severe("Error extracting plugins: " + e.getMessage());
            e.printStackTrace();
            // Rethrown after logging, so onEnable's catch logs the failure a second time and the
            // remaining entries are not copied.
            throw e;
        }
        
        if (!extractedAny) {
            getLogger().warning("No Lukkit plugins found to extract!");
        } else {
            getLogger().info("§aPlugins extracted successfully! Lukkit-PaperFix will load them.");
        }
    }
    
    @Override
    public void onDisable() {
        // Only logs; the downloaded jar and extracted files stay in the plugins folder.
        getLogger().info(getDescription().getName() + " disabled.");
    }
}
