/*
 * Handles the result of the article POST queued by ArticleRowClickListener, dismissing its
 * progress dialog in both outcomes and passing the downloaded JSON to the owning
 * ProductSearchFragment. On error it clears the fragment's productDialogVisible flag and shows an
 * alert. On success it acts only while that flag is false, then either opens the product dialog
 * when the listener has a mode or stores the JSON and opens the product form.
 */
package app.diary;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.util.Log;

import ixsalor.krzysztof.vitascale.R;

import org.json.JSONObject;

import com.android.volley.VolleyError;

import api.ResponseListener;

class ArticleDownloadCallback implements ResponseListener<JSONObject> {
    final ArticleRowClickListener rowListener;
    final ProgressDialog progressDialog;

    ArticleDownloadCallback(ArticleRowClickListener rowListener, ProgressDialog progressDialog) {
        this.rowListener = rowListener;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onError(VolleyError error) {

        // The flag is cleared so that a later successful download is not skipped, since onResponse
        // does nothing while it is true.
        rowListener.fragment.productDialogVisible = false;
        progressDialog.dismiss();

        // Show connection error
        AlertDialog alertDialog = new AlertDialog.Builder(rowListener.fragment.mainActivity).create();
        alertDialog.setTitle(rowListener.fragment.getString(R.string.error));
        alertDialog.setMessage(rowListener.fragment.getString(R.string.server_connection_error));
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DismissClickListener(this));
        alertDialog.show();
        alertDialog.show();

        Log.d("Error.Response", error.toString());
    }

    @Override
    public void onResponse(JSONObject jsonObject) {
        Log.d("OK.Response", jsonObject.toString());
        progressDialog.dismiss();

        // A non-null mode on the listener selects dialog mode and a null mode selects general
        // mode.
        if (!rowListener.fragment.productDialogVisible) {
            if (rowListener.mode != null) { // Dialog mode
                rowListener.fragment.showProductDialog(null, null, jsonObject,
                        rowListener.fragment.productDialogAmount);
            } else {                        // General mode
                rowListener.fragment.onlineProductJson = jsonObject;
                // Both fields are assigned before openProductForm is called.
                rowListener.fragment.dialogProductId = 0L;
                rowListener.fragment.openProductForm();
            }
        }
    }
}
