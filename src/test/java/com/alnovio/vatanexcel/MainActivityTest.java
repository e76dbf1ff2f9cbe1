package com.alnovio.vatanexcel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The jobs of MainActivity, driven through its Native bridge the way the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * MIME type passed as the third argument of beginTransfer, and the type expected on the save
     * picker's intent.
     */
    static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    /**
     * Flags sent back with an opened document; the persistable one lets the activity keep a
     * lasting grant, which opensAPickedDocumentAndKeepsItsGrant finds among the persisted
     * permissions, while save-picker answers pass 0.
     */
    static final int GRANTS = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
    /**
     * Holds the document files; JUnit deletes it after each test, so no file carries over from one
     * test to the next.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    /**
     * Typed as Object because its methods are reached only by reflection through call.
     */
    Object bridge;

    @Before public void provider() {
        // Must run before any launch so that URIs built by doc, and the one in an ACTION_VIEW
        // launch intent, resolve to files.
        Robolectric.setupContentProvider(FolderProvider.class, "docs");
    }

    void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Relies on the layout's shape: the content view's first child is a ViewGroup whose first
        // child is the WebView; any other shape makes these casts throw ClassCastException.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        // Null if no interface is registered under Native, which is what backQuitAndDestroy
        // expects after destroy.
        bridge = shadowOf(web).getJavascriptInterface("Native");
    }

    /** Launches the activity and plays the loaded page's Native.ready(). */
    void start() throws Exception {
        // An intent with no action or data, so the activity is given no document to open.
        launch(new Intent());
        call("ready");
    }

    Object call(String name, Object... args) throws Exception {
        // Takes the first public method with a matching name, so overloads are not told apart;
        // boxed arguments are unboxed by invoke, e.g. readChunk receives two Integers as ints.
        for (Method m : bridge.getClass().getMethods())
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        // Thrown when the bridge has no public method of that name.
        throw new NoSuchMethodException(name);
    }

    String last() {
        // Null until the activity has evaluated any script, which is what the tests check before
        // ready.
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** Waits (bounded) for the worker thread's answer, which follows App.setBusy, to reach the page. */
    String await() throws InterruptedException {
        // Gives up after 1000 rounds of 10 ms, about ten seconds, and returns whatever is last, so
        // a stuck worker shows up as a failed assertion rather than a hung test; last() must not
        // be null here, or startsWith throws.
        for (int i = 0; i < 1000 && last().startsWith("App.setBusy"); i++) {
            Thread.sleep(10);
            // Running the main looper is what lets the worker's posted answer be evaluated at all.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return last();
    }

    Uri doc(String name, byte[] bytes) throws Exception {
        File file = new File(dir.getRoot(), name);
        Files.write(file.toPath(), bytes);
        return Uri.parse("content://docs" + file.getAbsolutePath());
    }

    /** Plays the picker the activity started: it answers with the given document. */
    Intent pick(Uri u, int flags) {
        // Each pick consumes one started-for-result request; with none pending this is null and
        // .intent throws NullPointerException.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The answer is delivered for the same request intent so the activity matches it to the
        // picker it started, with the document as data and the given grant flags.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(u).addFlags(flags));
        return asked;
    }

    /** Opens a document through the picker, as the page's "Aç" does, and waits for the page's answer. */
    String open(Uri u) throws Exception {
        call("openFile");
        pick(u, GRANTS);
        // Checked straight after the pick because setBusy is sent before the worker's answer,
        // which await then waits past.
        assertTrue(last().startsWith("App.setBusy(true,"));
        return await();
    }

    boolean send(String kind, String name, byte[] bytes) throws Exception {
        // Short-circuits: a false from beginTransfer or appendTransfer skips the later calls. The
        // whole payload goes in one appendTransfer string, and
        // reportsCancelledFailedAndOversizedSaves shows a string of 256 KiB plus four characters
        // is refused, so sizes here stay small.
        return (Boolean) call("beginTransfer", kind, name, XLSX)
            && (Boolean) call("appendTransfer", Base64.encodeToString(bytes, Base64.NO_WRAP))
            && (Boolean) call("endTransfer");
    }

    static byte[] bytes(int size) {
        byte[] b = new byte[size];
        // Seeded with the size, so a given size always gives the same bytes and a failure repeats
        // exactly.
        new Random(size).nextBytes(b);
        return b;
    }

    static WebResourceRequest request(String url) {
        // A main-frame GET with no headers; only the URL varies between the requests these tests
        // make.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void servesThePageAndRunsQueuedScriptsOnReady() throws Exception {
        launch(new Intent());
        // The page is loaded from the https host vatan.local, whose files the WebViewClient serves
        // itself.
        assertEquals("https://vatan.local/index.html", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        for (String page : new String[] {"https://vatan.local/index.html", "https://vatan.local/app.js"}) {
            WebResourceResponse r = client.shouldInterceptRequest(web, request(page));
            assertTrue(r.getData().readAllBytes().length > 0);
            assertTrue(r.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self'; script-src 'self';"));
        }
        assertEquals("application/javascript",
            client.shouldInterceptRequest(web, request("https://vatan.local/app.js")).getMimeType());
        // Refused with 403: another host, plain http, a path with "..", an encoded backslash, and
        // a file that is not there.
        for (String other : new String[] {"https://example.com/index.html", "http://vatan.local/index.html",
                "https://vatan.local/../index.html", "https://vatan.local/%5Cindex.html", "https://vatan.local/none.html"})
            assertEquals(other, 403, client.shouldInterceptRequest(web, request(other)).getStatusCode());
        // true keeps the WebView from navigating to an outside URL, while vatan.local pages load
        // normally.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.com/")));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://vatan.local/index.html")));

        // The error from shareSaved, made before the page is ready, is held and evaluated only
        // when ready is called.
        call("shareSaved");
        assertNull(last());
        call("ready");
        assertEquals("App.nativeError(\"Paylaşmadan önce dosyanın bir kopyasını kaydedin.\")", last());
    }

    @Test public void oldWebViewAsksForAnUpdateAndCloses() {
        PackageInfo old = new PackageInfo();
        old.versionName = "79.0.3945.136";
        // Reports the installed WebView as version 79, which the activity answers with a dialog
        // whose positive button finishes it once the main looper runs.
        ShadowWebView.setCurrentWebViewPackage(old);
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("WebView güncellemesi gerekli", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test public void opensAPickedDocumentAndKeepsItsGrant() throws Exception {
        start();
        Uri u = doc("book.xlsx", bytes(5));
        call("openFile");
        Intent asked = pick(u, GRANTS);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        assertEquals("App.setBusy(true,'Dosya açılıyor…')", last());
        // Name and size come from FolderProvider's row; the third argument is false here and true
        // when resumeFile reopens a working copy.
        assertEquals("App.openNative(\"book.xlsx\",5,false)", await());
        assertEquals(u, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    @Test public void refusesEmptyTooLargeAndUnreadableDocuments() throws Exception {
        start();
        assertEquals("App.nativeError(\"Dosya boş.\")", open(doc("empty.xlsx", new byte[0])));
        assertEquals("App.nativeError(\"Bu sürümde dosya sınırı 25 MB.\")",
            open(doc("big.xlsx", new byte[25 * 1024 * 1024 + 1])));
        // No file at this path: query gives no row and openFile throws, yet the page still gets an
        // error.
        assertTrue(open(Uri.parse("content://docs/none/gone.xlsx")).startsWith("App.nativeError("));
    }

    @Test public void readsTheDocumentInChunks() throws Exception {
        start();
        byte[] b = bytes(300_000);
        open(doc("book.xlsx", b));
        // readChunk takes an offset and a length and returns Base64; 196,608 bytes is the largest
        // length accepted, so 300,000 bytes take two reads, the second returning the 103,392 left.
        byte[] first = Base64.decode((String) call("readChunk", 0, 196_608), 0);
        byte[] rest = Base64.decode((String) call("readChunk", 196_608, 196_608), 0);
        assertEquals(196_608, first.length);
        byte[] all = new byte[first.length + rest.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(rest, 0, all, first.length, rest.length);
        assertArrayEquals(b, all);
        // Offsets at or past the end, a negative offset, a zero length and a length one over the
        // limit each give an empty string.
        for (int[] bad : new int[][] {{300_000, 1}, {300_001, 1}, {-1, 1}, {0, 0}, {0, 196_609}})
            assertEquals("", call("readChunk", bad[0], bad[1]));
    }

    @Test public void acceptKeepsTheImportAndRejectDiscardsIt() throws Exception {
        start();
        byte[] one = bytes(10);
        open(doc("one.xlsx", one));
        call("saveDraft", "{\"name\":\"eski\"}");
        // Opening only stages a document: acceptImport makes it the working copy and reports draft
        // false although a draft was saved, and rejectImport after opening two.xlsx leaves
        // one.xlsx's bytes and info in place.
        assertEquals(true, call("acceptImport"));
        String kept = "{\"exists\":true,\"name\":\"one.xlsx\",\"size\":10,\"draft\":false}";
        assertEquals(kept, call("sessionInfo"));
        open(doc("two.xlsx", bytes(20)));
        call("rejectImport");
        assertArrayEquals(one, Base64.decode((String) call("readChunk", 0, 100), 0));
        assertEquals(kept, call("sessionInfo"));
    }

    @Test public void opensDocumentsSentByAnotherApp() throws Exception {
        launch(new Intent(Intent.ACTION_VIEW, doc("sent.xlsx", bytes(7))).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        // Nothing is sent to the page before ready, although the launch intent carries a document.
        assertNull(last());
        call("ready");
        assertEquals("App.openNative(\"sent.xlsx\",7,false)", await());
        // A document arriving while running is not opened at once; the page is asked through
        // offerExternal, and acceptExternal then opens it.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, doc("later.xlsx", bytes(8))));
        assertEquals("App.offerExternal()", last());
        call("acceptExternal");
        assertEquals("App.openNative(\"later.xlsx\",8,false)", await());
    }

    @Test public void resumesTheLastWorkingCopy() throws Exception {
        start();
        open(doc("book.xlsx", bytes(12)));
        call("acceptImport");
        call("saveDraft", "{}");
        // A full teardown and a fresh launch: the working copy and its draft flag outlive the
        // activity instance, so resumeFile reopens it without a picker and without a worker, read
        // at once from last().
        controller.pause().stop().destroy();
        start();
        assertEquals("{\"exists\":true,\"name\":\"book.xlsx\",\"size\":12,\"draft\":true}", call("sessionInfo"));
        call("resumeFile");
        assertEquals("App.openNative(\"book.xlsx\",12,true)", last());
    }

    @Test public void keepsADraftAndAsksForItOnPause() throws Exception {
        start();
        assertEquals("", call("getDraft"));
        assertEquals(true, call("saveDraft", "{\"name\":\"Bütçe.xlsx\"}"));
        // A draft of 5 MiB plus one character is refused and leaves the earlier draft unchanged.
        assertEquals(false, call("saveDraft", "x".repeat(5 * 1024 * 1024 + 1)));
        assertEquals("{\"name\":\"Bütçe.xlsx\"}", call("getDraft"));
        controller.pause();
        // Pausing asks the page to flush its draft.
        assertEquals("App.flushDraft()", last());
    }

    @Test public void savesACopyThroughTheSavePicker() throws Exception {
        start();
        byte[] b = bytes(1000);
        // The slash and colon in the export name become underscores in the save picker's suggested
        // title.
        assertTrue(send("export", "a/b:c.xlsx", b));
        // The target starts with 3 bytes, so the final check shows the 1000 sent replaced them
        // entirely.
        Uri target = doc("copy.xlsx", new byte[3]);
        Intent asked = pick(target, 0);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.getAction());
        assertEquals(XLSX, asked.getType());
        assertEquals("a_b_c.xlsx", asked.getStringExtra(Intent.EXTRA_TITLE));
        // false marks a copy written through the save picker; saving over the opened document
        // gives saved(true).
        assertEquals("App.saved(false)", await());
        assertArrayEquals(b, Files.readAllBytes(new File(target.getPath()).toPath()));
    }

    @Test public void reportsCancelledFailedAndOversizedSaves() throws Exception {
        start();
        send("export", "x.xlsx", bytes(4));
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled picker returns no data, and saveCancelled is read at once, with no worker to
        // wait for.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertEquals("App.saveCancelled()", last());
        send("export", "x.xlsx", bytes(4));
        // No file backs this target, so writing fails and the error arrives after the worker.
        pick(Uri.parse("content://docs/none/x.xlsx"), 0);
        assertTrue(await().startsWith("App.nativeError(\"Kaydedilemedi."));
        assertEquals(true, call("beginTransfer", "export", "x.xlsx", XLSX));
        // A chunk string of 256 KiB plus four characters is refused.
        assertEquals(false, call("appendTransfer", "A".repeat(256 * 1024 + 4)));
        assertEquals(false, call("beginTransfer", "other", "x.xlsx", XLSX));
    }

    @Test public void savesOverTheOpenedDocument() throws Exception {
        start();
        Uri u = doc("book.xlsx", bytes(6));
        open(u);
        call("acceptImport");
        // true for a document picked with write grants and then accepted.
        assertEquals(true, call("canSaveOriginal"));
        byte[] b = bytes(40);
        assertTrue(send("overwrite", "book.xlsx", b));
        assertEquals("App.saved(true)", await());
        // The 6-byte original now holds exactly the 40 bytes sent.
        assertArrayEquals(b, Files.readAllBytes(new File(u.getPath()).toPath()));
    }

    @Test public void refusesOverwriteUnderAnotherOrANonWorkbookName() throws Exception {
        start();
        Uri u = doc("book.xlsx", bytes(6));
        open(u);
        call("acceptImport");
        // overwrite is refused at once when the name differs from the opened document's.
        send("overwrite", "other.xlsx", bytes(3));
        assertTrue(last().startsWith("App.nativeError(\"Bu dosyaya doğrudan kayıt izni yok."));
        // It is refused as well for an opened document that is not .xlsx, even under its own name.
        open(doc("notes.txt", bytes(6)));
        call("acceptImport");
        send("overwrite", "notes.txt", bytes(3));
        assertTrue(last().startsWith("App.nativeError(\"Bu dosyaya doğrudan kayıt izni yok."));
        // Neither refusal wrote to the file, still 6 bytes long.
        assertEquals(6, Files.size(new File(u.getPath()).toPath()));
    }

    @Test public void aPageBuiltCopyReplacesTheWorkingCopy() throws Exception {
        start();
        open(doc("book.xlsx", bytes(6)));
        call("acceptImport");
        call("saveDraft", "{}");
        byte[] b = bytes(50);
        // A source transfer makes the sent bytes the working copy under the given name with the
        // draft flag cleared, and drops the tie to the opened document, so canSaveOriginal is
        // false and overwrite is refused.
        assertTrue(send("source", "Yeni.xlsx", b));
        assertEquals("{\"exists\":true,\"name\":\"Yeni.xlsx\",\"size\":50,\"draft\":false}", call("sessionInfo"));
        assertArrayEquals(b, Base64.decode((String) call("readChunk", 0, 100), 0));
        assertEquals(false, call("canSaveOriginal"));
        send("overwrite", "Yeni.xlsx", b);
        assertTrue(last().startsWith("App.nativeError(\"Bu dosyaya doğrudan kayıt izni yok."));
    }

    @Test public void sharesTheSavedCopy() throws Exception {
        start();
        send("export", "Vatan.xlsx", bytes(4));
        Uri target = doc("Vatan.xlsx", new byte[0]);
        pick(target, 0);
        await();
        // Shares the URI last written through the save picker, as ACTION_SEND wrapped in a
        // chooser.
        call("shareSaved");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(target, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test public void showsAndHidesTheKeyboard() throws Exception {
        start();
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        controller.windowFocusChanged(true); // as Android gives a resumed activity's window
        call("showKeyboard");
        // The keyboard shows only after the main looper runs for 100 ms, so showing is carried out
        // later on the looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shadowOf(imm).isSoftInputVisible());
        call("hideKeyboard");
        assertFalse(shadowOf(imm).isSoftInputVisible());
        call("showKeyboard");
        // A hide straight after a show wins: the show still pending on the looper does not bring
        // the keyboard back.
        call("hideKeyboard");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test public void backQuitAndDestroy() throws Exception {
        launch(new Intent());
        // Before ready, back finishes the activity; once the page is ready it is passed to the
        // page as App.back() and the activity stays.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        start();
        activity.onBackPressed();
        assertEquals("App.back()", last());
        assertFalse(activity.isFinishing());
        call("quit");
        assertTrue(activity.isFinishing());
        // Destroying the activity destroys the WebView and removes the Native interface.
        controller.destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertNull(shadowOf(web).getJavascriptInterface("Native"));
    }
}
