// Stand-in for the cp network SDK (com.cp.sdk.common.network): a named value, used for request headers.
package com.cp.sdk.common.network;

public class KVPair<T> {
    public final String key;
    public final T value;

    public KVPair(String key, T value) {
        this.key = key;
        this.value = value;
    }
}
