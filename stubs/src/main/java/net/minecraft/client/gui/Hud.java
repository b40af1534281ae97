// Stand-in for Minecraft's net.minecraft.client.gui.Hud: chat, boss bars, action bar and titles, printed
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

/** Pasek akcji i tytuły idą na stdout jako "[pasek] ...", "[tytul] ...", "[podtytul] ...". */
public class Hud {
    private final ChatComponent chat = new ChatComponent();
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();

    public boolean isHidden() { return false; }

    public ChatComponent getChat() { return chat; }

    public BossHealthOverlay getBossOverlay() { return bossOverlay; }

    public void setOverlayMessage(Component tekst, boolean tecza) {
        System.out.println("[pasek] " + tekst.getString());
    }

    public void setTitle(Component tekst) {
        System.out.println("[tytul] " + tekst.getString());
    }

    public void setSubtitle(Component tekst) {
        System.out.println("[podtytul] " + tekst.getString());
    }
}
