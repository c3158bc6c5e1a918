// Stand-in for Forge's mod loader (the mod's build host): finds @Mod classes on the class path, constructs them, wires @Mod.EventBusSubscriber classes and fires the mod-bus loading events.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import cursedfate.CursedfateMod;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

public final class ModLoading {
    private static final String MOD_DESC = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER_DESC = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    // What each creative tab received from the mods, by tab key, in the order the tabs were built.
    public static final Map<ResourceKey<CreativeModeTab>, List<Item>> standinCreativeTabs = new LinkedHashMap<>();
    // The constructed @Mod instances, by mod id.
    public static final Map<String, Object> standinMods = new LinkedHashMap<>();

    private static boolean loaded;
    private static RuntimeException failure;

    private ModLoading() {
    }

    /** Loads the mods once per JVM; later calls do nothing (or rethrow the first load's failure). */
    public static synchronized void load() {
        if (failure != null) {
            throw failure;
        }
        if (loaded) {
            return;
        }
        loaded = true;
        try {
            doLoad();
        } catch (RuntimeException | Error e) {
            failure = new IllegalStateException("Mod loading failed", e);
            throw failure;
        }
    }

    private static void doLoad() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ModLoading.class.getClassLoader();
        }
        List<Class<?>> modClasses = new ArrayList<>();
        List<Class<?>> subscribers = new ArrayList<>();
        for (String name : annotatedClassNames()) {
            Class<?> type;
            try {
                type = Class.forName(name, false, loader);
            } catch (ClassNotFoundException | LinkageError e) {
                continue; // e.g. a class whose dependencies are not on this class path
            }
            if (type.isAnnotationPresent(Mod.class)) {
                modClasses.add(type);
            }
            if (type.isAnnotationPresent(Mod.EventBusSubscriber.class)) {
                subscribers.add(type);
            }
        }

        for (Class<?> type : modClasses) {
            // Mod ids come from the @Mod value here, while Forge takes its mod list from each mod
            // file's mods.toml.
            ModList.get().standinAdd(type.getAnnotation(Mod.class).value());
        }
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        // The stand-in target mod (cursedfate) is not found by scanning; it loads first, as the mod depends on it.
        ModList.get().standinAdd("cursedfate");
        CursedfateMod.standinRegister(modBus);
        // Mods are constructed here in sorted class-name order, after cursedfate; Forge's loader
        // orders construction by the dependencies each mods.toml declares.
        for (Class<?> type : modClasses) {
            try {
                standinMods.put(type.getAnnotation(Mod.class).value(), type.getDeclaredConstructor().newInstance());
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException re) throw re;
                if (cause instanceof Error err) throw err;
                throw new IllegalStateException("Constructing " + type.getName() + " failed", cause);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot construct " + type.getName(), e);
            }
        }
        for (Class<?> type : subscribers) {
            Mod.EventBusSubscriber sub = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (!Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) {
                continue;
            }
            if (!sub.modid().isEmpty() && !ModList.get().isLoaded(sub.modid())) {
                continue;
            }
            (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(type);
        }

        // Only these five registries get a RegisterEvent here, while Forge posts one for each of
        // its registries.
        for (IForgeRegistry<?> registry : ForgeRegistries.STANDIN_ORDER) {
            modBus.post(new RegisterEvent(registry));
        }
        modBus.post(new RegisterCapabilitiesEvent());
        for (ResourceKey<CreativeModeTab> tab : CreativeModeTabs.standinAllTabs()) {
            BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(tab);
            modBus.post(event);
            standinCreativeTabs.put(tab, event.standinAccepted);
        }
        // No FMLCommonSetupEvent is posted here, while Forge posts it on both sides before
        // FMLClientSetupEvent.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            modBus.post(new FMLClientSetupEvent());
            // The client's renderers exist once resources load; mods then add their layers.
            modBus.post(new net.minecraftforge.client.event.EntityRenderersEvent.AddLayers(
                    net.minecraft.client.Minecraft.m_91087_().m_91290_()));
        }
    }

    /**
     * Names of the classes, in class-path directories and in jars outside the Maven repository, whose
     * bytes mention @Mod or @Mod.EventBusSubscriber; sorted, so wiring order is stable.
     */
    private static Set<String> annotatedClassNames() {
        // Classes are found by a byte search of every scanned class-path directory and jar for the
        // annotation descriptors, while Forge reads annotations from its scan of mod files.
        Set<String> names = new TreeSet<>();
        for (Path entry : classPathEntries()) {
            String text = entry.toString().replace(File.separatorChar, '/');
            try {
                if (Files.isDirectory(entry)) {
                    try (Stream<Path> files = Files.walk(entry)) {
                        for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                            if (mentionsMod(Files.readAllBytes(file))) {
                                String rel = entry.relativize(file).toString().replace(File.separatorChar, '/');
                                names.add(rel.substring(0, rel.length() - 6).replace('/', '.'));
                            }
                        }
                    }
                } else if (text.endsWith(".jar") && !text.contains("/.m2/") && Files.isRegularFile(entry)) {
                    try (JarFile jar = new JarFile(entry.toFile())) {
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            JarEntry e = entries.nextElement();
                            if (e.getName().endsWith(".class") && !e.getName().startsWith("META-INF/")) {
                                try (InputStream in = jar.getInputStream(e)) {
                                    if (mentionsMod(in.readAllBytes())) {
                                        names.add(e.getName().substring(0, e.getName().length() - 6).replace('/', '.'));
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot scan " + entry, e);
            }
        }
        return names;
    }

    private static boolean mentionsMod(byte[] classBytes) {
        String text = new String(classBytes, StandardCharsets.ISO_8859_1);
        return text.contains(MOD_DESC) || text.contains(SUBSCRIBER_DESC);
    }

    // java.class.path, plus the Class-Path of any jar's manifest (Surefire starts tests from such a jar).
    private static Set<Path> classPathEntries() {
        Set<Path> entries = new LinkedHashSet<>();
        for (String part : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (part.isEmpty()) {
                continue;
            }
            Path path = Paths.get(part).toAbsolutePath();
            entries.add(path);
            if (part.endsWith(".jar") && Files.isRegularFile(path)) {
                entries.addAll(manifestClassPath(path));
            }
        }
        // A launcher such as exec:java puts the program's class path on a URLClassLoader instead.
        if (Thread.currentThread().getContextClassLoader() instanceof java.net.URLClassLoader urls) {
            for (java.net.URL url : urls.getURLs()) {
                if ("file".equals(url.getProtocol())) {
                    entries.add(Paths.get(URI.create(url.toString())));
                }
            }
        }
        return entries;
    }

    private static List<Path> manifestClassPath(Path jarPath) {
        List<Path> paths = new ArrayList<>();
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            Manifest manifest = jar.getManifest();
            String classPath = manifest == null ? null : manifest.getMainAttributes().getValue("Class-Path");
            if (classPath == null) {
                return paths;
            }
            URI base = jarPath.toUri();
            for (String item : classPath.trim().split("\\s+")) {
                try {
                    URI uri = base.resolve(item);
                    if ("file".equals(uri.getScheme())) {
                        paths.add(Paths.get(uri));
                    }
                } catch (IllegalArgumentException ignored) {
                    // not a file entry
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + jarPath, e);
        }
        return paths;
    }
}
