package com.ralrorel.scandeal.models;

import android.util.Log;

import com.ralrorel.scandeal.helpers.ScandealFormater;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One of an account's last transactions, from the "lastTransactions" reply.
 */
public class TransactionModel {
    /**
     * The transaction's code, shown as a QR code; "" when it has none.
     */
    private String qr = "";
    private String title = "";
    /**
     * "price" may come as a number or as its text ("+10.00").
     */
    private double price;
    /**
     * Seconds since the epoch.
     */
    private long timestamp;

    public String getQr() {
        return qr;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The change of the customer's credits, signed: "+10" added, "-2.5" paid.
     */
    public String getPriceString() {
        return (price > 0 ? "+" : "") + ScandealFormater.formatDouble(price);
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Reads "qr" (absent or null gives ""), "title", "price" and "timestamp". On a missing or
     * mistyped key the error is logged and the model is returned with the fields read so far.
     */
    public static TransactionModel MapTransaction(JSONObject json) {
        TransactionModel model = new TransactionModel();
        try {
            model.qr = json.isNull("qr") ? "" : json.getString("qr");
            model.title = json.getString("title");
            model.price = json.getDouble("price");
            model.timestamp = json.getLong("timestamp");
        } catch (JSONException e) {
            Log.e("JSON", e.getMessage());
        }
        return model;
    }
}
