/*
 * Generic board of items of type T, read from JSON together with a name, category, greedy flag,
 * interval, number, title and field descriptors. Only items has an accessor.
 */
package com.veltadex.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FlowingBoard<T> {
    
    private String name;
    private String category;
    private boolean is_greedy;
    private long interval;
    private int number;
    /**
     * The title is read from the JSON key spelled tilte, so a key spelled title is not picked up.
     */
    @SerializedName("tilte")
    private String title;
    private List<T> items;

    private List<Field> fields;

    public List<T> getItems() {
        return items;
    }

    /**
     * Non-static inner class, so each Field belongs to an enclosing FlowingBoard instance. Its
     * five string fields have no accessors.
     */
    public class Field {
        private String label;
        private String type;
        private String name;
        private String description;
        private String resource;
    }
}
