/*
 * Starts empty and is settable; Forge computes it at launch.
 */
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

/** Stand-in for Forge's FMLPaths, which the game provides: the game directory, set by the launcher. */
public enum FMLPaths {
    GAMEDIR;

    private Path path = Path.of("");

    public Path get() {
        return path;
    }

    public void set(Path path) {
        this.path = path;
    }
}
