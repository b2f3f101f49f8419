package com.atlassian.event.api;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for atlassian-event's publisher: hands each published event, in the publishing thread, to every
 * {@link EventListener} method of the registered listeners whose parameter type it is an instance of.
 */
public class EventPublisher {

    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public void register(Object listener) {
        listeners.add(listener);
    }

    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    public void publish(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Event listener " + method + " failed", e);
                    }
                }
            }
        }
    }
}
