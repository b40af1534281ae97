// Stand-in for Minecraft's net.minecraft.world.level.Level: blocks (from loaded chunks), entities, weather, time, light and ray clipping.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION,
            Identifier.withDefaultNamespace("overworld"));

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    /** Entities by id, in the order they were added. */
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Scoreboard scoreboard = new Scoreboard();
    private final RandomSource random = RandomSource.create();
    private final RegistryAccess registryAccess = new RegistryAccess() {};
    private float rainLevel;
    private float thunderLevel;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
    }

    /** The loaded chunk at these chunk coordinates, or null. */
    protected abstract LevelChunk loadedChunk(int cx, int cz);

    public boolean isClientSide() {
        return false;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public RandomSource getRandom() {
        return random;
    }

    // ── blocks ───────────────────────────────────────────────

    public int getMinY() {
        return dimensionType.minY();
    }

    public int getMaxY() {
        return dimensionType.minY() + dimensionType.height() - 1;
    }

    public boolean hasChunk(int cx, int cz) {
        return loadedChunk(cx, cz) != null;
    }

    /** Block from the loaded chunk; air where no chunk is loaded. */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        LevelChunk c = loadedChunk(pos.getX() >> 4, pos.getZ() >> 4);
        return c == null ? Blocks.AIR.defaultBlockState() : c.getBlockState(pos);
    }

    /** One above the top block of the column; the bottom of the world where no chunk is loaded. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk c = loadedChunk(x >> 4, z >> 4);
        return c == null ? getMinY() : c.getHeight(type, x & 15, z & 15);
    }

    /**
     * Walks the ray block by block from its start and stops at the first block with a shape (or,
     * when the context asks for fluids, with water); a miss ends at the ray's end.
     */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 a = ctx.getFrom(), b = ctx.getTo();
        boolean plyny = ctx.fluid() != ClipContext.Fluid.NONE;
        double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
        int x = (int) Math.floor(a.x), y = (int) Math.floor(a.y), z = (int) Math.floor(a.z);
        BlockPos start = new BlockPos(x, y, z);
        if (zatrzymuje(start, plyny))
            return new BlockHitResult(a, Direction.getApproximateNearest(-dx, -dy, -dz), start, true);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double krokX = sx == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dx);
        double krokY = sy == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dy);
        double krokZ = sz == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dz);
        double tx = sx > 0 ? (x + 1 - a.x) * krokX : sx < 0 ? (a.x - x) * krokX : Double.POSITIVE_INFINITY;
        double ty = sy > 0 ? (y + 1 - a.y) * krokY : sy < 0 ? (a.y - y) * krokY : Double.POSITIVE_INFINITY;
        double tz = sz > 0 ? (z + 1 - a.z) * krokZ : sz < 0 ? (a.z - z) * krokZ : Double.POSITIVE_INFINITY;
        while (true) {
            double t;
            Direction sciana;
            if (tx <= ty && tx <= tz) {
                t = tx;
                if (t > 1) break;
                x += sx;
                tx += krokX;
                sciana = sx > 0 ? Direction.WEST : Direction.EAST;
            } else if (ty <= tz) {
                t = ty;
                if (t > 1) break;
                y += sy;
                ty += krokY;
                sciana = sy > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tz;
                if (t > 1) break;
                z += sz;
                tz += krokZ;
                sciana = sz > 0 ? Direction.NORTH : Direction.SOUTH;
            }
            BlockPos p = new BlockPos(x, y, z);
            if (zatrzymuje(p, plyny)) return new BlockHitResult(a.add(dx * t, dy * t, dz * t), sciana, p, false);
        }
        return BlockHitResult.miss(b, Direction.getApproximateNearest(a.x - b.x, a.y - b.y, a.z - b.z), BlockPos.containing(b));
    }

    private boolean zatrzymuje(BlockPos p, boolean plyny) {
        BlockState s = getBlockState(p);
        return !s.getCollisionShape(this, p).isEmpty() || plyny && !s.getFluidState().isEmpty();
    }

    // ── entities ─────────────────────────────────────────────

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public Player getPlayerByUUID(UUID id) {
        for (Entity e : entities.values())
            if (e instanceof Player p && p.getUUID().equals(id)) return p;
        return null;
    }

    /** Entities whose box meets the given box and pass the filter, except the given one. */
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> l = new ArrayList<>();
        for (Entity e : entities.values())
            if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) l.add(e);
        return l;
    }

    // ── time, weather, light ─────────────────────────────────

    /** Ticks of the day: 0 sunrise, 6000 noon, 18000 midnight. */
    public abstract long getDefaultClockTime();

    public float getRainLevel(float pt) {
        return rainLevel;
    }

    public float getThunderLevel(float pt) {
        return thunderLevel * getRainLevel(pt);
    }

    /** How much the sky light is dimmed, 0 (bright day) to 11 (night), from the sun's height and the weather. */
    public int getSkyDarken() {
        double slonce = Math.sin(2 * Math.PI * Math.floorMod(getDefaultClockTime(), 24000L) / 24000.0);
        double jasnosc = Math.max(0, Math.min(1, 0.5 + 2 * slonce));
        jasnosc *= 1 - getRainLevel(1f) * 5 / 16.0;
        jasnosc *= 1 - getThunderLevel(1f) * 5 / 16.0;
        return (int) ((1 - jasnosc) * 11);
    }

    /** Open to the sky: at or above the column's top block. */
    public boolean canSeeSky(BlockPos pos) {
        return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }

    /** Sky light less the darkening under open sky, 0 below the surface (there is no block light). */
    public int getMaxLocalRawBrightness(BlockPos pos) {
        return canSeeSky(pos) ? 15 - getSkyDarken() : 0;
    }

    /** Particles are not drawn here. */
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }
}
