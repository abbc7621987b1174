/*
 * Holds one timeline entry for a child's episode: a temperature measurement, a medication taken or
 * a consultation, chosen by recordType. value carries the reading or the dose, and drugID tells
 * which drug a medication record refers to. local, obs and doctor are filled only through setters.
 * formattedValue turns value into text with the decimal places that match the record kind.
 */
package pt.taltero.medikids.models;

import java.util.Date;

import pt.taltero.medikids.app.MediKidConfig;

public class Record {

    /**
     * Aliases of the config values, so record types compare equal under either name.
     */
    public static final int
            RECORD_TYPE_MEASURE = MediKidConfig.RECORD_TYPE_MEASURE,
            RECORD_TYPE_MEDICATION = MediKidConfig.RECORD_TYPE_TAKE,
            RECORD_TYPE_CONSULTA = MediKidConfig.RECORD_TYPE_CONSULTA;

    /**
     * Measuring sites for temperature records; Child.maxFeverByType maps each of them to a
     * threshold.
     */
    public static final int
        FEVER_MEASURE_TYPE_UNDEFINED = 0,
        FEVER_MEASURE_TYPE_AXILAR = 1,
        FEVER_MEASURE_TYPE_TIMPANICA = 2,
        FEVER_MEASURE_TYPE_ORAL = 3,
        FEVER_MEASURE_TYPE_RECTAL = 4;

    /**
     * active starts at 1 and the other ints at 0, so feverMeasureType is undefined until set.
     */
    private int recordType, drugID, active = 1, syncStatus, syncTimestamp, feverMeasureType;
    /**
     * shareSyncID defaults to empty and the other strings to null.
     */
    private String childSyncID, episodeSyncID, shareSyncID = "", local, obs, doctor, _syncID;
    private float value;
    private boolean manualDosage;
    private Date date;

    public Record()
    {

    }

    /**
     * Sets every field except local, obs and doctor. feverMeasureType sits between active and
     * _syncID in the argument list, not with the other type fields.
     */
    public Record(
            int recordType
            , String childSyncID
            , String episodeSyncID
            , String shareSyncID
            , int drugID
            , float value
            , boolean manualDosage
            , Date date
            , int active
            , int feverMeasureType
            , String _syncID
            , int syncStatus
            , int syncTimestamp
    )
    {
        this.recordType = recordType;
        this.childSyncID = childSyncID;
        this.episodeSyncID = episodeSyncID;
        this.shareSyncID = shareSyncID;
        this.drugID = drugID;
        this.value = value;
        this.manualDosage = manualDosage;
        this.date = date;
        this.active = active;
        this._syncID = _syncID;
        this.syncStatus = syncStatus;
        this.syncTimestamp = syncTimestamp;
        this.feverMeasureType = feverMeasureType;
    }

    public int getRecordType() {
        return recordType;
    }

    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    public int getDrugID() {
        return drugID;
    }

    public void setDrugID(int drugID) {
        this.drugID = drugID;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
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

    public String getEpisodeSyncID() {
        return episodeSyncID;
    }

    public void setEpisodeSyncID(String episodeSyncID) {
        this.episodeSyncID = episodeSyncID;
    }

    public String getShareSyncID() {
        return shareSyncID;
    }

    public void setShareSyncID(String shareSyncID) {
        this.shareSyncID = shareSyncID;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public String getChildSyncID() {
        return childSyncID;
    }

    public void setChildSyncID(String childSyncID) {
        this.childSyncID = childSyncID;
    }

    public boolean isManualDosage() {
        return manualDosage;
    }

    public void setManualDosage(boolean manualDosage) {
        this.manualDosage = manualDosage;
    }


    public void setFeverMeasureType(int feverMeasureType) {
        this.feverMeasureType = feverMeasureType;
    }

    public int getFeverMeasureType()
    {
        return feverMeasureType;
    }

    public String getLocal() {
        return local;
    }

    public void setLocal(String local) {
        this.local = local;
    }

    public String getObs() {
        return obs;
    }

    public void setObs(String obs) {
        this.obs = obs;
    }

    public String getDoctor() {
        return doctor;
    }

    public void setDoctor(String doctor) {
        this.doctor = doctor;
    }

    public String formattedValue()
    {
        // Medication records use their drug's decimal places: ibuprofeno uses its own setting and
        // any other drug id uses paracetamol's. Every other record type, consultations included,
        // is formatted with the fever setting.
        if(recordType == MediKidConfig.RECORD_TYPE_TAKE)
        {
            if(drugID == MediKidConfig.RECORD_DRUG_IBUP)
            {
                return MediKidConfig.stringFromFloat(value, MediKidConfig.DRUG_DECIMALHOUSES_IBUPROFENO);
            }
            else
            {
                return MediKidConfig.stringFromFloat(value, MediKidConfig.DRUG_DECIMALHOUSES_PARACETAMOL);
            }
        }
        return MediKidConfig.stringFromFloat(value, MediKidConfig.RECORD_DECIMALHOUSES_FEVER);
    }
}
