// Stand-in for Minecraft's net.minecraft.client.multiplayer.ServerData: a server entry and its address.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String ip;

    public ServerData(String name, String ip, Type type) {
        this.ip = ip;
    }

    public enum Type {
        OTHER
    }
}
