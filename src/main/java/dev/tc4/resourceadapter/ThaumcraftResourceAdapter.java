/*
 * Construction reads FMLEnvironment.dist once, and only a client run reaches
 * ClientStartup.register, so on any other side the constructor adds nothing.
 */
package dev.tc4.resourceadapter;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Forge constructs this class. The pack is only for the client, so a dedicated server does
 * nothing.
 */
@Mod("thaumcraftresourceadapter")
public final class ThaumcraftResourceAdapter {
    public ThaumcraftResourceAdapter() {
        if (FMLEnvironment.dist == Dist.CLIENT) ClientStartup.register();
    }
}
