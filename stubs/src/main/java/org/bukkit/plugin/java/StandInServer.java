// Stand-in for a Bukkit server: loads each plug-in jar in a plugins folder, enables it, then disables it and exits.
// Usage: java -cp <this jar> org.bukkit.plugin.java.StandInServer <plugins folder> [server version]
package org.bukkit.plugin.java;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginDescriptionFile;

public final class StandInServer {
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%n");
        Logger logger = Logger.getLogger("Server");
        File pluginsFolder = new File(args[0]);
        if (args.length > 1) {
            Bukkit.setVersion(args[1]);
        }

        List<JavaPlugin> plugins = new ArrayList<>();
        for (File jar : pluginsFolder.listFiles((dir, fileName) -> fileName.endsWith(".jar"))) {
            String name = null;
            String main = null;
            try (JarFile jarFile = new JarFile(jar)) {
                JarEntry pluginYml = jarFile.getJarEntry("plugin.yml");
                if (pluginYml == null) {
                    logger.info("Skipping " + jar.getName() + ": it has no plugin.yml");
                    continue;
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(jarFile.getInputStream(pluginYml), StandardCharsets.UTF_8));
                // Only lines beginning with name: or main: are read, with no YAML parsing as in
                // Bukkit, so a quoted or indented value is taken as written.
                for (String line; (line = reader.readLine()) != null; ) {
                    if (line.startsWith("name:")) {
                        name = line.substring("name:".length()).trim();
                    } else if (line.startsWith("main:")) {
                        main = line.substring("main:".length()).trim();
                    }
                }
            }
            ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader());
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(main).getDeclaredConstructor().newInstance();
            plugin.init(new PluginDescriptionFile(name), new File(pluginsFolder, name), Logger.getLogger(name));
            logger.info("Enabling " + name);
            plugin.onEnable();
            plugins.add(plugin);
        }
        for (JavaPlugin plugin : plugins) {
            plugin.onDisable();
        }
    }
}
