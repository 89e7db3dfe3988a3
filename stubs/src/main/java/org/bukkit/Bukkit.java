// Stand-in for the Bukkit API's Bukkit class: the server version that the stand-in server sets.
package org.bukkit;

public final class Bukkit {
    private static String version;

    public static void setVersion(String version) {
        Bukkit.version = version;
    }

    public static String getVersion() {
        if (version == null) {
            throw new IllegalStateException("The server has no version to give");
        }
        return version;
    }
}
