// Stand-in for Minecraft's net.minecraft.client.Options: camera type, FOV, render distance and the key mappings
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

public class Options {
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE,
            GLFW.GLFW_MOUSE_BUTTON_LEFT, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE,
            GLFW.GLFW_MOUSE_BUTTON_RIGHT, KeyMapping.Category.GAMEPLAY);
    /** Wszystkie przypisania w kolejności powstania (odświeżane przez konstruktor KeyMapping). */
    public KeyMapping[] keyMappings = KeyMapping.wszystkie().toArray(new KeyMapping[0]);

    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Double> gamma = new OptionInstance<>(0.5);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() { return cameraType; }

    public void setCameraType(CameraType typ) { cameraType = typ; }

    public OptionInstance<Integer> fov() { return fov; }

    public OptionInstance<Double> gamma() { return gamma; }

    public int getEffectiveRenderDistance() { return 12; }

    /** Zapis options.txt: tu nic. */
    public void save() {
    }
}
