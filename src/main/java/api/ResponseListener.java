package api;

import com.android.volley.VolleyError;

/**
 * What a server request answers: a JSON value of type T, or an error.
 */
public interface ResponseListener<T> {
    void onResponse(T response);

    void onError(VolleyError error);
}
