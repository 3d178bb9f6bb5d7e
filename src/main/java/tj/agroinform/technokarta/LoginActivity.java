/*
 * Runs the sign-in screen. Before the layout is inflated, it applies the language saved in the
 * default preferences, then fills the form from this activity's private preferences. On sign-in it
 * first tries an offline match against the stored login and MD5 password hash, and otherwise posts
 * the credentials to the server's /api/auth with OkHttp. A server code of 2 saves the user details
 * for later offline use and opens MainActivity with those details as extras; any other code shows
 * the server message. The language spinner switches the locale and recreates the activity, and a
 * notification service is started on every create.
 */
package tj.agroinform.technokarta;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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

import org.json.JSONObject;

import tj.agroinform.db.DBHelper;
import tj.agroinform.notifservice.NotificationService;

public class LoginActivity extends AppCompatActivity {

    /**
     * Points at the most recently created instance, assigned in onCreate, so other classes can
     * reach the live screen.
     */
    public static LoginActivity instance;
    public DBHelper mDbHelper;

    private RelativeLayout snackView;
    Button btn_signin;
    private EditText edt_login,edt_password;
    private TextView txt_signup;
    private Spinner spn_lng;
    /**
     * Parallel to the R.array.languages entries shown in the spinner: spinner position i selects
     * language code languages_id[i].
     */
    String[] languages_id;
    private CheckBox chk_remember;
    private ProgressDialog prg_dlg;
    public SharedPreferences keys;
    SharedPreferences.Editor keys_editor;

    /**
     * TAG_USERNAME and TAG_PASSWORD are used three ways: as the multipart form field names, as
     * preference keys for the remembered fields, and as intent extra keys. TAG_LANG is stored in
     * the default shared preferences, not in the activity-private file.
     */
    public String TAG_USERNAME = "login", TAG_PASSWORD = "password", TAG_USERNAME_SAVED = "slogin", TAG_PASSWORD_SAVED = "spassword",
            TAG_LANG="lang";
    /**
     * Most of these names serve at once as JSON field names in the auth response, activity-private
     * preference keys and MainActivity extra keys, so renaming one changes all three. TAG_RU is
     * the fallback language code.
     */
    String TAG_CODE = "code", TAG_MESSAGE = "message", TAG_REMEMBER = "remember",
            TAG_RU="ru", TAG_PLACE_ID="place_id",TAG_NAME="name", TAG_ID="id", TAG_TEL="tel", TAG_REGION_ID="oblast_id", TAG_GOROD="city", TAG_ADDRESS="address", TAG_DISTRICT_ID="rayon_id";

    public boolean activity_recreated=false;

    String My_Preference="MYPR";
    /**
     * Set by read_locale before the layout is inflated. It picks the initial spinner item and is
     * what setLanguage compares against before recreating.
     */
    public String current_lang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView so the inflated layout and the later getString calls
        // already use the saved locale.
        read_locale();
        setContentView(R.layout.activity_login);
        instance=this;

        // Gets the data repository in write mode
        mDbHelper = new DBHelper(getApplicationContext());
        mDbHelper.getWritableDatabase();

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Started on every onCreate, including each recreate triggered by a language change.
        startNotificationService();

        prg_dlg = new ProgressDialog(this);
        prg_dlg.setMessage(getString(R.string.app_signup8));

        btn_signin = findViewById(R.id.btn_signin);
        edt_login = findViewById(R.id.edt_login);
        edt_password = findViewById(R.id.edt_password);
        txt_signup = findViewById(R.id.txt_signup);
        spn_lng = findViewById(R.id.spn_lng);
        snackView = findViewById(R.id.snack_view);
        chk_remember = findViewById(R.id.chk_remember);

        ArrayAdapter<String> languagesArrayAdapter = new ArrayAdapter<String>(this, R.layout.item_spinner, this.getResources().getStringArray(R.array.languages));
        spn_lng.setAdapter(languagesArrayAdapter);
        languages_id = getResources().getStringArray(R.array.languages_id);
        // Runs before the listener is attached. When the spinner later reports this initial item,
        // setLanguage receives the same code as current_lang and does not recreate, so it does not
        // loop.
        spn_lng.setSelection((new ArrayList<String>(Arrays.asList(languages_id))).indexOf(current_lang));

        // The two-argument Html.fromHtml exists only from API 24 (N); older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            txt_signup.setText(Html.fromHtml(getString(R.string.app_login5), Html.FROM_HTML_MODE_LEGACY));
        } else {
            txt_signup.setText(Html.fromHtml(getString(R.string.app_login5)));
        }

        // Action listeners
        btn_signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        spn_lng.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setLanguage(languages_id[spn_lng.getSelectedItemPosition()]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        txt_signup.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                show_signup();
            }
        });

        // Getting stored login details
        read_preferences();
    }

    /**
     * Applies the code to the default Locale and the base resources, then persists it under
     * TAG_LANG. Example: current_lang is "ru" and the user picks "en", so "en" is saved, the
     * activity recreates, and read_locale then sets current_lang to "en".
     */
    public void setLanguage(String lang){

        Configuration config = getBaseContext().getResources().getConfiguration();

        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit()
                .putString(TAG_LANG, lang)
                .apply();

        // current_lang is not updated here; the recreated instance reads the new value back
        // through read_locale.
        if (!current_lang.equalsIgnoreCase(lang)) {
            recreate();
        }
    }

    /**
     * An empty saved value means no language has been chosen yet. In that case the locale is left
     * as the system default and current_lang becomes TAG_RU, only for the spinner selection.
     */
    private void read_locale(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Configuration config = getBaseContext().getResources().getConfiguration();

        current_lang = preferences.getString(TAG_LANG, "");
        // A saved "kg" is replaced by "ky" before it is used to build the Locale and before the
        // spinner lookup.
        if(current_lang.equals("kg"))
            current_lang="ky";

        if (! "".equals(current_lang)) {

            Locale locale = new Locale(current_lang);
            Locale.setDefault(locale);
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        }else{
            current_lang=TAG_RU;
        }
    }

    /**
     * Only the first empty field gets an error, because of the else-if: the password error appears
     * only once a login is present. Offline authentication is tried before any network call.
     */
    private void attemptLogin(){

        // Reset errors.
        edt_login.setError(null);
        edt_password.setError(null);

        // Store values at the time of the login attempt.
        String staff_code = edt_login.getText().toString();
        String paswrd_code = edt_password.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(staff_code)) {
            edt_login.setError(getString(R.string.app_error1));
            focusView = edt_login;
            cancel = true;
        }else if (TextUtils.isEmpty(paswrd_code)) {
            edt_password.setError(getString(R.string.app_error2));
            focusView = edt_password;
            cancel = true;
        }

        if (cancel) {
            /*
                There was an error; don't attempt login and focus the first
                form field with an error.

             */
            focusView.requestFocus();
        } else {
            try {
                // Slot 1 is non-null only when offline_auth matched, because it fills all eight
                // slots together on a match and leaves all of them null otherwise.
                String[] result = offline_auth(staff_code, paswrd_code);
                if(result[1]!=null) {
                    show_main(result[0], result[1], result[2], result[3], result[4], result[5], result[6], result[7]);
                }else {
                    doPostRequest(staff_code, paswrd_code);
                }
            }catch (Exception e){
                Toast.makeText(this, e.getMessage().toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sign-in using SHARED PREFERENCES
     */
    String[] offline_auth(String staff_code, String paswrd_code) {
        // The slot order matches the show_main parameters: place, id, name, tel, region, city,
        // address, district.
        String[] ret = new String[8];
        // getPreferences opens a preference file private to this activity, separate from the
        // default preferences that hold the language.
        keys = getPreferences(Context.MODE_PRIVATE);
        //get from shared preferences for offline login
        try {
            String user_login_offline = keys.getString(TAG_USERNAME_SAVED, "");
            String user_paswrd_offline = keys.getString(TAG_PASSWORD_SAVED, "");
            // Both sides are hex MD5 strings. For example, typing "abc" produces a 32-character
            // hash that must equal the one stored by write_preferences after the last successful
            // server login.
            if (user_login_offline.equals(staff_code) && user_paswrd_offline.equals(md5(paswrd_code))) {
                ret[0] = keys.getString(TAG_PLACE_ID, "");
                ret[1] = keys.getString(TAG_ID, "");
                ret[2] = keys.getString(TAG_NAME, "");
                ret[3] = keys.getString(TAG_TEL, "");
                ret[4] = keys.getString(TAG_REGION_ID, "");
                ret[5] = keys.getString(TAG_GOROD, "");
                ret[6] = keys.getString(TAG_ADDRESS, "");
                ret[7] = keys.getString(TAG_DISTRICT_ID, "");
            }
        } catch (Exception e){}
        return ret;
    }


    /**
     * Authentication request
     */
    void doPostRequest(String staff_code, String paswrd_code) throws IOException {
        // The dialog stays up until onFailure or responseCode dismisses it.
        prg_dlg.show();
        String url = getString(R.string.app_host) + "/api/auth";
        OkHttpClient client;

        client = new OkHttpClient();

        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(TAG_USERNAME, staff_code)
                .addFormDataPart(TAG_PASSWORD, paswrd_code)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        // enqueue returns at once. Both callbacks run on an OkHttp worker thread, which is why
        // their messages go through callToastOnThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                prg_dlg.dismiss();
                callToastOnThread(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                responseCode(response);
            }
        });



    }

    /**
     * A non-200 status shows the HTTP reason phrase and closes the response. A 200 response has
     * its whole body read as a string and handed to parseSignin. The dialog is dismissed in both
     * cases.
     */
    void responseCode(Response response){
        if(response.code()!=200) {
            callToastOnThread(response.message());
            response.close();
        }else{
            try{
                parseSignin(response.body().string());
            }catch (Exception e){
                callToastOnThread(e.getMessage());
            }
        }
        prg_dlg.dismiss();
    }

    /**
     * Process the result of authentication request
     */
    private void parseSignin(String json){
        // The code field is read through toString and parseInt, so both a JSON number and a
        // numeric string work. A non-numeric value throws NumberFormatException, which the catch
        // below turns into a toast. Code 2 is success; 0 and every other value only show the
        // server's message.
        String place_id, id, name, tel, region_id, gorod, address, district_id;
        try {
            JSONObject resp = new JSONObject(json);
            int signin_resp = Integer.parseInt(resp.get(TAG_CODE).toString());

            switch (signin_resp){
                case 0: {
                    Snackbar snackbar = Snackbar.make(snackView, resp.get(TAG_MESSAGE).toString(), Snackbar.LENGTH_SHORT);
                    snackbar.show();
                    break;
                }
                case 2:{
                    // Saves before navigating so the next sign-in can succeed offline. It reads
                    // the form fields, which are still populated at this point.
                    write_preferences(json);
                    place_id=resp.get(TAG_PLACE_ID).toString();
                    id=resp.get(TAG_ID).toString();
                    name=resp.get(TAG_NAME).toString();
                    tel=resp.get(TAG_TEL).toString();
                    region_id=resp.get(TAG_REGION_ID).toString();
                    gorod=resp.get(TAG_GOROD).toString();
                    address=resp.get(TAG_ADDRESS).toString();
                    district_id=resp.get(TAG_DISTRICT_ID).toString();
                    show_main(place_id, id, name, tel, region_id, gorod, address, district_id);
                    break;
                }
                default:{
                    Snackbar snackbar = Snackbar.make(snackView, resp.get(TAG_MESSAGE).toString(), Snackbar.LENGTH_SHORT);
                    snackbar.show();
                }
            }
        } catch (Exception e){
            callToastOnThread(e.getMessage());
        }
    }


    /**
     * Read locally saved authentication data
     */
    void read_preferences(){
        // Fills the form only with what write_preferences stored under the remembered keys, which
        // are empty when "remember" was unchecked.
        keys = getPreferences(Context.MODE_PRIVATE);
        edt_login.setText(keys.getString(TAG_USERNAME, ""));
        edt_password.setText(keys.getString(TAG_PASSWORD, ""));
        chk_remember.setChecked(keys.getBoolean(TAG_REMEMBER, false));
    }

    /**
     * Write authentication data and user details locally
     */
    void write_preferences(String json){
        // Uses the keys instance assigned earlier by read_preferences or offline_auth.
        keys_editor = keys.edit();
        keys_editor.putBoolean(TAG_REMEMBER, chk_remember.isChecked());
        // The plain login and password are kept only when the checkbox is ticked; otherwise they
        // are overwritten with empty strings so the next launch shows an empty form.
        if(chk_remember.isChecked()) {
            keys_editor.putString(TAG_USERNAME, edt_login.getText().toString());
            keys_editor.putString(TAG_PASSWORD, edt_password.getText().toString());
        }else {
            keys_editor.putString(TAG_USERNAME, "");
            keys_editor.putString(TAG_PASSWORD, "");
        }
        // Written whatever the checkbox state, so offline sign-in works even when the form is not
        // remembered.
        keys_editor.putString(TAG_USERNAME_SAVED, edt_login.getText().toString());
        keys_editor.putString(TAG_PASSWORD_SAVED, md5(edt_password.getText().toString()));
        // If any field is missing, JSONObject.get throws and the remaining detail keys are
        // skipped. The puts already made are still applied below.
        try {
            JSONObject resp = new JSONObject(json);
            keys_editor.putString(TAG_PLACE_ID, resp.get(TAG_PLACE_ID).toString());
            keys_editor.putString(TAG_NAME, resp.get(TAG_NAME).toString());
            keys_editor.putString(TAG_ID, resp.get(TAG_ID).toString());
            keys_editor.putString(TAG_TEL, resp.get(TAG_TEL).toString());
            keys_editor.putString(TAG_REGION_ID, resp.get(TAG_REGION_ID).toString());
            keys_editor.putString(TAG_GOROD, resp.get(TAG_GOROD).toString());
            keys_editor.putString(TAG_ADDRESS, resp.get(TAG_ADDRESS).toString());
            keys_editor.putString(TAG_DISTRICT_ID, resp.get(TAG_DISTRICT_ID).toString());
        }catch (Exception e){
            e.getMessage();
        }
        try{
            // apply writes to memory at once and to disk in the background.
            keys_editor.apply();
        }catch (Exception e){
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Show main screen
     */
    void show_main(String place_id, String id, String name, String tel, String region_id, String gorod, String address, String district_id){
        // Passes the typed credentials along with the user details. finish removes the login
        // screen from the back stack, so Back from MainActivity does not return here.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(TAG_USERNAME, edt_login.getText().toString());
        intent.putExtra(TAG_PASSWORD, edt_password.getText().toString());
        intent.putExtra(TAG_PLACE_ID, place_id);
        intent.putExtra(TAG_ID, id);
        intent.putExtra(TAG_NAME, name);
        intent.putExtra(TAG_TEL, tel);
        intent.putExtra(TAG_REGION_ID, region_id);
        intent.putExtra(TAG_GOROD, gorod);
        intent.putExtra(TAG_ADDRESS, address);
        intent.putExtra(TAG_DISTRICT_ID, district_id);
        startActivity(intent);
        finish();
    }

    /**
     * Show signup screen
     */
    void show_signup(){
        startActivity(new Intent(this, SignupActivity.class));
    }

    /**
     * Posts the toast to the UI thread so it can be called from the OkHttp callback threads.
     */
    public void callToastOnThread(final String message){
        this.runOnUiThread(new Runnable() { public void run() { Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show(); } });
    }

    /**
     * Hash data with MD5
     */
    public static final String md5(final String s) {
        // Bytes come from the platform default charset. Each digest byte is masked with 0xFF to
        // drop the sign extension and padded to two digits: byte -1 becomes "ff" and byte 10
        // becomes "a", padded to "0a". The 16-byte digest therefore yields 32 lowercase hex
        // characters.
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Start background service for push notifications
     */
    public void startNotificationService(){
        Intent intent = new Intent(this, NotificationService.class);
        // From Android O onward, starting a service from the background requires
        // startForegroundService, and the service must then call startForeground within the
        // platform time limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        }else{
            startService(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sent on every destroy, including the recreate caused by a language change and the finish
        // after a successful login.
        sendBroadcast(new Intent("com.android.techmap"));
    }

    /**
     * The public void method with a single View parameter is the shape Android requires for an
     * android:onClick handler declared in a layout.
     */
    public void goBack(View v){
        LoginActivity.this.finish();
        startActivity(new Intent(getApplicationContext(), WebViewActivity.class));
    }
}
