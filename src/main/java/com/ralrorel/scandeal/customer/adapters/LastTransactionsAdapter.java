/*
 * Shows recent transactions as rows with title, formatted date and price text, reusing row views
 * through a ViewHolder tag. Rows whose transaction has an empty QR value are reported as disabled,
 * so the list does not treat them as clickable. The caller's list is held by reference, not
 * copied.
 */
package com.ralrorel.scandeal.customer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.customer.activities.MainActivity;
import com.ralrorel.scandeal.helpers.ScandealFormater;
import com.ralrorel.scandeal.models.TransactionModel;

import java.util.ArrayList;

public class LastTransactionsAdapter extends BaseAdapter {

    private ArrayList<TransactionModel> transactionsList = null;
    private LayoutInflater mInflater;

    public LastTransactionsAdapter(Context c, ArrayList<TransactionModel> transactionsList ) {

        this.transactionsList = transactionsList;
        mInflater = LayoutInflater.from(c);

    }

    public int getCount() {
        return transactionsList.size();
    }

    public Object getItem(int position) {
        return transactionsList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_last_tran, null);

            holder = new ViewHolder();
            holder.hName = convertView.findViewById(R.id.row_last_tran_name);
            holder.hCredits = convertView.findViewById(R.id.row_last_tran_credits);
            holder.hDate = convertView.findViewById(R.id.row_last_tran_date);
            convertView.setTag( holder );
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The timestamp is taken as seconds and scaled to milliseconds for the formatter, so 90
        // becomes 90000; the 1000L literal keeps the product in long arithmetic even if the
        // timestamp is an int.
        long date = transactionsList.get(position).getTimestamp() * 1000L;

        holder.hName.setText( transactionsList.get(position).getTitle() );
        holder.hDate.setText( ScandealFormater.longStringFormat(MainActivity.activity, date) );
        holder.hCredits.setText(transactionsList.get(position).getPriceString());


        return convertView;
    }

    static class ViewHolder {
        TextView hName;
        TextView hCredits;
        TextView hDate;
    }

    @Override
    public boolean isEnabled(int position) {
        // A row is enabled only when its QR string is non-empty.
        return !transactionsList.get( position ).getQr().equals("");
    }

}
