// Stand-in for the game-server framework's key/value data object (com.taurus.core.entity);
// only the members this project calls.
package com.taurus.core.entity;

public interface ITObject {
    TDataWrapper get(String key);

    Integer getInt(String key);

    String getString(String key);

    ITObject getTObject(String key);

    ITArray getTArray(String key);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putBoolean(String key, boolean value);

    void putString(String key, String value);

    void putTObject(String key, ITObject value);

    void putTArray(String key, ITArray value);

    void del(String key);

    String toJson();
}
