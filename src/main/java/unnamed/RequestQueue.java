package unnamed;

import android.os.Handler;

// Runs each request off the main thread and answers its listener on the main thread
public class RequestQueue
{
    private final UrlConnectionStack stack;
    private final Handler mainHandler;

    RequestQueue(UrlConnectionStack stack, Handler mainHandler)
    {
        this.stack = stack;
        this.mainHandler = mainHandler;
    }

    public void add(final ParamsJsonRequest request)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final Object result = request.perform(stack);
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        request.deliver(result);
                    }
                });
            }
        }).start();
    }
}
