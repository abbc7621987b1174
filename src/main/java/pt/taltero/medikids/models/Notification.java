/*
 * A plain mutable holder for one stored alarm notification: the child and episode it belongs to,
 * its message and the time it is due. There is no constructor and no validation, so id starts at
 * zero and the strings and date start null until a setter runs.
 */
package pt.taltero.medikids.models;

import java.util.Date;

/**
 * One row of alarm_notif: the message shown when the alarm at timestamp fires.
 */
public class Notification {

    private int id;
    private String child_sync_id, episode_sync_id, message;
    /**
     * MyReceiver looks a row up by this value, passing the current time when an alarm fires.
     */
    private Date timestamp;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getChild_sync_id() {
        return child_sync_id;
    }

    public void setChild_sync_id(String child_sync_id) {
        this.child_sync_id = child_sync_id;
    }

    public String getEpisode_sync_id() {
        return episode_sync_id;
    }

    public void setEpisode_sync_id(String episode_sync_id) {
        this.episode_sync_id = episode_sync_id;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
