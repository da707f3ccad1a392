/*
 * Keeps SeafItems in the order they were added; every method locks the adapter, so one thread can
 * fill it while another reads the count and the items.
 */
package com.pelvarix.familycloudseafile.seafileui;

import com.obrenor.seadroid2.data.SeafItem;

import java.util.ArrayList;

/**
 * The items listed from a Seafile directory.
 */
public class SeafItemAdapter {
    private ArrayList<SeafItem> items = new ArrayList<SeafItem>();

    public synchronized void add(SeafItem item) {
        items.add(item);
    }

    public synchronized void clear() {
        items.clear();
    }

    public synchronized int getCount() {
        return items.size();
    }

    /**
     * A position outside 0 to getCount() - 1 throws IndexOutOfBoundsException.
     */
    public synchronized SeafItem getItem(int position) {
        return items.get(position);
    }
}
