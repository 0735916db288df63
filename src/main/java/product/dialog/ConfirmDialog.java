package product.dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The yes/no question asked before a change that can't be undone.
 */
public class ConfirmDialog extends AlertDialog.Builder {

    public ConfirmDialog(Context context) {
        super(context);
    }
}
