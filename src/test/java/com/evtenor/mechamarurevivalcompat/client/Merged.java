package com.evtenor.mechamarurevivalcompat.client;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Test support: an object as Mixin leaves it once a mixin is merged into its target class. The
 * mixin's class file is loaded again (in a loader of its own) as a subclass of the target object's
 * class, without the fields it shadows (so its @Shadow reads reach the target's fields) and with its
 * own @Unique fields; the object gets the target object's state. Injectors are then called on it.
 * (@Unique field initialisers do not run.) Interfaces added by accessor mixins are not there.
 */
final class Merged {
    private Merged() {
    }

    static <T> T of(Class<?> mixin, T target) {
        try {
            Class<?> merged = define(mixin, target.getClass());
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Object unsafe = unsafeField.get(null);
            Object object = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, merged);
            for (Class<?> c = target.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) continue;
                    field.setAccessible(true);
                    field.set(object, field.get(target));
                }
            }
            @SuppressWarnings("unchecked")
            T result = (T) object;
            return result;
        } catch (ReflectiveOperationException | java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls the merged object's injector (a private method of the mixin) as Mixin would. */
    static Object call(Object merged, String injector, Object... args) {
        for (Method method : merged.getClass().getDeclaredMethods()) {
            if (!method.getName().equals(injector)) continue;
            try {
                method.setAccessible(true);
                return method.invoke(merged, args);
            } catch (java.lang.reflect.InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException r) throw r;
                throw new AssertionError(e.getCause());
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no injector " + injector);
    }

    private static Class<?> define(Class<?> mixin, Class<?> target) throws java.io.IOException {
        byte[] in;
        try (InputStream stream = mixin.getResourceAsStream(mixin.getSimpleName() + ".class")) {
            in = stream.readAllBytes();
        }
        Set<String> shadowed = new HashSet<>();
        for (Class<?> c = target; c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) shadowed.add(field.getName());
        }
        ByteBuffer b = ByteBuffer.wrap(in);
        int count = b.getShort(8) & 0xFFFF;
        String[] utf = new String[count];
        int[] entry = new int[count];
        b.position(10);
        for (int i = 1; i < count; i++) {
            entry[i] = b.position();
            int tag = b.get();
            switch (tag) {
                case 1 -> {
                    byte[] text = new byte[b.getShort() & 0xFFFF];
                    b.get(text);
                    utf[i] = new String(text, StandardCharsets.UTF_8);
                }
                case 5, 6 -> { b.position(b.position() + 8); i++; }
                case 7, 8, 16, 19, 20 -> b.position(b.position() + 2);
                case 15 -> b.position(b.position() + 3);
                default -> b.position(b.position() + 4);
            }
        }
        int poolEnd = b.position();
        int superClass = b.getShort(poolEnd + 4) & 0xFFFF;
        // The super constructor call (Object.<init>) now names the target class, as does the super class.
        for (int i = 1; i < count; i++) {
            int at = entry[i];
            if (at != 0 && in[at] == 10 && (b.getShort(at + 1) & 0xFFFF) == superClass
                    && "<init>".equals(utf[b.getShort(entry[b.getShort(at + 3) & 0xFFFF] + 1) & 0xFFFF])) {
                b.putShort(at + 1, (short) (count + 1));
            }
        }
        byte[] name = target.getName().replace('.', '/').getBytes(StandardCharsets.UTF_8);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream data = new java.io.DataOutputStream(out);
        data.write(in, 0, 8);
        data.writeShort(count + 2);
        data.write(in, 10, poolEnd - 10);
        data.writeByte(1);
        data.writeShort(name.length);
        data.write(name);
        data.writeByte(7);
        data.writeShort(count);
        data.writeShort(b.getShort(poolEnd) & ~Modifier.ABSTRACT);
        data.writeShort(b.getShort(poolEnd + 2));
        data.writeShort(count + 1);
        b.position(poolEnd + 6);
        int interfaces = b.getShort() & 0xFFFF;
        data.writeShort(interfaces);
        for (int i = 0; i < interfaces; i++) data.writeShort(b.getShort());
        int fields = b.getShort() & 0xFFFF;
        java.io.ByteArrayOutputStream kept = new java.io.ByteArrayOutputStream();
        int keptCount = 0;
        for (int f = 0; f < fields; f++) {
            int at = b.position();
            b.position(at + 6);
            int attributes = b.getShort() & 0xFFFF;
            for (int a = 0; a < attributes; a++) {
                b.position(b.position() + 2);
                b.position(b.position() + 4 + b.getInt(b.position()));
            }
            boolean isStatic = (b.getShort(at) & Modifier.STATIC) != 0;
            if (isStatic || !shadowed.contains(utf[b.getShort(at + 2) & 0xFFFF])) {
                kept.write(in, at, b.position() - at);
                keptCount++;
            }
        }
        data.writeShort(keptCount);
        kept.writeTo(data);
        data.write(in, b.position(), in.length - b.position());
        byte[] bytes = out.toByteArray();
        ClassLoader loader = new ClassLoader(mixin.getClassLoader()) {
            private Class<?> defined;

            // The mixin's own nested classes (e.g. a switch map) come along, so they share its package.
            @Override
            protected synchronized Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                if (className.startsWith(mixin.getName() + "$")) {
                    Class<?> nested = findLoadedClass(className);
                    if (nested != null) return nested;
                    try (InputStream stream = mixin.getClassLoader().getResourceAsStream(className.replace('.', '/') + ".class")) {
                        byte[] code = stream.readAllBytes();
                        return defineClass(className, code, 0, code.length);
                    } catch (java.io.IOException e) {
                        throw new ClassNotFoundException(className, e);
                    }
                }
                if (!className.equals(mixin.getName())) return super.loadClass(className, resolve);
                if (defined == null) defined = defineClass(className, bytes, 0, bytes.length);
                return defined;
            }
        };
        try {
            return loader.loadClass(mixin.getName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
