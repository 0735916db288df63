/*
 * Builds a dialog with one message and an OK button that only closes it.
 */
package dialogs;

import android.app.AlertDialog;
import android.content.Context;

import ixsalor.krzysztof.vitascale.R;

/**
 * A message the user confirms with OK.
 */
public class AlertDialogs {

    /**
     * The dialog is created but not shown; the caller calls show().
     */
    public static AlertDialog createDialog(Context context, String message) {
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
