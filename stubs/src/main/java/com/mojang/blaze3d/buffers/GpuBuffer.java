// Stand-in for Blaze3D's com.mojang.blaze3d.buffers.GpuBuffer: a plain buffer that keeps the bytes written to it.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

public class GpuBuffer {
    public static final int USAGE_UNIFORM = 128;

    private final String label;
    private final int usage;
    private final long size;
    private final ByteBuffer data;

    public GpuBuffer(String label, int usage, long size) {
        this.label = label;
        this.usage = usage;
        this.size = size;
        this.data = ByteBuffer.allocate((int) size);
    }

    public int usage() { return usage; }
    public long size() { return size; }

    /** The bytes last written (the stand-in keeps them so a run can read them back). */
    public ByteBuffer data() { return data.duplicate(); }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size);
    }

    public void close() {
    }

    @Override
    public String toString() {
        return "GpuBuffer[" + label + ", " + size + " B]";
    }
}
