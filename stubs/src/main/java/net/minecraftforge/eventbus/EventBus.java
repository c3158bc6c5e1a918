// Stand-in for Forge's event bus implementation (the mod's build host): listeners by event class, priority order, cancel handling, generic filters.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private record Listener(Object owner, Class<?> eventType, Class<?> genericFilter, EventPriority priority,
                            boolean receiveCanceled, Consumer<Event> target) {
    }

    private static final Pattern CAST_TARGET = Pattern.compile("cannot be cast to class (\\S+)");

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    // Stand-in: what has listeners on this bus (instances, and classes for static listeners), for tests.
    public Set<Object> standinOwners() {
        Set<Object> owners = new java.util.LinkedHashSet<>();
        for (Listener listener : listeners) owners.add(listener.owner());
        return owners;
    }

    @Override
    public void register(Object target) {
        // Registering the same target a second time adds its listeners again in this stub, so each
        // would run twice per post, unlike Forge, which ignores a target it already holds.
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        Set<String> seen = new HashSet<>();
        List<Listener> found = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (!method.isAnnotationPresent(SubscribeEvent.class) || Modifier.isStatic(method.getModifiers()) != statics) {
                    continue;
                }
                // A method overridden in a subclass is registered once, from the subclass.
                if (!seen.add(method.getName() + java.util.Arrays.toString(method.getParameterTypes()))) {
                    continue;
                }
                found.add(listenerFor(target, statics ? null : target, method));
            }
        }
        listeners.addAll(found);
    }

    private static Listener listenerFor(Object owner, Object instance, Method method) {
        Class<?>[] params = method.getParameterTypes();
        if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
            throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent but does not take exactly one Event argument");
        }
        method.setAccessible(true);
        SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
        Class<?> filter = null;
        if (GenericEvent.class.isAssignableFrom(params[0]) && method.getGenericParameterTypes()[0] instanceof ParameterizedType pt) {
            filter = rawClass(pt.getActualTypeArguments()[0]);
        }
        Consumer<Event> call = event -> {
            try {
                method.invoke(instance, event);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException re) throw re;
                if (cause instanceof Error err) throw err;
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        };
        return new Listener(owner, params[0], filter, annotation.priority(), annotation.receiveCanceled(), call);
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class<?> c) return c;
        if (type instanceof ParameterizedType p) return rawClass(p.getRawType());
        return null; // wildcard or type variable: no filter
    }

    @Override
    public void unregister(Object target) {
        listeners.removeIf(l -> l.owner() == target);
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        addListener(priority, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Consumer<T> consumer) {
        // Forge rejects a GenericEvent type in addListener and points to addGenericListener; this
        // stub accepts it with no filter, so such a listener gets events of every generic type.
        add(consumer, eventTypeOf(consumer), null, priority, receiveCanceled);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer) {
        add(consumer, eventType, null, priority, receiveCanceled);
    }

    @Override
    public <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> genericClassFilter, Consumer<T> consumer) {
        add(consumer, eventTypeOf(consumer), genericClassFilter, EventPriority.NORMAL, false);
    }

    @SuppressWarnings("unchecked")
    private void add(Consumer<?> consumer, Class<?> eventType, Class<?> filter, EventPriority priority, boolean receiveCanceled) {
        listeners.add(new Listener(consumer, eventType, filter, priority, receiveCanceled, (Consumer<Event>) consumer));
    }

    /**
     * Finds the event class a lambda or method reference takes. Its erased accept(Object) casts the
     * argument to that class before running any of the listener's code, so a probe that is no Event
     * fails that cast and the exception names the class.
     */
    @SuppressWarnings("unchecked")
    static Class<?> eventTypeOf(Consumer<?> consumer) {
        // Forge works out the consumer's type argument by reflection and never calls it here,
        // whereas this stub calls the consumer with a plain Object and reads the class from the
        // cast failure.
        try {
            ((Consumer<Object>) consumer).accept(new Object());
        } catch (ClassCastException e) {
            Matcher m = CAST_TARGET.matcher(String.valueOf(e.getMessage()));
            if (m.find()) {
                try {
                    Class<?> type = Class.forName(m.group(1), false, consumer.getClass().getClassLoader());
                    if (Event.class.isAssignableFrom(type)) {
                        return type;
                    }
                } catch (ClassNotFoundException ignored) {
                    // fall through to the error below
                }
            }
        }
        throw new IllegalArgumentException("Cannot tell which event " + consumer + " listens to; pass the event class");
    }

    @Override
    public boolean post(Event event) {
        List<Listener> matching = new ArrayList<>();
        for (Listener l : listeners) {
            if (l.eventType().isInstance(event) && genericMatches(l, event)) {
                matching.add(l);
            }
        }
        matching.sort(Comparator.comparing(Listener::priority)); // stable: registration order within a priority
        for (Listener l : matching) {
            if (event.isCanceled() && !l.receiveCanceled()) {
                continue;
            }
            l.target().accept(event);
        }
        return event.isCanceled();
    }

    private static boolean genericMatches(Listener l, Event event) {
        if (l.genericFilter() == null || !(event instanceof GenericEvent<?> generic)) {
            return true;
        }
        return l.genericFilter() == rawClass(generic.getGenericType());
    }
}
