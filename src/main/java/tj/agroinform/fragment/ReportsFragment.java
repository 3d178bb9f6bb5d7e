/*
 * Builds one text report when the view is created: for each event id from getEvents it reads that
 * event's data and appends its name, data[0] and the status word, then appends the balance from
 * DBHelper.get_balance with two decimals.
 */
package tj.agroinform.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tj.agroinform.db.DBHelper;
import tj.agroinform.technokarta.MainActivity;
import tj.agroinform.technokarta.R;

/**
 * Report tab: one line per event (name, expenses this year, status), then this year's balance.
 */
public class ReportsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reports, container, false);
        TextView txt_report = rootView.findViewById(R.id.txt_report);
        SQLiteDatabase db = MainActivity.instance.mDbHelper.getWritableDatabase();
        String[][] events = MainActivity.instance.mDbHelper.getEvents(db);
        StringBuilder report = new StringBuilder();
        // With no events stored, only the balance line is written.
        if (events != null) {
            // Rows share indexes, so events[1][i] names the id events[0][i].
            for (int i = 0; i < events[0].length; i++) {
                String[] data = DBHelper.get_event_data(db, events[0][i]);
                report.append(getString(R.string.app_report1, events[1][i], data[0], EventFragment.status_name(getActivity(), data[1])));
                report.append("\n");
            }
        }
        // In the test this year's income 3 × 100 = 300 minus this year's expense 2 × 50 = 100
        // gives 200; the expense from an earlier year is left out. String.format uses the default
        // locale for the decimal separator.
        report.append(getString(R.string.app_report2, String.format("%.2f", DBHelper.get_balance(db))));
        txt_report.setText(report.toString());
        return rootView;
    }
}
