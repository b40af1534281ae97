// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ProjectileUtil: the nearest entity a segment passes through.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /**
     * Among the entities in the box that pass the filter (the shooter left out), the one whose box
     * the segment from..to enters first, closer than maxDistanceSqr; null when there is none.
     */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB box,
                                                     Predicate<Entity> filter, double maxDistanceSqr) {
        double najblizej = maxDistanceSqr;
        Entity trafiony = null;
        Vec3 gdzie = null;
        for (Entity e : shooter.level().getEntities(shooter, box, filter)) {
            AABB bb = e.getBoundingBox();
            if (bb.contains(from)) {
                if (najblizej >= 0) {
                    trafiony = e;
                    gdzie = from;
                    najblizej = 0;
                }
                continue;
            }
            Optional<Vec3> p = bb.clip(from, to);
            if (p.isEmpty()) continue;
            double d = from.distanceToSqr(p.get());
            if (d < najblizej) {
                trafiony = e;
                gdzie = p.get();
                najblizej = d;
            }
        }
        return trafiony == null ? null : new EntityHitResult(trafiony, gdzie);
    }
}
