package com.evtenor.mechamarurevivalcompat.body;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Test support: calls a mixin's injector as Mixin runs it once merged into its target, with the
 * target object as `this`. A static injector is called as it is. For an instance injector the
 * mixin's class file is loaded again (in a loader of its own) with that method made static and
 * taking the target as a first Object argument: the body is unchanged, as its `this` is local 0
 * either way.
 */
final class Injector {
    private Injector() {
    }

    static void call(Class<?> mixin, String name, Object target, Object... args) {
        try {
            Method method = Arrays.stream(mixin.getDeclaredMethods()).filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
            if (Modifier.isStatic(method.getModifiers())) {
                method.setAccessible(true);
                method.invoke(null, args);
                return;
            }
            Class<?> copy = staticCopy(mixin, name, descriptor(method));
            Method merged = Arrays.stream(copy.getDeclaredMethods()).filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
            merged.setAccessible(true);
            Object[] all = new Object[args.length + 1];
            all[0] = target;
            System.arraycopy(args, 0, all, 1, args.length);
            merged.invoke(null, all);
        } catch (ReflectiveOperationException | java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static String descriptor(Method method) {
        StringBuilder d = new StringBuilder("(");
        for (Class<?> type : method.getParameterTypes()) {
            d.append(type.descriptorString());
        }
        return d.append(")").append(method.getReturnType().descriptorString()).toString();
    }

    private static Class<?> staticCopy(Class<?> mixin, String name, String desc) throws java.io.IOException {
        byte[] in;
        try (InputStream stream = mixin.getResourceAsStream(mixin.getSimpleName() + ".class")) {
            in = stream.readAllBytes();
        }
        ByteBuffer b = ByteBuffer.wrap(in);
        int count = b.getShort(8) & 0xFFFF;
        String[] utf = new String[count];
        b.position(10);
        for (int i = 1; i < count; i++) {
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
        b.position(poolEnd + 6);
        int interfaces = b.getShort() & 0xFFFF;
        b.position(b.position() + 2 * interfaces);
        for (int members = 0; members < 2; members++) {
            int n = b.getShort() & 0xFFFF;
            for (int m = 0; m < n; m++) {
                int at = b.position();
                int access = b.getShort(at);
                if (members == 1 && name.equals(utf[b.getShort(at + 2)]) && desc.equals(utf[b.getShort(at + 4)])) {
                    b.putShort(at, (short) (access & ~(Modifier.PRIVATE | Modifier.PROTECTED) | Modifier.PUBLIC | Modifier.STATIC));
                    b.putShort(at + 4, (short) count);
                }
                b.position(at + 6);
                int attributes = b.getShort() & 0xFFFF;
                for (int a = 0; a < attributes; a++) {
                    b.position(b.position() + 2);
                    int length = b.getInt();
                    b.position(b.position() + length);
                }
            }
        }
        byte[] added = ("(Ljava/lang/Object;" + desc.substring(1)).getBytes(StandardCharsets.UTF_8);
        ByteBuffer out = ByteBuffer.allocate(in.length + 3 + added.length);
        out.put(in, 0, 8).putShort((short) (count + 1)).put(in, 10, poolEnd - 10);
        out.put((byte) 1).putShort((short) added.length).put(added).put(in, poolEnd, in.length - poolEnd);
        byte[] bytes = out.array();
        // The copy's calls to its own helpers must reach the copy, so its name is not delegated.
        ClassLoader loader = new ClassLoader(mixin.getClassLoader()) {
            private Class<?> defined;

            @Override
            protected synchronized Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                if (!className.equals(mixin.getName())) {
                    return super.loadClass(className, resolve);
                }
                if (defined == null) {
                    defined = defineClass(className, bytes, 0, bytes.length);
                }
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
