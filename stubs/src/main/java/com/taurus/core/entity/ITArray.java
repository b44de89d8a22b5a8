// Stand-in for the game-server framework's array data object (com.taurus.core.entity);
// only the members this project calls.
package com.taurus.core.entity;

public interface ITArray {
    TDataWrapper get(int index);

    int size();

    Integer getInt(int index);

    ITObject getTObject(int index);

    void addInt(int value);

    void clear();

    String toJson();
}
