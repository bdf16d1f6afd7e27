// Stand-in for the Bukkit API type of this name, written for this project: YamlConfiguration
// throws it when snakeyaml cannot parse a file or the file's top level is not a mapping.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
