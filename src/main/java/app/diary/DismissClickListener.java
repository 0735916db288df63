/*
 * Button handler for the download error alert; it dismisses the dialog it was invoked on,
 * whichever button was pressed.
 */
package app.diary;

import android.content.DialogInterface;

// Closes the error dialog
class DismissClickListener implements DialogInterface.OnClickListener {
    final ArticleDownloadCallback callback;

    DismissClickListener(ArticleDownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }
}
