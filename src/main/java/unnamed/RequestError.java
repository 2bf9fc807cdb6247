package unnamed;

public class RequestError extends Exception
{
    public RequestError(Throwable cause)
    {
        super(cause);
    }
}
