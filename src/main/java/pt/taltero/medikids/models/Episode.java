/*
 * Holds one illness episode linked to a child by childSyncID, with its type, optional pain
 * subtype, start and end dates and sync fields, and builds a display label for it. The label uses
 * a non-empty title when there is one. Otherwise it falls back to fixed Portuguese words chosen by
 * type, and pain episodes with a subtype use the configured pain type name.
 */
package pt.taltero.medikids.models;

import android.content.Context;

import java.util.Date;

import pt.taltero.medikids.app.MediKidConfig;

public class Episode {

	/**
	 * Sync flags shared across the models; Child writes SYNC_STATUS_NEED_SYNCHING when it stores a
	 * reminder, and Child's own default of 1 equals it.
	 */
	public static int
            SYNC_STATUS_NO_CHANGES = 0,
            SYNC_STATUS_NEED_SYNCHING = 1;

    private String childSyncID, title;
	/**
	 * painType 0 means no subtype; getTypeAsString looks up a name only for non-zero values.
	 * active starts at 1.
	 */
	private int type, painType = 0, active = 1;
	private Date startDate, endDate;
    private String _syncID;
    private int syncStatus, syncTimestamp;

    public Episode()
    {

    }

	public Episode(
            String childSyncID
            , int type
            , int painType
            , Date startDate
            , Date endDate
            , int active
            , String _syncID
            , int syncStatus
            , int syncTimestamp
    )
	{
        this.childSyncID = childSyncID;
		this.type = type;
        this.painType = painType;
		this.startDate = startDate;
		this.endDate = endDate;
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

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle(){
        return title;
    }

    public int getActive() {
		return active;
	}

	public void setActive(int active) {
		this.active = active;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

    public int getPainType() {
        return painType;
    }

    public void setPainType(int painType) {
        this.painType = painType;
    }

    public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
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

    public String getTypeAsString(Context ctx)
    {
        String result = getTitle();
        if(result == null || result.length() == 0)
        {
            // This default covers types that are neither fever nor pain, so those read as "Dor".
            result = getType() == MediKidConfig.EPISODE_TYPE_FEVER ? "Febre" : "Dor";
            if(getType() == MediKidConfig.EPISODE_TYPE_FEVER)
            {
                result = "Febre";
            }
            else if(getType() == MediKidConfig.EPISODE_TYPE_PAIN)
            {
                result = "Dor";
                if(getPainType() != 0)
                {
                    // Replaces "Dor" with the subtype name from the config's pain_types, looked up
                    // by painType.
                    result = MediKidConfig.getInstance(ctx).pain_types.get(getPainType());
                }
            }
        }
        return result;
    }
}
