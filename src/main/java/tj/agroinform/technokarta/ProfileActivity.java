/*
 * Fills the profile form from values cached on MainActivity.instance, then builds the region and
 * district spinners from the local database; choosing a region reloads the districts for it. The
 * submit button validates the form and posts it asynchronously with OkHttp. A 200 reply is handed
 * to parseProfileUpdate, where code 2 updates the caches and closes the screen and any other code
 * shows the server's message. Network callbacks run off the UI thread, so errors reach the user
 * through callToastOnThread. The progress dialog is shown when each request starts and is
 * dismissed on both the failure and the response paths.
 */
package tj.agroinform.technokarta;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import tj.agroinform.db.DBHelper;

/**
 * Screen for editing the signed-in user's profile. It is prefilled from the values cached on
 * MainActivity.instance and posts the edited form to the server. On success it copies the new
 * values back into that cache and into shared preferences.
 */
public class ProfileActivity extends AppCompatActivity {
	/**
	 * Shown at the start of doGetPlaces and doUpdateProfile, and dismissed in onFailure or at the
	 * end of responseCode.
	 */
	private ProgressDialog prg_dlg;
	private Spinner spn_place,spn_region,spn_district;
    private EditText edt_gorod,edt_address,edt_familiya,edt_imya,edt_login,edt_password,edt_password_new,edt_password_confirm,edt_telefon;
    private Button btn_signup;
    private RelativeLayout snackView;
    /**
     * Parallel arrays filled together by parsePlaces, so index i holds the name and the id of the
     * same entry.
     */
    String[] places,places_id;
    /**
     * Two-row tables from the database helper: row 0 holds ids and row 1 display names, so spinner
     * position p maps to regions[0][p].
     */
    String[][] regions, districts;
    int spn_place_idx;
    /**
     * Set only by the region and district spinner listeners; doUpdateProfile sends these values,
     * not the cached ids.
     */
    String region_id,district_id;
    /**
     * The TAG_ strings are used as form-part names, JSON keys and preference keys; TAG_TEL and
     * TAG_TELEFON are both "tel".
     */
    String TAG_ID="id";
    String TAG_NAME="name";
    String TAG_TEL="tel";
    String TAG_FIO="fio";
    String TAG_USERNAME="login";
    String TAG_PASSWORD="password";
    String TAG_PASSWORD_NEW="new_password";
    String TAG_PASSWORD_CONFIRMATION="new_password_confirmation";
    String TAG_PLACE_ID="place_id";
    String TAG_CODE="code";
    String TAG_MESSAGE="message";
    String TAG_TELEFON="tel";
    String TAG_REGION_ID="oblast_id";
    String TAG_DISTRICT_ID="rayon_id";
    String TAG_GOROD="city";
    String TAG_ADDRESS="address";
    
    /**
     * Filled by read_profile; the two ints serve only to find the saved entries in the spinners.
     */
    String user_id="",user_place_id="";
    int user_region_id=0, user_district_id=0;
    String My_Preference="MYPR";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
        prg_dlg=new ProgressDialog(ProfileActivity.this);
        prg_dlg.setMessage(getString(R.string.app_signup8));
        spn_place=findViewById(R.id.spn_place);
        spn_region=findViewById(R.id.spn_region);
        spn_district=findViewById(R.id.spn_district);
        edt_familiya=findViewById(R.id.edt_familiya);
        edt_imya=findViewById(R.id.edt_imya);
		edt_login=findViewById(R.id.edt_login);
        edt_password=findViewById(R.id.edt_password);
        edt_password_new=findViewById(R.id.edt_password_new);
        edt_password_confirm=findViewById(R.id.edt_password_confirm);
        edt_telefon=findViewById(R.id.edt_telefon);
        edt_gorod=findViewById(R.id.edt_gorod);
		edt_address=findViewById(R.id.edt_address);
        btn_signup=findViewById(R.id.btn_signup);
        snackView=findViewById(R.id.snack_view);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimaryDark)));
			getSupportActionBar().setTitle(getString(R.string.app_name_short));
		}
        // Must run before the spinners are built, because the selection lookups below use
        // user_region_id and user_district_id.
        read_profile();
        regions=MainActivity.instance.mDbHelper.getRegions(MainActivity.instance.mDbHelper.getWritableDatabase());
        ArrayAdapter<String> adp_region=new ArrayAdapter<String>(this,R.layout.item_spinner,regions[1]);
		spn_region.setAdapter(adp_region);
        // Finds the saved region among the ids: with regions[0] = {"3","5","7"} and user_region_id
        // 5 the position is 1; indexOf gives -1 when the id is absent.
        int region_spinnerPosition = new ArrayList<String>(Arrays.asList(regions[0])).indexOf(String.valueOf(user_region_id));
        spn_region.setSelection(region_spinnerPosition);
        // Districts are loaded for the saved region so the list matches the region just
        // preselected.
        districts=MainActivity.instance.mDbHelper.getDistricts(MainActivity.instance.mDbHelper.getWritableDatabase(),String.valueOf(user_region_id));
        ArrayAdapter<String> adp_district=new ArrayAdapter<String>(this,R.layout.item_spinner,districts[1]);
		spn_district.setAdapter(adp_district);
		int district_spinnerPosition = new ArrayList<String>(Arrays.asList(districts[0])).indexOf(String.valueOf(user_district_id));
        spn_district.setSelection(district_spinnerPosition);
        btn_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // check_fields runs every check before returning, so all invalid fields show their
                // errors at once.
                if (check_fields()==true){
                    // Exceptions raised while building or queueing the request become a toast; the
                    // server's answer arrives later through the callbacks.
                    try {
                        doUpdateProfile();
                    } catch (Exception e) {
                        callToastOnThread(e.getMessage());
                    }
                }
            }
        });
        spn_place.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                spn_place_idx=spn_place.getSelectedItemPosition();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spn_region.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

                // Android also calls this for the selection made in onCreate, which is how
                // region_id first gets a value without the user touching the spinner.
                region_id=regions[0][spn_region.getSelectedItemPosition()];
                // Rebuilds the district list for the chosen region, then reselects the cached
                // district by id.
                districts=DBHelper.get_districts(LoginActivity.instance.mDbHelper.getWritableDatabase(),region_id);
                ArrayAdapter<String> adp_district=new ArrayAdapter<String>(ProfileActivity.this,R.layout.item_spinner_signup,districts[1]);
                spn_district.setAdapter(adp_district);
                int district_spinnerPosition = new ArrayList<String>(Arrays.asList(districts[0])).indexOf(String.valueOf(user_district_id));
                spn_district.setSelection(district_spinnerPosition);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spn_district.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

                // Uses the same two-row layout: the id sits in row 0 at the selected position.
                district_id=districts[0][spn_district.getSelectedItemPosition()];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
	}
    /**
     * Copies the cached profile into the form and fields; Integer.parseInt throws
     * NumberFormatException if a cached region or district id is not numeric.
     */
    void read_profile(){
        edt_login.setText(MainActivity.instance.user_login);
        edt_familiya.setText(MainActivity.instance.user_name);
        edt_telefon.setText(MainActivity.instance.user_tel);
        edt_gorod.setText(MainActivity.instance.user_gorod);
        edt_address.setText(MainActivity.instance.user_address);
        user_id=MainActivity.instance.user_id;
        user_place_id=MainActivity.instance.user_place_id;
        user_region_id=Integer.parseInt(MainActivity.instance.user_region_id);
        user_district_id=Integer.parseInt(MainActivity.instance.user_district_id);
    }
    /**
     * Emptiness is judged after trim, so a field of only spaces counts as empty; city and address
     * are not required.
     */
    private boolean check_fields(){
        boolean result=true;
        if (edt_familiya.getText().toString().trim().length()==0){
            edt_familiya.setError(getString(R.string.app_signup10));
            result=false;
        };
        if (edt_login.getText().toString().trim().length()==0){
            edt_login.setError(getString(R.string.app_signup12));
            result=false;
        };
        if (edt_password.getText().toString().trim().length()==0){
            edt_password.setError(getString(R.string.app_signup13));
            result=false;
        };
        if (edt_password_new.getText().toString().trim().length()==0){
            edt_password_new.setError(getString(R.string.app_signup13));
            result=false;
        };
        if (edt_password_confirm.getText().toString().trim().length()==0){
            edt_password_confirm.setError(getString(R.string.app_signup14));
            result=false;
        };
        if (edt_telefon.getText().toString().trim().length()==0){
            edt_telefon.setError(getString(R.string.app_signup18));
            result=false;
        };
        // Compares the raw, untrimmed text, so "abc " and "abc" fail here even though both pass
        // the emptiness checks.
        if (edt_password_new.getText().toString().contentEquals(edt_password_confirm.getText().toString())==false){
            edt_password_new.setError(getString(R.string.app_signup15));
            edt_password_confirm.setError(getString(R.string.app_signup15));
            result=false;
        };
        return result;
    }
    /**
     * Fetches the place list asynchronously; the reply goes through responseCode like the profile
     * update.
     */
    void doGetPlaces() throws IOException {
        prg_dlg.show();
        String url=getString(R.string.app_host)+"/api/ru/places";
        OkHttpClient client=new OkHttpClient();
        Request request=new Request.Builder().url(url).build();
        Call call = client.newCall(request);
        call.enqueue(new okhttp3.Callback(){
            @Override
            public void onFailure(Call call, IOException e) {
                callToastOnThread(e.getMessage());
                prg_dlg.dismiss();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                responseCode(1,response);
            }
        });
    }
    /**
     * Posts the form as multipart to /api/user/<user_id>; the place id comes from the cache, while
     * region and district come from the spinners. enqueue returns at once and the callbacks run on
     * an OkHttp worker thread.
     */
    void doUpdateProfile() throws IOException {
        prg_dlg.show();
         String url=getString(R.string.app_host)+"/api/user/"+user_id;
        OkHttpClient client=new OkHttpClient();
        MultipartBody body=new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(TAG_FIO,edt_familiya.getText().toString())
                .addFormDataPart(TAG_USERNAME,edt_login.getText().toString())
                .addFormDataPart(TAG_PASSWORD,edt_password.getText().toString())
                .addFormDataPart(TAG_PASSWORD_NEW,edt_password_new.getText().toString())
                .addFormDataPart(TAG_PASSWORD_CONFIRMATION,edt_password_confirm.getText().toString())
                .addFormDataPart(TAG_PLACE_ID,user_place_id)
                .addFormDataPart(TAG_TELEFON,edt_telefon.getText().toString())
                .addFormDataPart(TAG_REGION_ID,region_id)
                .addFormDataPart(TAG_GOROD,edt_gorod.getText().toString())
                .addFormDataPart(TAG_ADDRESS,edt_address.getText().toString())
                .addFormDataPart(TAG_DISTRICT_ID,district_id)
                .build();
        Request request=new Request.Builder().url(url).post(body).build();
        Call call = client.newCall(request);
        call.enqueue(new okhttp3.Callback() {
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
     * Any status other than 200 shows the HTTP reason phrase and closes the response; a 200 body
     * is parsed as a profile-update reply.
     */
    void responseCode(int n,Response response){
        if (response.code()!=200){
            callToastOnThread(response.message());
            response.close();
        }else{
            try {
                // string() reads the whole body and closes it, so no separate close is needed on
                // this branch.
                parseProfileUpdate(response.body().string());
            } catch (Exception e) {
                callToastOnThread(e.getMessage());
            }
        }
        prg_dlg.dismiss();
    }
    /**
     * The server's "code" field decides the outcome: {"code":2} counts as success, while
     * {"code":1,"message":"..."} shows that message in a Snackbar and leaves the screen open.
     */
    private void parseProfileUpdate(String response){
        JSONObject json_data;
        int code=0;
        String message="";
        try {
            json_data=new JSONObject(response);
            // Going through get().toString() lets both a numeric 2 and a string "2" parse; a
            // missing key throws and ends up in the toast below.
            code=Integer.parseInt(json_data.get(TAG_CODE).toString());
            if (code!=2){
                message=json_data.get(TAG_MESSAGE).toString();
                Snackbar.make(snackView,message,Snackbar.LENGTH_SHORT).show();
            }else{
                // Only these six values are copied back; login and passwords are not cached, and
                // user_name takes the surname field.
                MainActivity.instance.user_name = edt_familiya.getText().toString();
                MainActivity.instance.user_tel = edt_telefon.getText().toString();
                MainActivity.instance.user_region_id = region_id;
                MainActivity.instance.user_gorod = edt_gorod.getText().toString();
                MainActivity.instance.user_address = edt_address.getText().toString();
                MainActivity.instance.user_district_id =district_id;
                // Persisting the same values lets them survive a restart. finish() then returns to
                // the caller, which shows the confirmation dialog.
                write_preferences(MainActivity.instance.user_name,MainActivity.instance.user_tel,MainActivity.instance.user_region_id,MainActivity.instance.user_gorod,MainActivity.instance.user_address,MainActivity.instance.user_district_id);
                MainActivity.instance.show_dialog(getString(R.string.app_profile5));
                finish();
            }
        }catch(Exception e){
            callToastOnThread(e.getMessage());
        }
    }
 /**
  * Writes through the shared editor held on LoginActivity.instance. The keys are the same strings
  * as the form field names, for example "oblast_id" and "city". Any reader must use these same
  * keys.
  */
 void write_preferences(String user_name, String user_tel,String region_id, String user_gorod, String user_address,String district_id){
     try {
         // A fresh editor is created for each save and kept in the shared field on
         // LoginActivity.instance.
         LoginActivity.instance.keys_editor = LoginActivity.instance.keys.edit();
         LoginActivity.instance.keys_editor.putString(TAG_NAME, user_name);
         LoginActivity.instance.keys_editor.putString(TAG_TEL, user_tel);
         LoginActivity.instance.keys_editor.putString(TAG_REGION_ID, region_id);
         LoginActivity.instance.keys_editor.putString(TAG_GOROD, user_gorod);
         LoginActivity.instance.keys_editor.putString(TAG_ADDRESS, user_address);
         LoginActivity.instance.keys_editor.putString(TAG_DISTRICT_ID,district_id);
     }catch (Exception e){
         e.getMessage();
     }
        // apply sits in its own try so it still runs if a put failed; it updates the preferences
        // in memory at once and writes to disk in the background.
        try{
            LoginActivity.instance.keys_editor.apply();
        }catch (Exception e){
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }

 }
    /**
     * Expects a JSON array of objects with "id" and "name". A bad element is reported and leaves
     * null slots at its index.
     */
    private void parsePlaces(String response){
        JSONObject json_data=new JSONObject();
        JSONArray json_array=null;
        try {
            json_array=new JSONArray(response);
        }catch (Exception e){
            callToastOnThread(e.getMessage());
        }
        places=new String[json_array.length()];
        places_id=new String[json_array.length()];
        for (int i=0;i<json_array.length();i++){
            try {
                json_data=json_array.getJSONObject(i);
                places_id[i]=json_data.get(TAG_ID).toString();
                places[i]=json_data.get(TAG_NAME).toString();
            }catch (Exception e){
                callToastOnThread(e.getMessage());
            }
        }
        final ArrayAdapter<String> adp=new ArrayAdapter<String>(this,R.layout.item_spinner_signup,places);
        // The adapter is set through runOnUiThread so this parser can be called from a network
        // callback thread.
        runOnUiThread(new Runnable() {
           @Override
           public void run() {
               spn_place.setAdapter(adp);
           }
       });
    }
    /**
     * Posts the toast to the UI thread, because the OkHttp callbacks that call this run on a
     * worker thread.
     */
    public void callToastOnThread(final String message){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ProfileActivity.this,message,Toast.LENGTH_SHORT).show();
            }
        });
    }
	@Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like back and leaves without saving; returning true marks
        // the event as handled.
        onBackPressed();
        return true;
    }
}
