// Stand-in for the Fabric loader's Mixin platform agent: the client side, and the phase switch that the loader makes once the mixin configs are in
package net.fabricmc.loader.impl.launch;

import java.util.Collection;

import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.util.Constants;
import org.spongepowered.asm.util.IConsumer;

/** Strona CLIENT (lista "client" konfiguracji mixinów); zmiana fazy dla {@link UslugaMixin#start()}. */
public final class AgentMixin extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {
    static IConsumer<Phase> zmianaFazy;

    @Override
    public void init() {
    }

    @Override
    public String getSideName() {
        return Constants.SIDE_CLIENT;
    }

    @Override
    public Collection<IContainerHandle> getMixinContainers() {
        return null;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void wire(Phase poczatkowa, IConsumer<Phase> zmianaFazy) {
        AgentMixin.zmianaFazy = zmianaFazy;
    }
}
