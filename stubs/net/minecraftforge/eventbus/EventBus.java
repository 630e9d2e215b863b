/*
 * No priorities or cancellation, and post returns nothing, where Forge's returns whether the event
 * was cancelled.
 */
package net.minecraftforge.eventbus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;

/**
 * Stand-in for Forge's event bus, which the game provides: a posted event reaches, in order, each
 * listener whose parameter type it is an instance of.
 */
public final class EventBus {
    private final List<Map.Entry<Class<?>, Consumer<Object>>> listeners = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public <T> void addListener(Consumer<T> listener) {
        // A lambda's declared parameter type, which erasure hides from plain reflection
        listeners.add(Map.entry(TypeResolver.resolveRawArgument(Consumer.class, listener.getClass()), (Consumer<Object>) listener));
    }

    public void post(Object event) {
        for (var listener : listeners) {
            if (listener.getKey().isInstance(event)) listener.getValue().accept(event);
        }
    }
}
