/*
 * Shows a dialog-style activity that places an email field inside a shared popup layout,
 * pre-filled from the "email_address_locate" preference. OK saves the trimmed text and closes when
 * it matches the email pattern or is empty; any other text is replaced in the field by an error
 * message and selected, so typing overwrites it. Cancel closes without saving, and the layout's
 * close button is hidden.
 */
package com.syviNia.antiTheft;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviNia.mainTab.R;

import java.util.regex.Pattern;

public class EmailPopUp extends Activity {
    public EditText etEmail;
    public static final String EMAIL_ADDRESS_LOCATE = "email_address_locate";

    /*
     * On XML layout cancel button provide this functionality.
     */

    public View.OnClickListener cancleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /*
     * On XML layout, OK button provide this functionality.
     */
    public View.OnClickListener saveListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(EmailPopUp.this);
            SharedPreferences.Editor editor = pref.edit();

            if (Pattern.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$",
                    etEmail.getText().toString().trim())) {

                editor.putString(EMAIL_ADDRESS_LOCATE,
                        etEmail.getText().toString().trim());
                editor.commit();
                Log.v("email address", etEmail.getText().toString());
                finish();
            } else {
                // Empty input is still saved, as an empty string, which replaces any stored
                // address before closing.
                if (etEmail.getText().toString().trim().equals("")) {
                    editor.putString(EMAIL_ADDRESS_LOCATE,
                            etEmail.getText().toString().trim());
                    editor.commit();
                    Log.v("email address", etEmail.getText().toString());
                    finish();

                } else {
                    // The error text goes into the input field itself; selectAll means the next
                    // keystrokes replace it.
                    etEmail.setText(R.string.email_address_incorrect);
                    etEmail.selectAll();
                    etEmail.setFocusable(true);

                }
            }
        }
    };

    /*
     * This method provide the functionality to handle edit text box or input box
     * work.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.comon_pupup);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        LinearLayout llCenter = (LinearLayout) findViewById(R.id.middelCommonLayout);

        LayoutInflater inflater = (LayoutInflater) EmailPopUp.this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.email_address, llCenter);
        Button btnCancel = (Button) findViewById(R.id.btnCancelCommon);
        btnCancel.setOnClickListener(cancleClickListener);
        Button btnClose = (Button) findViewById(R.id.btnCloseCommon);
        btnClose.setVisibility(View.GONE);
        Button btnSave = (Button) findViewById(R.id.btnOkCommon);
        btnSave.setOnClickListener(saveListener);
        etEmail = (EditText) findViewById(R.id.email_address);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Pre-fills only when the key exists, so a first run shows an empty field.
        if (pref.contains(EMAIL_ADDRESS_LOCATE)) {
            etEmail.setText(pref.getString(
                    EMAIL_ADDRESS_LOCATE, ""));
        }

        TextView tvPopUpTitle = (TextView) findViewById(R.id.commonTitleId);
        tvPopUpTitle.setText(R.string.enter_email_address);

    }
}
