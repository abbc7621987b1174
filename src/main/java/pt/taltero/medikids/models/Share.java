/*
 * A plain mutable record tied to a child by childSyncID. It carries an app user id, a name and a
 * code, several status flags kept as ints, activation and creation dates, and sync bookkeeping.
 * The full constructor fills every field at once. The no-argument constructor leaves the strings
 * and dates null and the ints at zero, to be filled by setters one at a time. No getter or setter
 * checks or converts its value.
 */
package pt.taltero.medikids.models;

import java.util.Date;

public class Share {

    private String childSyncID, name, code, _syncID;
    /**
     * syncTimestamp is an int, unlike the two Date fields below, so it cannot hold epoch
     * milliseconds without overflow.
     */
    private int appUserID, state, pushNotifications, activationStatus, active, syncStatus, syncTimestamp;
    private Date activationDate, creationDate;

    public Share()
    {

    }

    /**
     * The parameter order differs from the field declaration order: appUserID comes second and
     * _syncID near the end. Callers must follow this list. Adjacent parameters of the same type,
     * such as state and pushNotifications or activationStatus and code's neighbours, compile when
     * swapped, so a mix-up shows up only in the stored values.
     */
    public Share(
            String childSyncID
            , int appUserID
            , String name
            , int state
            , int pushNotifications
            , Date activationDate
            , int activationStatus
            , String code
            , Date creationDate
            , int active
            , String _syncID
            , int syncStatus
            , int syncTimestamp
    )
    {
        this.childSyncID = childSyncID;
        this.appUserID = appUserID;
        this.name = name;
        this.state = state;
        this.pushNotifications = pushNotifications;
        this.activationDate = activationDate;
        this.activationStatus = activationStatus;
        this.code = code;
        this.creationDate = creationDate;
        this.active = active;
        this._syncID = _syncID;
        this.syncStatus = syncStatus;
        this.syncTimestamp = syncTimestamp;
    }

    public String getChildSyncID() {
        return childSyncID;
    }

    public void setChildSyncID(String childSyncID) {
        this.childSyncID = childSyncID;
    }

    public int getAppUserID() {
        return appUserID;
    }

    public void setAppUserID(int appUserID) {
        this.appUserID = appUserID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getPushNotifications() {
        return pushNotifications;
    }

    public void setPushNotifications(int pushNotifications) {
        this.pushNotifications = pushNotifications;
    }

    public Date getActivationDate() {
        return activationDate;
    }

    public void setActivationDate(Date activationDate) {
        this.activationDate = activationDate;
    }

    public int getActivationStatus() {
        return activationStatus;
    }

    public void setActivationStatus(int activationStatus) {
        this.activationStatus = activationStatus;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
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
