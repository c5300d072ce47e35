package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends a form body by HTTP POST and returns the reply body. Progress goes to the requesting
 * thread in percent: 10 once connected, 30 once the body is sent, then up to 100 as the reply
 * is read (straight to 100 when the server gives no length).
 */
final class HttpPoster {

    private static HttpPoster instance = null;

    public static HttpPoster getInstance() {
        if (instance == null) {
            instance = new HttpPoster();
        }
        return instance;
    }

    /**
     * A reply code other than 200 throws an IOException with the text "HTTP " and the code.
     */
    public final byte[] post(String url, byte[] body, RequestThread requester) throws IOException {
        HttpConnection connection = null;
        OutputStream os = null;
        InputStream is = null;
        try {
            requester.notifyProgress(0);
            connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", Integer.toString(body.length));
            requester.notifyProgress(10);

            os = connection.openOutputStream();
            os.write(body);
            os.flush();
            requester.notifyProgress(30);

            int code = connection.getResponseCode();
            if (code != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            long length = connection.getLength();
            is = connection.openInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            while ((n = is.read(buffer)) != -1) {
                reply.write(buffer, 0, n);
                if (length > 0) {
                    requester.notifyProgress(30 + (int) (70L * reply.size() / length));
                }
            }
            requester.notifyProgress(100);
            return reply.toByteArray();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
