// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.PacketSender: sends mod packets (passed along only).
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
