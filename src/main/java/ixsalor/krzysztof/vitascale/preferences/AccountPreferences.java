/*
 * Dialog preference that edits a login and password pair kept in the default SharedPreferences.
 * onBindDialogView fills both fields from the stored values. showDialog replaces the OK button's
 * handler, so that pressing it saves both fields, shows a saved toast and closes the dialog.
 */
package ixsalor.krzysztof.vitascale.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ixsalor.krzysztof.vitascale.R;

public class AccountPreferences extends DialogPreference {

    private EditText login;
    private EditText password;
    /**
     * Context from the constructor, used for the toast text; the other lookups go through
     * getContext().
     */
    private Context context;

    public AccountPreferences(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.account_preferences);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
        this.context = context;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        login = (EditText) view.findViewById(R.id.login);
        password = (EditText) view.findViewById(R.id.password);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        login.setText(preferences.getString(getContext().getString(R.string.pref_user_login), ""));
        password.setText(preferences.getString(getContext().getString(R.string.pref_user_password), ""));
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        // The dialog's buttons exist only once super.showDialog has shown it, so the listener is
        // attached here.
        AlertDialog dialog = (AlertDialog) getDialog();

        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Replacing the button's listener overrides the dialog's own click handling, so the dialog
        // no longer closes by itself and dismiss is called at the end.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                preferences.putString(getContext().getString(R.string.pref_user_login), login.getText().toString());
                preferences.putString(getContext().getString(R.string.pref_user_password), password.getText().toString());
                // commit writes synchronously, so both values are stored before the toast appears.
                preferences.commit();
                Toast.makeText(getContext(), context.getString(R.string.saved), Toast.LENGTH_SHORT) .show();

                getDialog().dismiss();
            }
        });
    }
}
