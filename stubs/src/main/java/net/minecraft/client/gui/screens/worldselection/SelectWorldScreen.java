// Stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.SelectWorldScreen: the world list (empty)
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SelectWorldScreen extends Screen {
    public SelectWorldScreen(Screen rodzic) { super(Component.translatable("selectWorld.title")); }
}
