// Stand-in for Forge's Capability, for the Technique Swapper stand-in host: a key for data attached
// to an entity.
package net.minecraftforge.common.capabilities;

public final class Capability<T> {
}
