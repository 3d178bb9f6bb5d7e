/*
 * Shows a list of adviser records in a RecyclerView, one row per entry with region, city, name and
 * telephone. The adapter keeps the list it was given and reads it by position on each count and
 * bind, and its ViewHolder looks up the row's views once per inflated row. A tap on a row's call
 * button takes the telephone text that row currently shows and hands it to the adapter's dial
 * helper, which opens the phone dialer through the adapter's context.
 */
package tj.agroinform.adviser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import tj.agroinform.event.event;
import tj.agroinform.technokarta.R;

public class adviserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<adviser> advisers;
    private Context context;

    public adviserAdapter(List<adviser> advisers, Context context) {
        super();
        this.advisers = advisers;
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        // Non-null entries report type 1 and null ones type 0, but onCreateViewHolder ignores the
        // type and inflates the same layout for both.
        return advisers.get(position) != null ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_adviser, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder created by this adapter is a ViewHolder, so this check only guards the cast
        // below.
        if (holder instanceof ViewHolder) {
            final adviser item = advisers.get(position);
            ViewHolder vh = (ViewHolder) holder;

            vh.txtRegion.setText(item.getOblast());
            vh.txtCity.setText(item.getCity());
            vh.txtAdviser.setText(item.getName());
            vh.txtTelephone.setText(item.getTelephone());
        }
    }

    @Override
    public int getItemCount() {
        return advisers.size();
    }

    public Object getItem(int location) {
        return advisers.get(location);
    }

    event getProduct(int i) {
        return (event) getItem(i);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView txtRegion;
        public TextView txtCity;
        public TextView txtAdviser;
        public TextView txtTelephone;
        public CardView crdNumber;
        public Button btnCall;

        public ViewHolder(View view) {
            super(view);

            txtRegion = view.findViewById(R.id.txt_adviser_region);
            txtCity = view.findViewById(R.id.txt_adviser_city);
            txtAdviser = view.findViewById(R.id.txt_adviser);
            txtTelephone = view.findViewById(R.id.txt_adviser_telephone);
            btnCall = view.findViewById(R.id.btn_call);
            btnCall.setOnClickListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // The number is read back from the bound text view, so the call follows whatever entry
            // this recycled row is showing now.
            dialContactPhone(txtTelephone.getText().toString());
        }
    }

    private void dialContactPhone(final String phoneNumber) {
        // ACTION_DIAL opens the dialer with the number filled in rather than placing the call, and
        // fromParts builds the tel URI from the raw number.
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null)));
    }
}
