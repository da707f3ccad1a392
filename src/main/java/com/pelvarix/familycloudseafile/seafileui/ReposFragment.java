package com.pelvarix.familycloudseafile.seafileui;

/**
 * The Seafile listing: holds the adapter of the directory listed last.
 */
public class ReposFragment {
    private SeafItemAdapter adapter = new SeafItemAdapter();

    public SeafItemAdapter getTopAdapter() {
        return adapter;
    }
}
