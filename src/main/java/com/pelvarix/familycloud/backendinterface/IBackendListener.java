/*
 * Callbacks for per-file download and upload completion and progress, each keyed by the file path.
 */
package com.pelvarix.familycloud.backendinterface;

public interface IBackendListener {
    public void onSingleFileDownloaded(String filepath);
    public void onSingleFileDownloadProgress(String filepath, float status);

    public void onSingleFileUploaded(String filepath);
    public void onSingleFileUploadProgress(String filepath, float status);
}
