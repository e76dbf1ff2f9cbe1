/*
 * Runs MainActivity through MainActivityTest's helpers, prints how the WebViewClient answers the
 * loaded URL, then plays ready and prints each new script sent to the page, ending with
 * sessionInfo.
 */
package com.alnovio.vatanexcel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric: mvn test -Dtest=Start [-Ddoc=/path/to/book.xlsx]. A given
 * document is sent as another app would, through the FolderProvider stand-in. Robolectric's
 * WebView runs no script, so the start plays the loaded page's Native.ready() and prints each
 * script the activity sends to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void run() throws Exception {
        Robolectric.setupContentProvider(FolderProvider.class, "docs");
        String doc = System.getProperty("doc");
        MainActivityTest app = new MainActivityTest();
        app.launch(doc == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW,
            new Uri.Builder().scheme("content").authority("docs").path(new File(doc).getAbsolutePath()).build())
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        String url = shadowOf(app.web).getLastLoadedUrl();
        WebResourceResponse page =
            shadowOf(app.web).getWebViewClient().shouldInterceptRequest(app.web, MainActivityTest.request(url));
        System.out.println("Page " + url + ": " + (page.getStatusCode() == 403 ? "refused (403)"
            : "served, " + page.getMimeType() + ", " + page.getData().readAllBytes().length + " bytes"));
        app.call("ready");
        String shown = null;
        // Stops once nothing was sent or the latest script equals the one just printed; await
        // waits past App.setBusy, so each busy notice is followed by the worker's answer.
        while (app.last() != null && !app.last().equals(shown)) {
            System.out.println("To the page: " + (shown = app.last()));
            app.await();
        }
        System.out.println("Session: " + app.call("sessionInfo"));
    }
}
