/*
 * Callback contract that lets a long task report progress and poll for cancellation.
 */
package com.obrenor.seadroid2.data;

public interface ProgressMonitor {
    public boolean isCancelled();
    public void onProgressNotify(long total);
}
