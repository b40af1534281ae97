// Stand-in for Blaze3D's com.mojang.blaze3d.resource.CrossFrameResourcePool: holds no resources.
package com.mojang.blaze3d.resource;

public class CrossFrameResourcePool {

    public CrossFrameResourcePool(int framesToKeep) {
    }

    public void endFrame() {
    }
}
