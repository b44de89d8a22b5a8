// Stand-in for the game-server framework's TArray, backed by Gson's JsonArray.
package com.taurus.core.entity;

import com.google.gson.JsonArray;

public class TArray implements ITArray {
    final JsonArray json;

    public TArray() {
        this(new JsonArray());
    }

    TArray(JsonArray json) {
        this.json = json;
    }

    @Override
    public TDataWrapper get(int index) {
        return TDataWrapper.of(json.get(index));
    }

    @Override
    public int size() {
        return json.size();
    }

    @Override
    public Integer getInt(int index) {
        return json.get(index).getAsInt();
    }

    @Override
    public ITObject getTObject(int index) {
        return new TObject(json.get(index).getAsJsonObject());
    }

    @Override
    public void addInt(int value) {
        json.add(value);
    }

    @Override
    public void clear() {
        json.asList().clear();
    }

    @Override
    public String toJson() {
        return json.toString();
    }

    @Override
    public String toString() {
        return toJson();
    }
}
