/*
 * Shows sale offers as rows with image, name, company and either a price or a done mark, and
 * routes taps to MainActivity. State 0 means the offer is open: its amount shows when non-zero and
 * a tap opens the reservation page for that offer. Any other state shows the check icon and a tap
 * passes the state value to showSaleFromCreateReservation. The adapter works on the caller's list
 * itself, so addItems grows that list too.
 */
package com.ralrorel.scandeal.customer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.customer.activities.MainActivity;
import com.ralrorel.scandeal.customer.components.ImageMini;
import com.ralrorel.scandeal.helpers.ScandealFormater;
import com.ralrorel.scandeal.models.SaleModel;

import java.util.ArrayList;

public class SalesAdapter extends BaseAdapter {

    private ArrayList<SaleModel> salesModels = null;
    private final LayoutInflater mInflater;

    public SalesAdapter(Context c, ArrayList<SaleModel>  salesModels){
        this.salesModels = salesModels;
        this.mInflater = LayoutInflater.from(c);
    }

    public int getCount(){
        return salesModels.size();
    }

    public Object getItem(int position){
        return salesModels.get(position);
    }

    public long getItemId(int position){

        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent){

        final ViewHolder holder;

        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.row_sale, null);

            holder = new ViewHolder();

            holder.amount = convertView.findViewById(R.id.sale_row_amount);
            holder.state = convertView.findViewById(R.id.sale_row_state);
            holder.image = convertView.findViewById(R.id.sale_row_image);
            holder.name = convertView.findViewById(R.id.sale_row_name);
            holder.text = convertView.findViewById(R.id.sale_row_text);

            convertView.setTag(holder);

        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        // Even rows get an opaque teal and odd rows a semi-transparent darker teal, giving
        // alternating stripes.
        if (position % 2 == 0) {
            convertView.setBackgroundColor(0xff129290);
        } else {
            convertView.setBackgroundColor(0x77045e5d);
        }

        final SaleModel m = salesModels.get(position);

        // Both branches set the visibility of the amount and the state icon, because a recycled
        // row may last have shown the other state.
        if( m.getState() == 0 ) {

            if( m.getAmount() != 0.0 )
            {
                holder.amount.setVisibility(View.VISIBLE);
                holder.amount.setText(ScandealFormater.formatDouble(m.getAmount()));
            } else {
                // A zero amount hides the price entirely, while the state icon is made INVISIBLE
                // rather than GONE so it still holds its space.
                holder.amount.setVisibility(View.GONE);
            }
            holder.state.setVisibility(View.INVISIBLE);

        } else {

            holder.amount.setVisibility(View.GONE);
            holder.state.setVisibility(View.VISIBLE);
            holder.state.setImageResource(R.drawable.fajka_new);

        }

        holder.name.setText(m.getName());
        holder.text.setText(m.getCompany());
        holder.image.setImageUrl(m.getFoto());

        convertView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                if( m.getState() != 0 ) {

                    // Only the state value is passed here, not the model.
                    MainActivity.activity.showSaleFromCreateReservation( m.getState() );

                } else {

                    MainActivity.activity.showCreateReservationPage( m );

                }

            }

        });

        return convertView;
    }

    static class ViewHolder {
        TextView amount;
        ImageView state;
        ImageMini image;
        TextView name;
        TextView text;
    }

    /**
     * Adds to the same list given to the constructor and refreshes the view, so the new sales
     * appear after the current rows.
     */
    public void addItems( ArrayList<SaleModel> lst )
    {
        salesModels.addAll( lst );
        notifyDataSetChanged();
    }

}
