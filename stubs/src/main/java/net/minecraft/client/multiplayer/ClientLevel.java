// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the overworld as the client sees it (its chunks and entities).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.ClientClockManager;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * Haki dla startu: {@link #getChunkSource()}.wczytaj(x, z), {@link #addEntity(Entity)},
 * {@link #removeEntity(int, Entity.RemovalReason)}, {@link #tick(BooleanSupplier)} (czas dnia) i
 * {@link #tickEntities()} (tick każdej encji).
 */
public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    private final ClientClockManager clockManager = new ClientClockManager();

    public ClientLevel() {
        super(OVERWORLD, new DimensionType(false, -64, 384));
    }

    @Override
    protected LevelChunk loadedChunk(int cx, int cz) {
        return chunkSource.wczytany(cx, cz);
    }

    @Override
    public boolean isClientSide() {
        return true;
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    public void addEntity(Entity e) {
        entities.put(e.getId(), e);
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity e = entities.remove(id);
        if (e != null) e.setRemoved(reason);
    }

    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> l = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof AbstractClientPlayer p) l.add(p);
        return l;
    }

    public Iterable<Entity> entitiesForRendering() {
        return new ArrayList<>(entities.values());
    }

    /** One tick of the day clock. */
    public void tick(BooleanSupplier haveTime) {
        clockManager.tick();
    }

    /** The client's clock. */
    @Override
    public long getDefaultClockTime() {
        return clockManager.getTotalTicks();
    }

    public void tickEntities() {
        for (Entity e : new ArrayList<>(entities.values())) e.tick();
    }

    /** Particles are not drawn here. */
    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean ignoreRange, double x, double y, double z,
                                         double dx, double dy, double dz) {
    }
}
