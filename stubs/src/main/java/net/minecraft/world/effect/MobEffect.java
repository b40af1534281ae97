// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect: a status effect kind, good or bad.
package net.minecraft.world.effect;

public class MobEffect {
    private final String nazwa;
    private final boolean korzystny;

    MobEffect(String nazwa, boolean korzystny) {
        this.nazwa = nazwa;
        this.korzystny = korzystny;
    }

    public boolean isBeneficial() {
        return korzystny;
    }

    @Override
    public String toString() {
        return "minecraft:" + nazwa;
    }
}
