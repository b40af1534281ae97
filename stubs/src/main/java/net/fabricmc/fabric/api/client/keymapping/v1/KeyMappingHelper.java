// Stand-in for Fabric API's net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper: registering key mappings and reading their keys.
package net.fabricmc.fabric.api.client.keymapping.v1;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    /** The stand-in KeyMapping already enters itself in the options when made, so this only hands it back. */
    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        return mapping;
    }

    /** The key the mapping is bound to now. */
    public static InputConstants.Key getBoundKeyOf(KeyMapping mapping) {
        return InputConstants.getKey(mapping.saveString());
    }
}
