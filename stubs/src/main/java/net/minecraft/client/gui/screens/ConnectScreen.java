// Stand-in for Minecraft's net.minecraft.client.gui.screens.ConnectScreen: prints the server it was asked to join
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

/** Nie łączy się: wypisuje "[polacz] adres". */
public final class ConnectScreen {
    private ConnectScreen() {
    }

    public static void startConnecting(Screen rodzic, Minecraft mc, ServerAddress adres, ServerData dane,
                                       boolean szybkaGra, TransferState przeniesienie) {
        System.out.println("[polacz] " + dane.ip);
    }
}
