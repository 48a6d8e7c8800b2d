/*
 * Shows branches as rows with logo, name, two address lines and distance, and opens the branch
 * address in a map app when a row is tapped. Row count and items come from ArrayAdapter over the
 * same array kept in models, and a ViewHolder stored as each row's tag saves repeated view
 * lookups.
 */
package com.ralrorel.scandeal.customer.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.customer.components.ImageMini;
import com.ralrorel.scandeal.models.BranchModel;

public class BranchAdapter extends ArrayAdapter<BranchModel> {

    private BranchModel[] models;
    private Context context;

    public BranchAdapter(Context c, BranchModel[] models ) {
        super(c, R.layout.row_branch, models);

        this.models = models;
        this.context = c;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ViewHolder holder;

        // A new view is inflated and its children cached in a holder stored as the tag; a reused
        // view gets its holder back from the tag, so reused views must come from this adapter.
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(context);
            v = vi.inflate(R.layout.row_branch, null);

            holder = new ViewHolder();
            holder.branch_row_image = v.findViewById(R.id.branch_row_image);
            holder.branch_row_name = v.findViewById(R.id.branch_row_name);
            holder.branch_row_address = v.findViewById(R.id.branch_row_address);
            holder.branch_row_address2 = v.findViewById(R.id.branch_row_address2);
            holder.branch_row_distance = v.findViewById(R.id.branch_row_distance);

            v.setTag( holder );
        }
        else
        {
            holder = (ViewHolder)v.getTag();
        }

        final BranchModel m = models[position];

        // Joins street and city with '+' into a geo query; street "Main St 5" and city
        // "Springfield" give "geo:0,0?q=Main St 5+Springfield". The text is passed to Uri.parse
        // without encoding.
        final String uri = "geo:0,0?q=" + m.getStreet() + "+" + m.getCity();

        if (position % 2 == 0) {
            v.setBackgroundColor(0xff129290);
        } else {
            v.setBackgroundColor(0xff0c7a78);
        }

        v.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Any failure to start the activity, such as no installed app handling geo URIs,
                // is caught and ignored, so the tap simply does nothing.
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                } catch (Throwable t) {
                }
            }
        });

        holder.branch_row_image.setImageUrl(m.getLogo());
        holder.branch_row_name.setText(m.getName());
        holder.branch_row_address.setText(m.getStreet());
        holder.branch_row_address2.setText( m.getZip() + " " + m.getCity() );
        holder.branch_row_distance.setText( m.getDistance() );

        return v;
    }

    static class ViewHolder
    {
        ImageMini branch_row_image;
        TextView branch_row_name;
        TextView branch_row_address;
        TextView branch_row_address2;
        TextView branch_row_distance;
    }

}
