package tv.belsario;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import tv.belsario.model.controllers.services.ecp.ECPLaunchAppCommand;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rules of utils the TV commands rest on: a command's retries and per-attempt timeout, and how async
 * HTTP reports an HTTP error or an unreachable host. The test's own HTTP server answers each request
 * with the next status given (none left: it holds the request until the test ends). No SDK start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsRulesTest {

    private HttpServer server;
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private final AtomicInteger requests = new AtomicInteger();
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            requests.incrementAndGet();
            Integer status = statuses.isEmpty() ? null : statuses.remove(0);
            if (null == status) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                status = 200;
            }
            byte[] body = ("status " + status).getBytes();
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        release.countDown();
        server.stop(0);
    }

    @Test
    public void commandRetriesAFailureUntilSuccessOrItsRetriesAreUsedUp() {
        statuses.addAll(Arrays.asList(500, 500, 200));
        assertEquals(Boolean.TRUE, run(launch().setRetries(2)));
        assertEquals(3, requests.get());

        // Two retries: the third failure is the outcome, and no fourth request is made
        statuses.addAll(Arrays.asList(500, 500, 500, 200));
        requests.set(0);
        Object outcome = run(launch().setRetries(2));
        assertEquals("GENERIC_ERROR", ((BelsarioError) outcome).getError());
        assertEquals(3, requests.get());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void attemptWithNoAnswerTimesOutAndIsRetried() {
        AtomicReference<Object> outcome = new AtomicReference<>();
        launch().setRetries(1).setTimeout(5000).execute(callback(outcome));
        TestHost.waitFor("first request", () -> 1 == requests.get());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5000));
        TestHost.waitFor("retried after the timeout", () -> 2 == requests.get());
        assertNull(outcome.get());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals("EXCEEDED_TIMEOUT", ((BelsarioError) outcome.get()).getError());
    }

    @Test
    public void httpErrorAndUnreachableHostReachOnFailure() {
        statuses.add(404);
        Object[] answer = get(base() + "/missing");
        assertEquals(404, answer[0]);
        assertEquals("status 404", new String((byte[]) answer[1]));
        assertTrue(answer[2] instanceof Throwable);

        answer = get("http://127.0.0.1:1/");
        assertEquals(0, answer[0]);
        assertNull(answer[1]);
        assertTrue(answer[2] instanceof java.io.IOException);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Roku's launch command, as the ECP controller builds it (POST {control URL}launch/{app}). */
    private Command launch() {
        return new ECPLaunchAppCommand("12", base() + "/", null);
    }

    @SuppressWarnings("unchecked")
    private static Object run(Command command) {
        AtomicReference<Object> outcome = new AtomicReference<>();
        command.execute(callback(outcome));
        TestHost.waitFor("command outcome", () -> null != outcome.get());
        return outcome.get();
    }

    private static ICommandCallback<Object> callback(AtomicReference<Object> outcome) {
        return new ICommandCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                outcome.set(result);
            }

            @Override
            public void onFailure(BelsarioError error) {
                outcome.set(error);
            }
        };
    }

    /** {status, body, error} of a GET that fails; a success fails the test. */
    private static Object[] get(String url) {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        AsyncHttp.getInstance().get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                answer.set(new Object[]{"success " + statusCode});
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                answer.set(new Object[]{statusCode, responseBody, error});
            }
        });
        TestHost.waitFor("answer from " + url, () -> null != answer.get());
        return answer.get();
    }
}
