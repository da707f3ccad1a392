/*
 * Delivers the pending new-photo notice from LocalButlerMonitor on its own thread. It waits one
 * interval, then refreshes the page through sendLocalNewToJS unless another thread has stamped a
 * later send time meanwhile. It then waits again and posts the notice as a system notification,
 * clearing it. Nothing happens until the page has registered its local-photos callback.
 */
package com.pelvarix.familycloud.butler.download;

import android.util.Log;

import com.pelvarix.familycloud.butler.LocalButlerMonitor;
import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.utility.StatusManager;
import com.pelvarix.plugin.ActNativeCallJSService;

import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.lang3.StringUtils;

public class SendNSThread extends Thread {
    private static final String DEBUGFILTER = "jdoe debug:SendNSThread";
    FamilyActivity familyActivity=null;
    public SendNSThread(FamilyActivity familyActivity){
        this.familyActivity=familyActivity;
    }
    @Override
    public void run() {
        try {
            checkObrenorNSArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * True unless the shared send time is later than tempDate, meaning another thread sent while
     * this one slept. With no stored time the result is true.
     */
    private boolean checkTimeStamp(StatusManager sm, Date tempDate){
        boolean bRet=true;
        if(sm.getSendToJSTime()!=null){
            GregorianCalendar gcTempDate=new GregorianCalendar();
            gcTempDate.setTime(tempDate);
            if(gcTempDate.getTime().before(sm.getSendToJSTime())){
                bRet=false;
            }
        }
        return bRet;
    }
    private void checkObrenorNSArray(){
        if(!StringUtils.isNotEmpty(ActNativeCallJSService.LOCALPHOTOSCALLBACK)){
            return;
        }
        Log.v(DEBUGFILTER, "checkObrenorNSArray");
        LocalButlerMonitor btLM=LocalButlerMonitor.getInstance();
        if(btLM.getNewPhotoNS() != null){
            Log.v(DEBUGFILTER,"getNewPhotoNS");
            StatusManager sm=StatusManager.getInstance();
            Date tempDate= new Date();
            try {
                Thread.sleep(StatusManager.sendLocalNewToJSInterval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Stamping the time before sending means threads started within the same interval see
            // a later stamp and skip the refresh. A burst of files therefore gives one page
            // refresh.
            if(checkTimeStamp(sm,tempDate)){
                sm.setSendToJSTime(new Date());
                familyActivity.sendLocalNewToJS();
            }
            try {
                Thread.sleep(StatusManager.sendLocalNewToJSInterval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Checked again because another thread may already have sent and cleared the notice.
            if(btLM.getNewPhotoNS() != null){
                btLM.sendNotiOnly(familyActivity.getApplicationContext(), familyActivity, btLM.getNewPhotoNS());
                btLM.setNewPhotoNS(null);
            }
        }
    }
}
