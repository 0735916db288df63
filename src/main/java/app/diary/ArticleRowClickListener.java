package app.diary;

import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;
import android.widget.TableRow;

import ixsalor.krzysztof.vitascale.R;
import ixsalor.krzysztof.vitascale.VitaScale;

import java.util.HashMap;
import java.util.Map;

import util.BaseScaleComponent;
import r1.AppConfig;
import w1.JsonResponseHandler;
import w1.ResponseCallback;
import y1.ParamsJsonRequest;

/**
 * Starts downloading a search-result article when its table row is tapped.
 */
class ArticleRowClickListener implements View.OnClickListener {
    final ProductSearchFragment fragment;
    final String mode;

    ArticleRowClickListener(ProductSearchFragment fragment, String mode) {
        this.fragment = fragment;
        this.mode = mode;
    }
    @Override
    public void onClick(View view) {
        // Only TableRow views may use this listener, because the cast fails on any other view.
        final TableRow viewRow = (TableRow) view;

        // A click is ignored while the product dialog is showing.
        if(fragment.productDialog == null || !fragment.productDialog.isShowing()) {
            // Rows must carry both the hash and id tags, since toString on a missing tag throws.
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
            articleParams.put("notAccepted", AppConfig.showNotAccepted.toString());

            ResponseCallback callback = new ArticleDownloadCallback(ArticleRowClickListener.this,
                    progressDialog);
            // Method 1 is POST; the hash appears both in the URL path and in the body parameters.
            ParamsJsonRequest articleJsonRequest =
                    new ParamsJsonRequest(1, // POST
                        VitaScale.getInstance().apiUrl + "api/article/" + hash + ".json?" +
                        BaseScaleComponent.md5OrRandomHash(null),
                        articleParams,
                        new JsonResponseHandler(VitaScale.getInstance(), callback));

            // The request is queued under the "getArticle" tag.
            VitaScale.getInstance().addRequest(articleJsonRequest, "getArticle");
        }
    }
}
