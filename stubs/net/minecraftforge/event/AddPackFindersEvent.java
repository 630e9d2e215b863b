/*
 * Lacks the real event's addRepositorySource method and Event base.
 */
package net.minecraftforge.event;

import net.minecraft.server.packs.PackType;

/** Stand-in for Forge's AddPackFindersEvent, which the game provides: names the pack type being discovered. */
public class AddPackFindersEvent {
    private final PackType packType;

    public AddPackFindersEvent(PackType packType) {
        this.packType = packType;
    }

    public PackType getPackType() {
        return packType;
    }
}
