// Stand-in for the serialization library's Codec, encoding side only: a value written into a format.
package com.mojang.serialization;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);
}
