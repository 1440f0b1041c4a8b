package mx.com.fenteren.vallerealmantenimiento;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

/**
 * Backend for the tests: answers each action ("MANTENIMIENTO.LOGIN", ...) with the JSON the test
 * gave and keeps the DATA it received. The app reaches it through the urlBackend property. A test
 * rule: it runs for the length of each test.
 */
public class TestBackend extends ExternalResource {

    public final Map<String, String> answers = new ConcurrentHashMap<>();
    public final Map<String, String> received = new ConcurrentHashMap<>();
    private HttpServer server;

    @Override
    protected void before() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String query = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8");
            String action = query.substring(query.indexOf("C1.ACTION.") + "C1.ACTION.".length());
            String form = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            for (String field : form.split("&")) {
                if (field.startsWith("DATA=")) {
                    received.put(action, URLDecoder.decode(field.substring(5), "UTF-8"));
                }
            }
            String answer = answers.get(action);
            byte[] body = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("urlBackend", "http://127.0.0.1:" + server.getAddress().getPort()
                + "/index.php?ACTION=VALLE_REAL_BACKEND");
    }

    @Override
    protected void after() {
        server.stop(0);
    }

    /** Clicks a view and runs what the click posted to the main looper. */
    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses a dialog's button and closes the dialog before the answer to the action (left
     * unanswered: a 404) is handled, then runs the main looper for half a second so that it is.
     */
    public void closeWhileRunning(DialogFragment dialog, int button, String action) throws Exception {
        answers.remove(action);
        received.remove(action);
        dialog.getView().findViewById(button).performClick();
        FragmentManager manager = dialog.getFragmentManager();
        dialog.dismiss();
        manager.executePendingTransactions();
        waitUntil(() -> received.containsKey(action));
        long end = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** The DATA posted for an action, or null when nothing was posted. */
    public JSONObject data(String action) throws Exception {
        String data = received.get(action);
        return data == null ? null : new JSONObject(data);
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("La condición no se cumplió a tiempo");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the activity starts the given screen and returns its intent; other intents are skipped. */
    public static Intent started(Activity activity, Class<? extends Activity> screen) throws Exception {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
