/*
 * These tests drive the share screens against the server replacement: each registers an app user,
 * adds a child, and waits until local rows reach sync status 0, which the waits treat as the
 * server having them. The private helpers read the app's database through `read`, so each check
 * sees what a screen wrote or what a sync stored. The second-phone test moves each phone's
 * databases and photos aside with `switchPhone`, so two phones can run one after the other in one
 * process. A share must exist on the server before another user can accept its code, so each test
 * creates it first and waits for it.
 */
package pt.taltero.medikids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import pt.mitebex.febreidor.R;
import pt.taltero.lib.util.UtilFragment;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.fragments.AddShareFragment;
import pt.taltero.medikids.fragments.ChooseDrugFragment;
import pt.taltero.medikids.fragments.KidProfileFragment;
import pt.taltero.medikids.fragments.RecordFeverFragment;
import pt.taltero.medikids.fragments.ShareKidFragment;
import pt.taltero.medikids.http.AddChildRequest;
import pt.taltero.medikids.http.CreateShareRequest;
import pt.taltero.medikids.http.RequestManager;
import pt.taltero.medikids.models.Child;
import pt.taltero.medikids.models.Episode;
import pt.taltero.medikids.models.Record;
import pt.taltero.medikids.models.Share;

/** Sharing a child from the owner's share screen, accepting it on a second phone, an unknown code. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest extends ServerJobTest {

    @Test
    public void ownerSharesRenamesSwitchesDeletesAndHandsOverTheChild() {
        // The owner's app user id is kept so it can be checked later, after another user has
        // registered in between.
        String phone = "owner-" + UUID.randomUUID(), owner = register(phone);
        String id = addChild("Rita", 12, 3).get_syncID();
        MainActivity main = startMain();
        // The share request needs the child on the server, so nothing is tapped until the start's
        // sync has set the child's sync status to 0.
        waitFor("the child on the server", () -> read(db -> db.getChild(id)).getSyncStatus() == 0);

        ShareKidFragment screen = openShareScreen(main);
        screen.getView().findViewById(R.id.btn_add).performClick();
        answer("Tio");
        // Answering the name dialog sends the share request; its reply stores one share and shows
        // a dialog whose title is the code.
        waitFor("the code dialog", () -> shares(id).size() == 1 && dialog().isShowing());
        String code = shares(id).get(0).getCode();
        assertEquals("A partilhar com 1 pessoa:", ((TextView) screen.getView().findViewById(R.id.tv_share_total)).getText().toString());
        assertEquals(code, ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // OK on the code dialog starts a chooser whose wrapped intent carries a text with the code
        // and the child's name.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(code) && text.contains("Rita"));

        ListView list = screen.getView().findViewById(R.id.lv_shares);
        // Tapping a row opens a choice list; as used below, item 1 renames, item 0 deletes after a
        // confirmation and item 3 hands the child over.
        list.performItemClick(null, 0, 0);
        choose(1);
        answer("Tio Rui");
        waitFor("the new name on the server", () -> shares(id).get(0).getName().equals("Tio Rui") && shares(id).get(0).getSyncStatus() == 0);

        list.performItemClick(null, 0, 0);
        choose(0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Partilha apagada", ShadowToast.getTextOfLatestToast());
        // The one-argument query no longer returns the deleted share, while the query with false
        // still does, and its sync status 0 shows the deletion reached the server.
        waitFor("the deletion on the server", () -> shares(id).isEmpty() && read(db -> db.getSharesForChild(id, false)).get(0).getSyncStatus() == 0);

        screen.getView().findViewById(R.id.btn_add).performClick();
        answer("Avó");
        waitFor("the second code", () -> shares(id).size() == 1);
        press(DialogInterface.BUTTON_NEGATIVE);
        // Another app user accepts the code (its reply lands in this database, as the owner's next sync would).
        register("grandma-" + UUID.randomUUID());
        new AddChildRequest(main, shares(id).get(0).getCode()).execute();
        waitFor("the share accepted", () -> shares(id).get(0).getActivationStatus() == 1);
        // Registering the owner's device id again must give back the owner's app user id, so the
        // rest of the test runs as the owner.
        assertEquals(owner, register(phone));

        // Reopening the screen rebuilds the list from the database, where the share is now
        // accepted, and the switch is shown for it.
        main.getSupportFragmentManager().popBackStack();
        screen = openShareScreen(main);
        list = screen.getView().findViewById(R.id.lv_shares);
        Switch state = list.getAdapter().getView(0, null, list).findViewById(R.id.sw_state);
        assertEquals(View.VISIBLE, state.getVisibility());
        // Each toggle is waited for on its own, state 0 and then 1, each with sync status back to
        // 0.
        state.setChecked(false);
        waitFor("switched off on the server", () -> shares(id).get(0).getState() == 0 && shares(id).get(0).getSyncStatus() == 0);
        state.setChecked(true);
        waitFor("switched on on the server", () -> shares(id).get(0).getState() == 1 && shares(id).get(0).getSyncStatus() == 0);

        list.performItemClick(null, 0, 0);
        choose(3);
        waitFor("the change of owner", () -> "Responsável alterado".equals(ShadowToast.getTextOfLatestToast()));
        // Handing the child over removes it locally and empties the dashboard's child cards.
        assertNull(read(db -> db.getChild(id)));
        assertEquals(List.of(), dashboard(main));
        long synced = lastSync();
        new RequestManager(main).execute();
        // The last sync date changes only once a sync stores a new one, so a different value marks
        // the end of this sync; the child must still be absent afterwards.
        waitFor("A's next sync", () -> lastSync() != synced);
        assertNull(read(db -> db.getChild(id)));
    }

    @Test
    public void childSharedToASecondPhoneComesWithItsPhotoAndItsRecordsGoBack() throws Exception {
        String phone = "phone-a-" + UUID.randomUUID(), a = register(phone);
        Child child = addChild("Tomás", 14, 4);
        String id = child.get_syncID();
        File photos = new File(MediKidConfig.getImageRootPath(app()));
        // The child is saved with its photo before the app starts, so the start's sync sends the
        // child with it.
        giveRedPhoto(child);
        read(db -> db.updateChild(child));
        MainActivity phoneA = startMain();
        waitFor("the child on the server", () -> read(db -> db.getChild(id)).getSyncStatus() == 0);
        String photo = read(db -> db.getChild(id)).getPhotoPath();
        waitFor("the server's photo back on A", () -> new File(photos, photo).exists());
        new CreateShareRequest(phoneA, "Avô", id) {}.execute();
        waitFor("the share code", () -> shares(id).size() == 1);
        String code = shares(id).get(0).getCode();

        // A's data is put aside as "a", and "b" has nothing saved yet, so phone B starts with
        // empty databases and no photos.
        switchPhone("a", "b");
        String b = register("phone-b-" + UUID.randomUUID());
        MainActivity phoneB = startMain();
        drawer(phoneB, 1);
        AddShareFragment accept = onTop(phoneB, AddShareFragment.class);
        ((EditText) accept.getView().findViewById(R.id.et_code)).setText(code);
        accept.getView().findViewById(R.id.btn_add).performClick();
        onTop(phoneB, ChooseDrugFragment.class);
        assertEquals(List.of("Tomás"), dashboard(phoneB));
        // The accepted child keeps A's app user id, compared as a string.
        assertEquals(a, "" + read(db -> db.getChild(id)).getAppUserID());
        waitFor("the photo from the server", () -> new File(photos, photo).exists());
        // The decoded file must be red at (10, 10), so the image itself reached B, not just a file
        // of that name.
        int pixel = BitmapFactory.decodeFile(new File(photos, photo).getPath()).getPixel(10, 10);
        assertTrue(Integer.toHexString(pixel), isRed(pixel));

        UtilFragment.replaceFragmentAddToBackstack(phoneB, RecordFeverFragment.newInstance(id), R.id.content_frame, "fever");
        RecordFeverFragment fever = onTop(phoneB, RecordFeverFragment.class);
        ((TextView) fever.getView().findViewById(R.id.tv_temperature)).setText("38.5");
        fever.getView().findViewById(R.id.tv_register_btn).performClick();
        waitFor("B's record on the server", () -> records(id).size() == 1 && records(id).get(0).getSyncStatus() == 0);
        // B's record names the share it was made through, and that share belongs to B's app user
        // id.
        String share = records(id).get(0).getShareSyncID();
        assertEquals(b, "" + read(db -> db.getShare(share)).getAppUserID());

        // Back on A: its data returns, re-registering gives A's id, and a sync started by hand
        // brings B's record with value 38.5 and the same share.
        switchPhone("b", "a");
        assertEquals(a, register(phone));
        new RequestManager(phoneA).execute();
        waitFor("B's record on A", () -> records(id).size() == 1);
        assertEquals(38.5f, records(id).get(0).getValue(), 0.01f);
        assertEquals(share, records(id).get(0).getShareSyncID());
    }

    @Test
    public void unknownShareCodeShowsTheServersError() {
        register("phone-" + UUID.randomUUID());
        MainActivity main = startMain();
        drawer(main, 1);
        AddShareFragment accept = onTop(main, AddShareFragment.class);
        ((EditText) accept.getView().findViewById(R.id.et_code)).setText("NOPE00");
        accept.getView().findViewById(R.id.btn_add).performClick();
        // The server rejects the code; its error text comes as a toast and the accept screen stays
        // on top.
        waitFor("the server's error text", () -> "Código inválido".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(top(main) instanceof AddShareFragment);
    }

    @Test
    public void newShareKeepsTheTimeOfDayItWasCreatedAt() {
        register("owner-" + UUID.randomUUID());
        String id = addChild("Rita", 12, 3).get_syncID();
        MainActivity main = startMain();
        waitFor("the child on the server", () -> read(db -> db.getChild(id)).getSyncStatus() == 0);
        // Rounded down to whole seconds, so a creation date kept to the second still passes:
        // 1_700_500 ms gives before = 1_700_000, and a share dated 1_700_000 is not rejected.
        long before = System.currentTimeMillis() / 1000 * 1000;
        openShareScreen(main).getView().findViewById(R.id.btn_add).performClick();
        answer("Tio");
        waitFor("the share", () -> shares(id).size() == 1);
        // Both the child's share list and the single-share lookup must keep the time of day.
        assertTrue(shares(id).get(0).getCreationDate().getTime() >= before);
        String share = shares(id).get(0).get_syncID();
        assertTrue(read(db -> db.getShare(share)).getCreationDate().getTime() >= before);
    }

    @Test
    public void codeAcceptedAfterTheUserWentBackLeavesTheDashboard() {
        register("owner-" + UUID.randomUUID());
        String id = addChild("Rita", 12, 3).get_syncID();
        MainActivity main = startMain();
        waitFor("the start's sync", () -> lastSync() > 0);
        new CreateShareRequest(main, "Avó", id) {}.execute();
        waitFor("the share code", () -> shares(id).size() == 1);

        register("grandma-" + UUID.randomUUID());
        drawer(main, 1);
        AddShareFragment accept = onTop(main, AddShareFragment.class);
        ((EditText) accept.getView().findViewById(R.id.et_code)).setText(shares(id).get(0).getCode());
        // `replyAfterBack` holds the requests that the tap starts, pops the back stack, then runs
        // them; the acceptance still lands and the dashboard ends on top.
        replyAfterBack(main, accept.getView().findViewById(R.id.btn_add)::performClick);
        assertEquals(1, shares(id).get(0).getActivationStatus());
        assertTrue(top(main) instanceof ChooseDrugFragment);
    }

    @Test
    public void aReusedRowLeavesTheOtherSharesStateAndAShareAskedForBeforeGoingBackIsKept() {
        register("owner-" + UUID.randomUUID());
        String id = addChild("Rita", 12, 3).get_syncID();
        // two accepted shares, one switched on and one off, as a sync stores them
        read(db -> {
            db.createShare(new Share(id, 7, "Tio", 1, 1, new Date(), 1, "TIO123", new Date(), 1, id + "-tio", 0, 0));
            return db.createShare(new Share(id, 8, "Avó", 0, 1, new Date(), 1, "AVO123", new Date(), 1, id + "-avo", 0, 0));
        });
        MainActivity main = startMain();
        waitFor("the start's sync", () -> lastSync() > 0);
        ListView list = openShareScreen(main).getView().findViewById(R.id.lv_shares);
        // The first share and its state are read before its row is reused.
        Share first = (Share) list.getAdapter().getItem(0);
        int state = first.getState();
        // the list draws the second share in the first one's row
        list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        assertEquals(state, read(db -> db.getShare(first.get_syncID())).getState());
        assertEquals(0, read(db -> db.getShare(first.get_syncID())).getSyncStatus());

        // a third share asked for, and the user goes back to the profile before the reply
        shadowOf(main).clickMenuItem(R.id.add_share);
        // The name is answered inside `replyAfterBack`, so the reply arrives after going back;
        // three shares means the two stored ones plus the new one.
        replyAfterBack(main, () -> answer("Mãe"));
        assertEquals(3, shares(id).size());
        assertTrue(top(main) instanceof KidProfileFragment);
    }

    /** The first child card on the dashboard, then the profile's "Partilhar" action. */
    private static ShareKidFragment openShareScreen(MainActivity main) {
        // Pending main-looper work is run first, so the top fragment checked next is current.
        shadowOf(Looper.getMainLooper()).idle();
        // The card tap is skipped when the profile is already on top; adapter position 2 is the
        // first child card.
        if (!(top(main) instanceof KidProfileFragment)) {
            cards(main).findViewHolderForAdapterPosition(2).itemView.performClick();
            onTop(main, KidProfileFragment.class);
        }
        Toolbar bar = main.findViewById(R.id.my_toolbar);
        // The share item exists only once the toolbar menu is built, so it is polled for.
        waitFor("the share action", () -> bar.getMenu().findItem(R.id.share_ab_btn) != null);
        assertTrue(bar.getMenu().performIdentifierAction(R.id.share_ab_btn, 0));
        return onTop(main, ShareKidFragment.class);
    }

    private static long lastSync() {
        return app().getSharedPreferences(MediKidConfig.SETTING_FILE, 0).getLong(MediKidConfig.SETTING_LAST_SYNC_DATE, 0);
    }

    /**
     * The one-argument query, which leaves out the deleted share in the first test.
     */
    private static List<Share> shares(String childId) {
        return read(db -> db.getSharesForChild(childId));
    }

    private static List<Record> records(String childId) {
        // Collects the records of each of the child's episodes, each read on its own database
        // helper.
        return read(db -> {
            List<Record> all = new ArrayList<>();
            for (Episode e : db.getAllEpisodesForChild(childId, false)) all.addAll(db.getAllRecordsForEpisode(e.get_syncID()));
            return all;
        });
    }
}
