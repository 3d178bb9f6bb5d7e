/*
 * Binds an entry form to spinners filled from two-row string tables and inserts one operations row
 * when Save is tapped. onCreateView passes the layout, spinner id, item table and success message
 * to form, which keeps them in fields that save reads later. save checks both text fields, takes
 * ids from row 0 of each table at the selected positions, stamps the current time, then calls the
 * overridable put for the columns that differ per tab before inserting.
 */
package tj.agroinform.fragment;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.Date;

import tj.agroinform.db.DBHelper;
import tj.agroinform.technokarta.MainActivity;
import tj.agroinform.technokarta.R;

/**
 * Incomes tab: stores one income (type 2, no event) in the operations table. RasxodyFragment
 * builds the expenses tab on the same form.
 */
public class DoxodyFragment extends Fragment {
    private Spinner spn_statya;
    private Spinner spn_valuta;
    private EditText edt_quantity;
    private EditText edt_price;
    /**
     * Row 0 holds the ids written to the database and row 1 the names shown in the spinner, index
     * for index.
     */
    private String[][] statyi;
    /**
     * Same two-row layout as statyi, for currencies, read from the helper on each form call.
     */
    private String[][] valuty;
    /**
     * String resource id shown after a save; set by form, so subclasses choose their own message.
     */
    private int saved_message;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SQLiteDatabase db = MainActivity.instance.mDbHelper.getWritableDatabase();
        return form(inflater.inflate(R.layout.fragment_doxody, container, false), R.id.spn_doxod,
                MainActivity.instance.mDbHelper.getDoxody(db), R.string.app_doxody3);
    }

    /**
     * Binds the fields both tabs share: the item spinner with its list, currency, quantity, price
     * and Save, which shows saved_message once the record is stored.
     */
    View form(View rootView, int spinner_id, String[][] statyi, int saved_message) {
        this.statyi = statyi;
        this.saved_message = saved_message;
        valuty = MainActivity.instance.mDbHelper.getValuta(MainActivity.instance.mDbHelper.getWritableDatabase());
        spn_statya = rootView.findViewById(spinner_id);
        spn_valuta = rootView.findViewById(R.id.spn_valuta);
        edt_quantity = rootView.findViewById(R.id.edt_quantity);
        edt_price = rootView.findViewById(R.id.edt_price);
        Button btn_save = rootView.findViewById(R.id.btn_save);
        spn_statya.setAdapter(adapter(statyi));
        spn_valuta.setAdapter(adapter(valuty));
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
        return rootView;
    }

    // Lists are null while their table is empty; the spinner is then empty.
    ArrayAdapter<String> adapter(String[][] list) {
        // Only row 1, the names, reaches the adapter, so spinner position i lines up with column i
        // of row 0 when save looks up the id.
        return new ArrayAdapter<String>(getActivity(), R.layout.item_spinner, list == null ? new String[0] : list[1]);
    }

    /**
     * Puts what marks the record as an income: type 2 and no event.
     */
    void put(ContentValues values, String quantity, String price) {
        // This version ignores quantity and price; RasxodyFragment's override uses them to compute
        // summa.
        values.put("type", "2");
        values.put("event_id", "0");
    }

    private void save() {
        String quantity = edt_quantity.getText().toString();
        String price = edt_price.getText().toString();
        // Both checks run before returning, so two empty fields both get an error from one tap.
        boolean valid = true;
        if (quantity.isEmpty()) {
            edt_quantity.setError(getString(R.string.app_doxody1));
            valid = false;
        }
        if (price.isEmpty()) {
            edt_price.setError(getString(R.string.app_doxody2));
            valid = false;
        }
        if (!valid) {
            return;
        }
        ContentValues values = new ContentValues();
        // The selected position indexes row 0 for the id; in the incomes test, list order B then A
        // with ids 1 and 2, position 0 stored id 2, so order comes from getDoxody, not from the
        // ids.
        values.put("statya_id", statyi[0][spn_statya.getSelectedItemPosition()]);
        values.put("quantity", quantity);
        values.put("price", price);
        values.put("currency_id", valuty[0][spn_valuta.getSelectedItemPosition()]);
        // Local time as yyyy-MM-dd HH:mm:ss, the same pattern EventFragment uses when closing an
        // event.
        values.put("date_operation", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // put runs after the shared columns, so a subclass can add or replace type, event_id and
        // summa just before the insert.
        put(values, quantity, price);
        DBHelper.insert_into_table(MainActivity.instance.mDbHelper.getWritableDatabase(), DBHelper.TABLE_OPERATIONS, values);
        MainActivity.instance.show_dialog(getString(saved_message));
        // Cleared fields make a second tap fail validation until new values are typed; the
        // spinners keep their selection.
        edt_quantity.setText("");
        edt_price.setText("");
    }
}
