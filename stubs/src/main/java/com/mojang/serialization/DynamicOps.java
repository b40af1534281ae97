// Stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps: builds values of one data format.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

/** The few builders the stand-in codecs need; maps keep their insertion order. */
public interface DynamicOps<T> {
    T createString(String value);

    T createBoolean(boolean value);

    T createList(List<T> values);

    T createMap(Map<String, T> entries);
}
