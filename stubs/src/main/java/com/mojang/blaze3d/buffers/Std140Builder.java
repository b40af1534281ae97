// Stand-in for Blaze3D's com.mojang.blaze3d.buffers.Std140Builder: lays out values with std140 alignment into bytes.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.lwjgl.system.MemoryStack;

public class Std140Builder {
    private final ByteBuffer bufor;

    private Std140Builder(ByteBuffer bufor) {
        this.bufor = bufor.order(ByteOrder.nativeOrder());
    }

    /**
     * The stand-in takes its bytes from the Java heap, not from the native stack, so it runs
     * without LWJGL's native library; the stack is only accepted.
     */
    public static Std140Builder onStack(MemoryStack stack, int size) {
        return new Std140Builder(ByteBuffer.allocate(size));
    }

    private void wyrownaj(int do_) {
        int p = bufor.position();
        int r = p % do_;
        if (r != 0) bufor.position(p + do_ - r);
    }

    public Std140Builder putFloat(float f) {
        wyrownaj(4);
        bufor.putFloat(f);
        return this;
    }

    public Std140Builder putVec4(float x, float y, float z, float w) {
        wyrownaj(16);
        bufor.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }

    /** The bytes written so far, from 0 to the end of the last value. */
    public ByteBuffer get() {
        ByteBuffer b = bufor.duplicate().order(bufor.order());
        b.flip();
        return b;
    }
}
