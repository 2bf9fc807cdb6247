package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;

// Sends its params form-encoded and hands a JSON object answer to its listener
public class ParamsJsonRequest
{
    private final int method;
    private final String url;
    private final Map<String, String> params;
    private final Response.Listener<JSONObject> listener;
    private final Response.ErrorListener errorListener;
    private boolean shouldCache = true;
    private RetryPolicy retryPolicy;

    public ParamsJsonRequest(int method, String url, Map<String, String> params,
                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
    {
        this.method = method;
        this.url = url;
        this.params = params;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    public void setShouldCache(boolean shouldCache)
    {
        this.shouldCache = shouldCache;
    }

    public void setRetryPolicy(RetryPolicy retryPolicy)
    {
        this.retryPolicy = retryPolicy;
    }

    // Off the main thread: the answer, or the RequestError once the retries are spent
    Object perform(UrlConnectionStack stack)
    {
        int timeoutMs = retryPolicy.timeoutMs;
        for (int attempt = 0; ; attempt++)
        {
            try {
                return new JSONObject(execute(stack, timeoutMs));
            } catch (JSONException e) {
                return new RequestError(e);
            } catch (IOException e) {
                if (attempt >= retryPolicy.maxRetries)
                {
                    return new RequestError(e);
                }
                timeoutMs += (int) (timeoutMs * retryPolicy.backoffMultiplier);
            }
        }
    }

    void deliver(Object result)
    {
        if (result instanceof JSONObject)
        {
            listener.onResponse((JSONObject) result);
        }
        else
        {
            errorListener.onErrorResponse((RequestError) result);
        }
    }

    private String execute(UrlConnectionStack stack, int timeoutMs) throws IOException
    {
        HttpURLConnection connection = stack.createConnection(new URL(url));
        try {
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setUseCaches(shouldCache);
            connection.setRequestProperty("rendom", RequestToken.get());
            if (method == 1)
            {
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String, String> param : params.entrySet())
                {
                    body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            if (connection.getResponseCode() / 100 != 2)
            {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            connection.disconnect();
        }
    }
}
