// Stand-in for Forge's Event, for the Technique Swapper stand-in host.
package net.minecraftforge.eventbus.api;

public class Event {
}
