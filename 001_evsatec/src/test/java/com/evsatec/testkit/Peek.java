package com.evsatec.testkit;

import java.lang.reflect.Field;

/** Reads the state a handler keeps in its fields (private ones too), to check the values a message left there. */
public final class Peek {
    private Peek() {
    }

    /** A static field of the class. */
    public static Object get(Class<?> type, String name) {
        return read(type, null, name);
    }

    /** A field of the object. */
    public static Object get(Object owner, String name) {
        return read(owner.getClass(), owner, name);
    }

    private static Object read(Class<?> type, Object owner, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("No field " + name + " in " + type.getName());
    }
}
