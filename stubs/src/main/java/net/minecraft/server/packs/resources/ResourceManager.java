// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: finds assets/<namespace>/<path> on the class path.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Optional;
import net.minecraft.resources.Identifier;

public class ResourceManager {
    public Optional<Resource> getResource(Identifier id) {
        // Only the class path is searched here, not the resource packs the game has loaded.
        URL url = ResourceManager.class.getClassLoader()
                .getResource("assets/" + id.getNamespace() + "/" + id.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }

    public InputStream open(Identifier id) throws IOException {
        Optional<Resource> r = getResource(id);
        if (r.isEmpty()) throw new FileNotFoundException(id.toString());
        return r.get().open();
    }
}
