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
 * Expenses tab: stores one expense (type 1) of the chosen event in the operations table, with
 * summa = quantity * price.
 */
public class RasxodyFragment extends Fragment {
    private Spinner spn_rasxod;
    private Spinner spn_valuta;
    private Spinner spn_event;
    private EditText edt_quantity;
    private EditText edt_price;
    private String[][] rasxody;
    private String[][] valuty;
    private String[][] events;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_rasxody, container, false);
        SQLiteDatabase db = MainActivity._myLayout.mDbHelper.getWritableDatabase();
        // Lists are null while their table is empty; the spinner is then empty.
        rasxody = MainActivity._myLayout.mDbHelper.getRasxody(db);
        valuty = MainActivity._myLayout.mDbHelper.getValuta(db);
        events = MainActivity._myLayout.mDbHelper.getEvents(db);
        spn_rasxod = (Spinner) rootView.findViewById(R.id.spn_rasxod);
        spn_valuta = (Spinner) rootView.findViewById(R.id.spn_valuta);
        spn_event = (Spinner) rootView.findViewById(R.id.spn_event);
        edt_quantity = (EditText) rootView.findViewById(R.id.edt_quantity);
        edt_price = (EditText) rootView.findViewById(R.id.edt_price);
        Button btn_save = (Button) rootView.findViewById(R.id.btn_save);
        spn_rasxod.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.item_spinner, rasxody == null ? new String[0] : rasxody[1]));
        spn_valuta.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.item_spinner, valuty == null ? new String[0] : valuty[1]));
        spn_event.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.item_spinner, events == null ? new String[0] : events[1]));
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
        return rootView;
    }

    private void save() {
        String quantity = edt_quantity.getText().toString();
        String price = edt_price.getText().toString();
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
        values.put("type", "1");
        values.put("statya_id", rasxody[0][spn_rasxod.getSelectedItemPosition()]);
        values.put("quantity", quantity);
        values.put("price", price);
        values.put("summa", Double.parseDouble(quantity) * Double.parseDouble(price));
        values.put("currency_id", valuty[0][spn_valuta.getSelectedItemPosition()]);
        values.put("event_id", events[0][spn_event.getSelectedItemPosition()]);
        values.put("date_operation", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        DBHelper.insert_into_table(MainActivity._myLayout.mDbHelper.getWritableDatabase(), DBHelper.TABLE_NAME, values);
        MainActivity._myLayout.show_snackbar(getString(R.string.app_rasxody3));
        edt_quantity.setText("");
        edt_price.setText("");
    }
}
