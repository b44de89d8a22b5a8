// Stand-in for the framework's value wrapper: what ITObject.get and ITArray.get return.
package com.taurus.core.entity;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

public class TDataWrapper {
    private final Object object;

    TDataWrapper(Object object) {
        this.object = object;
    }

    static TDataWrapper of(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            return new TDataWrapper(new TObject(element.getAsJsonObject()));
        }
        if (element.isJsonArray()) {
            return new TDataWrapper(new TArray(element.getAsJsonArray()));
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return new TDataWrapper(primitive.getAsBoolean());
        }
        // A number keeps the form it was written in: 4 stays 4, not 4.0.
        return new TDataWrapper(primitive.isNumber() ? primitive.getAsNumber() : primitive.getAsString());
    }

    @Override
    public String toString() {
        return String.valueOf(object);
    }
}
