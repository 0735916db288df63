package app.sync;

import android.os.AsyncTask;

import app.data.ProductTable;

/**
 * Uploads the user's unsent products to the product server, with the account's credentials, off
 * the main thread. ProductTable marks each one sent when the server answers with its hash.
 */
public class ProductsSyncTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
        new ProductTable().sendUnsentProducts();
        return null;
    }
}
