/*
 * Drives LoginActivity and SignupActivity under Robolectric against the mock server, waitFor and
 * field inherited from ServerTest. Each test fills fields, taps buttons and checks field errors,
 * snackbars, started intents, saved preferences and the requests the server recorded. signIn
 * builds a fresh login screen and may queue one reply, and mainStarted waits for and checks the
 * MainActivity intent. Replies are served in queue order, so each enqueue must come before the tap
 * that sends its request.
 */
package tj.agroinform.technokarta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tj.agroinform.db.DBHelper;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ServerTest {
    /**
     * A code 2 reply leads to MainActivity, and its keys come back as intent extras of the same
     * names, checked below.
     */
    private static final String PROFILE = "{\"code\":2,\"place_id\":\"1\",\"id\":\"5\",\"name\":\"Ali\",\"tel\":\"555\","
            + "\"oblast_id\":\"1\",\"city\":\"Osh\",\"address\":\"Lenina 1\",\"rayon_id\":\"1\"}";
    /**
     * True only when the snackbar's text view exists and shows exactly text; used inside waitFor,
     * since the reply arrives later.
     */
    private static boolean snack(Activity a, String text) {
        TextView t = a.findViewById(R.id.snackbar_text);
        return t != null && text.equals(t.getText().toString());
    }

    private static EditText edit(Activity a, int id, String text) {
        EditText e = a.findViewById(id);
        e.setText(text);
        return e;
    }

    /**
     * A new LoginActivity on each call, so state carries over only through preferences and
     * storage; a null body queues nothing, for the offline case.
     */
    private LoginActivity signIn(boolean remember, String body) throws Exception {
        LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
        edit(a, R.id.edt_login, "farmer");
        edit(a, R.id.edt_password, "secret");
        ((CheckBox) a.findViewById(R.id.chk_remember)).setChecked(remember);
        if (body != null) server.enqueue(new MockResponse().setBody(body));
        a.findViewById(R.id.btn_signin).performClick();
        return a;
    }

    /**
     * peekNextStartedActivity in the wait leaves the intent in place; getNextStartedActivity then
     * removes it, so each start can be read once.
     */
    private static Intent mainStarted(LoginActivity a) throws Exception {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test // field errors, server message, online sign-in with extras, then offline sign-in without a request
    public void signsInOnlineThenOffline() throws Exception {
        LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
        // An empty login gets its error first; once login is filled, the empty password gets its
        // own.
        a.findViewById(R.id.btn_signin).performClick();
        assertEquals(a.getString(R.string.app_error1), ((EditText) a.findViewById(R.id.edt_login)).getError().toString());
        edit(a, R.id.edt_login, "farmer");
        a.findViewById(R.id.btn_signin).performClick();
        assertEquals(a.getString(R.string.app_error2), ((EditText) a.findViewById(R.id.edt_password)).getError().toString());
        // Failed validation sends no request.
        assertEquals(0, server.getRequestCount());

        a = signIn(false, "{\"code\":0,\"message\":\"Wrong password\"}");
        final LoginActivity denied = a;
        // The server's message is shown as given, and no next screen starts.
        waitFor(() -> snack(denied, "Wrong password"));
        assertNull(shadowOf(a).getNextStartedActivity());

        a = signIn(false, PROFILE);
        Intent i = mainStarted(a);
        assertTrue(a.isFinishing());
        // With remember off, the password must not be kept in the activity's private preferences.
        assertFalse(a.getPreferences(Activity.MODE_PRIVATE).getAll().containsValue("secret"));
        // Takes off the request from the denied sign-in, so the next take returns the one under
        // test.
        server.takeRequest();
        field(server.takeRequest(5, TimeUnit.SECONDS), "/api/auth", "login", "farmer", "password", "secret");
        String[][] extras = {{"login", "farmer"}, {"password", "secret"}, {"place_id", "1"}, {"id", "5"}, {"name", "Ali"},
                {"tel", "555"}, {"oblast_id", "1"}, {"city", "Osh"}, {"address", "Lenina 1"}, {"rayon_id", "1"}};
        // The extras pair the typed credentials with every PROFILE key.
        for (String[] e : extras) assertEquals(e[1], i.getStringExtra(e[0]));

        // No reply is queued, yet sign-in succeeds with id 5 and the count stays at 2, so the
        // profile from the previous online sign-in is reused without a request.
        a = signIn(false, null);
        assertEquals("5", mainStarted(a).getStringExtra("id"));
        assertEquals(2, server.getRequestCount());
    }

    @Test // with "remember" ticked the next screen comes prefilled
    public void rememberedCredentialsPrefillNextScreen() throws Exception {
        // Same as the online case with remember ticked; the next LoginActivity must show both
        // values and the box ticked.
        mainStarted(signIn(true, PROFILE));
        LoginActivity next = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("farmer", ((EditText) next.findViewById(R.id.edt_login)).getText().toString());
        assertEquals("secret", ((EditText) next.findViewById(R.id.edt_password)).getText().toString());
        assertTrue(((CheckBox) next.findViewById(R.id.chk_remember)).isChecked());
    }

    @Test // the chosen language is saved, the screen recreated, and the choice sticks
    public void languageChoiceIsSavedAndSticks() throws Exception {
        LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
        // Lets pending main-looper work from setup finish before the selection changes.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) a.findViewById(R.id.spn_lng)).setSelection(2);
        // Position 2 is the entry saved as "en"; a different static instance shows the screen was
        // recreated.
        waitFor(() -> LoginActivity.instance != a);
        // Ten steps of 100 ms let posts delayed by up to a second run.
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        LoginActivity now = LoginActivity.instance;
        assertNotSame(a, now);
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(now).getString("lang", null));
        assertEquals("en", now.current_lang);
        assertEquals(2, ((Spinner) now.findViewById(R.id.spn_lng)).getSelectedItemPosition());
        // A new screen must read the saved lang and select position 2; instance staying equal to
        // fresh shows it did not recreate itself again.
        LoginActivity fresh = Robolectric.setupActivity(LoginActivity.class);
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(fresh, LoginActivity.instance);
        assertEquals(2, ((Spinner) fresh.findViewById(R.id.spn_lng)).getSelectedItemPosition());
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(fresh).getString("lang", null));
    }

    @Test // sign-up link opens registration; goBack opens the guide pages and closes the login screen
    public void signupLinkAndBackView() {
        LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
        a.findViewById(R.id.txt_signup).performClick();
        assertEquals(SignupActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        ViewGroup form = (ViewGroup) a.findViewById(R.id.btn_signin).getParent();
        // The last child of the sign-in button's parent is the goBack view; tapping it starts
        // WebViewActivity and finishes the login screen.
        form.getChildAt(form.getChildCount() - 1).performClick();
        assertEquals(WebViewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test // lists load, region picks districts, form checks, POST /api/user, success bar closes the screen
    public void registers() throws Exception {
        // Created first so its mDbHelper can be read below; signup stores its lists in the same
        // database.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // Replies are queued in the order SignupActivity requests them, places, rayon, oblast, as
        // the path checks confirm.
        server.enqueue(new MockResponse().setBody("[{\"id\":\"1\",\"name\":\"Cotton\"},{\"id\":\"2\",\"name\":\"Wheat\"}]"));
        server.enqueue(new MockResponse().setBody("[{\"id\":\"1\",\"name\":\"Alamedin\",\"oblast_id\":\"1\"},"
                + "{\"id\":\"2\",\"name\":\"Sokuluk\",\"oblast_id\":\"1\"},{\"id\":\"3\",\"name\":\"Karasuu\",\"oblast_id\":\"2\"}]"));
        server.enqueue(new MockResponse().setBody("[{\"id\":\"1\",\"name\":\"Chui\"},{\"id\":\"2\",\"name\":\"Osh\"}]"));
        SignupActivity s = Robolectric.setupActivity(SignupActivity.class);
        Spinner place = s.findViewById(R.id.spn_place), region = s.findViewById(R.id.spn_region), district = s.findViewById(R.id.spn_district);
        // The district adapter is set once all three lists have arrived.
        waitFor(() -> district.getAdapter() != null);
        assertEquals("/api/ru/places", server.takeRequest().getPath());
        assertEquals("/api/ru/rayon", server.takeRequest().getPath());
        assertEquals("/api/ru/oblast", server.takeRequest().getPath());
        assertEquals(2, place.getAdapter().getCount());
        assertEquals("Osh", region.getAdapter().getItem(1));
        // Two of the three rayon rows have oblast_id 1, the first region, which is selected at
        // start.
        assertEquals(2, DBHelper.get_districts(login.mDbHelper.getReadableDatabase(), "1")[0].length);
        assertEquals(2, district.getAdapter().getCount());
        place.setSelection(1);
        region.setSelection(1);
        // Region position 1 is oblast id 2, which has a single district.
        waitFor(() -> district.getAdapter().getCount() == 1 && "Karasuu".equals(district.getAdapter().getItem(0)));

        s.findViewById(R.id.btn_signup).performClick();
        // Only the empty familiya field is checked here.
        assertEquals(s.getString(R.string.app_signup10), ((EditText) s.findViewById(R.id.edt_familiya)).getError().toString());
        edit(s, R.id.edt_familiya, "Surname");
        edit(s, R.id.edt_imya, "Name");
        edit(s, R.id.edt_login, "farmer");
        edit(s, R.id.edt_password, "secret");
        EditText confirm = edit(s, R.id.edt_password_confirm, "secreT");
        edit(s, R.id.edt_telefon, "555");
        edit(s, R.id.edt_gorod, "Osh");
        edit(s, R.id.edt_address, "Lenina 1");
        s.findViewById(R.id.btn_signup).performClick();
        // Passwords that differ only in case are rejected, and no request is sent: the count stays
        // at the three list loads.
        assertEquals(s.getString(R.string.app_signup15), confirm.getError().toString());
        assertEquals(3, server.getRequestCount());

        confirm.setText("secret");
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"message\":\"Login taken\"}"));
        s.findViewById(R.id.btn_signup).performClick();
        waitFor(() -> snack(s, "Login taken"));
        RecordedRequest req = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST /api/user HTTP/1.1", req.getRequestLine());
        // fio joins surname and name with a space; position 1 on each spinner maps to place_id 2
        // and oblast_id 2, and district id 3 is the one with oblast_id 2.
        field(req, "/api/user", "fio", "Surname Name", "login", "farmer", "password", "secret", "password_confirmation", "secret",
                "place_id", "2", "tel", "555", "oblast_id", "2", "rayon_id", "3", "city", "Osh", "address", "Lenina 1");

        server.enqueue(new MockResponse().setBody("{\"code\":2}"));
        s.findViewById(R.id.btn_signup).performClick();
        // A code 2 reply shows the success snackbar, and its action finishes the screen.
        waitFor(() -> snack(s, s.getString(R.string.app_signup16)));
        s.findViewById(R.id.snackbar_action).performClick();
        assertTrue(s.isFinishing());
    }
}
