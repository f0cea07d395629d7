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

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CoverActivityTest {
    private static final String LINK = "https://example.org/saxophone.apk";
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves a version.json that this test writes, where stubs/hosts sends updates.example. */
    private void serveVersion(String version) throws Exception {
        Path file = Files.createTempFile("version", ".json");
        Files.writeString(file, "{\"latestVersionAndroid\":\"" + version + "\",\"mobileDLLinkAndroid\":\"" + LINK + "\"}");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/dist/Saxophone/version.json", exchange -> {
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private static String nextStarted(CoverActivity cover) throws Exception {
        Intent[] next = new Intent[1];
        Wait.until(() -> (next[0] = shadowOf(cover).getNextStartedActivity()) != null);
        assertNotNull("nothing was started", next[0]);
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
    public void theSameVersionOpensTheMenu() throws Exception {
        serveVersion("1.0");
        CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
        assertEquals(MenuActivity.class.getName(), nextStarted(cover));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aNewerMinorVersionOffersTheUpdateOrLater() throws Exception {
        serveVersion("1.3");
        CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
        AlertDialog dialog = prompt();
        assertEquals("Version 1.3 is available", shadowOf(dialog).getTitle().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LINK, nextStarted(cover));
        assertFalse(cover.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(MenuActivity.class.getName(), nextStarted(cover));
        assertTrue(cover.isFinishing());
    }

    @Test
    public void aNewerMajorVersionOnlyOffersTheUpdate() throws Exception {
        serveVersion("2.0");
        CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
        AlertDialog dialog = prompt();
        assertEquals("Version 2.0 is available", shadowOf(dialog).getTitle().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LINK, nextStarted(cover));
        assertTrue(cover.isFinishing());
        assertNull(shadowOf(cover).getNextStartedActivity());
    }
}
