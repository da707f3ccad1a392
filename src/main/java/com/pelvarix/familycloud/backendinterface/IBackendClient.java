/*
 * Contract for a backend client that logs in, lists, downloads, uploads and deletes files, and
 * takes IBackendListener registrations.
 */
package com.pelvarix.familycloud.backendinterface;

import com.pelvarix.familycloudseafile.RecBean;
import com.obrenor.seadroid2.data.SeafDirent;

import java.util.ArrayList;
import java.util.List;

public interface IBackendClient {
    public void addListener(IBackendListener lis);
    
    public void downloadFilesFromServer();
    
    /**
     * The list and RecBean variants return a boolean result, while the no-argument download and
     * the path-list upload return nothing.
     */
    public boolean downloadFilesFromServer(List<SeafDirent> list);
    
    public boolean uploadFilesToServer(RecBean recbean);
    
    public void uploadFilesToServer(ArrayList<String> sourFileList);
    
    public void login(ILoginRequestInfo login_request);
    
    List<SeafDirent> downloadFileListFromServer();
    
    void deleteFiles(ArrayList<String> filelist);
}
