/*
 * Holds one child's profile as stored in the local database and derives from it what the screens
 * need: age in years and months, whether episodes may start, suggested drug doses, a display photo
 * and a gender guessed from the name. A photo is fetched by a background task, centre-cropped to
 * 256 by 256 and saved as JPEG, and getPhoto later reads it back, using a grey placeholder when no
 * file exists. createTempMeasureNotification writes a reminder onto the child, saves it with a new
 * notification row and schedules a wake-up alarm. The sync fields track whether the row still has
 * changes to synchronise.
 */
package pt.taltero.medikids.models;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;

import pt.mitebex.febreidor.FebreIDor;
import pt.mitebex.febreidor.R;
import pt.taltero.lib.tasks.DownloadBitmapTask;
import pt.taltero.medikids.alarm.MyReceiver;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.db.DatabaseHelper;
import pt.taltero.mvtracking.Util;

public class Child{

    private static final String TAG = Child.class.getSimpleName();

    /**
     * Results of genderByName; unknown is returned when the name is in neither resource list.
     */
    public static final int
        GENDER_UNKNOWN = 0,
        GENDER_MALE = 1,
        GENDER_FEMALE = 2;

    /**
     * Id of the owning app user; isOwner treats 0 as owned by the current user.
     */
    private int appUserID;
    /**
     * avatarPresetImage has no default and stays null until set; name starts empty, so
     * genderByName works on a fresh instance.
     */
    private String name = "", avatarPresetImage;
    private float weight = 0;
    /**
     * Defaults to the moment of construction, so a new child is 0 months old and the dose and
     * episode checks refuse it until a real birthday is set.
     */
    private Date birthday = new Date();
    private String photoPath = "";
    private String episodeSyncID = "";
    /**
     * Stored doses, read by the formatted getters; they are kept apart from the values computed by
     * calcIbuprofenoDosage and calcParacetamolDosage.
     */
    private float ibuprofenoDosage = 0, paracetamolDosage = 0;
    /**
     * Flags stored next to the doses and set by callers; nothing in this class reads them beyond
     * the getters.
     */
    private boolean ibuprofenoManualDosage = false, paracetamolManualDosage = false;
    /**
     * Reminder text filled by createTempMeasureNotification; alertDate below stays null while no
     * reminder was set.
     */
    private String alertMsg = "";
    private Date alertDate = null;
    /**
     * Concentrations passed to the dose formulas until other values are set.
     */
    private float ibuprofenoConcentration = 5, paracetamolConcentration = 15;
    /**
     * active starts at 1; feverMeasureType starts at 0, which Record names
     * FEVER_MEASURE_TYPE_UNDEFINED and which maxFeverByType maps to the 38.0 default.
     */
    private int active = 1, feverMeasureType;
    private String _syncID = "";
    /**
     * syncStatus starts at 1, the value of Episode.SYNC_STATUS_NEED_SYNCHING, so a newly built
     * child counts as needing sync.
     */
    private int syncStatus = 1, syncTimestamp = 0;

    /**
     * List position for the UI; no constructor sets it, only setPosition.
     */
    private int position = 0;

    public Child()
    {

    }

    public Child(String name, float weight)
    {
        this.name = name;
        this.weight = weight;
    }

    /**
     * Argument order matters: paracetamolConcentration comes before ibuprofenoConcentration, while
     * the dosage pairs list ibuprofeno first, so swapping them silently crosses the two drugs'
     * concentrations.
     */
    public Child(
            int appUserID
            , String name
            , float weight
            , Date birthday
            , String photoPath
            , String episodeSyncID
            , float ibuprofenoDosage
            , boolean ibuprofenoManualDosage
            , float paracetamolDosage
            , boolean paracetamolManualDosage
            , String alertMsg
            , Date alertDate
            , float paracetamolConcentration
            , float ibuprofenoConcentration
            , int active
            , int feverMeasureType
            , String _syncID
            , int syncStatus
            , int syncTimestamp
    )
    {
        this.appUserID = appUserID;
        this.name = name;
        this.weight = weight;
        this.birthday = birthday;
        this.photoPath = photoPath;
        this.episodeSyncID = episodeSyncID;
        this.ibuprofenoDosage = ibuprofenoDosage;
        this.ibuprofenoManualDosage = ibuprofenoManualDosage;
        this.paracetamolDosage = paracetamolDosage;
        this.paracetamolManualDosage = paracetamolManualDosage;
        this.alertMsg = alertMsg;
        this.alertDate = alertDate;
        this.ibuprofenoConcentration = ibuprofenoConcentration;
        this.paracetamolConcentration = paracetamolConcentration;
        this.active = active;
        this.feverMeasureType = feverMeasureType;
        this._syncID = _syncID;
        this.syncStatus = syncStatus;
        this.syncTimestamp = syncTimestamp;

        // A zero measure type means undefined; it is only logged, not replaced.
        if (feverMeasureType == 0) {
            Log.i(TAG, "Child: " + feverMeasureType);
        }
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

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    /**
     * Whole years between birthday and now, using the device's default calendar and time zone.
     */
    public String getAge()
    {
        Calendar c = Calendar.getInstance();
        c.setTime(birthday);

        Calendar today = Calendar.getInstance();

        // Start from the calendar-year difference and subtract one if this year's birthday has not
        // come yet. Example: born on day 20 of June and checked on day 10 of June nine years later
        // gives 9; the months are equal and 10 < 20, so 8 is returned.
        int i = today.get(Calendar.YEAR) - c.get(Calendar.YEAR);

        if (today.get(Calendar.MONTH) < c.get(Calendar.MONTH))
        {
            i--;
        }
        else if(today.get(Calendar.MONTH) == c.get(Calendar.MONTH))
        {
            if(today.get(Calendar.DAY_OF_MONTH) < c.get(Calendar.DAY_OF_MONTH))
            {
                i--;
            }
        }

        return Integer.toString(i);
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getEpisodeSyncID() {
        return episodeSyncID;
    }

    public void setEpisodeSyncID(String episodeSyncID) {
        this.episodeSyncID = episodeSyncID;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public float getIbuprofenoDosage() {
        return ibuprofenoDosage;
    }

    public void setIbuprofenoDosage(float ibuprofenoDosage) {
        this.ibuprofenoDosage = ibuprofenoDosage;
    }

    public float getParacetamolDosage() {
        return paracetamolDosage;
    }

    public void setParacetamolDosage(float paracetamolDosage) {
        this.paracetamolDosage = paracetamolDosage;
    }

    public String getAvatarPresetImage() {
        return avatarPresetImage;
    }

    public void setAvatarPresetImage(String avatarPresetImage) {
        this.avatarPresetImage = avatarPresetImage;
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

    public String getAlertMsg() {
        return alertMsg;
    }

    public void setAlertMsg(String alertMsg) {
        this.alertMsg = alertMsg;
    }

    public Date getAlertDate() {
        return alertDate;
    }

    public void setAlertDate(Date alertDate) {
        this.alertDate = alertDate;
    }

    public float getParacetamolConcentration() {
        return paracetamolConcentration;
    }

    public void setParacetamolConcentration(float paracetamolConcentration) {
        this.paracetamolConcentration = paracetamolConcentration;
    }

    public float getIbuprofenoConcentration() {
        return ibuprofenoConcentration;
    }

    public void setIbuprofenoConcentration(float ibuprofenoConcentration) {
        this.ibuprofenoConcentration = ibuprofenoConcentration;
    }

    public boolean isIbuprofenoManualDosage() {
        return ibuprofenoManualDosage;
    }

    public void setIbuprofenoManualDosage(boolean ibuprofenoManualDosage) {
        this.ibuprofenoManualDosage = ibuprofenoManualDosage;
    }

    public boolean isParacetamolManualDosage() {
        return paracetamolManualDosage;
    }

    public void setParacetamolManualDosage(boolean paracetamolManualDosage) {
        this.paracetamolManualDosage = paracetamolManualDosage;
    }


    /**
     * Joins the image root directory with the stored file name without checking that the file
     * exists.
     */
    public String getFinalPhotoPath(Context ctx)
    {
        return MediKidConfig.getImageRootPath(ctx)+"/"+getPhotoPath();
    }


    public int getFeverMeasureType() {
        return feverMeasureType;
    }

    public void setFeverMeasureType(int feverMeasureType) {
        Log.i(TAG, "setFeverMeasureType: " + feverMeasureType);
        this.feverMeasureType = feverMeasureType;
    }

    public void setPosition(int position) {
        this.position = position;
    }


    public int getPosition() {
        return position;
    }

    /**
     * Uses the saved file when a name is set and the file exists, and otherwise the bundled grey
     * placeholder; decodeFile can still return null for an unreadable file.
     */
    public Bitmap getPhoto(final Context ctx)
    {
        Bitmap bmp;

        if(getPhotoPath() != null && getPhotoPath().length() > 0)
        {
            File f = new File(getFinalPhotoPath(ctx));
            if(f.exists())
            {
                bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
            }
            else
            {
                bmp = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.jumbousergrey_copy);
            }
        }
        else
        {
            bmp = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.jumbousergrey_copy);
        }

        return bmp;
    }

    /**
     * Does nothing for a null or empty name. It also skips the network when a file with that name
     * is already stored, so a changed image under the same name is not fetched again.
     */
    public void downloadImageFromServer(final Context ctx)
    {
        if(photoPath != null && photoPath.length() != 0)
        {
            // Creates the photo folder under the app's private files directory on first use.
            String path = ctx.getApplicationContext().getFilesDir().toString() + "/saved_kid_photos";
            File folder = new File(path);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            final File file = new File(folder, getPhotoPath());
            if(file.exists())
            {
                pt.taltero.lib.util.Log.d(TAG, "Image already exists!!!");
                return;
            }
            // The file is written inside this callback once the task delivers the bitmap, not by
            // downloadImageFromServer itself.
            DownloadBitmapTask.IDownloadBitmapTask downloadBitmapTaskDelegate = new DownloadBitmapTask.IDownloadBitmapTask() {
                @Override
                public void onDownloadedData(int reference, Bitmap bmp) {
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        // Stored as a 256x256 JPEG at quality 90. A write failure is only printed,
                        // and no caller is told; the partial file is removed so a later sync
                        // downloads the photo again.
                        scaleBitmapMaintainingAspectRatio(bmp, 256, 256).compress(Bitmap.CompressFormat.JPEG, 90, out);
                        out.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                        file.delete();
                    }
                }
            };
            // Fetches the server child-photo path joined with the stored file name.
            DownloadBitmapTask downloadBitmapTask = new DownloadBitmapTask(downloadBitmapTaskDelegate, 1);
            downloadBitmapTask.execute(MediKidConfig.URL_CHILD_PATH+getPhotoPath());
        }
    }


    /**
     * Centre-crops to exactly newWidth by newHeight: the larger scale factor makes the image cover
     * the target, and the overflow is split evenly between both sides. Example: 512x256 into
     * 256x256 gives scaleX 0.5 and scaleY 1.0, so scale is 1.0; the image is drawn 512x256 at
     * offsetX -128, and 128 pixels are cut off left and right.
     */
    public Bitmap scaleBitmapMaintainingAspectRatio(Bitmap bitmap, int newWidth, int newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleX = newWidth / (float) width;
        float scaleY = newHeight / (float) height;

        float scale = Math.max(scaleX, scaleY);
        float scaledWidth = scale * width;
        float scaledHeight = scale * height;

        float offsetX = (newWidth - scaledWidth) / 2f;
        float offsetY = (newHeight - scaledHeight) / 2f;

        RectF targetRect = new RectF(offsetX, offsetY, offsetX + scaledWidth, offsetY + scaledHeight);

        // The output keeps the source's pixel config; a null source rect draws the whole input
        // bitmap.
        Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, bitmap.getConfig());
        Canvas canvas = new Canvas(scaledBitmap);
        canvas.drawBitmap(bitmap, null, targetRect, null);

        return scaledBitmap;
    }

    /**
     * Returns 0 for children under three 30-day months, and otherwise the config formula applied
     * to the current weight and ibuprofeno concentration.
     */
    public float calcIbuprofenoDosage()
    {
        if(calculateAgeInMonths() < 3) return 0;
        return MediKidConfig.calculateIbuprofeno(weight, ibuprofenoConcentration);
    }

    /**
     * Same age gate as calcIbuprofenoDosage, using the paracetamol formula and concentration.
     */
    public float calcParacetamolDosage()
    {
        if(calculateAgeInMonths() < 3) return 0;
        return MediKidConfig.calculateParacetamol(weight, paracetamolConcentration);
    }

    /**
     * True when the owner id is 0 or equals the logged-in user's id. Because || short-circuits,
     * the stored user id is parsed only when appUserID is not 0, and parseInt throws if that id is
     * not numeric.
     */
    public boolean isOwner(final Context ctx)
    {
        return getAppUserID() == 0 || getAppUserID() == Integer.parseInt(Util.getUserAppId(ctx));
    }

    /**
     * Both weight bounds are inclusive: 3 and 43 pass, 2.9 and 43.1 fail. The child must also be
     * at least three 30-day months old.
     */
    public boolean canStartEpisodes()
    {
        if(calculateAgeInMonths() < 3) return false;
        if(weight < 3) return false;
        if(weight > 43) return false;
        return true;
    }

    /**
     * Uses absolute elapsed seconds, so a birthday in the future also yields a positive age.
     * Example: 89 days is 7689600 seconds, or 2.97 months, floored to 2, which blocks doses and
     * episodes; 90 days gives exactly 3.
     */
    public int calculateAgeInMonths()
    {
        Date now = new Date();
        long diff = Math.abs((birthday.getTime() - now.getTime()) / 1000);
        // seconds in a 30-day month
        float months = diff / 2592000f;
        return (int) Math.floor(months);
    }

    /**
     * Formats the stored dose, not the computed one, with ibuprofeno's decimal places.
     */
    public String getFormattedIbuprofenoDosage()
    {
        return MediKidConfig.stringFromFloat(getIbuprofenoDosage(), MediKidConfig.DRUG_DECIMALHOUSES_IBUPROFENO);
    }

    /**
     * Formats the stored paracetamol dose with paracetamol's decimal places.
     */
    public String getFormattedParacetamolDosage()
    {
        return MediKidConfig.stringFromFloat(getParacetamolDosage(), MediKidConfig.DRUG_DECIMALHOUSES_PARACETAMOL);
    }

    public int getGenderByName()
    {
        return genderByName(name);
    }

    /**
     * Lowercases the name and looks for an exact match, first in the male list and then in the
     * female one, so a name found in both lists counts as male. List entries must be lowercase to
     * match at all, and a null name throws.
     */
    public static int genderByName(final String name)
    {
        String loweredName = name.toLowerCase();

        int result = GENDER_UNKNOWN;
        // Resources come from the app-wide context, so this static method needs no context from
        // the caller.
        String[] curNames = FebreIDor.getAppContext().getResources().getStringArray(R.array.names_male);
        for(int i=0,l=curNames.length;i<l;i++)
        {
            if(curNames[i].equals(loweredName))
            {
                result = GENDER_MALE;
                break;
            }
        }
        if(result == GENDER_UNKNOWN)
        {
            curNames = FebreIDor.getAppContext().getResources().getStringArray(R.array.names_female);
            for(int i=0,l=curNames.length;i<l;i++)
            {
                if(curNames[i].equals(loweredName))
                {
                    result = GENDER_FEMALE;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Builds the notification, writes the reminder onto the child and marks it for sync, saves
     * both rows, calls closeDB on the helper passed in, and then schedules the alarm at the given
     * date.
     */
    public static void createTempMeasureNotification(final AppCompatActivity activity, final DatabaseHelper db, final Child child, final Date date)
    {
        Notification notification = new Notification();
        notification.setMessage(child.getName()+" precisa de medir a temperatura");
        notification.setTimestamp(date);
        notification.setChild_sync_id(child.get_syncID());
        notification.setEpisode_sync_id(child.getEpisodeSyncID());

        // The {TIME_LEFT} placeholder is stored literally; alertDate holds the time it refers to.
        child.setAlertMsg("Medir temperatura às {TIME_LEFT}");
        child.setAlertDate(date);
        child.setSyncStatus(Episode.SYNC_STATUS_NEED_SYNCHING);

        db.updateChild(child);
        db.createNotification(notification);
        db.closeDB();

        // set alarm manager for this child's notification
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The intent carries no extras, so the receiver is not told which child the alarm belongs
        // to.
        Intent iNot = new Intent(activity, MyReceiver.class);
        // The request code is the current time cut to an int, so separate calls normally get
        // separate pending intents, and a later alarm does not replace an earlier one.
        PendingIntent piNot = PendingIntent.getBroadcast(activity, (int) System.currentTimeMillis(), iNot, 0);
        // RTC_WAKEUP wakes the device, so the reminder is delivered on time even when it sleeps.
        am.set(AlarmManager.RTC_WAKEUP, date.getTime(), piNot);
    }

    /**
     * Fever threshold per measuring site: axillary and oral 37.6, tympanic 37.8, and rectal,
     * undefined or any other value 38.0.
     */
    public static float maxFeverByType(final int feverType)
    {
        switch(feverType)
        {
            case Record.FEVER_MEASURE_TYPE_AXILAR:
            case Record.FEVER_MEASURE_TYPE_ORAL:
                return 37.6f;
            case Record.FEVER_MEASURE_TYPE_TIMPANICA:
                return 37.8f;
            default:
                return 38.0f;
        }
    }
}
