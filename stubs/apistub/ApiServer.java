// Stand-in for the app's API server, which can't be had: HTTPS on 127.0.0.1 with a keystore whose
// certificate is res/raw/my_cert, accounts (user_id -> balance, amount withdrawn) kept in memory.
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import unnamed.ApiConfig;

public class ApiServer implements HttpHandler
{
    private final Map<String, double[]> accounts;
    private final String cryptKey, cryptIv;
    private final HttpsServer server;
    private String token = UUID.randomUUID().toString();

    // keystore: a PKCS12 file, password "changeit"; cryptKey, cryptIv: those of the app's MCrypt
    public ApiServer(String keystore, String cryptKey, String cryptIv, Map<String, double[]> accounts) throws Exception
    {
        this.accounts = accounts;
        this.cryptKey = cryptKey;
        this.cryptIv = cryptIv;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(keystore), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/" + ApiConfig.BALANCE_ENDPOINT, this);
        server.createContext("/" + ApiConfig.WITHDRAW_ENDPOINT, this);
        server.start();
    }

    // What ApiConfig.BASE_URL is set to
    public String baseUrl()
    {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop()
    {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException
    {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next().split("&"))
        {
            String[] nameValue = pair.split("=", 2);
            params.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
        }
        boolean tokenValid = token.equals(exchange.getRequestHeaders().getFirst("rendom"));
        token = UUID.randomUUID().toString();
        double[] account = accounts.get(params.get("user_id"));
        byte[] body;
        try {
            JSONObject data = new JSONObject();
            if (!tokenValid)
            {
                data.put("status", "9").put("message", "Session expired, send again");
            }
            else if (account == null)
            {
                data.put("status", "0").put("message", "Unknown user");
            }
            else if (exchange.getHttpContext().getPath().equals("/" + ApiConfig.BALANCE_ENDPOINT))
            {
                data.put("status", "1").put("message", "Balance").put("balance", new JSONObject()
                        .put("total", encrypt(account[0])).put("withdrawal", encrypt(account[1])));
            }
            else
            {
                double amount = parseAmount(params.get("amount"));
                if (amount > 0 && amount <= account[0])
                {
                    account[0] -= amount;
                    account[1] += amount;
                    data.put("status", "1").put("message", "Your withdrawal request of " + format(amount) + " has been received");
                }
                else
                {
                    data.put("status", "0").put("message", "The amount must be more than 0 and at most your balance of " + format(account[0]));
                }
            }
            body = new JSONObject().put("data", data).put("headers", new JSONObject().put("rendom", token)).toString().getBytes("UTF-8");
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static double parseAmount(String amount)
    {
        try {
            return Double.parseDouble(amount);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String format(double value)
    {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    // As MCrypt decrypts it: hex text of AES/CBC/PKCS5Padding
    private String encrypt(double value) throws Exception
    {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cryptKey.getBytes(), "AES"), new IvParameterSpec(cryptIv.getBytes()));
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal(format(value).getBytes()))
        {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
