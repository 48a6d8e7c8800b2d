/*
 * Lists the languages LocaleManager offers and lets the user switch the app language by tapping
 * one. A tap on a language other than the current one sends it to the server through the
 * "setLanguage" call, and only when that request succeeds does the app change its locale and have
 * MainActivity apply it. The current language's row shows an ok icon and every other row a check
 * icon.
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
import com.ralrorel.scandeal.helpers.ApiResponseHandler;
import com.ralrorel.scandeal.helpers.ApiRestClient;
import com.ralrorel.scandeal.helpers.LocaleManager;
import com.ralrorel.scandeal.helpers.RequestParams;

import java.util.List;

import org.json.JSONObject;

public class LanguageAdapter extends ArrayAdapter {

    /**
     * Read once when the adapter is built; the superclass list stays empty, so getCount is
     * overridden to count this list.
     */
    private List<LocaleManager.LangPair> language = LocaleManager.getArrayList();

    private Context context;

    public LanguageAdapter(Context c) {
        super(c, R.layout.row_language);

        this.context = c;

    }

    @Override
    public int getCount() {
        return language.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ViewHolder holder;

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(context);
            v = vi.inflate(R.layout.row_language, null);

            holder = new ViewHolder();

            holder.language_name = v.findViewById(R.id.language_name);
            holder.image_button = v.findViewById(R.id.language_button);

            v.setTag(holder);

        }
        else
        {
            holder = (ViewHolder)v.getTag();
        }

        if (position % 2 == 0) {
            v.setBackgroundColor(0x770c7a78);
        } else {
            v.setBackgroundColor(0x77129290);
        }

        v.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try {
                    // Tapping the language already in use sends nothing. A NullPointerException
                    // thrown while handling the tap is caught and dropped.
                    if( LocaleManager.getLang() != language.get( position ).Lang )
                    {
                        RequestParams params = new RequestParams();
                        // The server receives the language's LangApi code under "ui_lang", while
                        // the locale itself is set from Lang.
                        params.put("ui_lang", language.get( position ).LangApi() );

                        ApiRestClient.post(MainActivity.activity, "setLanguage", params, new ApiResponseHandler(MainActivity.activity){

                            @Override
                            public void requestSuccess(JSONObject jsonData) {

                                // Runs only on a successful response, so a failed request leaves
                                // the locale unchanged.
                                LocaleManager.setLocale( language.get( position ).Lang );
                                MainActivity.activity.changeLocale();

                            }

                        });

                    }
                } catch( NullPointerException e ) {}
            }
        });

        // The current language is read on every bind, so rows redrawn after a change mark the new
        // selection.
        if( LocaleManager.getLang() == language.get( position ).Lang )
            holder.image_button.setImageResource(R.drawable.ok_button);
        else
            holder.image_button.setImageResource(R.drawable.check_button);

        holder.language_name.setText(
            language.get( position ).Name
        );

        return v;
    }

    static class ViewHolder
    {
        TextView language_name;
        ImageView image_button;
    }

}
