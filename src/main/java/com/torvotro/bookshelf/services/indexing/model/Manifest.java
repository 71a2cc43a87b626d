/*
 * Holds manifest items in insertion order and in a map keyed by getID; add and clear keep the two
 * in step. findById is a map lookup, while findByResourceName scans for the first exact href match
 * and returns null if none. Adding a duplicate id replaces the map entry but keeps both items in
 * the list.
 */
package com.torvotro.bookshelf.services.indexing.model;

import java.util.ArrayList;
import java.util.HashMap;

public class Manifest {
    private ArrayList<ManifestItem> mItems = new ArrayList<ManifestItem>();
    private HashMap<String, ManifestItem> idIndex = new HashMap<String, ManifestItem>();

    public void add(ManifestItem item) {
        mItems.add(item);
        idIndex.put(item.getID(), item);
    }

    public void clear() {
        mItems.clear();
        idIndex.clear();
    }

    public ManifestItem findById(String id) {
        return idIndex.get(id);
    }

    public ManifestItem findByResourceName(String name) {
        for (int i = 0; i < mItems.size(); i++)
        {
            ManifestItem mi = mItems.get(i);
            if (name.equals(mi.getHref()))
                 return (mi);
        }
        return(null);
    }

    /**
     * Returns the internal list itself, so changes made through it bypass idIndex.
     */
    public ArrayList<ManifestItem> getItems() {
        return (mItems);
    }
}
