// Stand-in for Fabric Loader's net.fabricmc.loader.api.metadata.ModMetadata: what fabric.mod.json says about a mod.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public final class ModMetadata {
    private final Version version;

    public ModMetadata(String version) {
        this.version = () -> version;
    }

    public Version getVersion() {
        return version;
    }
}
