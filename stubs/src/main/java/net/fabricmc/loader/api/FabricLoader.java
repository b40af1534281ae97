// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader: game and config folders and the mods found on the class path.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

/**
 * The game folder is run/ under the working directory, or the folder named by the system property
 * talmelix.run (read on every call, so tests can point it at a temporary folder); the config folder
 * is config/ inside it. Both are created when asked for. Mods are the fabric.mod.json files on the
 * class path (first one per id wins), plus minecraft at 26.2.
 */
public final class FabricLoader {
    public static final String RUN_DIR_PROPERTY = "talmelix.run";
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Map<String, ModContainer> mods;

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return folder(Paths.get(System.getProperty(RUN_DIR_PROPERTY, "run")).toAbsolutePath().normalize());
    }

    public Path getConfigDir() {
        return folder(getGameDir().resolve("config"));
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods().get(id));
    }

    public boolean isModLoaded(String id) {
        return mods().containsKey(id);
    }

    private static Path folder(Path p) {
        try {
            return Files.createDirectories(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private synchronized Map<String, ModContainer> mods() {
        if (mods != null) return mods;
        Map<String, ModContainer> m = new LinkedHashMap<>();
        m.put("minecraft", new ModContainer(new ModMetadata("26.2"), new ModOrigin(ModOrigin.Kind.UNKNOWN, List.of())));
        try {
            Enumeration<URL> files = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                URL url = files.nextElement();
                JsonObject json;
                try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    json = JsonParser.parseReader(r).getAsJsonObject();
                }
                String id = json.get("id").getAsString();
                String version = json.has("version") ? json.get("version").getAsString() : "0";
                m.putIfAbsent(id, new ModContainer(new ModMetadata(version), new ModOrigin(ModOrigin.Kind.PATH, List.of(root(url)))));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mods = Collections.unmodifiableMap(m);
        return mods;
    }

    /** The jar file or class-path folder that holds fabric.mod.json. */
    public static Path root(URL url) throws IOException {
        try {
            if ("jar".equals(url.getProtocol())) {
                return Paths.get(((JarURLConnection) url.openConnection()).getJarFileURL().toURI());
            }
            return Paths.get(url.toURI()).getParent();
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
    }
}
