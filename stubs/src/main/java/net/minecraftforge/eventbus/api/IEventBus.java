// Stand-in for Forge's IEventBus, for the Technique Swapper stand-in host.
package net.minecraftforge.eventbus.api;

public interface IEventBus {
    /**
     * Subscribes each non-static @SubscribeEvent method of the object to the event type of its one
     * parameter.
     */
    void register(Object target);

    /**
     * Calls every subscribed method whose parameter type accepts the event, in order of
     * registration.
     */
    void post(Event event);
}
