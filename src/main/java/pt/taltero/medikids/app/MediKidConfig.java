/*
 * Holds app-wide constants: preference keys, fragment tags, record, episode and drug codes, and
 * server endpoints built from a base URL. A lazily created singleton carries user settings read
 * from SharedPreferences, with defaults where a key is absent. Static helpers compute drug doses
 * in ml from a weight, cap daily amounts, and format or parse dates and numbers. The URL_API_*
 * strings are fixed at class initialisation, while the two getMVTracking methods rebuild theirs on
 * each call.
 */
package pt.taltero.medikids.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import pt.mitebex.febreidor.FebreIDor;
import pt.taltero.mvtracking.Util;

// contantes com nomes de fragments e outras referencias
public class MediKidConfig {
	
	public static String SETTING_FILE = "MyPrefsFile";
	public static String SETTING_LAST_SYNC_DATE = "SETTING_LAST_SYNC_DATE";
    public static String SETTING_APP_VERSION_NAME = "SETTING_APP_VERSION_NAME";
    public static String SETTING_APP_VERSION_CODE = "SETTING_APP_VERSION_CODE";
    public static String SETTING_USER_SEEN_FEVER_TYPE_MSG = "SETTING_USER_SEEN_FEVER_TYPE_MSG";
    public static String SETTING_USER_UNCONFORTABLE_DONT_SHOW = "SETTING_USER_UNCONFORTABLE_DONT_SHOW";
    public static String SETTING_USER_DRAG_DASHBOARD_TIP_ALREADY_SHOWN = "SETTING_USER_DRAG_DASHBOARD_TIP_ALREADY_SHOWN";

	public static final String DOC_VERSION = "BENE-0321-043-O";

    public static String NOTIFICATION_CHANNEL_ID = "febre_i_dor_channel_id";

	public static final int FEVER_MIN = 34;
	public static final int FEVER_MAX = 42;

	// TAGS para os fragments
	public static String ADD_KID_FRAGMENT_TAG = "ADD_KID_FRAGMENT";
	public static String KID_LIST_FRAGMENT_TAG = "KID_LIST_FRAGMENT";
	public static String CHOOSE_DRUG_FRAGMENT_TAG = "CHOOSE_DRUG_FRAGMENT";
	public static String SLIDER_FRAGMENT_TAG = "SLIDER_FRAGMENT";
	public static String SLIDER_INFO_FRAGMENT_TAG = "SLIDER_INFO_FRAGMENT";
	public static String KID_PROFILE_FRAGMENT_TAG = "KID_PROFILE_FRAGMENT";
	public static String KID_PROFILE_EDIT_FRAGMENT_TAG = "KID_PROFILE_EDIT_FRAGMENT";
	public static String RECORD_TEMP_FRAGMENT_TAG = "RECORD_TEMP_FRAGMENT_TAG";
    public static String RECORD_TEMP_ACTIONS_FRAGMENT_TAG = "RECORD_TEMP_ACTIONS_FRAGMENT_TAG";
	public static String RECORD_PAIN_FRAGMENT_TAG = "RECORD_PAIN_FRAGMENT_TAG";
	public static String KID_RECORD_FEVER_LIST_FRAGMENT_TAG = "KID_RECORD_FEVER_LIST_FRAGMENT";
	public static String SETTINGS_FRAGMENT_TAG = "SETTINGS_FRAGMENT";
	public static String ADD_SHARE_FRAGMENT_TAG = "ADD_SHARE_FRAGMENT";
	public static String SHARE_KID_FRAGMENT_TAG = "SHARE_KID_FRAGMENT";
	public static String WHAT_IS_FRAGMENT_TAG = "WHAT_IS_FRAGMENT";
	public static String FRAGMENT_TAG_WHAT_IS_PARACETAMOL = "WHAT_IS_FRAGMENT_PARACETAMOL";
	public static String GOOD_PRACTICE_FRAGMENT_TAG = "GOOD_PRACTICE_FRAGMENT";
	public static String FRAGMENT_TAG_DICAS = "FRAGMENT_DICAS";
	public static String ABOUT_FRAGMENT_TAG = "ABOUT_FRAGMENT";
	public static String KID_FEVER_TYPE_FRAGMENT_TAG = "KID_FEVER_TYPE_FRAGMENT_TAG";
	public static String FRAGMENT_TAG_HTML = "FRAGMENT_TAG_HTML";
	public static String FRAGMENT_TAG_DOCTOR = "FRAGMENT_DOCTOR";
	public static String FRAGMENT_TAG_HELP = "FRAGMENT_HELP";

	public static int EPISODE_TYPE_FEVER = 1;
	public static int EPISODE_TYPE_PAIN = 2;

	/**
	 * RecordListAdapter compares these codes with == to choose each row's message.
	 */
	public static int RECORD_TYPE_MEASURE = 1;
	public static int RECORD_TYPE_TAKE = 2;
	public static int RECORD_TYPE_CONSULTA = 3;

	/**
	 * Drug ids stored on records; RecordListAdapter picks each drug's label by them.
	 */
	public static final int RECORD_DRUG_IBUP = 1;
	public static final int RECORD_DRUG_PARAC = 2;

    public static final int RECORD_DECIMALHOUSES_FEVER = 1;
	
	// dados do utilizador
	public String drug1_name;
	public String drug2_name;
	public String drug1_alarm;
	public String drug2_alarm;
	public String weight_unit;
	public float drug1_dilution;
	public float drug2_dilution;
	public List<String> pain_types;
	
	// Conversao kilogramas para libras
	public float kg_to_lbs(float kg)
	{
		return kg * 2.2046225f;
	}
	
	// Conversao libras para kilogramas
	public float lbs_to_kg(float lbs)
	{
		return lbs * 0.45359236f;
	}
	
	// constantes para os drugs
	public static final String DRUG_TYPE_IBUPROFENO = "ibup";
    public static final int DRUG_DECIMALHOUSES_IBUPROFENO = 1;
	public static final int DRUG_MINWEIGHT_IBUPROFENO = 5;
	public static final int DRUG_MAXWEIGHT_IBUPROFENO = 43;

	public static final String DRUG_TYPE_PARACETAMOL = "parac";
    public static final int DRUG_DECIMALHOUSES_PARACETAMOL = 2;
	public static final int DRUG_MINWEIGHT_PARACETAMOL = 3;
	public static final int DRUG_MAXWEIGHT_PARACETAMOL = 32;

	// URL do servidor e API
	// The system properties must be set before this class loads: the URL_API_* fields below are built from the base then.
	public static String BASE_APP_TRACK_URL = System.getProperty("medikids.server.base_url", "https://www.kidhealth.example/api/v3/");
	public static String APP_TRACKING_KEY = "YOUR_APP_KEY";
	/**
	 * Appended to every endpoint path, so URL_API_SYNC_CONTACTS is the base followed by
	 * syncContacts/AppKey/ and the key.
	 */
	public static String APP_KEY_PORTION = "AppKey/"+ APP_TRACKING_KEY;

	public static String URL_API_SYNC_CONTACTS = BASE_APP_TRACK_URL + "syncContacts/" + APP_KEY_PORTION;
	public static String URL_API_SEND_CONTACT = BASE_APP_TRACK_URL + "sendContact/" + APP_KEY_PORTION;
	public static String URL_API_SYNC_CHILDS = BASE_APP_TRACK_URL + "syncChilds2/" + APP_KEY_PORTION;
	public static String URL_API_ADD_CHILD = BASE_APP_TRACK_URL + "addChild2/" + APP_KEY_PORTION;
	public static String URL_API_CREATE_SHARE = BASE_APP_TRACK_URL + "createShare/" + APP_KEY_PORTION;
	public static String URL_API_CHANGE_OWNER = BASE_APP_TRACK_URL + "changeOwner/" + APP_KEY_PORTION;
	/**
	 * The only endpoint with a query string, marking the client platform.
	 */
	public static String URL_API_INIT_DATA = BASE_APP_TRACK_URL + "initData/" + APP_KEY_PORTION + "?os=android";

	public static String URL_CHILD_PATH = System.getProperty("medikids.server.child_img_url", "https://www.kidhealth.example/img/child/");

	/**
	 * Built on each call, so it follows later changes to BASE_APP_TRACK_URL or APP_KEY_PORTION,
	 * unlike the URL_API_* fields fixed at class load.
	 */
	public static String getMVTrackingRegister(){
		return BASE_APP_TRACK_URL+"trackRegisterUser/"+APP_KEY_PORTION;
	}

	public static String getMVTrackingUrl(){
		return BASE_APP_TRACK_URL+"trackMultipleUserActions/"+APP_KEY_PORTION;
	}

	private static int appUserID;

	// gestao de instancias
	private static MediKidConfig instance = null;
	
	/**
	 * Only the first call's Context is used to load settings; later calls return the same object
	 * without reloading, whatever Context they pass.
	 */
	public static MediKidConfig getInstance(Context c)
	{
		if(instance == null)
		{
			instance = new MediKidConfig();
			instance.loadSettings(c);
		}
		
		return instance;
	}

	/**
	 * The drug and unit fields are written through the static instance but pain_types through
	 * this, so instance must already be set, as getInstance does before calling; a second call
	 * reloads the preferences.
	 */
	public void loadSettings(Context c)
	{
		SharedPreferences settings = c.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
		
		MediKidConfig.instance.drug1_name = settings.getString("drug1_name", "Ib-u-ron");
		MediKidConfig.instance.drug2_name = settings.getString("drug2_name", "Ben-u-ron");
		MediKidConfig.instance.drug1_alarm = settings.getString("drug1_alarm", "6");
		MediKidConfig.instance.drug2_alarm = settings.getString("drug2_alarm", "4");
		MediKidConfig.instance.weight_unit = settings.getString("weight_unit", "Kg");
		MediKidConfig.instance.drug1_dilution = settings.getFloat("drug1_dilution", 20);
		MediKidConfig.instance.drug2_dilution = settings.getFloat("drug2_dilution", 40);
		
		// Guarda os tipos de dores
		pain_types = new ArrayList<String>();
		pain_types.add("Tipo de dor");
		pain_types.add("Dor de dentes");
		pain_types.add("Dor de estômago");
		pain_types.add("Dor de cabeça");
		pain_types.add("Dor de ouvido");
		pain_types.add("Dor de garganta");
	}

	public static float calculateIbuprofeno(float weight){
		return calculateIbuprofeno(weight, 5f);
	}

	/**
	 * Weights from 5 to 43 inclusive give a dose, others give 0. At exactly 5 with dilution 5 the
	 * dose is fixed at 1.5 instead of the formula's 1.25. Example: weight 10, dilution 5 gives
	 * 10*5/20 = 2.5.
	 */
	public static float calculateIbuprofeno(float weight, float dilution){
        if(weight < DRUG_MINWEIGHT_IBUPROFENO)
            return 0;

        if(weight > DRUG_MAXWEIGHT_IBUPROFENO)
            return 0;

        if(weight == DRUG_MINWEIGHT_IBUPROFENO && dilution == 5)
            return 1.5f;

        return ( weight * dilution ) / 20;
    }

    public static float calculateParacetamol(float weight){
        return calculateParacetamol(weight, 15f);
    }

    /**
     * Weights outside 3 to 32 give 0. total/40*4 counts quarters, which are rounded and divided by
     * 4; with dilution 15, subtracting 0.01 makes an exact half round down. Example: weight 11
     * gives 16.5 quarters, round(16.49) = 16, so 4.0 rather than 4.25; weight 10 gives 15
     * quarters, so 3.75.
     */
    public static float calculateParacetamol(float weight, float dilution){
        if(weight < DRUG_MINWEIGHT_PARACETAMOL)
            return 0;

        if(weight > DRUG_MAXWEIGHT_PARACETAMOL)
            return 0;

        float total = weight * dilution;
        float value = (total / 40) * 4;

        if(dilution == 15){
            value = (Math.round(value - 0.01f));
        }
        else{
            value = (Math.round(value));
        }

        return value / 4;
    }

    /**
     * Weight times 1.5, capped at 60. Example: 30 gives 45, and 50 gives 75, capped to 60.
     */
    public static float calcMaxDayDosageForIbuprofeno(int weight){
        float value = (weight * 30f)/20f;
        if(value > 60)
            value = 60;

        return value;
    }

    /**
     * Same 1.5 factor with a cap of 48: weight 40 gives 60, returned as 48.
     */
    public static float calcMaxDayDosageForParacetamol(int weight){
        float value = (weight * 30f)/20f;
        if(value > 48)
            value = 48;

        return value;
    }
	
	/**
	 * Prefixes a random UUID with the user's app id and a dash, so FebreIDor's application context
	 * must be available.
	 */
	public static String generateUUID(){
		return Util.getUserAppId(FebreIDor.getAppContext()) + "-" + UUID.randomUUID().toString();
	}

	public static String dateToString(Date date){
		return DateFormat.getDateInstance().format(date);
	}

	public static String hourToString(Date date){
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
	}
	
	// Funcoes que convertem de String em Date e de Date em String
	@Deprecated
	public static String dateToString(Date in, String format)
	{
		// A null date gives null; an empty format falls back to yyyy-MM-dd, and format must not be
		// null.
		if(in == null)
			return null;
		
		if(format.equals(""))
			format = "yyyy-MM-dd";
		
		return new SimpleDateFormat(format, Locale.getDefault()).format(in);
	}
	
	public static Date stringToDate(String in, String format)
	{
		if(in == null)
			return null;
		
		if(format.equals(""))
			format = "yyyy-MM-dd";
		
		// A string that fails to parse gives null instead of an exception, so callers must check
		// the result.
		try {
			return new SimpleDateFormat(format, Locale.getDefault()).parse(in);
		} catch (ParseException e) {
			// data invalida
		}
		
		return null;
	}
	
	public static String getImageRootPath(Context context)
    {
		// Folder under the app's private files directory; this method only builds the path and
		// does not create it.
		String path = context.getApplicationContext().getFilesDir().toString() + "/saved_kid_photos";
		return path;
    }
	
	/**
	 * Always prints exactly maxDecimals fraction digits, rounding half up in the default locale.
	 * Example: 0.25f with 1 gives 0.3, and 2f with 2 gives 2.00, or 2,00 where the comma is the
	 * decimal sign.
	 */
	public static String stringFromFloat(float value, int maxDecimals)
	{
		NumberFormat format = NumberFormat.getInstance();
		format.setMaximumFractionDigits(maxDecimals);
		format.setMinimumFractionDigits(maxDecimals);
		format.setRoundingMode(RoundingMode.HALF_UP);
		
		return format.format(value);
	}
}
