package com.brilenix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Downloads from the page: chunks written through MediaStore, finished, opened, aborted. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private BrilenixBridge bridge;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        bridge = ShellTest.bridge(ShellTest.start());
    }

    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void aFileIsSavedFromItsChunksAndTheUserIsTold() throws Exception {
        String token = bridge.beginDownload("../reports/q1.txt", "text/plain");
        assertTrue(token.startsWith("dl-"));
        assertTrue(bridge.appendDownload(token, base64("hello ")));
        assertTrue(bridge.appendDownload(token, base64("world")));
        String location = bridge.finishDownload(token);
        Uri uri = Uri.parse(location);
        assertEquals("q1.txt", FakeMediaStore.rows.get(uri).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Download", FakeMediaStore.rows.get(uri).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(0, (int) FakeMediaStore.rows.get(uri).getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertArrayEquals("hello world".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(FakeMediaStore.file(uri).toPath()));
        assertFalse("a finished token is unknown", bridge.appendDownload(token, base64("x")));

        Notification saved = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("brilenix_downloads", saved.getChannelId());
        Intent view = shadowOf(saved.contentIntent).getSavedIntent();
        assertEquals(uri, view.getData());
    }

    @Test
    public void aFinishedDownloadOpensAndOthersDoNot() {
        String token = bridge.beginDownload("a.pdf", "application/pdf");
        bridge.appendDownload(token, base64("%PDF"));
        String location = bridge.finishDownload(token);
        assertTrue(bridge.openDownloadedFile(location));
        Intent opened = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("application/pdf", opened.getType());
        assertTrue((opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertFalse(bridge.openDownloadedFile("content://media/external/downloads/999"));
    }

    @Test
    public void abortAndABadChunkRemoveThePartialDownload() {
        String token = bridge.beginDownload("b.bin", "");
        bridge.appendDownload(token, base64("partial"));
        bridge.abortDownload(token);
        assertTrue(FakeMediaStore.rows.isEmpty());
        assertFalse(bridge.appendDownload(token, base64("more")));
        assertEquals("", bridge.finishDownload(token));

        String broken = bridge.beginDownload("c.bin", "");
        assertFalse(bridge.appendDownload(broken, "***not base64***"));
        assertTrue(FakeMediaStore.rows.isEmpty());
        assertEquals("", bridge.finishDownload(broken));
    }

    @Test
    public void namesAreStrippedAndOnlyTheNewestLocationsAreKept() {
        assertEquals("", bridge.beginDownload("dir/", "text/plain"));
        assertEquals("", bridge.beginDownload("\u0001\u0002", "text/plain"));
        String first = null;
        for (int i = 0; i < 33; i++) {
            String token = bridge.beginDownload("f" + i + ".txt", "text/plain");
            String location = bridge.finishDownload(token);
            if (first == null) {
                first = location;
            }
            assertNotNull(location);
        }
        assertFalse("the oldest of 33 is forgotten", bridge.openDownloadedFile(first));
    }
}
