/*
 * Holds one link status and the Date it refers to; the status starts as CONNSTATUSTYPE (1) and the
 * date as null.
 */
package com.pelvarix.familycloud.ap.bean;

import java.util.Date;

public class LinkStatusBean {

    /**
     * setLinkStatus accepts any int, not only CONNSTATUSTYPE or DISCONNSTATUSTYPE.
     */
    private int linkStatus = CONNSTATUSTYPE;

    private Date date;

    public final static int CONNSTATUSTYPE = 1;

    public final static int DISCONNSTATUSTYPE = 0;

    public int getLinkStatus() {
        return linkStatus;
    }

    public void setLinkStatus(int linkStatus) {
        this.linkStatus = linkStatus;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
