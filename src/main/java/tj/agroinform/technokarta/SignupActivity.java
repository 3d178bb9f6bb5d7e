/*
 * Runs the account sign-up screen: it loads the place, district and region lists from the server,
 * then posts the filled-in form as a new user. Loading is a chain started in onCreate: places are
 * fetched, then districts, then regions, each step started from the parse method of the step
 * before. Every HTTP answer goes through responseCode, which picks the parser by its number and
 * dismisses the shared progress dialog. Districts and regions are also written to the local
 * database. The region spinner reads districts back from that database for the chosen region, and
 * doSignUp sends the ids found at the three stored spinner positions.
 */
package tj.agroinform.technokarta;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import tj.agroinform.db.DBHelper;

public class SignupActivity extends AppCompatActivity {
    private Spinner spn_place;
    private Spinner spn_region;
    private Spinner spn_district;
    private EditText edt_familiya;
    private EditText edt_imya;
    private EditText edt_login;
    private EditText edt_password;
    private EditText edt_password_confirm;
    private EditText edt_telefon;
    private EditText edt_gorod;
    private EditText edt_address;
    private Button btn_signup;

    private RelativeLayout snackView;

    /**
     * JSON keys read from server answers and form field names sent to /api/user; the id and name
     * keys are used for every list the screen loads.
     */
    String TAG_ID = "id";
    String TAG_NAME = "name";
    String TAG_FIO = "fio";
    String TAG_USERNAME= "login";
    String TAG_PASSWORD = "password";
    String TAG_PASSWORD_CONFIRMATION = "password_confirmation";
    String TAG_PLACE_ID = "place_id";
    String TAG_CODE = "code";
    String TAG_MESSAGE = "message";
    String TAG_TELEFON = "tel";
    String TAG_REGION_ID = "oblast_id";
    String TAG_DISTRICT_ID = "rayon_id";
    String TAG_GOROD = "city";
    String TAG_ADDRESS = "address";

    private ProgressDialog prg_dlg;
    /**
     * places and places_id are parallel arrays filled by parsePlaces, so the entry at one index
     * gives both the shown name and the id sent at sign-up; regions and regions_id work the same
     * way.
     */
    String[] places;
    String[] places_id;
    String[] regions;
    String[] regions_id;
    /**
     * Filled from the local database for the selected region: row 0 holds district ids and row 1
     * their names, both indexed by the district spinner position.
     */
    String[][] districts;

    /**
     * Spinner positions kept by the selection listeners; doSignUp uses them as indexes into the id
     * arrays.
     */
    int spn_place_idx;
    int spn_region_idx;
    int spn_district_idx;

    boolean txtchng = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        // One dialog is shared by every request; each doGet and doSignUp method shows it and
        // responseCode or onFailure dismisses it.
        prg_dlg = new ProgressDialog(this);
        prg_dlg.setMessage(getString(R.string.app_signup8));

        spn_place = findViewById(R.id.spn_place);
        spn_region = findViewById(R.id.spn_region);
        spn_district = findViewById(R.id.spn_district);
        edt_familiya = findViewById(R.id.edt_familiya);
        edt_imya = findViewById(R.id.edt_imya);
        edt_login = findViewById(R.id.edt_login);
        edt_password = findViewById(R.id.edt_password);
        edt_password_confirm = findViewById(R.id.edt_password_confirm);
        edt_telefon = findViewById(R.id.edt_telefon);
        edt_gorod = findViewById(R.id.edt_gorod);
        edt_address = findViewById(R.id.edt_address);
        btn_signup = findViewById(R.id.btn_signup);

        snackView = findViewById(R.id.snack_view);

        // Formats the phone number as it is typed, so the value sent may hold the separators that
        // this formatter inserts.
        edt_telefon.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

       if (getSupportActionBar() !=  null ) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar()
                    .setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimaryDark)));
            getSupportActionBar().setTitle(getString(R.string.app_name_short));
        }

        // Starts the load chain: places, then districts, then regions. The spinners are empty
        // until their answers arrive.
        try {
            doGetPlaces();
        } catch (Exception ex) {
            callToastOnThread(ex.getMessage());
        }

        btn_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The form is posted only when every check passes. A failure while building the
                // request also closes the dialog, because no callback will run to close it.
                if (check_fields() == true) {
                    try {
                        doSignUp();
                    } catch (Exception ex) {
                        prg_dlg.dismiss();
                        callToastOnThread(ex.getMessage());
                    }
                }
            }
        });

        spn_place.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                spn_place_idx = spn_place.getSelectedItemPosition();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Each time a region is picked, its districts are read from the local database by region
        // id, and the district spinner gets a new adapter. That adapter reselects position 0, so
        // spn_district_idx is reset.
        spn_region.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                spn_region_idx = spn_region.getSelectedItemPosition();
                // The district rows are saved in parseDistricts before the regions request is even
                // sent, so the lookup that runs when the region spinner first gets its adapter has
                // rows to read.
                districts = DBHelper.get_districts(LoginActivity.instance.mDbHelper.getWritableDatabase(), regions_id[spn_region_idx]);
                ArrayAdapter<String> adp1 = new ArrayAdapter<String>(SignupActivity.this, R.layout.item_spinner_signup, districts[1]);
                spn_district.setAdapter(adp1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spn_district.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                spn_district_idx = spn_district.getSelectedItemPosition();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        edt_telefon.addTextChangedListener(new TextWatcher() {
            int bfr = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Runs every check instead of stopping at the first one, so all empty fields are marked at the
     * same time. The result is false if any check fails.
     */
    private boolean check_fields() {
        boolean flag = true;
        if (edt_familiya.getText().toString().trim().length() == 0) {
            edt_familiya.setError(getString(R.string.app_signup10));
            flag = false;
        }
        if (edt_imya.getText().toString().trim().length() == 0) {
            edt_imya.setError(getString(R.string.app_signup11));
            flag = false;
        }
        if (edt_login.getText().toString().trim().length() == 0) {
            edt_login.setError(getString(R.string.app_signup12));
            flag = false;
        }
        if (edt_password.getText().toString().trim().length() == 0) {
            edt_password.setError(getString(R.string.app_signup13));
            flag = false;
        }
        if (edt_password_confirm.getText().toString().trim().length() == 0) {
            edt_password_confirm.setError(getString(R.string.app_signup14));
            flag = false;
        }
        if (edt_telefon.getText().toString().trim().length() == 0) {
            edt_telefon.setError(getString(R.string.app_signup18));
            flag = false;
        }
        // Passwords are compared untrimmed and exactly. For example "abc" and "abc " both pass the
        // emptiness checks but fail here, and both fields are marked.
        if (edt_password.getText().toString().contentEquals(edt_password_confirm.getText().toString()) == false) {
            edt_password.setError(getString(R.string.app_signup15));
            edt_password_confirm.setError(getString(R.string.app_signup15));
            flag = false;
        }
        return flag;
    }

    /**
     * Async GET of the place list; a non-failing answer goes to responseCode with choice 1. A
     * network failure toasts its message and stops the chain.
     */
    void doGetPlaces() throws IOException {
        prg_dlg.show();
        String base_url = getString(R.string.app_host) + "/api/ru/places";
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(base_url)
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callToastOnThread(e.getMessage());
                prg_dlg.dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                responseCode(1, response);
            }
        });

    }

    /**
     * Async GET of the region list, answer handled as choice 3. It is the last step of the load
     * chain.
     */
    void doGetRegions() throws IOException {
        prg_dlg.show();
        String base_url = getString(R.string.app_host) + "/api/ru/oblast";
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(base_url)
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callToastOnThread(e.getMessage());
                prg_dlg.dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                responseCode(3, response);
            }
        });
    }

    /**
     * Async GET of every district, answer handled as choice 4. The list is not filtered here; the
     * region spinner filters it later through the database.
     */
    void doGetDistricts() throws IOException {
        prg_dlg.show();
        String base_url = getString(R.string.app_host) + "/api/ru/rayon";
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(base_url)
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callToastOnThread(e.getMessage());
                prg_dlg.dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                responseCode(4, response);
            }
        });
    }

    /**
     * Posts the form as multipart data. It needs all three lists loaded, because the place, region
     * and district ids are read from the arrays at the stored spinner positions.
     */
    void doSignUp() throws IOException {
        prg_dlg.show();
        String base_url = getString(R.string.app_host) + "/api/user";
        OkHttpClient client = new OkHttpClient();

        // The full name field joins surname and given name with one space, so "A" and "B" are sent
        // as "A B".
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(TAG_FIO, edt_familiya.getText().toString() + " " + edt_imya.getText().toString())
                .addFormDataPart(TAG_USERNAME, edt_login.getText().toString())
                .addFormDataPart(TAG_PASSWORD, edt_password.getText().toString())
                .addFormDataPart(TAG_PASSWORD_CONFIRMATION, edt_password_confirm.getText().toString())
                .addFormDataPart(TAG_PLACE_ID, places_id[spn_place_idx])
                .addFormDataPart(TAG_TELEFON, edt_telefon.getText().toString())
                .addFormDataPart(TAG_REGION_ID, regions_id[spn_region_idx])
                .addFormDataPart(TAG_DISTRICT_ID, districts[0][spn_district_idx])
                .addFormDataPart(TAG_GOROD, edt_gorod.getText().toString())
                .addFormDataPart(TAG_ADDRESS, edt_address.getText().toString())
                .build();
        Request request = new Request.Builder()
                .url(base_url)
                .post(requestBody)
                .build();
        // The answer goes to responseCode with choice 2, which hands it to parseSignup.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callToastOnThread(e.getMessage());
                prg_dlg.dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                responseCode(2, response);
            }
        });
    }

    /**
     * Called on the OkHttp callback thread. Any status other than 200 shows the status message and
     * closes the body. A 200 body is read as a string and sent to the parser picked by choice (1
     * places, 2 sign-up, 3 regions, 4 districts). The dialog is dismissed on every path.
     */
    void responseCode(int choice, Response response) {
        if (response.code() != 200) {
            callToastOnThread(response.message());
            response.close();
        } else {
            try {
                if (choice == 1) {
                    parsePlaces(response.body().string());
                } else if (choice == 2) {
                    parseSignup(response.body().string());
                } else if (choice == 3) {
                    parseRegions(response.body().string());
                } else if (choice == 4) {
                    parseDistricts(response.body().string());
                }
            } catch (Exception ex) {
                callToastOnThread(ex.getMessage());
            }
        }
        prg_dlg.dismiss();
    }

    /**
     * The server answers with a code and a message. Code 2 means the account was made: a snackbar
     * stays until OK is pressed, and OK closes the screen. Any other code shows the server message
     * briefly, and the form stays open for another try.
     */
    private void parseSignup(String str) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(str);
            // The code is turned into text before parsing, so a number and a numeric string are
            // both accepted. A missing or non-numeric code throws and is shown as a toast.
            if (Integer.parseInt(jsonObject.get(TAG_CODE).toString()) != 2) {
                Snackbar.make(snackView, jsonObject.get(TAG_MESSAGE).toString(), Snackbar.LENGTH_SHORT).show();
            } else {
                final Snackbar snackBar = Snackbar.make(snackView, getString(R.string.app_signup16), Snackbar.LENGTH_INDEFINITE);
                snackBar.setAction(getString(R.string.app_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snackBar.dismiss();
                        SignupActivity.this.finish();
                    }
                });
                snackBar.show();
            }
        } catch (Exception ex) {
            callToastOnThread(ex.getMessage());
        }
    }

    /**
     * Fills the parallel place arrays from a JSON array of id/name objects. A bad entry is toasted
     * and leaves its slot null. The adapter is set on the UI thread, because this runs on the
     * callback thread.
     */
    private void parsePlaces(String str) {
        JSONArray jsonarray = null;
        JSONObject jsonobject = new JSONObject();
        try {
            jsonarray = new JSONArray(str);
        } catch (Exception ex) {
            callToastOnThread(ex.getMessage());
        }

        places = new String[jsonarray.length()];
        places_id = new String[jsonarray.length()];

        for (int i = 0; i < jsonarray.length(); i++) {
            try {
                jsonobject = jsonarray.getJSONObject(i);
                places_id[i] = jsonobject.get(TAG_ID).toString();
                places[i] = jsonobject.get(TAG_NAME).toString();
            } catch (Exception ex) {
                callToastOnThread(ex.getMessage());
            }
        }

        final ArrayAdapter<String> adptr = new ArrayAdapter<String>(this, R.layout.item_spinner_signup, places);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                spn_place.setAdapter(adptr);
            }
        });

        // Next step of the load chain; districts are requested only after places have been
        // handled.
        try {
            doGetDistricts();
        } catch (Exception ex) {
            callToastOnThread(ex.getMessage());
        }
    }

    /**
     * Same parsing as parsePlaces, for regions. Setting the adapter fires the region listener,
     * which reads districts from the database. The raw JSON is stored as well.
     */
    private void parseRegions(String str) {
        JSONArray jsonarray = null;
        JSONObject jsonobject = new JSONObject();
        try {
            jsonarray = new JSONArray(str);
        } catch (Exception ex) {
            callToastOnThread(ex.getMessage());
        }

        regions = new String[jsonarray.length()];
        regions_id = new String[jsonarray.length()];
        for (int i = 0; i < jsonarray.length(); i++) {
            try {
                jsonobject = jsonarray.getJSONObject(i);
                regions_id[i] = jsonobject.get(TAG_ID).toString();
                regions[i] = jsonobject.get(TAG_NAME).toString();
            } catch (Exception ex) {
                callToastOnThread(ex.getMessage());
            }
        }

        final ArrayAdapter<String> adptr = new ArrayAdapter<String>(this, R.layout.item_spinner_signup, regions);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                spn_region.setAdapter(adptr);
            }
        });

        DBHelper.insert_list(LoginActivity.instance.mDbHelper.getWritableDatabase(), DBHelper.TABLE_REGIONS, str);
    }

    /**
     * The JSON is parsed only to surface a syntax error as a toast; the raw string is what gets
     * stored in the district table. Regions are then requested from the UI thread.
     */
    private void parseDistricts(String str) {
        JSONArray jsonarray = null;
        JSONObject jsonobject = new JSONObject();
        try {
            jsonarray = new JSONArray(str);
        } catch (Exception ex) {
            callToastOnThread(ex.getMessage());
        }

        DBHelper.insert_list(LoginActivity.instance.mDbHelper.getWritableDatabase(), DBHelper.TABLE_DISTRICTS, str);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    doGetRegions();
                } catch (Exception ex) {
                    callToastOnThread(ex.getMessage());
                }
            }
        });
    }

    /**
     * Posts the toast to the UI thread, because most callers run on OkHttp callback threads.
     */
    public void callToastOnThread(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SignupActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The action bar up arrow acts as the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
