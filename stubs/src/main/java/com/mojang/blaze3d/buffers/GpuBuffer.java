// Stand-in for Blaze3D's com.mojang.blaze3d.buffers.GpuBuffer: a plain buffer that keeps the bytes written to it.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

public class GpuBuffer {
    /** Flag 8: the buffer may be written from the CPU side. */
    public static final int USAGE_COPY_DST = 8;
    public static final int USAGE_UNIFORM = 128;

    private final String label;
    private final int usage;
    private final long size;
    private final ByteBuffer data;
    private boolean closed;

    public GpuBuffer(String label, int usage, long size) {
        this.label = label;
        this.usage = usage;
        this.size = size;
        this.data = ByteBuffer.allocate((int) size);
    }

    public String label() { return label; }
    public int usage() { return usage; }
    public long size() { return size; }
    public boolean isClosed() { return closed; }

    /** The bytes last written (the stand-in keeps them so a run can read them back). */
    public ByteBuffer data() { return data.duplicate(); }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size);
    }

    public GpuBufferSlice slice(long offset, long length) {
        return new GpuBufferSlice(this, offset, length);
    }

    public void close() {
        closed = true;
    }
}
