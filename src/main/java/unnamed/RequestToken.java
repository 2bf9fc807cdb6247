/*
 * One static token is shared by every request in the process, and it stays empty until set is
 * first called.
 */
package unnamed;

// The last token ("rendom") that the API handed out; requests send it back
public class RequestToken
{
    private static String token = "";

    public static void set(String value)
    {
        token = value;
    }

    static String get()
    {
        return token;
    }
}
