/*
 * Feeds a list of OperationModel to a spinner through ArrayAdapter. Both the closed spinner view
 * and each drop-down row go through setText, which replaces the default text that ArrayAdapter
 * writes.
 */
package com.ralrorel.scandeal.customer.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralrorel.scandeal.models.OperationModel;

import java.util.List;

/**
 * The automat's operations for its spinner, each shown as "name (credits)".
 */
public class OperationsAdapter extends ArrayAdapter<OperationModel> {

    public OperationsAdapter(List<OperationModel> operations, Context context) {
        // simple_spinner_item and simple_spinner_dropdown_item are each a single TextView, which
        // is what lets setText cast the view it is given.
        super(context, android.R.layout.simple_spinner_item, operations);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return setText(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return setText(super.getDropDownView(position, convertView, parent), position);
    }

    private View setText(View view, int position) {
        // An operation with name "Wash" and credits "5" shows "Wash (5)", because credits is
        // already a String and is joined as it is.
        OperationModel operation = getItem(position);
        ((TextView) view).setText(operation.getName() + " (" + operation.getCredits() + ")");
        return view;
    }
}
