// Stand-in for Minecraft's net.minecraft.client.multiplayer.TransferState: state carried over a server transfer (nothing here).
package net.minecraft.client.multiplayer;

public final class TransferState {
    private TransferState() {}
}
