/*
 * The tests register a server user under a random name, start the main activity and open help from
 * drawer item 6. They type a message, press send and wait for the list to grow. The list is read
 * from the contacts adapter as each Contact's text. One test replaces the app data between two
 * sends and expects the full history back. The other hands the send click to replyAfterBack and
 * checks the list on the next visit.
 */
package pt.taltero.medikids;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

import pt.mitebex.febreidor.R;
import pt.taltero.medikids.fragments.HelpFragment;
import pt.taltero.medikids.models.Contact;

/** A help message sent from the drawer's "Ajuda" comes back in the list with the server's other messages. */
public class HelpTest extends ServerJobTest {

    @Test
    public void sentMessageShowsInTheListWithTheServersReplies() throws Exception {
        // A new UUID in the name gives each run a user with no earlier messages on the server.
        register("help-" + UUID.randomUUID());
        MainActivity main = startMain();
        send(main, "A febre não baixa");
        // The list starts with the server's greeting, followed by the user's message.
        assertEquals(List.of("Olá, como podemos ajudar?", "A febre não baixa"), messages(main));

        // The app data lost (same app user, a new install): the list starts empty, and the server sends the first message back with the second.
        switchPhone("old", "new");
        main = startMain();
        send(main, "Já baixou, obrigado");
        assertEquals(List.of("Olá, como podemos ajudar?", "A febre não baixa", "Já baixou, obrigado"), messages(main));
        // After sending, the message field is empty.
        assertEquals("", ((EditText) main.findViewById(R.id.et_message)).getText().toString());
    }

    @Test
    public void replyHandledAfterTheUserLeftIsListedOnTheNextVisit() {
        register("help-" + UUID.randomUUID());
        MainActivity main = startMain();
        drawer(main, 6);
        // Only the fragment is needed here: the send click is passed to replyAfterBack rather than
        // made by send.
        HelpFragment help = onTop(main, HelpFragment.class);
        ((EditText) help.getView().findViewById(R.id.et_message)).setText("Obrigado");
        replyAfterBack(main, help.getView().findViewById(R.id.btn_send)::performClick);
        drawer(main, 6);
        onTop(main, HelpFragment.class);
        assertEquals(List.of("Olá, como podemos ajudar?", "Obrigado"), messages(main));
    }

    private static void send(MainActivity main, String text) {
        drawer(main, 6);
        HelpFragment help = onTop(main, HelpFragment.class);
        // The count is taken before sending, so the wait ends only when new messages arrive.
        int before = messages(main).size();
        ((EditText) help.getView().findViewById(R.id.et_message)).setText(text);
        help.getView().findViewById(R.id.btn_send).performClick();
        waitFor("the server's messages", () -> messages(main).size() > before);
    }

    private static List<String> messages(MainActivity main) {
        ListAdapter list = ((ListView) main.findViewById(R.id.lv_contacts)).getAdapter();
        List<String> texts = new ArrayList<>();
        // Each adapter item is a Contact, and only its text is compared.
        for (int i = 0; i < list.getCount(); i++) texts.add(((Contact) list.getItem(i)).getMsg());
        return texts;
    }
}
