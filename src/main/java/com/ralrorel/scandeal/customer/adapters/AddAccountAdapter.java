/*
 * Builds list rows for branches the user can add or has already added, showing logo, name,
 * address, up to two extra key/value pairs, like counts and distance. The adapter keeps its own
 * copy of the models, and getCount, getItem and getView all read that copy, so addItems is how
 * later results are appended. Each row's state value picks both its status icon and what a tap
 * opens in MainActivity: state 0 opens the add page and state 1 opens the accounts page.
 */
package com.ralrorel.scandeal.customer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.customer.activities.MainActivity;
import com.ralrorel.scandeal.customer.components.ImageMini;
import com.ralrorel.scandeal.models.NewBranchesModel;

import java.util.ArrayList;
import java.util.List;

public class AddAccountAdapter extends ArrayAdapter<NewBranchesModel> {

    /**
     * Filled from the constructor argument and grown by addItems; addItems does not touch the list
     * handed to the superclass, so the getCount override is what makes added rows appear.
     */
    private ArrayList<NewBranchesModel> models = new ArrayList<>();
    private Context context;

    public AddAccountAdapter(Context c, ArrayList<NewBranchesModel> models) {
        super(c, R.layout.row_add_account, models);

        this.models.addAll(models);
        this.context = c;

    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public NewBranchesModel getItem(int arg0) {
        return models.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(context);

        // Screens taller than 900 pixels, as read from MainActivity.height, get the full row
        // layout and smaller ones the compact layout; the choice is made only when a view is
        // inflated.
        if( MainActivity.height > 900 )
        {
            v = vi.inflate(R.layout.row_add_account, null);
        }
        else
        {
            v = vi.inflate(R.layout.row_add_account_small, null);
        }

            // Key labels are capped at about a quarter of the screen width so the values beside
            // them keep room; on a 1080 px wide screen the cap is (int)(1080 / 3.9) = 276 px.
            // Recycled views keep the cap set here.
            int width = MainActivity.activity.getResources().getDisplayMetrics().widthPixels;

            TextView tv4 = v.findViewById(R.id.add_account_row_extra1_key);
            tv4.setMaxWidth((int)(width / 3.9));

            tv4 = v.findViewById(R.id.add_account_row_extra2_key);
            tv4.setMaxWidth((int)(width / 3.9));

        }

        final NewBranchesModel m = models.get(position);

        // Even rows get an opaque teal and odd rows a semi-transparent darker teal, giving
        // alternating stripes.
        if (position % 2 == 0) {
            v.setBackgroundColor(0xff129290);
        } else {
            v.setBackgroundColor(0x77045e5d);
        }

        ((TextView) v.findViewById(R.id.add_account_row_name)).setText(
                m.getName_branches());

        ((ImageMini) v.findViewById(R.id.add_account_row_image)).setImageUrl(m.getBranches_logo());

        v.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only states 1 and 0 react to a tap; any other state value does nothing.
                switch( m.getState() )
                {
                    case 1:     MainActivity.activity.showAccountsPageFromAddAccounts(m.getId(), false); break;
                    case 0: MainActivity.activity.showAddAccountPage(m); break;
                }
            }
        });

        ((TextView) v.findViewById(R.id.add_account_row_address)).setText(
                m.getStreet());
        ((TextView) v.findViewById(R.id.add_account_row_address2)).setText(
                m.getZip() + " " + m.getCity());

        // States other than 0 and 1 set no icon, so a recycled row keeps the image it last showed.
        switch( m.getState() )
        {
            case 0: ((ImageView)v.findViewById(R.id.add_row_account_status_image)).setImageResource(R.drawable.add_button); break;
            case 1: ((ImageView)v.findViewById(R.id.add_row_account_status_image)).setImageResource(R.drawable.fajka_new); break;
        }

        // Each extra holds the key at index 0 and the value at index 1, and the value gets a
        // leading space as separator. Slots without an extra are blanked so a recycled row does
        // not show the previous branch's data.
        List<String[]> ex = m.getExtras();

        if( ex.size() > 0 )
        {
            String[] ss = ex.get( 0 );

            ((TextView)v.findViewById(R.id.add_account_row_extra1_value)).setText(" " + ss[1]);
            ((TextView)v.findViewById(R.id.add_account_row_extra1_key)).setText(ss[0]);
        }
        else
        {
            ((TextView)v.findViewById(R.id.add_account_row_extra1_value)).setText(" ");
            ((TextView)v.findViewById(R.id.add_account_row_extra1_key)).setText("");
        }

        if( ex.size() > 1 )
        {
            String[] ss = ex.get( 1 );

            ((TextView)v.findViewById(R.id.add_account_row_extra2_value)).setText(" " + ss[1]);
            ((TextView)v.findViewById(R.id.add_account_row_extra2_key)).setText(ss[0]);
        }
        else
        {
            ((TextView)v.findViewById(R.id.add_account_row_extra2_value)).setText(" ");
            ((TextView)v.findViewById(R.id.add_account_row_extra2_key)).setText("");
        }

        ((TextView)v.findViewById(R.id.add_account_row_like)).setText(m.getLike());
        ((TextView)v.findViewById(R.id.add_account_row_unlike)).setText(m.getUnlike());

        ((TextView)v.findViewById(R.id.add_account_row_distance)).setText(m.getDistance());

        return v;
    }

    public void addItems( ArrayList<NewBranchesModel> lst )
    {
        // Appends to the adapter's own copy and redraws, so new rows follow the existing ones.
        models.addAll( lst );
        notifyDataSetChanged();
    }
}
