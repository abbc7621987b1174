/*
 * Plain data holder for one message row, with its owner, text, date and user flag plus the same
 * active and sync bookkeeping fields as the other models. It has no logic and only the implicit
 * no-argument constructor, so every field starts at Java's default of 0 or null; syncTimestamp is
 * set to 0 explicitly.
 */
package pt.taltero.medikids.models;

import java.util.Date;

public class Contact {

    private int appUserID;
    private String msg;
    private Date date;
    /**
     * is_user and active are int flags rather than booleans, as in the other models.
     */
    private int is_user;
    private int active;
    private String _syncID;
    private int syncStatus;
    private int syncTimestamp = 0;

    public int getAppUserID() {
        return appUserID;
    }

    public void setAppUserID(int appUserID) {
        this.appUserID = appUserID;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getIs_user() {
        return is_user;
    }

    public void setIs_user(int is_user) {
        this.is_user = is_user;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public String get_syncID() {
        return _syncID;
    }

    public void set_syncID(String _syncID) {
        this._syncID = _syncID;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

    public int getSyncTimestamp() {
        return syncTimestamp;
    }

    public void setSyncTimestamp(int syncTimestamp) {
        this.syncTimestamp = syncTimestamp;
    }
}
