/*
 * Starts preparing the resource pack on a background worker as soon as register is called, and
 * holds back client resource-pack discovery until that work finishes. The listener blocks on the
 * mod event bus while keeping the early loading window drawn. A failure in the worker comes out as
 * an IllegalStateException thrown from the listener.
 */
package dev.tc4.resourceadapter;

import com.mojang.logging.LogUtils;

import java.nio.file.Path;

import net.minecraft.server.packs.PackType;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.ImmediateWindowHandler;

import org.slf4j.Logger;

final class ClientStartup {
    private static final Logger LOG = LogUtils.getLogger();

    private ClientStartup() {}

    static void register() {
        Path game = FMLPaths.GAMEDIR.get().toAbsolutePath().normalize();
        // Constructing the task starts the worker at once, so loading the config, downloading and
        // converting overlap other loading before discovery begins.
        StartupTask<PackInstaller.Result> task = new StartupTask<>(() -> new PackInstaller(LOG::info)
                .prepare(game, AdapterConfig.load(game), ResourceMapping.bundled()));
        FMLJavaModLoadingContext.get().getModEventBus().addListener((AddPackFindersEvent event) -> {
            // Server data packs fire this event too; only client resources wait for the worker.
            if (event.getPackType() != PackType.CLIENT_RESOURCES) return;
            // Block resource-pack discovery until the pack has been prepared
            LOG.info("STARTUP_BARRIER: waiting for Modernity before resource-pack discovery");
            ImmediateWindowHandler.updateProgress("Preparing Modernity resource pack");
            PackInstaller.Result result = task.await(ImmediateWindowHandler::renderTick);
            LOG.info("STARTUP_READY: {} (cached={})", result.pack(), result.reused());
        });
    }
}
