/*
 * Binds a JSONArray of tip objects to a list. Rows come from row_tringelt and reuse a ViewHolder
 * kept in each view's tag. Each field is shown as the raw text that the server sent.
 */
package com.ralrorel.scandeal.terminal.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrorel.scandeal.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "tringeltList" tips, one row each, shown as the server words them: "date", "amount" and
 * "total_amount" (the total of the tips up to that one).
 */
public class TipsListAdapter extends BaseAdapter {

    private final JSONArray tips;
    private final LayoutInflater mInflater;

    public TipsListAdapter(Context c, JSONArray tips) {
        this.tips = tips;
        this.mInflater = LayoutInflater.from(c);
    }

    public int getCount() {
        // The row count is the array's current length, and getItemId just returns the position.
        return tips.length();
    }

    public Object getItem(int position) {
        // optJSONObject gives null for an entry that is not an object.
        return tips.optJSONObject(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // Inflation and the findViewById lookups happen only for a new view; a recycled view
            // reads its holder from the tag instead.
            convertView = mInflater.inflate(R.layout.row_tringelt, parent, false);

            holder = new ViewHolder();
            holder.date = convertView.findViewById(R.id.terminal_tringelt_row_date);
            holder.amount = convertView.findViewById(R.id.terminal_tringelt_row_amount);
            holder.totalAmount = convertView.findViewById(R.id.terminal_tringelt_row_totalAmount);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        JSONObject tip = tips.optJSONObject(position);
        // An entry that is not an object shows as an empty row rather than failing.
        if (tip == null) {
            tip = new JSONObject();
        }
        // optString gives "" for a missing key, so a tip without "date" shows a blank date.
        holder.date.setText(tip.optString("date"));
        holder.amount.setText(tip.optString("amount"));
        holder.totalAmount.setText(tip.optString("total_amount"));

        return convertView;
    }

    static class ViewHolder {
        TextView date;
        TextView amount;
        TextView totalAmount;
    }
}
