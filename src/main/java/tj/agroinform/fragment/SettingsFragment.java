/*
 * A settings screen that downloads reference lists from the server, uploads locally stored
 * records, switches the app language and opens the profile screen. The list download is a chain of
 * asynchronous OkHttp calls: places, currencies, income types, expense types, regions, advisers
 * and then districts. Each response is stored through DBHelper before the next request starts. The
 * upload is a loop: send_data picks one pending expense, income or event, posts it, marks it
 * through DBHelper and calls send_data again. One ProgressDialog is shared by both flows; shared
 * state is read from the static MainActivity.instance and LoginActivity.instance.
 */
package tj.agroinform.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import tj.agroinform.db.DBHelper;
import tj.agroinform.technokarta.LoginActivity;
import tj.agroinform.technokarta.MainActivity;
import tj.agroinform.technokarta.ProfileActivity;
import tj.agroinform.technokarta.R;

public class SettingsFragment extends Fragment {
    /**
     * The TABLE_ values serve twice: as the list id handed to DBHelper.insert_list, and as the key
     * that responseCode uses to choose the next download.
     */
    static final String TABLE_PLACES = "list_mestnost";
    static final String TABLE_CURRENCIES = "list_valuta";
    /**
     * The TAG_ values from here on are multipart form field names used by the upload requests.
     */
    static final String TAG_TYPE_INCOME = "type_income";
    static final String TAG_TYPE_EXPENSE = "type_expense";
    static final String TABLE_INCOME_TYPES = "list_doxod";
    static final String TABLE_EXPENSE_TYPES = "list_rasxod";
    static final String TAG_PRICE = "price";
    static final String TAG_PCS = "pcs";
    static final String TAG_SUMM = "summ";
    static final String TAG_CURRENCY_ID = "currency_id";
    static final String TAG_EVENT_ID = "event_id";
    static final String TAG_DATE = "date";
    static final String TAG_SPENT_TIME = "spent_time";
    static final String TAG_STATUS = "status";
    static final String TABLE_REGIONS = "regions";
    static final String TABLE_ADVISERS = "advisers";
    static final String TABLE_DISTRICTS = "districts";
    /**
     * Kind codes passed to DBHelper.isThereRasxodDoxod to ask for a pending expense ("1") or a
     * pending income ("2").
     */
    static final String TAG_RASXOD = "1";
    static final String TAG_DOXOD = "2";
    private Spinner spn_lng;
    private LinearLayout snackView;
    /**
     * A single non-cancelable dialog covers every request in both chains; each chain dismisses it
     * only when it stops, either at its end or on a failure.
     */
    private ProgressDialog prg_dlg;
    /**
     * Language codes matched to the entries of R.array.languages by position, so the spinner
     * position indexes this array.
     */
    String[] languages_id;
    /**
     * Language segment for the download URLs, set by start_download before each chain.
     */
    String current_lang = "";

    /**
     * Builds the view, selects the spinner entry whose code matches the stored language, and wires
     * the buttons. If MainActivity reports a first sign-in, the list download starts at once
     * without a tap.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        prg_dlg = new ProgressDialog(getActivity());
        prg_dlg.setMessage(getString(R.string.app_signup8));
        prg_dlg.setCancelable(false);
        Button btn_update_lists = rootView.findViewById(R.id.btn_update_lists);
        Button btn_sync_data = rootView.findViewById(R.id.btn_sync_data);
        Button btn_profile_update = rootView.findViewById(R.id.btn_profile_update);
        snackView = rootView.findViewById(R.id.snack_view);
        spn_lng = rootView.findViewById(R.id.spn_lng);
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.item_spinner, getResources().getStringArray(R.array.languages));
        spn_lng.setAdapter(adapter);
        languages_id = getResources().getStringArray(R.array.languages_id);
        // The position of the current language code in languages_id becomes the spinner selection,
        // keeping both arrays aligned by index.
        int curPos = (new ArrayList<String>(Arrays.asList(languages_id))).indexOf(LoginActivity.instance.current_lang);
        spn_lng.setSelection(curPos);
        btn_update_lists.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                start_download();
            }
        });
        btn_sync_data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_alert();
            }
        });
        btn_profile_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_profile();
            }
        });
        // Spinner also reports its initial selection. The equality check in setLanguage keeps that
        // report from recreating the activity.
        spn_lng.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                setLanguage(languages_id[spn_lng.getSelectedItemPosition()]);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
        if (MainActivity.instance.first_signin) {
            start_download();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog belongs to the activity window, so it is closed here to keep it from
        // outliving the view.
        prg_dlg.dismiss();
    }

    private void show_profile() {
        startActivity(new Intent(getActivity(), ProfileActivity.class));
    }

    /**
     * Applies the locale to the base context's resources and saves the code under LoginActivity's
     * TAG_LANG key on every call. Only a change from LoginActivity's current_lang updates that
     * field, sets activity_recreated and recreates the activity. Selecting "ru" while current_lang
     * is "ru" therefore saves the preference and does nothing else.
     */
    public void setLanguage(String lang) {
        Configuration config = getActivity().getBaseContext().getResources().getConfiguration();
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        config.locale = locale;
        getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        prefs.edit().putString(LoginActivity.instance.TAG_LANG, lang).apply();
        if (!LoginActivity.instance.current_lang.equalsIgnoreCase(lang)) {
            LoginActivity.instance.current_lang = lang;
            LoginActivity.instance.activity_recreated = true;
            getActivity().recreate();
        }
    }

    private void start_download() {
        // The stored locale code "ky" is sent to the server as "kg"; every other code passes
        // through unchanged.
        current_lang = LoginActivity.instance.current_lang;
        if (current_lang.equals("ky")) {
            current_lang = "kg";
        }
        doGetPlaces();
    }

    /**
     * First link of the download chain and the one that opens the progress dialog. The rest of the
     * chain starts in responseCode.
     */
    void doGetPlaces() {
        prg_dlg.show();
        String URL = getString(R.string.app_host) + "/api/" + current_lang + "/places";
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(URL).build();
        // OkHttp runs these callbacks on a background thread, which is why messages go through
        // callToastOnThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure ends the chain here; later lists are not requested.
                callToastOnThread(e.getMessage());
                prg_dlg.dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                responseCode(TABLE_PLACES, response);
            }
        });
    }

    void doGetRegions() {
        prg_dlg.show();
        String URL = getString(R.string.app_host) + "/api/" + current_lang + "/oblast";
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(URL).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callToastOnThread(e.getMessage());
                prg_dlg.dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                responseCode(TABLE_REGIONS, response);
            }
        });
    }

    /**
     * The adviser list URL has no language segment, unlike the other six.
     */
    void doGetAdvisers() {
        prg_dlg.show();
        String URL = getString(R.string.app_host) + "/api/advisers";
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(URL).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callToastOnThread(e.getMessage());
                prg_dlg.dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                responseCode(TABLE_ADVISERS, response);
            }
        });
    }

    /**
     * No prg_dlg.show() is called here because this method is only reached from responseCode while
     * the chain's dialog is still open. The same holds for the districts, income-type and
     * expense-type requests.
     */
    void doGetValuta() {
        String URL = getString(R.string.app_host) + "/api/" + current_lang + "/currency";
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(URL).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callToastOnThread(e.getMessage());
                prg_dlg.dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                responseCode(TABLE_CURRENCIES, response);
            }
        });
    }

    /**
     * Last link of the chain. Once its response is stored, responseCode takes the final branch.
     */
    void doGetDistricts() {
        String URL = getString(R.string.app_host) + "/api/" + current_lang + "/rayon";
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(URL).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callToastOnThread(e.getMessage());
                prg_dlg.dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                responseCode(TABLE_DISTRICTS, response);
            }
        });
    }

    /**
     * Fetches income types into TABLE_INCOME_TYPES; success continues with expense types.
     */
    void doGetDoxod() {
        String URL = getString(R.string.app_host) + "/api/" + current_lang + "/type_income";
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(URL).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callToastOnThread(e.getMessage());
                prg_dlg.dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                responseCode(TABLE_INCOME_TYPES, response);
            }
        });
    }

    /**
     * Fetches expense types into TABLE_EXPENSE_TYPES; success continues with regions.
     */
    void doGetRasxod() {
        String URL = getString(R.string.app_host) + "/api/" + current_lang + "/type_expense";
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(URL).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callToastOnThread(e.getMessage());
                prg_dlg.dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                responseCode(TABLE_EXPENSE_TYPES, response);
            }
        });
    }

    // Each successfully stored list triggers the download of the next one
    void responseCode(String list_id, Response response) {
        // Runs on the OkHttp thread. result stays false on a non-200 status, on a parse or store
        // exception, and when insert_list returns false; any of these closes the dialog and stops
        // the chain. For example, a 500 on the currency list toasts the HTTP message, and no
        // income, expense, region, adviser or district lists are fetched.
        boolean result = false;
        if (response.code() != 200) {
            callToastOnThread(response.message());
            // The body is not read on this path, so the response is closed explicitly. On the
            // success path, reading body().string() consumes it.
            response.close();
        } else {
            try {
                result = parseList(list_id, response.body().string());
            } catch (Exception e) {
                callToastOnThread(e.getMessage());
            }
        }
        // A screen left meanwhile, e.g. by rotation, ends the chain here; its dialog went with it.
        if (!isAdded()) {
            return;
        }
        if (result) {
            if (list_id.equalsIgnoreCase(TABLE_PLACES)) {
                doGetValuta();
            } else if (list_id.equalsIgnoreCase(TABLE_CURRENCIES)) {
                doGetDoxod();
            } else if (list_id.equalsIgnoreCase(TABLE_INCOME_TYPES)) {
                doGetRasxod();
            } else if (list_id.equalsIgnoreCase(TABLE_EXPENSE_TYPES)) {
                doGetRegions();
            } else if (list_id.equalsIgnoreCase(TABLE_REGIONS)) {
                doGetAdvisers();
            } else if (list_id.equalsIgnoreCase(TABLE_ADVISERS)) {
                doGetDistricts();
            } else {
                prg_dlg.dismiss();
                MainActivity.instance.show_dialog(getString(R.string.app_settings3));
                // After the first sign-in, the flag is cleared so the automatic download in
                // onCreateView does not run again. The bottom navigation then switches to
                // mnu_karta. That view change is posted to the UI thread because this code runs on
                // the network thread.
                if (MainActivity.instance.first_signin) {
                    MainActivity.instance.first_signin = false;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.instance.bottomNavigation.setSelectedItemId(R.id.mnu_karta);
                        }
                    });
                }
            }
        } else {
            prg_dlg.dismiss();
        }
    }

    /**
     * Stores a raw response body in the list's table through DBHelper.insert_list. Its boolean
     * result decides whether the chain goes on.
     */
    private boolean parseList(String list_id, String response) {
        SQLiteDatabase db = MainActivity.instance.mDbHelper.getWritableDatabase();
        return DBHelper.insert_list(db, list_id, response);
    }

    /**
     * Posts the toast to the UI thread so background callbacks can use it. It returns silently
     * once the fragment is detached and getActivity() is null, which drops the message.
     */
    public void callToastOnThread(final String sMessage) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getActivity(), sMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Asks for confirmation before uploading. Only the positive button starts send_data; the
     * negative one just closes the dialog.
     */
    private void show_alert() {
        AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
        alert.setTitle(getString(R.string.app_settings4));
        alert.setMessage(getString(R.string.app_settings5));
        alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.app_settings6), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                send_data();
            }
        });
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.app_settings7), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alert.show();
    }

    // Sends pending expenses first, then incomes, then events, one record per call
    private void send_data() {
        // Called again after each successful upload, this re-queries the database every time. The
        // loop ends only when all three queries return null, so a record that has been stored as
        // synced must no longer be returned here, or it would be posted again. With two pending
        // expenses and one pending event, the order is expense, expense, event, then the finished
        // message.
        String[] rasxod = DBHelper.isThereRasxodDoxod(MainActivity.instance.mDbHelper.getWritableDatabase(), TAG_RASXOD);
        if (rasxod != null) {
            send_rasxod(rasxod);
        } else {
            String[] doxod = DBHelper.isThereRasxodDoxod(MainActivity.instance.mDbHelper.getWritableDatabase(), TAG_DOXOD);
            if (doxod != null) {
                send_doxod(doxod);
            } else {
                String[] event = DBHelper.isThereEvent(MainActivity.instance.mDbHelper.getWritableDatabase());
                if (event != null) {
                    send_event(event);
                } else {
                    // The guard covers the case where the user taps upload with nothing pending,
                    // when the dialog was never shown.
                    if (prg_dlg.isShowing()) {
                        prg_dlg.dismiss();
                    }
                    MainActivity.instance.show_dialog(getString(R.string.app_settings9));
                }
            }
        }
    }

    //type_expense, pcs, price, summ,currency_id, date, event_id, id
    private void send_rasxod(final String[] master_data) {
        // Index 7 of master_data is the local record id. It is not sent; it is kept only to mark
        // the record after a successful response.
        prg_dlg.show();
        String URL = getString(R.string.app_host) + "/api/expense/add";
        OkHttpClient client = new OkHttpClient();
        RequestBody mBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(LoginActivity.instance.TAG_USERNAME, MainActivity.instance.user_login)
                .addFormDataPart(LoginActivity.instance.TAG_PASSWORD, MainActivity.instance.user_password)
                .addFormDataPart(TAG_TYPE_EXPENSE, master_data[0])
                .addFormDataPart(TAG_PCS, master_data[1])
                .addFormDataPart(TAG_PRICE, master_data[2])
                .addFormDataPart(TAG_SUMM, master_data[3])
                .addFormDataPart(TAG_CURRENCY_ID, master_data[4])
                .addFormDataPart(TAG_DATE, master_data[5])
                .addFormDataPart(TAG_EVENT_ID, master_data[6])
                .build();
        Request request = new Request.Builder()
                .url(URL)
                .post(mBody)
                .build();
        // A network failure stops the upload loop at this record. Records already sent stay
        // marked, and the rest stay pending for the next attempt.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                prg_dlg.dismiss();
                callToastOnThread(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                responseCodeSync(master_data[7], response);
            }
        });
    }

    /**
     * Same field layout as send_rasxod, except that index 0 is sent as the income type and the
     * request goes to the income endpoint.
     */
    private void send_doxod(final String[] master_data) {
        prg_dlg.show();
        String URL = getString(R.string.app_host) + "/api/income/add";
        OkHttpClient client = new OkHttpClient();
        RequestBody mBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(LoginActivity.instance.TAG_USERNAME, MainActivity.instance.user_login)
                .addFormDataPart(LoginActivity.instance.TAG_PASSWORD, MainActivity.instance.user_password)
                .addFormDataPart(TAG_TYPE_INCOME, master_data[0])
                .addFormDataPart(TAG_PCS, master_data[1])
                .addFormDataPart(TAG_PRICE, master_data[2])
                .addFormDataPart(TAG_SUMM, master_data[3])
                .addFormDataPart(TAG_CURRENCY_ID, master_data[4])
                .addFormDataPart(TAG_DATE, master_data[5])
                .addFormDataPart(TAG_EVENT_ID, master_data[6])
                .build();
        Request request = new Request.Builder()
                .url(URL)
                .post(mBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                prg_dlg.dismiss();
                callToastOnThread(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                responseCodeSync(master_data[7], response);
            }
        });
    }

    /**
     * master_data holds event id, spent time, date and a local status code. The event id is both
     * sent and used to mark the record afterwards.
     */
    private void send_event(final String[] master_data) {
        prg_dlg.show();
        // The local status is mapped to the server form: "2" becomes "0", and any other value, "1"
        // for example, becomes "1".
        String status = master_data[3].equals("2") ? "0" : "1";
        String URL = getString(R.string.app_host) + "/api/event-info";
        OkHttpClient client = new OkHttpClient();
        RequestBody mBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(LoginActivity.instance.TAG_USERNAME, MainActivity.instance.user_login)
                .addFormDataPart(LoginActivity.instance.TAG_PASSWORD, MainActivity.instance.user_password)
                .addFormDataPart(TAG_EVENT_ID, master_data[0])
                .addFormDataPart(TAG_SPENT_TIME, master_data[1])
                .addFormDataPart(TAG_DATE, master_data[2])
                .addFormDataPart(TAG_STATUS, status)
                .build();
        Request request = new Request.Builder()
                .url(URL)
                .post(mBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                prg_dlg.dismiss();
                callToastOnThread(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                responseCodeSyncEvent(master_data[0], response);
            }
        });
    }

    /**
     * Handles an expense or income upload response. On success the loop moves on to the next
     * pending record through send_data. A non-200 status, an exception, or a false result from
     * parseSync ends the loop with the app_settings8 dialog.
     */
    void responseCodeSync(String id, Response response) {
        boolean result = false;
        if (response.code() != 200) {
            callToastOnThread(response.message());
            response.close();
        } else {
            try {
                result = parseSync(id, response.body().string());
            } catch (Exception e) {
                callToastOnThread(e.getMessage());
            }
        }
        // A detached fragment cannot call getString or start further requests, so the loop stops
        // here silently.
        if (!isAdded()) {
            return;
        }
        if (result) {
            send_data();
        } else {
            prg_dlg.dismiss();
            MainActivity.instance.show_dialog(getString(R.string.app_settings8));
        }
    }

    /**
     * Passes the record id and server reply to DBHelper.setSyncRasxodDoxodStatus. Its boolean
     * result decides whether the upload loop continues.
     */
    private boolean parseSync(String id, String response) {
        SQLiteDatabase db = MainActivity.instance.mDbHelper.getWritableDatabase();
        return DBHelper.setSyncRasxodDoxodStatus(db, id, response);
    }

    /**
     * Mirrors responseCodeSync for events, but marks the record through parseSyncEvent using the
     * event id.
     */
    void responseCodeSyncEvent(String id, Response response) {
        boolean result = false;
        if (response.code() != 200) {
            callToastOnThread(response.message());
            response.close();
        } else {
            try {
                result = parseSyncEvent(id, response.body().string());
            } catch (Exception e) {
                callToastOnThread(e.getMessage());
            }
        }
        if (!isAdded()) {
            return;
        }
        if (result) {
            send_data();
        } else {
            prg_dlg.dismiss();
            MainActivity.instance.show_dialog(getString(R.string.app_settings8));
        }
    }

    /**
     * Passes the event id and server reply to DBHelper.setSyncEventStatus, which reports whether
     * the event could be marked.
     */
    private boolean parseSyncEvent(String id, String response) {
        SQLiteDatabase db = MainActivity.instance.mDbHelper.getWritableDatabase();
        return DBHelper.setSyncEventStatus(db, id, response);
    }
}
