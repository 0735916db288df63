/*
 * Passes the result of a Volley request to one ResponseListener: a parsed answer goes to
 * onResponse and a failure to onError, so one object serves as both Volley listeners.
 */
package api;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Hands Volley's answer and error on to one ResponseListener.
 */
public class ResponseHandler<T> implements Response.Listener<T>, Response.ErrorListener {

    private final ResponseListener<T> listener;

    public ResponseHandler(Context context, ResponseListener<T> listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        listener.onError(error);
    }
}
