/*
 * Hosts the main screen after sign-in: it takes the user's details from the launching intent,
 * swaps content fragments into the main container from the bottom navigation and toolbar menu, and
 * on first start downloads the event list into the local database. The startup path runs onCreate,
 * then checkEvents, then doGetEvents, which posts an asynchronous request whose reply goes through
 * responseCode and parseEvents to either the settings screen or finishing the activity. The static
 * instance, the public user fields and mDbHelper are the state it exposes. Leaving needs two back
 * presses within two seconds.
 */
package tj.agroinform.technokarta;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import tj.agroinform.db.DBHelper;
import tj.agroinform.fragment.AdviserFragment;
import tj.agroinform.fragment.DoxodyFragment;
import tj.agroinform.fragment.EventFragment;
import tj.agroinform.fragment.RasxodyFragment;
import tj.agroinform.fragment.ReportsFragment;
import tj.agroinform.fragment.SettingsFragment;
import tj.agroinform.notifservice.NotificationService;

public class MainActivity extends AppCompatActivity {

    private FragmentManager fragmentManager;
    private Fragment fragment;

    private ProgressDialog prg_dlg;
    public String user_login,user_password,user_place_id,user_id,user_name,user_tel,user_region_id,user_gorod,user_address,user_district_id;

    public CoordinatorLayout snackbarView;
    public CoordinatorLayout snackbarViewTop;

    String TAG_USERNAME = "login";
    String TAG_PASSWORD = "password";
    String TAG_PLACE_ID = "place_id";
    String TAG_ID = "id";
    String TAG_NAME = "name";
    String TAG_TEL = "tel";
    String TAG_REGION_ID = "oblast_id";
    String TAG_GOROD = "city";
    String TAG_ADDRESS = "address";
    String TAG_DISTRICT_ID = "rayon_id";

    public String TAG_EVENT = "event";
    public String TAG_EVENT_ID = "event_id";
    public String TAG_EVENT_RASXODY = "event_rasxody";
    public String TAG_EVENT_STATUS = "event_status";
    public String TAG_EVENT_STATUS_SERVER = "event_status_server";
    public String TAG_EVENT_TIME_SPENT = "event_time_spent";
    public String TAG_EVENT_ETAP = "event_etap";
    public String TAG_EVENT_PODETAP = "event_podetap";
    public String TAG_EVENT_DATE_CLOSED = "date_closed";

    public String selected_event_id = "";

    static public MainActivity instance;

    public DBHelper mDbHelper = null;

    private Tracker mTracker;

    public boolean first_signin = false;

    public BottomNavigationView bottomNavigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
        // The period is in seconds, so analytics hits are batched and sent at most once a day.
        GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(86400);

        mTracker.setScreenName("Main Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        instance = this;

        // The helper is created before checkEvents, balance lookups and parseEvents use it.
        mDbHelper = new DBHelper(getApplicationContext());
        mDbHelper.getWritableDatabase();

        // start notification service
        startNotificationService();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }

        // Any extra that is absent leaves its field null; doGetEvents later posts the login,
        // password and place id values from here.
        Intent intent = getIntent();
        user_login = intent.getStringExtra(TAG_USERNAME);
        user_password = intent.getStringExtra(TAG_PASSWORD);
        user_place_id = intent.getStringExtra(TAG_PLACE_ID);
        user_id = intent.getStringExtra(TAG_ID);
        user_name = intent.getStringExtra(TAG_NAME);
        user_tel = intent.getStringExtra(TAG_TEL);
        user_region_id = intent.getStringExtra(TAG_REGION_ID);
        user_gorod = intent.getStringExtra(TAG_GOROD);
        user_address = intent.getStringExtra(TAG_ADDRESS);
        user_district_id = intent.getStringExtra(TAG_DISTRICT_ID);

        prg_dlg = new ProgressDialog(this);
        prg_dlg.setMessage(getString(R.string.app_signup8));

        FragmentTransaction transaction;

        bottomNavigation = findViewById(R.id.navigation);

        snackbarView = findViewById(R.id.snackbar_view);
        snackbarViewTop = findViewById(R.id.snackbar_view_top);

        fragmentManager = getSupportFragmentManager();

        bottomNavigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                        setCheckable(bottomNavigation, true);

                        switch (item.getItemId()) {
                            case R.id.mnu_karta:
                                setTitle(getString(R.string.app_name_short));
                                fragment = new EventFragment();
                                break;
                            case R.id.mnu_doxody:
                                setTitle(getString(R.string.app_bottom_menu3));
                                fragment = new DoxodyFragment();
                                break;
                            case R.id.mnu_rasxody:
                                setTitle(getString(R.string.app_bottom_menu2));
                                fragment = new RasxodyFragment();
                                break;
                            case R.id.mnu_report:
                                setTitle(getString(R.string.app_bottom_menu6));
                                fragment = new ReportsFragment();
                                break;
                            case R.id.mnu_advisers:
                                setTitle(getString(R.string.app_bottom_menu8));
                                fragment = new AdviserFragment();
                                break;
                            case R.id.mnu_settings:
                                setTitle(getString(R.string.app_bottom_menu4));
                                fragment = new SettingsFragment();
                                break;
                            // An unknown id falls back to the event list, the same as the map
                            // item.
                            default:
                                setTitle(getString(R.string.app_name_short));
                                fragment = new EventFragment();
                                break;
                        }

                        fragmentManager.beginTransaction().replace(R.id.main_container, fragment).commitAllowingStateLoss();

                        return true;
                    }
                });

        transaction = getSupportFragmentManager().beginTransaction();

        if (LoginActivity.instance != null) {
            if (LoginActivity.instance.activity_recreated) {
                setTitle(getString(R.string.app_bottom_menu4));
                transaction.replace(R.id.main_container, new SettingsFragment());
                LoginActivity.instance.activity_recreated = false;
            } else {
                setTitle(getString(R.string.app_name_short));
                transaction.replace(R.id.main_container, new EventFragment());
            }
        }

        transaction.commit();

        // Runs after the first fragment is committed, so a download may start over an already
        // visible screen.
        checkEvents();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.toolbar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.mnu_settings:
                setCheckable(bottomNavigation, false);
                show_settings();
                break;
            case R.id.mnu_balance:
                show_snackbar_balance();
                break;
            case R.id.mnu_about:
                show_about();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets both the checked and checkable flags of every bottom menu item to the same mode.
     */
    private void setCheckable(BottomNavigationView bnv, boolean mode) {
        Menu bnvMenu = bnv.getMenu();

        for (int i = 0; i < bnvMenu.size(); i++) {
            bnvMenu.getItem(i).setChecked(mode);
            bnvMenu.getItem(i).setCheckable(mode);
        }
    }

    /**
     * Toasts must be shown from the UI thread, and the OkHttp callbacks that call this run on a
     * background thread.
     */
    public void callToastOnThread(final String ttxt) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(MainActivity.this, ttxt, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    /**
     * The network download happens only while DBHelper reports no stored events, so each launch
     * retries until a load has succeeded.
     */
    private void checkEvents() {
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();

        boolean eventsLoaded = DBHelper.areEventsLoaded(mDb);
        if (!eventsLoaded) {
            doGetEvents();
        }
    }

    void doGetEvents() {
        prg_dlg.show();

        // The language code "ky" maps to the "kg" path segment, and every other code is used as
        // is. For example, "/api/ky/event" becomes "/api/kg/event". LoginActivity.instance and
        // its current_lang must be set before this runs.
        String link = getString(R.string.app_host) + "/api/" + LoginActivity.instance.current_lang + "/event";
        String link_event = "";
        if (LoginActivity.instance.current_lang.equals("ky")) {
            link_event = getString(R.string.app_host) + "/api/kg/event";
        } else {
            link_event = link;
        }

        OkHttpClient client = new OkHttpClient();

        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(TAG_USERNAME, user_login)
                .addFormDataPart(TAG_PASSWORD, user_password)
                .addFormDataPart(TAG_PLACE_ID, user_place_id);

        RequestBody requestBody = builder.build();
        Request request = new Request.Builder()
                .url(link_event)
                .post(requestBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callToastOnThread(e.getMessage());
                prg_dlg.dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                responseCode(response);
            }
        });
    }

    /**
     * Runs on the OkHttp callback thread, so UI work is posted through runOnUiThread or
     * callToastOnThread. Only a 200 reply whose body DBHelper.insert_events accepts counts as
     * success. For example, a 500 reply shows its message, leaves res false and finishes the
     * activity.
     */
    void responseCode(Response response) {
        boolean res = false;
        if (response.code() != 200) {
            callToastOnThread(response.message());
            // The body is unread on this path, so the response is closed here to free its
            // connection.
            response.close();
        } else {
            try {
                // Reading the body consumes and closes it, and a read or insert exception shows
                // its message and leaves res false.
                res = parseEvents(response.body().string());
            } catch (Exception e) {
                callToastOnThread(e.getMessage());
            }
        }

        // Dismissed on every path so the dialog never stays up after a reply.
        prg_dlg.dismiss();

        if (res == true) {
            first_signin = true;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    show_settings();
                }
            });
        } else {
            finish();
            callToastOnThread(getString(R.string.app_main1));
        }
    }

    private void show_settings() {
        FragmentTransaction transaction;
        transaction = getSupportFragmentManager().beginTransaction();
        setTitle(getString(R.string.app_bottom_menu4));
        transaction.replace(R.id.main_container, new SettingsFragment());
        // The events may arrive after the activity is stopped, so state loss is allowed here too.
        transaction.commitAllowingStateLoss();
    }

    private boolean parseEvents(String jsonResponse) {
        // Uses the static instance rather than this; after onCreate both are the same activity.
        SQLiteDatabase mDb = instance.mDbHelper.getWritableDatabase();

        return DBHelper.insert_events(mDb, jsonResponse);
    }

    /**
     * Opens WebViewActivity in front of this one without finishing it.
     */
    private void show_about() {
        Intent intent = new Intent(this, WebViewActivity.class);
        startActivity(intent);
    }

    public void show_snackbar_old(String strSnackbar) {
        // Anchored to the lower coordinator layout; unlike the balance bar it disappears on its
        // own after the long duration.
        final Snackbar snackBar = Snackbar.make(snackbarView, strSnackbar, Snackbar.LENGTH_LONG);
        snackBar.setAction(getString(R.string.app_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackBar.dismiss();
            }
        });
        snackBar.show();
    }

    /**
     * This shows a modal dialog with one OK button. It is posted to the UI thread, so it can be
     * called from any thread.
     */
    public void show_dialog(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                final AlertDialog alertDialog = dialog.create();

                // The message parameter is used inside the runnable, so it must stay effectively
                // final.
                alertDialog.setMessage(message);

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.app_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss(); //и удаляем диалог
                            }
                        });
                alertDialog.show();
            }
        });
    }

    public void show_snackbar_balance() {
        // The indefinite length keeps the balance bar on screen until its OK action is pressed. It
        // starts with empty text because the text view is filled below.
        final Snackbar snackBar = Snackbar.make(snackbarViewTop, "", Snackbar.LENGTH_INDEFINITE);

        snackBar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        snackBar.setActionTextColor(getResources().getColor(android.R.color.white));

        TextView tv = snackBar.getView().findViewById(R.id.snackbar_text);
        tv.setTextSize(16);

        // The date formatter and current date are built here, but the balance text below uses only
        // the string resources and the balance.
        SimpleDateFormat simple_date = new SimpleDateFormat("dd.MM.yyyy");
        Date date = new Date();

        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        float balance = DBHelper.get_balance(mDb);
        String strSaldo;
        // The sign picks the string resource: zero or more uses app_main2 and a negative balance
        // uses app_main3. For example, -12.5 is formatted as "-12.50" with the default locale's
        // decimal separator and passed to app_main3.
        if (balance >= 0) {
            strSaldo = getString(R.string.app_main2, String.format("%.2f", balance));
        } else {
            strSaldo = getString(R.string.app_main3, String.format("%.2f", balance));
        }

        // The resource text is parsed as HTML so any markup in it is shown as styled text.
        tv.setText(Html.fromHtml(strSaldo), TextView.BufferType.SPANNABLE);

        snackBar.setAction(getString(R.string.app_ok), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackBar.dismiss();
            }
        });

        snackBar.show();
    }

    public void startNotificationService() {
        // From Android O on, a foreground start requires the service to call startForeground
        // shortly after starting.
        Intent notificationService = new Intent(this, NotificationService.class);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(notificationService);
        } else {
            startService(notificationService);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After destruction it sends a broadcast with this action, so any receiver registered for
        // it learns that the main screen has closed.
        Intent broadcastIntent = new Intent("com.android.techmap");
        sendBroadcast(broadcastIntent);
    }

    /**
     * True only during the two seconds after a first back press.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed() {
        // A second press while the flag is still set goes on to the normal back handling, which
        // leaves the activity.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getString(R.string.app_main4), Toast.LENGTH_SHORT).show();

        // After 2000 ms the flag resets, so a press after that counts as a new first press and
        // only shows the hint again.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Selecting the map item runs the bottom navigation listener, which replaces the content
        // with a new EventFragment and sets its title.
        bottomNavigation.setSelectedItemId(R.id.mnu_karta);

        return true;
    }
}
