// Stand-in for Fabric Loader's net.fabricmc.loader.api.Version: a mod's version.
package net.fabricmc.loader.api;

@FunctionalInterface
public interface Version {
    /** The version as written in fabric.mod.json. */
    String getFriendlyString();
}
