package request;

import android.util.Base64;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONTokener;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import api.ResponseHandler;

/**
 * A request to the product server: the parameters travel as a form body, the answer is a JSON
 * object or array, and credentials, when set, go as HTTP Basic authorization.
 */
public class AuthRequest<T> extends Request<T> {

    private final Map<String, String> params;
    private final ResponseHandler<T> handler;
    private String credentials;

    public AuthRequest(int method, String url, Map<String, String> params, ResponseHandler<T> handler) {
        super(method, url, handler);
        this.params = params;
        this.handler = handler;
    }

    public void setCredentials(String login, String password) {
        credentials = Base64.encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        if (credentials != null) {
            headers.put("Authorization", "Basic " + credentials);
        }
        return headers;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success((T) new JSONTokener(json).nextValue(), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException | java.io.UnsupportedEncodingException | ClassCastException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        handler.onResponse(response);
    }
}
