/*
 * Lacks Forge's isClient and isDedicatedServer helpers.
 */
package net.minecraftforge.api.distmarker;

/** Stand-in for Forge's Dist, which the game provides: the side the game runs as. */
public enum Dist {
    CLIENT, DEDICATED_SERVER
}
