// Stand-in for Minecraft's net.minecraft.client.gui.components.ChatComponent: keeps chat messages and prints them
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;

/** Każda wiadomość jest zapisywana i wypisywana na stdout jako "[czat] tekst". */
public class ChatComponent {
    private final List<Component> wiadomosci = new CopyOnWriteArrayList<>();

    public void addMessage(Component tekst) {
        wiadomosci.add(tekst);
        System.out.println("[czat] " + tekst.getString());
    }

    public void addClientSystemMessage(Component tekst) {
        addMessage(tekst);
    }
}
