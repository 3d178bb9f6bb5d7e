/*
 * Builds the advisers screen once per view creation. onCreateView inflates the layout, gives the
 * RecyclerView a vertical linear layout and an adviserAdapter over the list that getAdvisers
 * returns. getAdvisers runs one join query on the database held by MainActivity.instance's helper
 * and turns each row into an adviser, reading columns by their position in the select list.
 */
package tj.agroinform.fragment;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import tj.agroinform.adviser.adviser;
import tj.agroinform.adviser.adviserAdapter;
import tj.agroinform.technokarta.MainActivity;
import tj.agroinform.technokarta.R;

/**
 * Advisers tab: the stored advisers with their region name, city and telephone.
 */
public class AdviserFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_adviser, container, false);
        RecyclerView rcv_advisers = rootView.findViewById(R.id.rcv_advisers);
        rcv_advisers.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The list is read here only, so advisers stored later appear only when the view is
        // created again.
        rcv_advisers.setAdapter(new adviserAdapter(getAdvisers(), getActivity()));
        return rootView;
    }

    private List<adviser> getAdvisers() {
        List<adviser> list = new ArrayList<adviser>();
        // Needs MainActivity.instance to be set, since the database comes from its helper and is
        // not opened here.
        SQLiteDatabase db = MainActivity.instance.mDbHelper.getWritableDatabase();
        // The left join keeps an adviser whose region is not stored; its region name is then null.
        Cursor cursor = db.rawQuery("select a.name, r.name, a.city, a.tel from advisers a " +
                "left join regions r on r._id = a.oblast_id;", null);
        while (cursor.moveToNext()) {
            // Positions follow the select list, which is also the constructor's argument order: 0
            // adviser name, 1 regions name, 2 city, 3 tel.
            list.add(new adviser(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
        }
        // The cursor is closed before returning; each adviser already holds its own strings.
        cursor.close();
        return list;
    }
}
