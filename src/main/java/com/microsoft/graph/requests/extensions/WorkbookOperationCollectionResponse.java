/*
 * Models one page of Microsoft Graph workbook operations, with Gson reading the items from "value"
 * and the next-page link from "@odata.nextLink". setRawObject then stores the raw JSON and
 * serializer and hands each array element to the item at the same index.
 */
package com.microsoft.graph.requests.extensions;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.microsoft.graph.models.extensions.WorkbookOperation;
import com.microsoft.graph.serializer.AdditionalDataManager;
import com.microsoft.graph.serializer.IJsonBackedObject;
import com.microsoft.graph.serializer.ISerializer;

import java.util.List;

public class WorkbookOperationCollectionResponse implements IJsonBackedObject {

    @Expose
    @SerializedName(value = "value")
    public List<WorkbookOperation> value;

    /**
     * Next-page link, read from the response but never written back out.
     */
    @Expose(serialize = false)
    @SerializedName(value = "@odata.nextLink")
    public String nextLink;

    /**
     * Transient so that Gson skips it; it holds properties that match no field.
     */
    private transient AdditionalDataManager additionalDataManager = new AdditionalDataManager(this);
    @Override
    public final AdditionalDataManager additionalDataManager() {
        return additionalDataManager;
    }

    private JsonObject rawObject;
    private ISerializer serializer;

    public JsonObject getRawObject() {
        return rawObject;
    }

    protected ISerializer getSerializer() {
        return serializer;
    }

    /**
     * Matches items by position, so value must already have an entry for every element of the JSON
     * "value" array. Without a "value" key, only the serializer and raw object are stored.
     */
    @Override
    public void setRawObject(final ISerializer serializer, final JsonObject json) {
        this.serializer = serializer;
        rawObject = json;

        if (json.has("value")) {
            final JsonArray value = json.getAsJsonArray("value");
            for (int i = 0; i < value.size(); i++) {
                this.value.get(i).setRawObject(serializer, (JsonObject)value.get(i));
            }
        }
    }
}
