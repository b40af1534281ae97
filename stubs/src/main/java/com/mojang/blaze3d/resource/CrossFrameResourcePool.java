// Stand-in for Blaze3D's com.mojang.blaze3d.resource.CrossFrameResourcePool: counts frames, holds nothing.
package com.mojang.blaze3d.resource;

public class CrossFrameResourcePool {
    private final int framesToKeep;
    private long frames;

    public CrossFrameResourcePool(int framesToKeep) {
        this.framesToKeep = framesToKeep;
    }

    public void endFrame() {
        frames++;
    }

    public long frames() {
        return frames;
    }

    public int framesToKeep() {
        return framesToKeep;
    }
}
