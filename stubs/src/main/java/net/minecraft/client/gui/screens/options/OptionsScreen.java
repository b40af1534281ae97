// Stand-in for Minecraft's net.minecraft.client.gui.screens.options.OptionsScreen: the options screen (empty)
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class OptionsScreen extends Screen {
    /**
     * The arguments are ignored; Minecraft keeps the parent screen and options.
     */
    public OptionsScreen(Screen rodzic, Options opcje, boolean wGrze) { super(Component.translatable("options.title")); }
}
