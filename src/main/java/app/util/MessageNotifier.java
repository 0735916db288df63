package app.util;

import android.content.Context;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

/**
 * Short messages to the user, styled by type: "success", "error" or "info".
 */
public class MessageNotifier {

    public static void show(Context context, String message, String type) {
        show(context, message, type, null, null, null, null);
    }

    /**
     * A null gravity keeps the default place and a null duration is short; otherwise x and y
     * offset the message from its gravity.
     */
    public static void show(Context context, String message, String type, Integer gravity, Integer x, Integer y, Integer duration) {
        int length = duration != null ? duration : Toast.LENGTH_SHORT;
        Toast toast;
        switch (type) {
            case "success":
                toast = Toasty.success(context, message, length, true);
                break;
            case "error":
                toast = Toasty.error(context, message, length, true);
                break;
            default:
                toast = Toasty.info(context, message, length, true);
        }
        if (gravity != null) {
            toast.setGravity(gravity, x, y);
        }
        toast.show();
    }
}
