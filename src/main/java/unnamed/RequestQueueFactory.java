package unnamed;

import android.content.Context;
import android.os.Handler;

public class RequestQueueFactory
{
    public static RequestQueue newRequestQueue(Context context, UrlConnectionStack stack)
    {
        return new RequestQueue(stack, new Handler(context.getMainLooper()));
    }
}
