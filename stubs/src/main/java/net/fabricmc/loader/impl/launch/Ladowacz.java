// Stand-in for the Fabric loader's launcher: a java agent that puts the game folder's mods/ jars on the class path and applies the mods' mixins
package net.fabricmc.loader.impl.launch;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarFile;

import net.fabricmc.loader.api.FabricLoader;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Loader zastępczy jako agent Javy ({@code -javaagent}, w grze ze stubs/start i w JVM testów),
 * przed startem gry: jary z folderu modów podanego agentowi ({@code =run/mods}; bez niego, jak w
 * testach, mod jest na class path) na class path; konfiguracje mixinów z każdego
 * fabric.mod.json; potem klasy gry (net.minecraft, com.mojang) i klasy modów przechodzą przez
 * transformer Mixina. Błąd mixinu zatrzymuje grę, jak w loaderze (JVM przemilczałby wyjątek
 * transformera i wczytał klasę bez mixinów).
 */
public final class Ladowacz {
    /** Korzenie modów: jar albo folder, w którym leży fabric.mod.json. */
    private static final Set<Path> MODY = new HashSet<>();

    private Ladowacz() {
    }

    public static void premain(String mody, Instrumentation inst) throws Exception {
        if (mody != null && !mody.isEmpty()) {
            try (DirectoryStream<Path> jary = Files.newDirectoryStream(Paths.get(mody), "*.jar")) {
                for (Path jar : jary) inst.appendToSystemClassLoaderSearch(new JarFile(jar.toFile()));
            }
        }
        MixinBootstrap.init();
        Enumeration<URL> pliki = ClassLoader.getSystemResources("fabric.mod.json");
        while (pliki.hasMoreElements()) {
            URL url = pliki.nextElement();
            MODY.add(FabricLoader.root(url));
            JsonObject mod;
            try (Reader r = new InputStreamReader(url.openStream(), UTF_8)) {
                mod = JsonParser.parseReader(r).getAsJsonObject();
            }
            if (!mod.has("mixins")) continue;
            for (JsonElement e : mod.getAsJsonArray("mixins"))
                Mixins.addConfiguration(e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString());
        }
        IMixinTransformer mixiny = UslugaMixin.start();
        // MixinExtras dopisuje swoje wstrzyknięcia do istniejącego transformera.
        MixinExtrasBootstrap.init();
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader cl, String nazwa, Class<?> zmieniana, ProtectionDomain pd, byte[] bajty) {
                if (cl == null || nazwa == null || !(nazwa.startsWith("net/minecraft/")
                        || nazwa.startsWith("com/mojang/") || zModa(pd))) return null;
                try {
                    String n = nazwa.replace('/', '.');
                    byte[] wynik = mixiny.transformClassBytes(n, n, bajty);
                    return wynik == bajty ? null : wynik;
                } catch (Throwable e) {
                    System.err.println("[loader] mixiny dla " + nazwa + ":");
                    e.printStackTrace();
                    Runtime.getRuntime().halt(1);
                    return null;
                }
            }
        });
    }

    private static boolean zModa(ProtectionDomain pd) {
        CodeSource zrodlo = pd == null ? null : pd.getCodeSource();
        try {
            return zrodlo != null && zrodlo.getLocation() != null && MODY.contains(Paths.get(zrodlo.getLocation().toURI()));
        } catch (Exception e) {
            return false;
        }
    }
}
