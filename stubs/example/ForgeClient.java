/*
 * Order matters: the side is set before construction, which checks it, and construction comes
 * before the posts, so whatever it registers is on the bus.
 */
package example;

import dev.tc4.resourceadapter.ThaumcraftResourceAdapter;

import java.nio.file.Path;

import net.minecraft.server.packs.PackType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Example, not part of the mod: does the Forge client's part for this mod and no more. It sets the
 * game directory, constructs the mod as Forge does on the client, and posts the pack discovery
 * events for server data and then client resources. A failed preparation ends it with the mod's
 * own error.
 */
public final class ForgeClient {
    private ForgeClient() {}

    public static void main(String[] args) {
        if (args.length != 1) throw new IllegalArgumentException("Usage: ForgeClient <game directory>");
        FMLPaths.GAMEDIR.set(Path.of(args[0]));
        FMLEnvironment.dist = Dist.CLIENT;
        new ThaumcraftResourceAdapter();
        EventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        bus.post(new AddPackFindersEvent(PackType.SERVER_DATA));
        bus.post(new AddPackFindersEvent(PackType.CLIENT_RESOURCES));
    }
}
