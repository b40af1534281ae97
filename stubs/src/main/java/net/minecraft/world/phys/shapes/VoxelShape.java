// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: a block's shape as a box inside its cell (or nothing).
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;

public final class VoxelShape {
    /** Top corner of the box within the cell, per axis; null for the empty shape. */
    private final double[] max;

    VoxelShape(double[] max) {
        this.max = max;
    }

    public boolean isEmpty() {
        return max == null;
    }

    /** Highest coordinate along the axis, within the cell (0..1); negative infinity for an empty shape. */
    public double max(Direction.Axis axis) {
        return isEmpty() ? Double.NEGATIVE_INFINITY : max[axis.ordinal()];
    }
}
