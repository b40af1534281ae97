// Stand-in for Blaze3D's com.mojang.blaze3d.systems.CommandEncoder: uploads do nothing on the GPU side.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuTexture;

import java.nio.ByteBuffer;

public class CommandEncoder {

    /** Keeps the written bytes in the stand-in buffer, so they can be read back. */
    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
        ByteBuffer cel = slice.buffer().data();
        cel.position((int) slice.offset());
        ByteBuffer zrodlo = data.duplicate();
        int ile = (int) Math.min(zrodlo.remaining(), Math.min(slice.length(), cel.remaining()));
        zrodlo.limit(zrodlo.position() + ile);
        cel.put(zrodlo);
    }

    public void writeToTexture(GpuTexture texture, NativeImage image, int mipLevel, int depthOrLayer, int x, int y) {
    }
}
