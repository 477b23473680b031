// Stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps (not served here): how codecs read and build one tree format.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    T createInt(int value);

    T createLong(long value);

    T createDouble(double value);

    T createBoolean(boolean value);

    T createString(String value);

    T createList(List<T> values);

    T createMap(Map<String, T> values);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<List<T>> getList(T input);

    /** The entries of a map value; absent (null) entries are left out. */
    DataResult<Map<String, T>> getMap(T input);

    /** Rebuilds a value of this format in another format. */
    <U> U convertTo(DynamicOps<U> out, T input);
}
