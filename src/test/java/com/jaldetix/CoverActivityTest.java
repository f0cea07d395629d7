/*
 * Robolectric tests of the cover screen's update check. A test may serve a version manifest from a
 * local HTTPS server, builds CoverActivity, and then polls with Wait.until for a started intent or
 * an alert dialog, because the outcome appears only after the main looper has run. A served
 * version of 1.0 or 0.9, or no version at all, leads to MenuActivity. A higher version raises a
 * prompt whose buttons open the download link, and for a minor bump they also allow going on to
 * the menu.
 */
package com.jaldetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CoverActivityTest {
    /**
     * The download link every served manifest carries; the update button's started intent must
     * carry it as its data.
     */
    private static final String LINK = "https://example.org/saxophone.apk";
    private HttpServer server;
    private Path file;

    @Before
    public void versionFile() throws Exception {
        // A new empty temp file for each test; the server's handler rereads it on every request.
        file = Files.createTempFile("version", ".json");
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves a version.json that this test writes over HTTPS, where stubs/hosts sends updates.example. */
    private void serve(String json) throws Exception {
        Files.writeString(file, json);
        // The file is already rewritten at this point, so a second serve in the same test only
        // changes the answer and keeps the running server.
        if (server != null) {
            return;
        }
        KeyStore key = KeyStore.getInstance("PKCS12");
        // The JVM's configured trust store file doubles as the server's key store, so the server
        // presents a certificate the client already trusts; the property must be set for Path.of
        // to get a path.
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("javax.net.ssl.trustStore")))) {
            key.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(key, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        // Binds loopback port 443, the default HTTPS port, so that port must be free and bindable
        // while the test runs.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/dist/Saxophone/version.json", exchange -> {
            byte[] body = Files.readAllBytes(file);
            // The body length is known in advance, so the response is sent with exactly that
            // Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server = https;
        server.start();
    }

    private void serveVersion(String version) throws Exception {
        serve("{\"latestVersionAndroid\":\"" + version + "\",\"mobileDLLinkAndroid\":\"" + LINK + "\"}");
    }

    private static String nextStarted(CoverActivity cover) throws Exception {
        Intent[] next = new Intent[1];
        // The one-slot array lets the lambda keep what it polled, since getNextStartedActivity
        // removes the intent it returns.
        Wait.until(() -> (next[0] = shadowOf(cover).getNextStartedActivity()) != null);
        assertNotNull("nothing was started", next[0]);
        // Explicit intents yield their class name and link intents their data, so one helper
        // checks both the menu and the download link.
        return next[0].getComponent() != null ? next[0].getComponent().getClassName() : next[0].getDataString();
    }

    private static AlertDialog prompt() throws Exception {
        assertTrue(Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void withNoUpdateServerTheMenuOpens() throws Exception {
        CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
        assertEquals(MenuActivity.class.getName(), nextStarted(cover));
        assertTrue(cover.isFinishing());
    }

    @Test
    public void theSameOrAnOlderVersionOpensTheMenu() throws Exception {
        // Both versions run in one test: serveVersion rewrites the file and a fresh activity reads
        // it.
        for (String version : new String[] {"1.0", "0.9"}) {
            serveVersion(version);
            CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
            assertEquals(version, MenuActivity.class.getName(), nextStarted(cover));
            assertNull(version, ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void aManifestWithoutAVersionOpensTheMenuAndOneWithoutADotIsRead() throws Exception {
        // A manifest with no latestVersionAndroid key at all.
        serve("{\"mobileDLLinkAndroid\":\"" + LINK + "\"}");
        CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
        assertEquals(MenuActivity.class.getName(), nextStarted(cover));

        serveVersion("2");
        Robolectric.buildActivity(CoverActivity.class).setup();
        // A bare 2 still compares as newer, and the prompt title shows the string exactly as
        // served.
        assertEquals("Version 2 is available", shadowOf(prompt()).getTitle().toString());
    }

    @Test
    public void aNewerMinorVersionOffersTheUpdateOrLater() throws Exception {
        serveVersion("1.3");
        CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
        AlertDialog dialog = prompt();
        assertEquals("Version 1.3 is available", shadowOf(dialog).getTitle().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button opens the link but leaves the cover running, so the menu choice is
        // still open.
        assertEquals(LINK, nextStarted(cover));
        assertFalse(cover.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The same dialog's negative button then moves on to the menu and finishes the cover.
        assertEquals(MenuActivity.class.getName(), nextStarted(cover));
        assertTrue(cover.isFinishing());
    }

    @Test
    public void aNewerMajorVersionOnlyOffersTheUpdate() throws Exception {
        serveVersion("2.0");
        CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
        AlertDialog dialog = prompt();
        assertEquals("Version 2.0 is available", shadowOf(dialog).getTitle().toString());
        // A major bump hides the later button, which leaves only the update.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LINK, nextStarted(cover));
        assertTrue(cover.isFinishing());
        // After the update link nothing else was started, so the menu is never reached.
        assertNull(shadowOf(cover).getNextStartedActivity());
    }
}
