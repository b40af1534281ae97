// Stand-in for Fabric API's net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback: the client command registration event.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.commands.CommandBuildContext;

@FunctionalInterface
public interface ClientCommandRegistrationCallback {
    /** Fired once with the client dispatcher; each listener adds its commands. */
    Event<ClientCommandRegistrationCallback> EVENT = new Event<>(list -> (dispatcher, context) -> {
        for (ClientCommandRegistrationCallback l : list) l.register(dispatcher, context);
    });

    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, CommandBuildContext context);
}
