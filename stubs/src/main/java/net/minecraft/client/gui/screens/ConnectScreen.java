// Stand-in for Minecraft's net.minecraft.client.gui.screens.ConnectScreen: records the server it was asked to join
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

/** Nie łączy się: zapisuje adres i wypisuje "[polacz] adres". Hak dla startu: {@link #ostatniAdres()}. */
public final class ConnectScreen {
    private static volatile String ostatniAdres;

    private ConnectScreen() {
    }

    public static void startConnecting(Screen rodzic, Minecraft mc, ServerAddress adres, ServerData dane,
                                       boolean szybkaGra, TransferState przeniesienie) {
        ostatniAdres = dane.ip;
        System.out.println("[polacz] " + dane.ip);
    }

    /** Hak startu: adres z ostatniego startConnecting (null, gdy nie było). */
    public static String ostatniAdres() { return ostatniAdres; }
}
