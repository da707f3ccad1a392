package com.obrenor.seadroid2.data;

/**
 * An entry shown in a list of the Seafile side: a directory entry or a cached file.
 */
public interface SeafItem {
    String getTitle();
    String getSubtitle();
    int getIcon();
}
