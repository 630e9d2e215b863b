/*
 * renderTick is empty here, whereas Forge's draws a frame of the window.
 */
package net.minecraftforge.fml.loading;

import com.mojang.logging.LogUtils;

/**
 * Stand-in for Forge's early loading window, which the game provides: progress goes to the log,
 * and there is no window to render.
 */
public final class ImmediateWindowHandler {
    private ImmediateWindowHandler() {}

    public static void updateProgress(String message) {
        LogUtils.getLogger().info("Progress: {}", message);
    }

    public static void renderTick() {}
}
