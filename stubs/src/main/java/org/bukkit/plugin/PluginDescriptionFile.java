// Stand-in for the Bukkit API's PluginDescriptionFile: the name from a plug-in's plugin.yml.
package org.bukkit.plugin;

public final class PluginDescriptionFile {
    private final String name;

    public PluginDescriptionFile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
