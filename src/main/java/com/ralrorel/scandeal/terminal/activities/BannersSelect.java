/*
 * Lets the terminal user choose the banner page Banners will show and toggle auto-start. It posts
 * banners4Company, fills banners_ from the reply, and builds one radio button per banner. Tapping
 * a button saves that banner's URL under "url", which Banners loads. The show button becomes
 * visible only after a pick, or when the saved URL matches a listed banner. The auto-start row
 * appears once the list loads, or at once if auto-start is already on.
 */
package com.ralrorel.scandeal.terminal.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.helpers.ApiResponseHandler;
import com.ralrorel.scandeal.helpers.ApiRestClient;
import com.ralrorel.scandeal.helpers.AppPreferences;
import com.ralrorel.scandeal.helpers.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannersSelect extends AppCompatActivity{

	/**
	 * Mirrors the "auto_start" preference. Each tap on the checkbox image flips it and saves it,
	 * showing ok_button when on and check_button when off.
	 */
	private boolean auto_start;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_banners_select);

		findViewById(R.id.banners_button_show).setVisibility(View.INVISIBLE);
		findViewById(R.id.banners_auto_start).setVisibility(View.INVISIBLE);

		auto_start = AppPreferences.getInstance().getBoolean("auto_start");

		findViewById(R.id.banners_checkbox_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (auto_start) {
					auto_start = false;

					((ImageView) v).setImageResource(R.drawable.check_button);
				} else {
					auto_start = true;

					((ImageView) v).setImageResource(R.drawable.ok_button);
				}

				AppPreferences.getInstance().setBoolean("auto_start", auto_start);
			}
		});
		if (auto_start) {
			((ImageView) findViewById(R.id.banners_checkbox_image)).setImageResource(R.drawable.ok_button);

			findViewById(R.id.banners_auto_start).setVisibility(View.VISIBLE);
		} else {
			((ImageView) findViewById(R.id.banners_checkbox_image)).setImageResource(R.drawable.check_button);
		}

		findViewById(R.id.banners_button_show).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BannersSelect.this, Banners.class);
				// NO_HISTORY keeps Banners off the back stack. Its onBackPressed reopens this
				// screen explicitly.
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);

				finish();
			}
		});

		getBanners();
	}

	private void getBanners() {
		// The request and its response handler get TerminalMainActivity.activity as their context,
		// not this activity.
		ApiRestClient.post(TerminalMainActivity.activity, "banners4Company", new RequestParams(), new ApiResponseHandler(TerminalMainActivity.activity) {
			@Override
			public void requestSuccess(JSONObject json) {
				try {
					JSONObject data = json;

					((TextView) findViewById(R.id.banners_company_name)).setText(data.getString("company"));

					JSONArray banners = data.getJSONArray("banners");

					// Cleared so a repeated response replaces the list instead of appending
					// duplicates.
					banners_.clear();

					for (int i = 0; i < banners.length(); i++) {
						data = banners.getJSONObject(i);

						BannerData bannerData = new BannerData();

						bannerData.name = data.getString("name");
						bannerData.url = data.getString("url");

						banners_.add(bannerData);
					}

					createRadioButton();

					findViewById(R.id.banners_auto_start).setVisibility(View.VISIBLE);
				} catch (JSONException e) {
					Log.e("main", e.getMessage());
				}
			}
		});
	}

	/**
	 * Rebuilds the radio group from banners_. Each button carries its BannerData as a tag, which
	 * its click listener reads back to save the URL.
	 */
	private void createRadioButton() {
		RadioGroup radio_btns_grp = findViewById(R.id.radio_buttons);

		radio_btns_grp.removeAllViews();

		// A banner whose url equals this saved value starts checked, and the show button appears
		// for it.
		String currentUrl = AppPreferences.getInstance().getString("url");

		int j = 0;
		for (BannerData bannerData : banners_) {
			RadioButton radioButton = new RadioButton(this);

			// Incremented before use, so ids start at 1: three banners get 1, 2 and 3. Distinct
			// ids let the RadioGroup keep only one button checked.
			j++;

			radioButton.setText(bannerData.name);

			radioButton.setId(j);

			radioButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BannerData tag = (BannerData)v.getTag();

					AppPreferences.getInstance().setString("url", tag.url);

					findViewById(R.id.banners_button_show).setVisibility(View.VISIBLE);
				}
			});

			radioButton.setTag(bannerData);

			if (currentUrl.equals(bannerData.url)) {
				radioButton.setChecked(true);

				findViewById(R.id.banners_button_show).setVisibility(View.VISIBLE);
			}
			radio_btns_grp.addView(radioButton);
		}
	}

	/**
	 * Banners from the last response, in server order. getBanners fills it and createRadioButton
	 * reads it.
	 */
	private List<BannerData> banners_ = new ArrayList<>();

	class BannerData {
		public String name;
		public String url;
	}
}
