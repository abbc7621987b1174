/*
 * These tests walk the fever flow with the FeverScreens helpers: openTemperature reaches the
 * temperature screen and drag moves its bar as a finger would. The register button then saves, and
 * the tests check the database, the toasts and the views. They cover starting an episode with a
 * measure type, the range check and the fever colour that depends on the measure type, and the
 * "how does the child feel" questions after a high reading. They also cover the last reading of an
 * earlier episode shown on a new one.
 */
package pt.taltero.medikids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import pt.mitebex.febreidor.R;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.fragments.KidConditionDescriptionFragment;
import pt.taltero.medikids.fragments.KidConditionFragment;
import pt.taltero.medikids.fragments.RecordFeverActionsFragment;
import pt.taltero.medikids.models.Child;
import pt.taltero.medikids.models.Episode;
import pt.taltero.medikids.models.Record;

/** Record a temperature, the "how does the child feel" screens after a high reading. */
public class FeverEpisodeTest extends FeverScreens {

    @Test
    public void temperatureWithMeasureTypeStartsFeverEpisode() {
        Child child = addChild("Rita", 10, 3);
        openProfile();
        openTemperature(R.id.tv_start_fever_ep_btn, R.id.btn_fevertype_retal);
        // Choosing the rectal button stores measure type 4 on the child before any temperature is
        // taken.
        assertEquals(4, db.getChild(child.get_syncID()).getFeverMeasureType());

        // The bar maps 0..1000 onto 34.0..42.0 in steps of 0.008 degrees, so 500 gives 34 + 500 ×
        // 0.008 = 38.0.
        drag(500);
        assertEquals("38.0", text(R.id.tv_temperature));
        tap(R.id.tv_register_btn);
        waitTop(RecordFeverActionsFragment.class);

        // Registering creates the episode and links it to the child. It is a fever episode titled
        // "Febre", and the reading keeps measure type 4.
        Child saved = db.getChild(child.get_syncID());
        Episode episode = db.getEpisode(saved.getEpisodeSyncID());
        assertEquals(MediKidConfig.EPISODE_TYPE_FEVER, episode.getType());
        assertEquals("Febre", episode.getTitle());
        Record reading = records(child.get_syncID(), MediKidConfig.RECORD_TYPE_MEASURE).get(0);
        assertEquals(38.0f, reading.getValue(), 0f);
        assertEquals(4, reading.getFeverMeasureType());
        assertEquals("38.0", text(R.id.tv_temperature));
    }

    @Test
    public void temperatureOutsideRangeIsRefusedAndHighFeverFollowsMeasureType() {
        Child child = addChild("Rita", 10, 3);
        openProfile();
        openTemperature(R.id.tv_start_fever_ep_btn, R.id.btn_fevertype_axilar);
        // Colours are read from resources so they can be compared with the text colour of the
        // temperature view.
        int orange = main.getResources().getColor(R.color.main_orange);
        int plain = main.getResources().getColor(R.color.main_text);

        // no reading taken yet: the text is empty, counted as 0, below 34
        tap(R.id.tv_register_btn);
        assertEquals("Valores inválidos", ShadowToast.getTextOfLatestToast());
        // The refused save starts no episode: the child's episode link stays empty.
        assertEquals("", db.getChild(child.get_syncID()).getEpisodeSyncID());

        // the bar runs from 34.0 to 42.0
        drag(0);
        assertEquals("34.0", text(R.id.tv_temperature));
        drag(1000);
        assertEquals("42.0", text(R.id.tv_temperature));

        // 37.6 is fever axilar (>= 37.6), not timpanica (>= 37.8)
        drag(450);
        TextView temperature = (TextView) view(R.id.tv_temperature);
        assertEquals("37.6", temperature.getText().toString());
        assertEquals(orange, temperature.getCurrentTextColor());
        // A new measure type recolours the current reading and is stored on the child at once
        // (type 2 here).
        tap(R.id.btn_fevertype_timpanica);
        assertEquals(plain, temperature.getCurrentTextColor());
        assertEquals(2, db.getChild(child.get_syncID()).getFeverMeasureType());
    }

    @Test
    public void highReadingAfterParacetamolAsksHowTheChildFeelsThenShowsActions() {
        // ibuprofen 5 h ago, then paracetamol 3 h ago: a high reading asks how the child feels
        Child child = addChild("Tomás", 10, 3);
        // The seeded episode holds a 38.5 reading and a paracetamol take 3 h ago. An ibuprofen
        // take 5 h ago is added to the same episode.
        seedEpisode(child, 2, 3.75f, 3);
        db.createRecord(record(child, child.getEpisodeSyncID(), MediKidConfig.RECORD_TYPE_TAKE, 1, 2.5f, new Date(System.currentTimeMillis() - 5 * HOUR)));
        openProfile();
        openTemperature(R.id.btn_fever_add, R.id.btn_fevertype_axilar);
        // With no drag, the bar starts at the episode's last reading, 38.5.
        assertEquals("38.5", text(R.id.tv_temperature));
        tap(R.id.tv_register_btn);

        waitTop(KidConditionFragment.class);
        assertEquals("Como se sente o Tomás?", text(R.id.tv_question));
        // The comfort answer leads to the description screen. It asks two questions in turn, and
        // "no" to both reaches the actions screen.
        tap(R.id.btn_confort);

        waitTop(KidConditionDescriptionFragment.class);
        assertEquals("O Tomás apresenta sinais tranquilizadores?", text(R.id.tv_title));
        tap(R.id.cb_askagain);                   // "don't show again", kept once answered
        tap(R.id.btn_no);
        assertEquals("O Tomás apresenta sinais de alerta?", text(R.id.tv_title));
        tap(R.id.btn_no);

        // no alert signs: the actions screen opens on ib-u-ron
        waitTop(RecordFeverActionsFragment.class);
        assertEquals("38.5", text(R.id.tv_temperature));
        assertEquals(View.VISIBLE, view(R.id.layout_ibup_wrapper).getVisibility());
        assertEquals(View.GONE, view(R.id.layout_parac_wrapper).getVisibility());
        assertEquals(View.GONE, view(R.id.layout_wait_wrapper).getVisibility());
        assertTrue(text(R.id.ibup_main_text).startsWith("Administrar " + child.getFormattedIbuprofenoDosage() + " ml de ib-u-ron"));
        // After the box is ticked and the questions answered, the "don't show again" choice is
        // found in the settings file.
        assertTrue(main.getSharedPreferences(MediKidConfig.SETTING_FILE, 0).getBoolean(MediKidConfig.SETTING_USER_UNCONFORTABLE_DONT_SHOW, false));
    }

    @Test
    public void newFeverEpisodeShowsTheChildsLastReadingOfAnEarlierEpisode() {
        Child child = addChild("Rita", 10, 3);
        // A closed earlier episode whose last reading, 38.5, is shown on the new episode's screen
        // and used as the bar's start value.
        storeEpisode(child, MediKidConfig.EPISODE_TYPE_FEVER, 30, true);
        openProfile();
        openTemperature(R.id.tv_start_fever_ep_btn, R.id.btn_fevertype_axilar);
        assertEquals(View.VISIBLE, view(R.id.tv_last_result).getVisibility());
        assertEquals("Registo anterior: 38.5º", text(R.id.tv_last_result));
        assertEquals("38.5", text(R.id.tv_temperature));
    }
}
