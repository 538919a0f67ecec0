// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.eventbus;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * A plain event bus. Listeners are kept in priority order (registration order within a priority);
 * post hands the event to each listener whose event type is the event's class or a supertype of it.
 */
public class EventBus implements IEventBus {
    private final String name;
    private final Class<?> markerType;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public EventBus(String name) {
        this(name, null);
    }

    /** A bus that takes only listeners of events implementing markerType (a mod bus takes IModBusEvent). */
    public EventBus(String name, Class<?> markerType) {
        this.name = name;
        this.markerType = markerType;
    }

    public String name() {
        return name;
    }

    @Override
    public void register(Object target) {
        List<Listener> found = new ArrayList<>();
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        // Like the loader, only public methods (declared or inherited) are looked at.
        for (Method m : type.getMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null) {
                continue;
            }
            boolean isStatic = Modifier.isStatic(m.getModifiers());
            if (statics && !isStatic) {
                throw new IllegalArgumentException("Expected @SubscribeEvent method " + m
                        + " to be static because register() was called with a class type");
            }
            if (!statics && isStatic) {
                throw new IllegalArgumentException("Expected @SubscribeEvent method " + m
                        + " to NOT be static because register() was called with an instance");
            }
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent annotation, but takes "
                        + params.length + " arguments; it must take one argument that is an Event");
            }
            found.add(new Listener(params[0], sub.priority(), sub.receiveCanceled(), invoker(m, statics ? null : target)));
        }
        for (Listener l : found) {
            add(l);
        }
    }

    private static Consumer<Event> invoker(Method m, Object instance) {
        MethodHandle handle;
        try {
            m.setAccessible(true);
            handle = MethodHandles.lookup().unreflect(m);
            if (instance != null) {
                handle = handle.bindTo(instance);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalArgumentException("Cannot access listener " + m, e);
        }
        MethodHandle h = handle;
        return event -> {
            try {
                h.invoke(event);
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        };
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
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Consumer<T> consumer) {
        // A lambda or method reference comes out with a null event type and is matched only when
        // events are posted; Forge's bus instead resolves the event type here and throws when it
        // cannot.
        add(new Listener(declaredType(consumer), priority, receiveCancelled, e -> ((Consumer<Event>) consumer).accept(e)));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer) {
        add(new Listener(eventType, priority, receiveCancelled, e -> ((Consumer<Event>) consumer).accept(e)));
    }

    /** The event type of a consumer class that names it; null for a lambda or method reference. */
    private static Class<?> declaredType(Object consumer) {
        for (Type t : consumer.getClass().getGenericInterfaces()) {
            if (t instanceof ParameterizedType p && p.getRawType() == Consumer.class
                    && p.getActualTypeArguments()[0] instanceof Class<?> c) {
                return c;
            }
        }
        return null;
    }

    private void add(Listener l) {
        // A listener whose type is null skips this check, whereas Forge checks every listener
        // added to a mod bus against IModBusEvent.
        if (markerType != null && l.type != null && !markerType.isAssignableFrom(l.type)) {
            throw new IllegalArgumentException("This bus only accepts subclasses of " + markerType
                    + ", which " + l.type + " is not.");
        }
        int at = 0;
        while (at < listeners.size() && listeners.get(at).priority.ordinal() <= l.priority.ordinal()) {
            at++;
        }
        listeners.add(at, l);
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : listeners) {
            if (l.type != null ? !l.type.isInstance(event) : l.notFor.contains(event.getClass())) {
                continue;
            }
            if (event.isCanceled() && !l.receiveCanceled) {
                continue;
            }
            if (l.type != null) {
                l.call.accept(event);
                continue;
            }
            // A lambda's event type is not kept at run time: its first statement casts the event,
            // so a cast failure raised right there means the listener takes another event type.
            try {
                l.call.accept(event);
            } catch (ClassCastException e) {
                StackTraceElement[] st = e.getStackTrace();
                String top = st.length == 0 ? "" : st[0].getClassName();
                if (top.equals(EventBus.class.getName()) || top.startsWith(EventBus.class.getName() + "$")
                        || top.contains("$$Lambda")) {
                    // The event's class is remembered so this listener is skipped for it in later
                    // posts; Forge never calls a listener with an event it does not take.
                    l.notFor.add(event.getClass());
                    continue;
                }
                throw e;
            }
        }
        return event.isCanceled();
    }

    @Override
    public String toString() {
        return "EventBus[" + name + ", " + listeners.size() + " listeners]";
    }

    private static final class Listener {
        final Class<?> type;
        final EventPriority priority;
        final boolean receiveCanceled;
        final Consumer<Event> call;
        final Set<Class<?>> notFor = ConcurrentHashMap.newKeySet();

        Listener(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> call) {
            this.type = type;
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.call = call;
        }
    }
}
