// Stand-in for Fabric Loader's net.fabricmc.loader.api.metadata.ModOrigin: where a mod was loaded from.
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public final class ModOrigin {
    private final Kind kind;
    private final List<Path> paths;

    public ModOrigin(Kind kind, List<Path> paths) {
        this.kind = kind;
        this.paths = List.copyOf(paths);
    }

    public Kind getKind() {
        return kind;
    }

    /** The jar or folder holding the mod (PATH origins only). */
    public List<Path> getPaths() {
        if (kind != Kind.PATH) throw new UnsupportedOperationException("origin kind " + kind + " has no paths");
        return paths;
    }

    public enum Kind {
        PATH, UNKNOWN
    }
}
