package com.evtenor.mechamarurevivalcompat;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Test support: a mixin's injectors called as Mixin runs them once the mixin is merged into its target.
 * The mixin's class file is loaded again, in a loader of its own (with its nested classes, e.g. a switch map):
 * <ul>
 * <li>{@link #of}: as a subclass of the target object's class, without the fields it shadows (so its @Shadow
 * reads reach the target's fields) and with its own @Unique fields; the object returned is a copy of the
 * target with its state, and {@link #call} runs its injectors. (@Unique field initialisers do not run.)
 * Interfaces added by accessor mixins are not there.</li>
 * <li>{@link #inject}: on the target object itself as `this`. A static injector is called as it is; an
 * instance injector is made static taking the target as a first Object argument: the body is unchanged, as
 * its `this` is local 0 either way.</li>
 * </ul>
 */
public final class Merged {
    private Merged() {
    }

    /** The target as Mixin leaves it once the mixin is merged into its class: a copy of it. */
    public static <T> T of(Class<?> mixin, T target) {
        try {
            // Each call loads the mixin again in a loader of its own, so every call gets a fresh
            // subclass.
            Class<?> merged = define(mixin, target.getClass(), null);
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Object unsafe = unsafeField.get(null);
            // allocateInstance skips every constructor, so the copy holds only what the loop below
            // puts in it.
            Object object = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, merged);
            // Every instance field of the target and its superclasses, private ones too, is copied
            // by reference. The copy shares the objects the target points to, but later writes to
            // one object's fields are not seen by the other.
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
        } catch (ReflectiveOperationException | IOException e) {
            // Reflection and reading failures fail the test instead of reaching the caller as
            // checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** Calls the merged object's injector (a private method of the mixin) as Mixin would. */
    public static Object call(Object merged, String injector, Object... args) {
        return invoke(injector(merged.getClass(), injector), merged, args);
    }

    /** Calls the mixin's injector with the target itself as `this` (null for a static injector), as Mixin would. */
    public static Object inject(Class<?> mixin, String injector, Object target, Object... args) {
        Method method = injector(mixin, injector);
        // A static injector takes args as they are, and target is not used.
        if (Modifier.isStatic(method.getModifiers())) {
            return invoke(method, null, args);
        }
        try {
            Method merged = injector(define(mixin, null, method), injector);
            // The target goes first, where the made-static method expects its old this.
            Object[] all = new Object[args.length + 1];
            all[0] = target;
            System.arraycopy(args, 0, all, 1, args.length);
            return invoke(merged, null, all);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a head injector of a method that answers a value, as Mixin would: its answer, or null when the target goes on to answer itself. */
    public static <T> T answer(Class<?> mixin, String injector, String method, Object target) {
        CallbackInfoReturnable<T> cir = new CallbackInfoReturnable<>(method, true);
        inject(mixin, injector, target, cir);
        return cir.isCancelled() ? cir.getReturnValue() : null;
    }

    private static Method injector(Class<?> type, String name) {
        // The first declared method with that name is taken, so injector names must not be
        // overloaded within a mixin.
        return Arrays.stream(type.getDeclaredMethods()).filter(m -> m.getName().equals(name)).findFirst()
                .orElseThrow(() -> new AssertionError("no injector " + name));
    }

    private static Object invoke(Method method, Object self, Object... args) {
        try {
            method.setAccessible(true);
            return method.invoke(self, args);
        } catch (InvocationTargetException e) {
            // The injector's own runtime exception is rethrown unchanged so tests can expect it.
            // Anything else fails the test.
            if (e.getCause() instanceof RuntimeException r) throw r;
            throw new AssertionError(e.getCause());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The mixin's class file loaded again: with target, as its subclass without the shadowed fields; with
     * madeStatic, that method static with the target as a first Object argument.
     */
    private static Class<?> define(Class<?> mixin, Class<?> target, Method madeStatic) throws IOException {
        byte[] in;
        // The class file sits beside the mixin in its package, under its simple name.
        try (InputStream stream = mixin.getResourceAsStream(mixin.getSimpleName() + ".class")) {
            in = stream.readAllBytes();
        }
        ByteBuffer b = ByteBuffer.wrap(in);
        // Class file layout: the constant pool count is the unsigned short at byte 8, entries
        // start at byte 10, and index 0 is unused.
        int count = b.getShort(8) & 0xFFFF;
        String[] utf = new String[count];
        int[] entry = new int[count];
        b.position(10);
        // Records where each entry starts and keeps the text of UTF8 entries (tag 1) for the name
        // lookups below.
        for (int i = 1; i < count; i++) {
            entry[i] = b.position();
            int tag = b.get();
            switch (tag) {
                case 1 -> {
                    byte[] text = new byte[b.getShort() & 0xFFFF];
                    b.get(text);
                    utf[i] = new String(text, StandardCharsets.UTF_8);
                }
                // Long and double entries take two pool indexes. The second index has no entry and
                // keeps offset 0, which the loop below skips.
                case 5, 6 -> { b.position(b.position() + 8); i++; }
                // Class, String, MethodType, Module and Package entries hold one index.
                // MethodHandle holds a kind byte and an index, and the rest hold four bytes.
                case 7, 8, 16, 19, 20 -> b.position(b.position() + 2);
                case 15 -> b.position(b.position() + 3);
                default -> b.position(b.position() + 4);
            }
        }
        // Right after the pool come the access flags, this class, the super class at poolEnd + 4,
        // and the interfaces.
        int poolEnd = b.position();
        // New pool entries are appended after the old ones, from index count on.
        ByteArrayOutputStream added = new ByteArrayOutputStream();
        DataOutputStream pool = new DataOutputStream(added);
        int next = count;
        int superClass = b.getShort(poolEnd + 4) & 0xFFFF;
        Set<String> shadowed = new HashSet<>();
        if (target != null) {
            for (Class<?> c = target; c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) shadowed.add(field.getName());
            }
            // The super constructor call (Object.<init>) now names the target class, as does the super class.
            for (int i = 1; i < count; i++) {
                int at = entry[i];
                // A Methodref (tag 10) on the old super class whose NameAndType names <init> is
                // the super constructor call.
                if (at != 0 && in[at] == 10 && (b.getShort(at + 1) & 0xFFFF) == superClass
                        && "<init>".equals(utf[b.getShort(entry[b.getShort(at + 3) & 0xFFFF] + 1) & 0xFFFF])) {
                    // This points it at the Class entry added below at index count + 1. The write
                    // goes through b into in, which is copied out later.
                    b.putShort(at + 1, (short) (count + 1));
                }
            }
            // Index next holds the target's name, and next + 1 holds a Class entry naming it,
            // which becomes the super class.
            pool.writeByte(1);
            pool.writeUTF(target.getName().replace('.', '/'));
            pool.writeByte(7);
            pool.writeShort(next);
            superClass = next + 1;
            next += 2;
        }
        String desc = null;
        if (madeStatic != null) {
            StringBuilder d = new StringBuilder("(");
            // Rebuilds the injector's descriptor, e.g. (Ljava/lang/String;)V, to find it among the
            // methods. The added copy puts Ljava/lang/Object; first.
            for (Class<?> type : madeStatic.getParameterTypes()) d.append(type.descriptorString());
            desc = d.append(")").append(madeStatic.getReturnType().descriptorString()).toString();
            pool.writeByte(1);
            pool.writeUTF("(Ljava/lang/Object;" + desc.substring(1));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.write(in, 0, 8);
        // The count grows by the entries added: two for the target, plus one for the descriptor,
        // which lands at index next.
        data.writeShort(next + (madeStatic != null ? 1 : 0));
        data.write(in, 10, poolEnd - 10);
        added.writeTo(data);
        // allocateInstance refuses an abstract class, so ABSTRACT is cleared whenever there is a
        // target.
        data.writeShort(b.getShort(poolEnd) & (target != null ? ~Modifier.ABSTRACT : 0xFFFF));
        data.writeShort(b.getShort(poolEnd + 2));
        data.writeShort(superClass);
        b.position(poolEnd + 6);
        int interfaces = b.getShort() & 0xFFFF;
        data.writeShort(interfaces);
        for (int i = 0; i < interfaces; i++) data.writeShort(b.getShort());
        int fields = b.getShort() & 0xFFFF;
        ByteArrayOutputStream kept = new ByteArrayOutputStream();
        int keptCount = 0;
        for (int f = 0; f < fields; f++) {
            int at = skipMember(b);
            boolean isStatic = (b.getShort(at) & Modifier.STATIC) != 0;
            // Static fields always stay. Instance fields named like any target field are dropped,
            // so the copy's field reads resolve to the inherited ones.
            if (isStatic || !shadowed.contains(utf[b.getShort(at + 2) & 0xFFFF])) {
                kept.write(in, at, b.position() - at);
                keptCount++;
            }
        }
        data.writeShort(keptCount);
        kept.writeTo(data);
        // The methods and the class attributes after them are copied unchanged, apart from the
        // patch below.
        int methodsAt = b.position();
        if (madeStatic != null) {
            int methods = b.getShort() & 0xFFFF;
            for (int m = 0; m < methods; m++) {
                int at = skipMember(b);
                if (madeStatic.getName().equals(utf[b.getShort(at + 2)]) && desc.equals(utf[b.getShort(at + 4)])) {
                    int access = b.getShort(at);
                    // The method is made public and static, and its descriptor now points at the
                    // added entry with the leading Object argument.
                    b.putShort(at, (short) (access & ~(Modifier.PRIVATE | Modifier.PROTECTED) | Modifier.PUBLIC | Modifier.STATIC));
                    b.putShort(at + 4, (short) next);
                }
            }
        }
        // Copied from in, which holds the changes written through b.
        data.write(in, methodsAt, in.length - methodsAt);
        byte[] bytes = out.toByteArray();
        ClassLoader loader = new ClassLoader(mixin.getClassLoader()) {
            // The class is defined once per loader, because defining the same name again would
            // fail.
            private Class<?> defined;

            // The mixin's own nested classes come along, so they share its package; the copy's calls to its
            // own helpers reach the copy, so its name is not delegated.
            @Override
            protected synchronized Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                // Nested classes are defined here rather than delegated, so they share the copy's
                // loader and runtime package.
                if (className.startsWith(mixin.getName() + "$")) {
                    Class<?> nested = findLoadedClass(className);
                    if (nested != null) return nested;
                    try (InputStream stream = mixin.getClassLoader().getResourceAsStream(className.replace('.', '/') + ".class")) {
                        byte[] code = stream.readAllBytes();
                        return defineClass(className, code, 0, code.length);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(className, e);
                    }
                }
                // Every other class comes from the mixin's own loader.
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

    /** Moves b past one field or method; returns where it starts. */
    private static int skipMember(ByteBuffer b) {
        int at = b.position();
        // Skips the access, name and descriptor indexes to reach the attribute count.
        b.position(at + 6);
        int attributes = b.getShort() & 0xFFFF;
        for (int a = 0; a < attributes; a++) {
            b.position(b.position() + 2);
            // Each attribute is a name index, then a four-byte length and that many bytes.
            b.position(b.position() + 4 + b.getInt(b.position()));
        }
        return at;
    }
}
