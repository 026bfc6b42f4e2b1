/*
 * Top-level Gson target for the server JSON, whose type object holds the firmware and voice lists.
 */
package co.taltevio.models;

import com.google.gson.annotations.SerializedName;

public class LaserResponse {

    @SerializedName("type")
    Type type;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
