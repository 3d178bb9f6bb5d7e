/*
 * Reuses DoxodyFragment's form and save path with the expenses layout and item list, adds an event
 * spinner filled from getEvents, and overrides put so the inserted row carries type 1, a computed
 * summa and the selected event's id.
 */
package tj.agroinform.fragment;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import tj.agroinform.technokarta.MainActivity;
import tj.agroinform.technokarta.R;

/**
 * Expenses tab: the incomes form with an event spinner. Stores one expense (type 1) of the chosen
 * event in the operations table, with summa = quantity * price.
 */
public class RasxodyFragment extends DoxodyFragment {
    private Spinner spn_event;
    /**
     * Same two-row layout as the item lists: ids in row 0, names in row 1.
     */
    private String[][] events;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SQLiteDatabase db = MainActivity.instance.mDbHelper.getWritableDatabase();
        View rootView = form(inflater.inflate(R.layout.fragment_rasxody, container, false), R.id.spn_rasxod,
                MainActivity.instance.mDbHelper.getRasxody(db), R.string.app_rasxody3);
        // Loaded after form has bound the shared fields; form does not touch the event spinner.
        events = MainActivity.instance.mDbHelper.getEvents(db);
        spn_event = rootView.findViewById(R.id.spn_event);
        spn_event.setAdapter(adapter(events));
        return rootView;
    }

    @Override
    void put(ContentValues values, String quantity, String price) {
        values.put("type", "1");
        // Both strings are known non-empty here; 2.5 and 4 give summa 10.0 as in the test, while
        // text that is not a number throws NumberFormatException before the insert.
        values.put("summa", Double.parseDouble(quantity) * Double.parseDouble(price));
        // The spinner position indexes row 0; position 1 in the test stored event id 2.
        values.put("event_id", events[0][spn_event.getSelectedItemPosition()]);
    }
}
