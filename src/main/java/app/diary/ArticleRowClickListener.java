/*
 * Click handler for article table rows that starts an authenticated download of the clicked
 * article. It reads the hash and id tags from the clicked TableRow, shows a progress dialog and
 * queues a POST whose result goes to ArticleDownloadCallback. That callback dismisses the dialog
 * and uses this listener's fragment and mode fields to choose between the dialog and the form.
 * Clicks are ignored while the fragment's product dialog is on screen.
 */
package app.diary;

import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;
import android.widget.TableRow;

import ixsalor.krzysztof.vitascale.R;
import ixsalor.krzysztof.vitascale.VitaScale;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.android.volley.Request;

import util.BaseScaleComponent;
import app.config.AppConfig;
import api.ResponseHandler;
import api.ResponseListener;
import request.AuthRequest;

class ArticleRowClickListener implements View.OnClickListener {
    final ProductSearchFragment fragment;
    final String mode;

    ArticleRowClickListener(ProductSearchFragment fragment, String mode) {
        this.fragment = fragment;
        this.mode = mode;
    }
    @Override
    public void onClick(View view) {
        final TableRow viewRow = (TableRow) view;

        // A null productDialog means none has been created yet, so the download proceeds; it is
        // skipped only while an existing dialog is showing.
        if(fragment.productDialog == null || !fragment.productDialog.isShowing()) {
            // The clicked view must be a TableRow carrying both R.id.hash_tag and R.id.id_tag
            // tags, because both are read with toString.
            String hash = viewRow.getTag(R.id.hash_tag).toString();
            String hashId = viewRow.getTag(R.id.id_tag).toString();
            Log.d("HASHID", hashId);
            Log.d("HASH", hash);

            // Show progress dialog while downloading
            ProgressDialog progressDialog = new ProgressDialog(fragment.mainActivity);
            progressDialog.setMessage(fragment.getString(R.string.downloading_data));
            progressDialog.show();

            // Send download request
            Map<String, String> articleParams = new HashMap<>();
            articleParams.put("language", fragment.language);
            articleParams.put("hash", hash);
            articleParams.put("id", hashId);
            // notAccepted is sent as its toString text alongside language, hash and id in the form
            // body.
            articleParams.put("notAccepted", AppConfig.notAccepted.toString());

            // The callback keeps this listener so that it can reach the fragment and the mode
            // after the response arrives.
            ResponseListener<JSONObject> callback = new ArticleDownloadCallback(ArticleRowClickListener.this,
                    progressDialog);
            // The hash appears both in the URL path and in the body parameters.
            AuthRequest<JSONObject> articleJsonRequest =
                    new AuthRequest<>(Request.Method.POST,
                        VitaScale.getInstance().apiUrl + "api/article/" + hash + ".json?" +
                        BaseScaleComponent.md5OrRandomHash(null),
                        articleParams,
                        new ResponseHandler<>(VitaScale.getInstance(), callback));

            // The request is added to the app's shared queue under the "getArticle" tag.
            VitaScale.getInstance().addToRequestQueue(articleJsonRequest, "getArticle");
        }
    }
}
