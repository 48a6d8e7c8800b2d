/*
 * Lists the user's complaints, one row each with name, company, state text, note and a number
 * line. The adapter holds the caller's list by reference, so changes to that list show after
 * notifyDataSetChanged, and each row view carries its cached TextViews in a ViewHolder tag.
 */
package com.ralrorel.scandeal.customer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.models.ComplaintModel;

import java.util.ArrayList;

public class ComplaintsAdapter extends BaseAdapter {

    /**
     * The constructor's list itself, not a copy; getCount and getItem read it directly.
     */
    private ArrayList<ComplaintModel> complaintModels = null;
    private Context context;

    public ComplaintsAdapter(Context c, ArrayList<ComplaintModel> complaintModels){
        this.complaintModels = complaintModels;
        this.context = c;
    }

    public int getCount(){
        return complaintModels.size();
    }

    public Object getItem(int position){
        return complaintModels.get(position);
    }

    public long getItemId(int position){
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent){

        ViewHolder holder;

        if (convertView == null)
        {
            LayoutInflater vi = LayoutInflater.from(context);
            convertView = vi.inflate(R.layout.row_complaints, null);

            holder = new ViewHolder();

            holder.row_compl_name = convertView.findViewById(R.id.row_compl_name);
            holder.row_compl_company = convertView.findViewById(R.id.row_compl_company);
            holder.row_compl_state= convertView.findViewById(R.id.row_compl_state);
            holder.row_compl_note= convertView.findViewById(R.id.row_compl_note);
            holder.row_compl_id= convertView.findViewById(R.id.row_compl_id);

            convertView.setTag(holder);

        }
        else
        {
            // A reused view must have been inflated here, since its tag is expected to be this
            // adapter's ViewHolder.
            holder = (ViewHolder)convertView.getTag();
        }

        final ComplaintModel m = complaintModels.get(position);

        holder.row_compl_name.setText(m.getName());
        holder.row_compl_company.setText(m.getCompany());
        holder.row_compl_state.setText(m.getState());
        holder.row_compl_note.setText(m.getNote());
        // The number line is the localized number_reclaim text with the complaint number appended
        // directly; no separator is added here.
        holder.row_compl_id.setText(context.getString(R.string.number_reclaim) + m.getNumber());

        return convertView;
    }

    static class ViewHolder
    {
        TextView row_compl_name;
        TextView row_compl_company;
        TextView row_compl_state;
        TextView row_compl_note;
        TextView row_compl_id;
    }

}
