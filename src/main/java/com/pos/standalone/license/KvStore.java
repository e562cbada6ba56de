package com.pos.standalone.license;

/** 极简 key=value 存储。 */
public interface KvStore {
    /**
     * Callers in this package treat a null or blank value as absent.
     */
    String get(String key);
    void put(String key, String value);
}
