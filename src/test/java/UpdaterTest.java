/*
 * Tests for the Updater applet that run it against a local HTTP server on port 80 which records
 * each /cgi-bin/ request and answers with replies the test sets per script. Each test fills the
 * parameter map, creates and starts the applet through a stub that serves those parameters, then
 * waits for the web-server restart request that ends a run. It then checks the progress label, the
 * abort button, the log dialog, or the exact list of requests in order. The reply and request
 * lists are static and shared with the server's handler thread, hence the concurrent collections.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Color;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Each test plays the applet host (an AppletStub with the test's parameters, codebase http://localhost/)
// and the device's web server (port 80, answering /cgi-bin/NAME with the replies the test sets).
public class UpdaterTest {

    static HttpServer server;
    // per script name, its replies in turn; the last one repeats; "500" is sent as that error status
    static final Map<String, List<String>> replies = new ConcurrentHashMap<>();
    // each request as "NAME BODY"
    static final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * JUnit creates a fresh instance for each test, so these parameters never leak between tests.
     */
    final Map<String, String> params = new HashMap<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(80), 0);
        server.createContext("/cgi-bin/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/cgi-bin/".length());
            // The outer trim drops the separating space when the body is empty, so a bodiless call
            // is recorded as just "apache-restart.cgi".
            requests.add((name + " " + new String(exchange.getRequestBody().readAllBytes()).trim()).trim());
            // A script with no replies set gets an empty body.
            List<String> answers = replies.getOrDefault(name, List.of(""));
            // With replies "4", "10", the first call takes "4" off the list and every later call
            // gets "10", since one left answer is read and never removed.
            byte[] reply = (answers.size() > 1 ? answers.remove(0) : answers.get(0)).getBytes();
            // A length of -1 sends no body; "500" is still written as the body of the error
            // response.
            exchange.sendResponseHeaders(new String(reply).equals("500") ? 500 : 200, reply.length == 0 ? -1 : reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void reset() {
        // Requests are cleared in start() instead, so a test can run the applet several times and
        // inspect each run alone.
        replies.clear();
        // Zero downloads and zero scripts by default, so a test sets only what it uses.
        params.put("NUMDNLOAD", "0");
        params.put("NUMAFTERCGI", "0");
    }

    void file(int x, String length) {
        params.put("DNLOADURL_" + x, "http://source/file" + x);
        params.put("DNLOADDST_" + x, "/tmp/file" + x);
        params.put("DNLOADLEN_" + x, length);
    }

    void reply(String name, String... answers) {
        // Copied into an ArrayList because the handler removes answers and List.of gives an
        // immutable list.
        replies.put(name, new ArrayList<>(List.of(answers)));
    }

    Updater start() {
        requests.clear();
        Updater updater = new Updater();
        updater.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return getCodeBase(); }
            public URL getCodeBase() {
                try { return new URL("http://localhost/"); } catch (Exception e) { throw new RuntimeException(e); }
            }
            public String getParameter(String name) { return params.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        // init then start, in the order a host calls them.
        updater.init();
        updater.start();
        return updater;
    }

    static boolean eventually(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 tries 50 ms apart, about 20 seconds, before a final check gives the result.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        return condition.getAsBoolean();
    }

    // The web-server restart is the run's last request.
    static void awaitRestart() throws InterruptedException {
        assertTrue("no web-server restart", eventually(() -> requests.contains("apache-restart.cgi")));
    }

    static void click(Button button) {
        // Component.dispatchEvent delivers the event on this thread, so the listener has run when
        // this returns.
        button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getActionCommand()));
    }

    Updater run() throws InterruptedException {
        Updater updater = start();
        awaitRestart();
        return updater;
    }

    @Test
    public void panelTakesColoursAndLosesAbortAtTheEnd() throws Exception {
        params.put("BGCOLOR", "#ff0000");
        params.put("FGCOLOR", "#0000ff");
        Updater updater = run();
        assertEquals(Color.red, updater.getBackground());
        assertEquals(Color.blue, updater.getForeground());
        // Once the run ends the abort button is removed from the panel.
        assertFalse(updater.isAncestorOf(updater.button));
        updater.start(); // as the host does when the page is shown again
        // Starting again must not put the button back.
        assertEquals(2, updater.getComponentCount());
    }

    @Test
    public void downloadsEachFileShowingProgressThenRunsScript() throws Exception {
        params.put("NUMDNLOAD", "2");
        file(0, "10");
        file(1, "10");
        params.put("NUMAFTERCGI", "1");
        params.put("AFTERCGI_0", "install.sh");
        params.put("CGIOKSTRING", "Installed");
        // File0 is polled twice: "4" shows "4 / 10", then "10" reaches its length; file1's single
        // poll gets the repeated "10".
        reply("updater-len.cgi", "4", "10");
        reply("install.sh", "UPDATEOK");
        Updater updater = start();
        assertTrue(eventually(() -> updater.progress_label.getText().equals("4 / 10")));
        assertTrue(eventually(() -> updater.progress_label.getText().equals("Installed")));
        awaitRestart();
        assertEquals(List.of("updater.cgi http://source/file0 /tmp/file0", "updater-len.cgi /tmp/file0",
                "updater-len.cgi /tmp/file0", "updater.cgi http://source/file1 /tmp/file1",
                "updater-len.cgi /tmp/file1", "install.sh", "updater-log.cgi", "apache-restart.cgi"), requests);
        assertEquals("Upgrade Done!", updater.progress_label.getText());

        // A 500 from updater.cgi aborts the run.
        reply("updater.cgi", "500");
        assertEquals("Upgrade Aborted!", run().progress_label.getText());
    }

    @Test
    public void dialUpConnectsFirstAndAlwaysHangsUp() throws Exception {
        params.put("NUMDNLOAD", "1");
        file(0, "1");
        reply("updater-len.cgi", "1");
        params.put("DIALUP", "1");
        reply("updialup.sh", "DOK");
        // "DOK" from updialup.sh lets the download go ahead.
        assertEquals("Upgrade Done!", run().progress_label.getText());
        assertEquals(List.of("updialup.sh", "updater.cgi http://source/file0 /tmp/file0", "updater-len.cgi /tmp/file0",
                "downdialup.sh", "updater-log.cgi", "apache-restart.cgi"), requests);

        reply("updialup.sh", "DERROR");
        // On "DERROR" nothing is downloaded and no log is asked for, yet the line still hangs up.
        assertEquals("Upgrade Aborted!", run().progress_label.getText());
        assertEquals(List.of("updialup.sh", "downdialup.sh", "apache-restart.cgi"), requests);
        reply("updialup.sh", "500");
        assertEquals("Upgrade Aborted!", run().progress_label.getText());

        // With DIALUP "2" no connect is sent, but downdialup.sh still follows the download.
        params.put("DIALUP", "2");
        run();
        assertEquals(List.of("updater.cgi http://source/file0 /tmp/file0", "updater-len.cgi /tmp/file0",
                "downdialup.sh", "updater-log.cgi", "apache-restart.cgi"), requests);
    }

    @Test
    public void failedScriptShowsErrorAndStopsTheRest() throws Exception {
        params.put("NUMAFTERCGI", "2");
        params.put("AFTERCGI_0", "first.sh");
        params.put("AFTERCGI_1", "second.sh");
        params.put("CGIERRSTRING", "Install failed");
        // "ERROR" is neither the OK reply nor a 500, and still ends the run before second.sh.
        reply("first.sh", "ERROR");
        Updater updater = start();
        assertTrue(eventually(() -> updater.progress_label.getText().equals("Install failed")));
        awaitRestart();
        assertEquals(List.of("first.sh", "apache-restart.cgi"), requests);
        assertEquals("Upgrade Aborted!", updater.progress_label.getText());

        reply("first.sh", "500");
        assertEquals("Upgrade Aborted!", run().progress_label.getText());
        assertEquals(List.of("first.sh", "apache-restart.cgi"), requests);
    }

    @Test
    public void abortStopsPollingAndSkipsScripts() throws Exception {
        params.put("NUMDNLOAD", "1");
        file(0, "10");
        params.put("NUMAFTERCGI", "1");
        params.put("AFTERCGI_0", "install.sh");
        // The length stays at 3 of 10, so only the abort button ends this run.
        reply("updater-len.cgi", "3");
        Updater updater = start();
        assertTrue(eventually(() -> updater.progress_label.getText().equals("3 / 10")));
        click(updater.button);
        awaitRestart();
        // The abort comes during polling, so a length poll is followed directly by the restart and
        // install.sh never runs.
        assertEquals(List.of("updater-len.cgi /tmp/file0", "apache-restart.cgi"),
                requests.subList(requests.size() - 2, requests.size()));
        assertEquals("Upgrade Aborted!", updater.progress_label.getText());

        reply("updater-len.cgi", "500"); // a failed poll waits as long as any other
        Updater failing = start();
        Thread.sleep(1000);
        click(failing.button);
        awaitRestart();
        // Fewer than four polls in about a second shows a failed poll is not retried at once.
        assertTrue(requests.stream().filter(r -> r.startsWith("updater-len.cgi")).count() < 4);
    }

    @Test
    public void logLinesOpenWarningDialogThatCloseHides() throws Exception {
        // Any lines from updater-log.cgi are shown in a dialog after the run.
        reply("updater-log.cgi", "saved 10 bytes\nflash written\n");
        Updater updater = run();
        assertTrue(updater.logWindowStuff.isVisible());
        assertEquals("Warning", updater.logWindowStuff.getTitle());
        assertEquals("saved 10 bytes\nflash written\n", updater.logWindowTA.getText());
        // The dialog's second component is a panel whose first component is the close button.
        click((Button) ((Panel) updater.logWindowStuff.getComponent(1)).getComponent(0));
        assertFalse(updater.logWindowStuff.isVisible());

        reply("updater-log.cgi", "");
        // An empty log creates no dialog at all, so the field stays null.
        assertNull(run().logWindowStuff);
    }
}
