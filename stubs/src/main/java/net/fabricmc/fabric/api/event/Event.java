package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/** Stand-in for Fabric's event: listeners in the order registered, called through one invoker. */
public final class Event<T> {

    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** The invoker is made from the live listener list, so it calls every listener registered so far. */
    public Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(listeners);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invoker;
    }
}
