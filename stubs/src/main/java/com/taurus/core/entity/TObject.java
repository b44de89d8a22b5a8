// Stand-in for the game-server framework's TObject, backed by Gson's JsonObject.
package com.taurus.core.entity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class TObject implements ITObject {
    final JsonObject json;

    public TObject() {
        this(new JsonObject());
    }

    TObject(JsonObject json) {
        this.json = json;
    }

    public static ITObject newInstance() {
        return new TObject();
    }

    public static ITObject newFromJsonData(String data) {
        return new TObject(JsonParser.parseString(data).getAsJsonObject());
    }

    private JsonElement element(String key) {
        JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? null : element;
    }

    @Override
    public TDataWrapper get(String key) {
        return TDataWrapper.of(json.get(key));
    }

    @Override
    public Integer getInt(String key) {
        JsonElement element = element(key);
        return element == null ? null : element.getAsInt();
    }

    @Override
    public String getString(String key) {
        JsonElement element = element(key);
        return element == null ? null : element.getAsString();
    }

    @Override
    public ITObject getTObject(String key) {
        JsonElement element = element(key);
        return element == null ? null : new TObject(element.getAsJsonObject());
    }

    @Override
    public ITArray getTArray(String key) {
        JsonElement element = element(key);
        return element == null ? null : new TArray(element.getAsJsonArray());
    }

    @Override
    public void putInt(String key, int value) {
        json.addProperty(key, value);
    }

    @Override
    public void putLong(String key, long value) {
        json.addProperty(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        json.addProperty(key, value);
    }

    @Override
    public void putString(String key, String value) {
        json.addProperty(key, value);
    }

    @Override
    public void putTObject(String key, ITObject value) {
        json.add(key, ((TObject) value).json);
    }

    @Override
    public void putTArray(String key, ITArray value) {
        json.add(key, ((TArray) value).json);
    }

    @Override
    public void del(String key) {
        json.remove(key);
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
