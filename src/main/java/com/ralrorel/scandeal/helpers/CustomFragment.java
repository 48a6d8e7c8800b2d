/*
 * A generic Fragment that inflates the layout id set by its factory and hands the view to an
 * optional delegate. The delegate's run is called once after inflation in onCreateView, and its
 * onResume on each later resume. The first resume is skipped because it directly follows
 * onCreateView, where run has already handled the fresh view.
 */
package com.ralrorel.scandeal.helpers;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CustomFragment extends Fragment
{
	private int layout;
	private View view;

	private onCreateFragmentDelegate onCreateFragment = null;


	public static CustomFragment CreateFragment(int layout)
	{
		CustomFragment fr = new CustomFragment();
		fr.setLayout(layout);

		return fr;
	}


	public static CustomFragment CreateFragment(int layout, onCreateFragmentDelegate delegate)
	{
		CustomFragment fr = new CustomFragment();
		fr.setLayout(layout);
		fr.onCreateFragment = delegate;

		return fr;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Cleared first so a failed inflation leaves null; inflate and resource errors are
		// swallowed, and the fragment then has no view.
		this.view = null;

		try
		{
			View view  = inflater.inflate(this.layout, container, false);
			this.view  = view;

			if (onCreateFragment != null)
			{
				onCreateFragment.run(view);
			}
		}
		catch (InflateException | Resources.NotFoundException e)
		{
		}

		// The local view is out of scope here, so this returns the field, which is null after a
		// failed inflate.
		return view;
	}


	// skips the delegate on the first resume, right after the view was created
	private boolean start = true;

	@Override
	public void onResume()
	{
		super.onResume();

		if (start)
		{
			start = false;
			return;
		}

		if (onCreateFragment != null)
		{
			// Passes the view kept from onCreateView, which is null if inflation failed.
			onCreateFragment.onResume(view);
		}
	}


	public void setLayout(int layout)
	{
		this.layout = layout;
	}


	public interface onCreateFragmentDelegate
	{
		void run(final View view);
		void onResume(final View view);
	}

}
