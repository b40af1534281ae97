// Stand-in for Minecraft's net.minecraft.client.KeyboardHandler: the clipboard, kept in memory
package net.minecraft.client;

public class KeyboardHandler {
    private volatile String schowek = "";

    public String getClipboard() { return schowek; }

    public void setClipboard(String tekst) { schowek = tekst == null ? "" : tekst; }
}
