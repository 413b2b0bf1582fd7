/*
 * Types a passcode on the Login screen and calls its click handler directly. A wrong passcode must
 * show the error, clear the field, keep the screen open and write no adminlogin entry to the ADMIN
 * preferences.
 */
package com.syviNia.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.syviNia.mainTab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private final SharedPreferences admin = RuntimeEnvironment.getApplication().getSharedPreferences("ADMIN", Context.MODE_PRIVATE);

	private Login logIn(String passcode) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.etAdminPassword)).setText(passcode);
		// The handler is called with a null view, so it must not depend on which view was clicked.
		login.loginClick(null);
		return login;
	}

	@Test
	public void aWrongPasscodeShowsAnErrorAndChangesNothing() {
		Login login = logIn("4321");

		assertFalse(admin.contains("adminlogin"));
		assertEquals(View.VISIBLE, login.findViewById(R.id.tvLoginError).getVisibility());
		assertEquals("", ((EditText) login.findViewById(R.id.etAdminPassword)).getText().toString());
		assertFalse(login.isFinishing());
	}

}
