/*
 * Seeds a Robolectric database with events, an income, expenses and lists, opens MainActivity with
 * a LoginActivity set up first, and checks each tab, the menu items, back handling and the
 * notification service against that data. store writes the fixture through the same DBHelper calls
 * the app uses. start calls store after LoginActivity setup and before MainActivity, so the tabs
 * read the seeded rows. tab taps a menu view and returns the fragment in main_container, and last
 * reads the newest operation of a type together with how many rows of that type exist.
 */
package tj.agroinform.technokarta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import tj.agroinform.db.DBHelper;
import tj.agroinform.fragment.AdviserFragment;
import tj.agroinform.fragment.DoxodyFragment;
import tj.agroinform.fragment.EventFragment;
import tj.agroinform.fragment.RasxodyFragment;
import tj.agroinform.fragment.ReportsFragment;
import tj.agroinform.fragment.SettingsFragment;
import tj.agroinform.notifservice.NotificationService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    /**
     * The first five characters are the year and its dash, which the startsWith checks compare.
     */
    private final String year = now.substring(0, 5);

    /**
     * Single-quoted JSON that q turns into double quotes; name, stage and substage are E, St and
     * Sub plus the id, and e_date is fixed.
     */
    private String ev(String id, String sDate, String status, String spent, String date) {
        return "{'id':'" + id + "','name':'E" + id + "','stage':'St" + id + "','substage':'Sub" + id + "','s_date':'" + sDate
                + "','e_date':'3112','status':'" + status + "','spent_time':'" + spent + "','date':'" + date + "'}";
    }

    private static String q(String json) {
        return json.replace('\'', '"');
    }

    private SQLiteDatabase store() {
        SQLiteDatabase db = new DBHelper(app).getWritableDatabase();
        // Formatted with date and pcs; both expenses cost 50 and point at event_place_id 1.
        String exp = "{'date':'%s','type_exp_id':'1','pcs':'%s','price':'50','currency_id':'1','event_place_id':'1'}";
        // Three events whose s_date values are 0101, 1503 and 3112; the income of 3 at 100 and the
        // expense of 2 are dated now, the expense of 9 is in a past year.
        assertTrue(DBHelper.insert_events(db, q("{'events':[" + ev("1", "0101", "0", "0", "") + "," + ev("2", "1503", "1", "5", "2024-05-01")
                + "," + ev("3", "3112", "0", "0", "") + "],'income':[{'date':'" + now + "','type_income_id':'1','pcs':'3','price':'100',"
                + "'currency_id':'1'}],'expense':[" + String.format(exp, now, "2") + "," + String.format(exp, "2001-05-05 10:00:00", "9")
                + "]}")));
        // Names B then A with ids 1 then 2; the tabs pick position 0 and get id 2.
        DBHelper.insert_list(db, "list_doxod", q("[{'id':'1','name':'B'},{'id':'2','name':'A'}]"));
        DBHelper.insert_list(db, "list_rasxod", q("[{'id':'1','name':'B'},{'id':'2','name':'A'}]"));
        // Currency id 2 sits at position 1.
        DBHelper.insert_list(db, "list_valuta", q("[{'id':'1','name':'som','cost':'1','sort':'1'},{'id':'2','name':'USD','cost':'87','sort':'2'}]"));
        DBHelper.insert_list(db, "regions", q("[{'id':'1','name':'Chuy'},{'id':'2','name':'Osh region'}]"));
        // oblast_id 2 joins to the region named Osh region on the advisers tab.
        DBHelper.insert_list(db, "advisers", q("[{'id':'1','name':'Asanov','oblast_id':'2','city':'Osh','tel':'+996555000002'}]"));
        return db;
    }

    private MainActivity start() {
        // Keeps LoginActivity.instance set, unlike the restore test, which clears it.
        Robolectric.buildActivity(LoginActivity.class).setup();
        store();
        Intent intent = new Intent(app, MainActivity.class).putExtra("login", "u1").putExtra("password", "p1").putExtra("place_id", "1");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return a;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment tab(MainActivity a, int id) {
        // Id 0 reads the current fragment without tapping anything.
        if (id != 0) a.findViewById(id).performClick();
        idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private Cursor last(MainActivity a, String type) {
        // The last column counts all rows of the type, so one query gives the newest row and the
        // total; type is bound once per placeholder.
        Cursor c = a.mDbHelper.getWritableDatabase().rawQuery("select statya_id, quantity, price, currency_id, event_id, "
                + "date_operation, summa, (select count(*) from operations where type=?) from operations where type=? order by _id desc limit 1",
                new String[] {type, type});
        assertTrue(c.moveToFirst());
        return c;
    }

    @Test
    public void tabsToolbarUpAndBack() {
        MainActivity a = start();
        // The events tab is shown at start.
        assertTrue(tab(a, 0) instanceof EventFragment);
        assertTrue(tab(a, R.id.mnu_doxody) instanceof DoxodyFragment);
        assertTrue(tab(a, R.id.mnu_rasxody) instanceof RasxodyFragment);
        assertTrue(tab(a, R.id.mnu_report) instanceof ReportsFragment);
        assertTrue(tab(a, R.id.mnu_advisers) instanceof AdviserFragment);
        assertTrue(tab(a, R.id.mnu_karta) instanceof EventFragment);

        shadowOf(a).clickMenuItem(R.id.mnu_settings);
        assertTrue(tab(a, 0) instanceof SettingsFragment);
        // Up from settings returns to the events tab.
        assertTrue(a.onSupportNavigateUp());
        assertTrue(tab(a, 0) instanceof EventFragment);

        shadowOf(a).clickMenuItem(R.id.mnu_balance);
        idle();
        // Balance 300 income minus 100 of this year's expense gives 200, the same figure as the
        // report.
        assertEquals(Html.fromHtml(a.getString(R.string.app_main2, String.format("%.2f", 200f))).toString(),
                ((TextView) a.findViewById(R.id.snackbar_text)).getText().toString());
        shadowOf(a).clickMenuItem(R.id.mnu_about);
        assertEquals(WebViewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // The first back shows a toast and stays open; a second back finishes.
        a.onBackPressed();
        assertEquals(a.getString(R.string.app_main4), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test // the main screen restored with no login screen behind it, as after process death
    public void restoredWithoutLoginScreenStartsNotifications() {
        store();
        // No login screen is left behind MainActivity; it must then start NotificationService
        // itself.
        LoginActivity.instance = null;
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        assertEquals(NotificationService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void mapTabShowsAndClosesEvents() {
        MainActivity a = start();
        ListView list = a.findViewById(R.id.lst_events);
        // All three seeded events are listed.
        assertEquals(3, list.getAdapter().getCount());

        // Position 1 is E2, which is not open, so its message ends with the close-time line and it
        // has no buttons.
        list.performItemClick(null, 1, 1);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("E2", shadowOf(dialog).getTitle().toString());
        assertEquals(a.getString(R.string.app_event1, "St2", "Sub2", "0", a.getString(R.string.app_event7), "5")
                + "\n" + a.getString(R.string.app_event9, "2024-05-01"), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();

        // Each case holds: list position, event id, expected expense sum, spent time typed, status
        // chosen; E1 has 100 from the seeded expense and E3 has none.
        String[][] cases = {{"0", "1", "100", "3", "0"}, {"2", "3", "0", "1", "2"}};
        for (String[] c : cases) {
            list.performItemClick(null, Integer.parseInt(c[0]), 0);
            idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("E" + c[1], shadowOf(dialog).getTitle().toString());
            assertEquals(a.getString(R.string.app_event1, "St" + c[1], "Sub" + c[1], c[2], a.getString(R.string.app_event6), "0"),
                    shadowOf(dialog).getMessage().toString());
            ((EditText) shadowOf(dialog).getView()).setText(c[3]);
            // Positive stores status 0 and negative stores 2.
            dialog.getButton("0".equals(c[4]) ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
            assertEquals(a.getString(R.string.app_event5), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            String[] data = DBHelper.get_event_data(a.mDbHelper.getWritableDatabase(), c[1]);
            assertEquals(c[4], data[1]);
            assertEquals(c[3], data[2]);
            // Closing stamps data[6] with the current time.
            assertTrue(data[6], data[6].startsWith(year));
        }
    }

    @Test
    public void incomesTabSavesIncome() {
        MainActivity a = start();
        tab(a, R.id.mnu_doxody);
        EditText quantity = a.findViewById(R.id.edt_quantity);
        EditText price = a.findViewById(R.id.edt_price);
        View save = a.findViewById(R.id.btn_save);
        price.setText("7.5");
        save.performClick();
        assertEquals(a.getString(R.string.app_doxody1), quantity.getError().toString());
        quantity.setText("3");
        // Clearing price after filling quantity shows the price error; the type 2 count stays at
        // 1, the seeded income alone.
        price.setText("");
        save.performClick();
        assertEquals(a.getString(R.string.app_doxody2), price.getError().toString());
        assertEquals(1, last(a, "2").getInt(7));

        price.setText("7.5");
        ((Spinner) a.findViewById(R.id.spn_doxod)).setSelection(0);
        ((Spinner) a.findViewById(R.id.spn_valuta)).setSelection(1);
        // Item position 0 gives id 2 and currency position 1 gives id 2; quantity 3 and price 7.5
        // are stored with event_id 0.
        save.performClick();
        Cursor c = last(a, "2");
        assertEquals(2, c.getInt(7));
        assertEquals(2, c.getInt(0));
        assertEquals(3.0, c.getDouble(1), 0);
        assertEquals(7.5, c.getDouble(2), 0);
        assertEquals(2, c.getInt(3));
        assertEquals(0, c.getInt(4));
        assertTrue(c.getString(5).startsWith(year));
    }

    @Test
    public void expensesTabSavesExpenseOfChosenEvent() {
        MainActivity a = start();
        tab(a, R.id.mnu_rasxody);
        EditText quantity = a.findViewById(R.id.edt_quantity);
        EditText price = a.findViewById(R.id.edt_price);
        View save = a.findViewById(R.id.btn_save);
        save.performClick();
        assertEquals(a.getString(R.string.app_doxody1), quantity.getError().toString());
        assertEquals(a.getString(R.string.app_doxody2), price.getError().toString());
        // Two type 1 rows come from the seed, and failed validation adds none.
        assertEquals(2, last(a, "1").getInt(7));

        ((Spinner) a.findViewById(R.id.spn_event)).setSelection(1);
        ((Spinner) a.findViewById(R.id.spn_rasxod)).setSelection(0);
        // Event position 1 gives event id 2 and item position 0 gives id 2.
        quantity.setText("2.5");
        price.setText("4");
        save.performClick();
        Cursor c = last(a, "1");
        assertEquals(3, c.getInt(7));
        assertEquals(2, c.getInt(0));
        assertEquals(2, c.getInt(4));
        // summa 2.5 × 4 = 10.
        assertEquals(10.0, c.getDouble(6), 0);
        assertTrue(c.getString(5).startsWith(year));
        // E2 had no expense before, so its total is now exactly this 10.
        assertEquals(10, Double.parseDouble(DBHelper.get_event_data(a.mDbHelper.getWritableDatabase(), "2")[0]), 0);
    }

    @Test
    public void reportTabShowsEventsAndBalance() {
        MainActivity a = start();
        tab(a, R.id.mnu_report);
        String open = a.getString(R.string.app_event6);
        // E1 shows 100 from the seeded expense and E2 and E3 show 0, with the same status words as
        // the map tab.
        assertEquals(a.getString(R.string.app_report1, "E1", "100", open) + "\n"
                + a.getString(R.string.app_report1, "E2", "0", a.getString(R.string.app_event7)) + "\n"
                + a.getString(R.string.app_report1, "E3", "0", open) + "\n"
                + a.getString(R.string.app_report2, String.format("%.2f", 200f)),
                ((TextView) a.findViewById(R.id.txt_report)).getText().toString());
    }

    @Test
    public void advisersTabListsAndDials() {
        MainActivity a = start();
        tab(a, R.id.mnu_advisers);
        RecyclerView rv = a.findViewById(R.id.rcv_advisers);
        // The RecyclerView creates its rows only after measure and layout, so a fixed size is
        // forced before child 0 is read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
        View row = rv.getChildAt(0);
        assertEquals("Osh region", ((TextView) row.findViewById(R.id.txt_adviser_region)).getText().toString());
        assertEquals("Osh", ((TextView) row.findViewById(R.id.txt_adviser_city)).getText().toString());
        assertEquals("Asanov", ((TextView) row.findViewById(R.id.txt_adviser)).getText().toString());
        assertEquals("+996555000002", ((TextView) row.findViewById(R.id.txt_adviser_telephone)).getText().toString());
        // The call button starts a dial intent with a tel URI of the adviser's number.
        row.findViewById(R.id.btn_call).performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        assertEquals("+996555000002", dial.getData().getSchemeSpecificPart());
    }

    @Test
    public void notificationServicePostsOverdueOpenEventsOnly() {
        store();
        NotificationService service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1).get();
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The foreground notification is posted under Integer.MAX_VALUE, the value of
        // FOREGROUND_ID.
        assertEquals(shadowOf(service).getLastForegroundNotification(), nm.getNotification(Integer.MAX_VALUE));
        // On 1 January "0101" is not yet overdue, so E1 has no notification that day.
        assertEquals(2, nm.getAllNotifications().size());
        // Event notifications use the event id, so id 1 is E1's; its text formats stage and
        // substage.
        Notification n = nm.getNotification(1);
        assertEquals("E1", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.app_notif3, "St1", "Sub1"), n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void downloadedExpenseCountsInEventExpenses() {
        SQLiteDatabase db = store();
        // Only the current-year expense of 2 × 50 = 100 counts toward E1; the 9 × 50 from a past
        // year does not.
        assertEquals(100, Double.parseDouble(DBHelper.get_event_data(db, "1")[0]), 0);
    }
}
