/*
 * Bare constants; Minecraft's also carry directory names.
 */
package net.minecraft.server.packs;

/** Stand-in for Minecraft's PackType, which the game provides: client resources or server data. */
public enum PackType {
    CLIENT_RESOURCES, SERVER_DATA
}
