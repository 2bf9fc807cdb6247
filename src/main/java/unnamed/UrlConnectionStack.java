package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlConnectionStack
{
    public HttpURLConnection createConnection(URL url) throws IOException
    {
        return (HttpURLConnection) url.openConnection();
    }
}
