/*
 * Drives the main screen, settings, sync and profile flows against the mock server. Each test
 * seeds the database through a freshly built LoginActivity, starts MainActivity with the extras of
 * a signed-in user, queues JSON answers in the exact order the app will request them, then checks
 * request paths and form fields, stored rows, dialogs and the resulting session values. Static
 * lookups go through MainActivity.instance and LoginActivity.instance, so each helper that reads
 * them needs a MainActivity already created by controller or main.
 */
package tj.agroinform.technokarta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tj.agroinform.db.DBHelper;
import tj.agroinform.fragment.EventFragment;
import tj.agroinform.fragment.SettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ServerTest {
    /**
     * An already stored event with id 5, spent time '3' and a close date; with it in the table,
     * starting the main screen sends no request, so request counts in the tests that use it start
     * at zero.
     */
    private static final String EVENT = "insert into events(_id, event, status, status_server, time_spent, date_closed) values (5, 'Sow', 0, 0, '3', '2024-05-01')";

    /**
     * LoginActivity is built first only for its mDbHelper, so the given SQL lands in the same
     * database MainActivity will read; the intent then carries the extras of a signed-in user, and
     * idle() lets the work posted during setup run before the controller is returned.
     */
    private ActivityController<MainActivity> controller(String... sql) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        for (String s : sql) login.mDbHelper.getWritableDatabase().execSQL(s);
        Intent i = new Intent(login, MainActivity.class).putExtra("login", "farmer").putExtra("password", "secret")
                .putExtra("place_id", "1").putExtra("id", "7").putExtra("name", "Asanov").putExtra("tel", "555")
                .putExtra("oblast_id", "2").putExtra("city", "Osh").putExtra("address", "Street 1").putExtra("rayon_id", "3");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        idle();
        return c;
    }

    private MainActivity main(String... sql) {
        return controller(sql).get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads through MainActivity.instance, so it only works after main or controller has created
     * the activity.
     */
    private static long count(String sql) {
        return DatabaseUtils.longForQuery(MainActivity.instance.mDbHelper.getReadableDatabase(), sql, null);
    }

    /**
     * Returns an empty string when no alert exists, so comparing it with a resource string fails
     * the assertion instead of throwing.
     */
    private static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Single quotes become double quotes so JSON can be written inline; a body therefore cannot
     * carry a literal apostrophe.
     */
    private void ok(String body) {
        server.enqueue(new MockResponse().setBody(body.replace('\'', '"')));
    }

    // Events, incomes, expenses stored, then the lists chain in order, then the map tab.
    @Test
    public void firstEntryLoadsEventsThenListsThenOpensMap() throws Exception {
        // First of eight queued answers, served in request order: the event load, then the seven
        // lists checked below. Server status '0' and '1' are expected back as local status 1 and
        // 0.
        ok("{'events':[{'id':'1','name':'Sow','stage':'A','substage':'B','s_date':'1503','e_date':'1504','status':'0','spent_time':'0','date':''},"
                + "{'id':'2','name':'Pick','stage':'B','substage':'C','s_date':'2012','e_date':'3012','status':'1','spent_time':'4','date':'2024-12-25'}],"
                + "'income':[{'date':'2024-05-01','type_income_id':'1','pcs':'3','price':'100','currency_id':'1'}],"
                + "'expense':[{'date':'2024-05-02','type_exp_id':'2','pcs':'2','price':'50','currency_id':'1','event_place_id':'1'}]}");
        ok("[{'id':'1','name':'Cotton'},{'id':'2','name':'Wheat'}]");
        ok("[{'id':'2','name':'USD','cost':'87.5','sort':'2'}]");
        ok("[{'id':'1','name':'Sale'}]");
        ok("[{'id':'1','name':'Seed'},{'id':'2','name':'Fert'}]");
        ok("[{'id':'1','name':'Chui'},{'id':'2','name':'Osh'}]");
        ok("[{'id':'1','name':'Ivanov','oblast_id':'2','city':'Osh','tel':'+996555'}]");
        ok("[{'id':'3','name':'Karasuu','oblast_id':'2'}]");
        MainActivity m = main();
        // Eight requests alone are not enough: first_signin must be cleared and the event screen
        // shown, which marks the end of the whole chain.
        waitFor(() -> server.getRequestCount() == 8 && !m.first_signin
                && m.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof EventFragment);
        // The event load is a multipart POST carrying the login, password and place id from the
        // intent extras.
        field(server.takeRequest(), "/api/ru/event", "login", "farmer", "password", "secret", "place_id", "1");
        for (String p : new String[]{"/api/ru/places", "/api/ru/currency", "/api/ru/type_income", "/api/ru/type_expense", "/api/ru/oblast", "/api/advisers", "/api/ru/rayon"}) {
            RecordedRequest r = server.takeRequest();
            assertEquals("GET", r.getMethod());
            assertEquals(p, r.getPath());
        }
        assertEquals(1, count("select count(*) from events where _id=1 and status=1 and status_server=0"));
        assertEquals(1, count("select count(*) from events where _id=2 and status=0 and status_server=1 and time_spent='4'"));
        // Income is stored as operation type 2 and expense as type 1; the expense's summa is pcs
        // times price, 2 * 50 = 100, and its event_id comes from event_place_id 1.
        assertEquals(1, count("select count(*) from operations where type=2 and statya_id=1 and quantity=3 and price=100"));
        assertEquals(1, count("select count(*) from operations where type=1 and statya_id=2 and summa=100 and event_id=1"));
        assertEquals(1, count("select count(*) from list_valuta where _id=2 and cost=87.5 and sort=2"));
        // Each entry is "table expected-count", and comparing whole strings makes a failure name
        // the table, e.g. "list_doxod 1" against "list_doxod 0".
        for (String t : new String[]{"list_mestnost 2", "list_doxod 1", "list_rasxod 2", "regions 2"})
            assertEquals(t, t.split(" ")[0] + " " + count("select count(*) from " + t.split(" ")[0]));
        assertEquals(1, count("select count(*) from advisers where oblast_id=2 and city='Osh' and tel='+996555'"));
        assertEquals(1, count("select count(*) from districts where _id=3 and oblast_id=2"));
        assertEquals(R.id.mnu_karta, m.bottomNavigation.getSelectedItemId());
        assertEquals(str(R.string.app_settings3), alert());
    }

    // Events that arrive while the app is in the background still open settings, which loads the lists.
    @Test
    public void eventsLoadedInBackgroundOpenSettings() throws Exception {
        // The event answer is held back 300 ms so it arrives while the activity is stopped; the
        // 500 answers the list request that settings sends later.
        server.enqueue(new MockResponse().setBody("{\"events\":[],\"income\":[],\"expense\":[]}").setHeadersDelay(300, TimeUnit.MILLISECONDS));
        server.enqueue(new MockResponse().setResponseCode(500));
        ActivityController<MainActivity> c = controller();
        c.pause().stop();
        // While stopped, the arrived events only set first_signin; the fragment change waits for
        // the activity to come back.
        waitFor(() -> c.get().first_signin);
        idle();
        c.start().resume();
        // The second request is the first list that the settings screen asks for once the activity
        // resumes.
        waitFor(() -> server.getRequestCount() == 2);
        assertTrue(c.get().getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof SettingsFragment);
    }

    // A failed event load closes the main screen with its message.
    @Test
    public void failedEventLoadClosesMainScreen() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        MainActivity m = main();
        waitFor(() -> m.isFinishing() && str(R.string.app_main1).equals(ShadowToast.getTextOfLatestToast()));
    }

    // "update lists" stops at a failed or unstorable list and dismisses its dialog; "profile" opens the profile.
    @Test
    public void updateListsStopsOnFailureAndProfileOpens() throws Exception {
        MainActivity m = main(EVENT);
        shadowOf(m).clickMenuItem(R.id.mnu_settings);
        idle();
        // A 500 on the first list, places, must end the chain after that one request and dismiss
        // the non-cancelable progress dialog.
        server.enqueue(new MockResponse().setResponseCode(500));
        m.findViewById(R.id.btn_update_lists).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof ProgressDialog && d.isShowing());
        assertFalse(shadowOf(d).isCancelable());
        waitFor(() -> server.getRequestCount() == 1 && !d.isShowing());
        // Places succeeds with one row, but the currency item lacks cost and sort, so the chain
        // stops after the second of these requests.
        ok("[{'id':'1','name':'Cotton'}]");
        ok("[{'id':'2','name':'USD'}]");
        m.findViewById(R.id.btn_update_lists).performClick();
        Dialog d2 = ShadowDialog.getLatestDialog();
        waitFor(() -> server.getRequestCount() == 3 && !d2.isShowing());
        // A short pause and a recount prove no further list was requested after the dialog closed.
        Thread.sleep(200);
        assertEquals(3, server.getRequestCount());
        for (String p : new String[]{"/api/ru/places", "/api/ru/places", "/api/ru/currency"}) assertEquals(p, server.takeRequest().getPath());
        assertEquals(1, count("select count(*) from list_mestnost"));
        m.findViewById(R.id.btn_profile_update).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }

    // A list or upload answered after the screen was rotated away is stored, but neither goes on nor crashes.
    @Test
    public void updateListsAnsweredAfterRotationStops() throws Exception {
        // Exceptions thrown on background threads are collected instead of ending the run; the
        // previous handler is put back in finally.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            ActivityController<MainActivity> c = controller(EVENT);
            // Round one answers places with a valid list, round two with a 500; both are delayed
            // 300 ms so they arrive after recreate.
            for (MockResponse r : new MockResponse[]{new MockResponse().setBody("[{\"id\":\"1\",\"name\":\"Cotton\"}]"),
                    new MockResponse().setResponseCode(500)}) {
                shadowOf(c.get()).clickMenuItem(R.id.mnu_settings);
                idle();
                server.enqueue(r.setHeadersDelay(300, TimeUnit.MILLISECONDS));
                c.get().findViewById(R.id.btn_update_lists).performClick();
                Dialog d = ShadowDialog.getLatestDialog();
                // Recreating the activity must dismiss the dialog at once, before the delayed
                // answer comes back.
                c.recreate();
                assertFalse(d.isShowing());
                // 600 ms outlasts the 300 ms delay, and idle() then runs whatever the late answer
                // posted to the main thread.
                Thread.sleep(600);
                idle();
            }
            shadowOf(c.get()).clickMenuItem(R.id.mnu_settings);
            idle();
            // No operations are stored here, so event 5 is the only pending record and sync makes
            // one request, answered after the recreate.
            server.enqueue(new MockResponse().setBody("{\"code\":2}").setHeadersDelay(300, TimeUnit.MILLISECONDS));
            c.get().findViewById(R.id.btn_sync_data).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            c.recreate();
            Thread.sleep(600);
            idle();
            // Three requests: one list per round and the single upload; nothing went on after
            // either late answer.
            assertEquals(3, server.getRequestCount());
            assertEquals(1, count("select count(*) from list_mestnost"));
            assertEquals(1, count("select count(*) from events where _id=5 and status_server=1"));
            assertEquals(new ArrayList<Throwable>(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    // Sync sends expense, income, closed event in turn and marks them; code 0 stops and keeps the row pending;
    // records that came with the event load are not sent again.
    @Test
    public void syncSendsPendingRecordsAndMarksThem() throws Exception {
        // Stores one income and one expense through the same path as the event load; these must
        // not be uploaded by sync.
        DBHelper.insert_events(Robolectric.buildActivity(LoginActivity.class).setup().get().mDbHelper.getWritableDatabase(),
                "{'events':[],'income':[{'date':'2024-05-01','type_income_id':'1','pcs':'3','price':'100','currency_id':'1'}],"
                + "'expense':[{'date':'2024-05-02','type_exp_id':'2','pcs':'2','price':'50','currency_id':'1','event_place_id':'1'}]}".replace('\'', '"'));
        // Adds two local operations: an expense with item 7, 2 x 50, tied to event 5, and an
        // income with item 3, 4 x 10 in currency 2 with event 0.
        MainActivity m = main(EVENT, "insert into operations(type, statya_id, quantity, price, currency_id, event_id, date_operation)"
                + " values (1, 7, 2, 50, 1, 5, '2024-05-02'), (2, 3, 4, 10, 2, 0, '2024-05-03')");
        shadowOf(m).clickMenuItem(R.id.mnu_settings);
        idle();
        // Code 0 answers the first upload, which must be the local expense, and sync stops there.
        ok("{'code':0}");
        m.findViewById(R.id.btn_sync_data).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> str(R.string.app_settings8).equals(alert()));
        assertEquals(1, server.getRequestCount());
        // After the refused upload the row count is unchanged and two rows still have status 1.
        assertEquals(2, count("select count(*) from operations where status=1"));
        assertEquals(4, count("select count(*) from operations"));
        field(server.takeRequest(), "/api/expense/add", "login", "farmer", "type_expense", "7");
        // One code 2 answer each for the expense, the income and the closed event.
        ok("{'code':2}");
        ok("{'code':2}");
        ok("{'code':2}");
        m.findViewById(R.id.btn_sync_data).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> str(R.string.app_settings9).equals(alert()));
        // summ is derived as pcs times price: 2 * 50 = 100 here, 4 * 10 = 40 for the income.
        field(server.takeRequest(), "/api/expense/add", "login", "farmer", "password", "secret", "type_expense", "7",
                "pcs", "2", "price", "50", "summ", "100", "currency_id", "1", "date", "2024-05-02", "event_id", "5");
        field(server.takeRequest(), "/api/income/add", "login", "farmer", "password", "secret", "type_income", "3",
                "pcs", "4", "price", "10", "summ", "40", "currency_id", "2", "date", "2024-05-03");
        // The event upload takes spent_time and date from the row's time_spent and date_closed and
        // sends status 1.
        field(server.takeRequest(), "/api/event-info", "login", "farmer", "password", "secret", "event_id", "5",
                "spent_time", "3", "date", "2024-05-01", "status", "1");
        assertEquals(4, server.getRequestCount());
        assertEquals(0, count("select count(*) from operations where status<>0"));
        assertEquals(1, count("select count(*) from events where _id=5 and status_server=1"));
    }

    // Profile prefilled from the session and DB, checked, posted; another region lists its own districts;
    // code 0 shows the message, code 2 saves and closes.
    @Test
    public void profileUpdate() throws Exception {
        // With the session's oblast 2 and rayon 3, the profile should preselect Osh and Karasuu
        // from these rows.
        main(EVENT, "insert into regions values (1, 'Chui'), (2, 'Osh')",
                "insert into districts values (1, 'Alamedin', 1), (2, 'Sokuluk', 1), (3, 'Karasuu', 2), (4, 'Nookat', 2)");
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        idle();
        EditText login = p.findViewById(R.id.edt_login), fio = p.findViewById(R.id.edt_familiya), tel = p.findViewById(R.id.edt_telefon),
                city = p.findViewById(R.id.edt_gorod), pass = p.findViewById(R.id.edt_password),
                pnew = p.findViewById(R.id.edt_password_new), pconf = p.findViewById(R.id.edt_password_confirm);
        assertEquals("farmer", login.getText().toString());
        assertEquals("Asanov", fio.getText().toString());
        assertEquals("555", tel.getText().toString());
        assertEquals("Osh", city.getText().toString());
        assertEquals("Street 1", ((EditText) p.findViewById(R.id.edt_address)).getText().toString());
        assertEquals("Osh", ((Spinner) p.findViewById(R.id.spn_region)).getSelectedItem());
        Spinner district = p.findViewById(R.id.spn_district);
        assertEquals("Karasuu", district.getSelectedItem());
        // A phone of one space is treated as empty; the empty current password is flagged in the
        // same click.
        tel.setText(" ");
        p.findViewById(R.id.btn_signup).performClick();
        assertNotNull(tel.getError());
        assertNotNull(pass.getError());
        tel.setText("777");
        pass.setText("secret");
        pnew.setText("new1");
        pconf.setText("new2");
        p.findViewById(R.id.btn_signup).performClick();
        assertEquals(str(R.string.app_signup15), pnew.getError().toString());
        // The pause lets any stray upload start, so a zero count proves mismatched new passwords
        // block the post.
        Thread.sleep(100);
        assertEquals(0, server.getRequestCount());
        pconf.setText("new1");
        city.setText("Bishkek");
        Spinner region = p.findViewById(R.id.spn_region);
        // Position 0 is Chui, and its district list must be reloaded to Chui's two rows only.
        region.setSelection(0);
        idle();
        assertEquals(2, district.getAdapter().getCount());
        assertEquals("Alamedin", district.getAdapter().getItem(0));
        assertEquals("Sokuluk", district.getAdapter().getItem(1));
        // Code 0 shows the server message in a snackbar, keeps the screen open and leaves the
        // session phone at its old value.
        ok("{'code':0,'message':'Wrong password'}");
        p.findViewById(R.id.btn_signup).performClick();
        waitFor(() -> p.findViewById(R.id.snackbar_text) != null);
        assertEquals("Wrong password", ((TextView) p.findViewById(R.id.snackbar_text)).getText().toString());
        assertFalse(p.isFinishing());
        assertEquals("555", MainActivity.instance.user_tel);
        // rayon_id is expected as position + 1, which matches the ids 1 and 2 of Chui's districts;
        // oblast_id 1 is the chosen Chui.
        field(server.takeRequest(), "/api/user/7", "fio", "Asanov", "login", "farmer", "password", "secret", "new_password", "new1",
                "new_password_confirmation", "new1", "place_id", "1", "tel", "777", "oblast_id", "1", "city", "Bishkek",
                "address", "Street 1", "rayon_id", String.valueOf(district.getSelectedItemPosition() + 1));
        region.setSelection(1);
        idle();
        // Osh at position 1 lists Karasuu and Nookat, so position 1 picks Nookat, id 4, checked
        // below.
        district.setSelection(1);
        idle();
        ok("{'code':2}");
        p.findViewById(R.id.btn_signup).performClick();
        // Code 2 closes the screen with its alert and writes the new values both to the
        // MainActivity session and to LoginActivity's keys.
        waitFor(() -> p.isFinishing() && str(R.string.app_profile5).equals(alert()));
        assertEquals("777", MainActivity.instance.user_tel);
        assertEquals("Bishkek", MainActivity.instance.user_gorod);
        assertEquals("2", MainActivity.instance.user_region_id);
        assertEquals("4", MainActivity.instance.user_district_id);
        assertEquals("777", LoginActivity.instance.keys.getString("tel", ""));
        assertEquals("Bishkek", LoginActivity.instance.keys.getString("city", ""));
        assertEquals("4", LoginActivity.instance.keys.getString("rayon_id", ""));
    }
}
