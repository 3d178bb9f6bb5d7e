/*
 * Lists events from the helper's two-row table and, on a tap, stores the chosen id in
 * MainActivity.instance.selected_event_id, which show_event then reads back. show_event loads the
 * event's fields, formats them into one message and adds the time field and closing buttons only
 * for status 1. Each button passes the typed time and a status to close_event, which stamps the
 * current time and writes through DBHelper.setEventStatus. status_name turns a status code into
 * its display word for this screen and the report.
 */
package tj.agroinform.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;

import tj.agroinform.db.DBHelper;
import tj.agroinform.technokarta.MainActivity;
import tj.agroinform.technokarta.R;

/**
 * Map tab: the list of stored events. A tap shows the event's data; an open event can be closed
 * there as done (status 0) or not done (status 2).
 */
public class EventFragment extends Fragment {
    /**
     * Row 0 holds event ids and row 1 names at the same index; kept in a field so the click
     * listener can map position i to its id.
     */
    private String[][] events;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_event, container, false);
        ListView lst_events = rootView.findViewById(R.id.lst_events);
        SQLiteDatabase db = MainActivity.instance.mDbHelper.getWritableDatabase();
        // getEvents gives null while no events are stored, e.g. during the first download.
        events = MainActivity.instance.mDbHelper.getEvents(db);
        // Null is replaced by an empty array so the adapter still gets one; with no rows there is
        // nothing to tap.
        String[] names = events == null ? new String[0] : events[1];
        lst_events.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
        lst_events.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Set on the activity before show_event runs, because show_event takes the id from
                // there and not as a parameter.
                MainActivity.instance.selected_event_id = events[0][i];
                show_event(events[1][i]);
            }
        });
        return rootView;
    }

    private void show_event(String name) {
        // Copied into a final local so the button listeners capture this id even if another tap
        // changes selected_event_id while the dialog is open.
        final String id = MainActivity.instance.selected_event_id;
        String[] data = DBHelper.get_event_data(MainActivity.instance.mDbHelper.getWritableDatabase(), id);
        AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
        alert.setTitle(name);
        // Arguments in order: data[4] stage, data[5] substage, data[0] expenses sum, the status
        // word for data[1], data[2] spent time; the test's E2 gives St2, Sub2, 0, the done word
        // and 5.
        String message = getString(R.string.app_event1, data[4], data[5], data[0], status_name(getActivity(), data[1]), data[2]);
        // Only status "1" gets the input and both buttons; any other value, null included, shows
        // the message plus data[6], the close time close_event wrote.
        if ("1".equals(data[1])) {
            alert.setMessage(message);
            // Spent time is free text; an empty field is passed on as an empty string.
            final EditText edt_time = new EditText(getActivity());
            edt_time.setHint(getString(R.string.app_event2));
            alert.setView(edt_time);
            alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.app_event3), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Positive closes with status 0 and negative with 2; both read the field's
                    // text at click time.
                    close_event(id, edt_time.getText().toString(), "0");
                }
            });
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.app_event4), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    close_event(id, edt_time.getText().toString(), "2");
                }
            });
        } else {
            alert.setMessage(message + "\n" + getString(R.string.app_event9, data[6]));
        }
        alert.show();
    }

    private void close_event(String id, String spent_time, String status) {
        // Becomes data[6], which show_event shows for events that are no longer open.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // The list is not rebuilt; the next show_event reads the new status from the database.
        DBHelper.setEventStatus(MainActivity.instance.mDbHelper.getWritableDatabase(), id, spent_time, status, now);
        MainActivity.instance.show_dialog(getString(R.string.app_event5));
    }

    /**
     * Status word for an event: 1 open, 0 done, 2 not done. Also used by ReportsFragment.
     */
    static String status_name(Context context, String status) {
        if ("0".equals(status)) {
            return context.getString(R.string.app_event7);
        } else if ("2".equals(status)) {
            return context.getString(R.string.app_event8);
        }
        // Any other value, including "1" or null, falls through to the open word.
        return context.getString(R.string.app_event6);
    }
}
