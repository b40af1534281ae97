// Stand-in for DataFixerUpper's com.mojang.serialization.Codec: encodes a value through a DynamicOps.
package com.mojang.serialization;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);
}
