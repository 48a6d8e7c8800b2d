package com.ralrorel.scandeal.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.TestSupport;
import com.ralrorel.scandeal.customer.activities.MainActivity;
import com.ralrorel.scandeal.helpers.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginActivityTest
{
	@Test
	public void customerLogsInFromTheLauncher() throws Exception
	{
		TestSupport.Customer customer = TestSupport.registerCustomer();
		Activity main = TestSupport.logIn(customer.email, customer.password);
		assertTrue(main instanceof MainActivity);
		TestSupport.idleUntil(() -> true);
		TestSupport.screenshot(main, "main_after_login");
		assertEquals(customer.email, AppPreferences.getInstance().getString("lastemail"));
	}
}
