/*
 * Shows a bundled web app in a WebView, serving its pages from app assets under one fixed https
 * host, and exposes a "Native" bridge through which page script reads and writes documents.
 * Imports copy a picked or shared document into app-private incoming.bin on a single background
 * thread. The page then reads it in Base64 chunks and either promotes it to source.bin with
 * acceptImport or discards it with rejectImport. Saves go the other way: the page streams Base64
 * parts through beginTransfer, appendTransfer and endTransfer into staging.bin, which is moved
 * into place and then becomes the working copy, overwrites the original document or goes to a
 * newly created one. Scripts sent before the page calls ready are queued and replayed in order.
 */
package com.alnovio.vatanexcel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.OpenableColumns;
import android.util.AtomicFile;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Yerel çalışma, disk dostu içe aktarma/dışa aktarma, Android SAF kaydı ve paylaşım sunar. Ağ kullanmaz.
 */
public class MainActivity extends Activity {
    /**
     * Upper bound in bytes for an imported file, 25 × 1024 × 1024, matching the 25 MB message in
     * importFile; it is checked against the running total, so an oversize stream fails before it
     * is fully copied.
     */
    private static final int MAX = 26_214_400;
    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell an
     * open-picker result from a save-picker result.
     */
    private static final int OPEN = 10;
    private static final int SAVE = 11;
    /**
     * One worker thread runs importFile and writePrepared tasks, so queued imports and writes run
     * one after another in submission order, never in parallel.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private WebView web;
    /**
     * App-private files: source is the accepted working copy, draft the page's saved JSON, pending
     * the bytes awaiting a write to a document, staging the transfer in progress, and incoming an
     * import awaiting acceptance.
     */
    private File source, draft, pending, staging, incoming;
    private FileOutputStream stagingStream;
    /**
     * Volatile because the worker thread, the bridge thread and the UI thread all read or write
     * these links.
     */
    private volatile Uri incomingUri, sourceUri;
    /**
     * lastSaved is the document last written and is the only thing shareSaved can share;
     * initialUri is a document handed in by an intent and not yet imported.
     */
    private Uri lastSaved, initialUri;
    /**
     * ready becomes true when the page calls Native.ready; until then js queues scripts instead of
     * evaluating them.
     */
    private boolean ready = false,
        keyboardRequested = false;
    /**
     * Touched only on the UI thread, by js and by Bridge.ready.
     */
    private final List<String> queuedScripts = new ArrayList<>();
    /**
     * While set, incoming.bin holds an import the page has neither accepted nor rejected, and
     * readChunk reads from it instead of source.bin.
     */
    private volatile boolean incomingPending = false;
    /**
     * saveName and saveMime describe the current transfer and are reused by shareSaved;
     * stagingKind decides where endTransfer moves the staged bytes.
     */
    private String incomingName = "",
        saveName = "Vatan.xlsx",
        saveMime = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        stagingKind = "";
    /**
     * Running count of decoded bytes in the current transfer, reset by beginTransfer.
     */
    private int stagedBytes = 0;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(Color.rgb(12, 35, 53));
        getWindow().setNavigationBarColor(Color.rgb(12, 35, 53));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.rgb(12, 35, 53)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
        source = new File(getFilesDir(), "source.bin");
        draft = new File(getFilesDir(), "draft.json");
        pending = new File(getFilesDir(), "export.bin");
        staging = new File(getFilesDir(), "staging.bin");
        incoming = new File(getFilesDir(), "incoming.bin");
        // A document from the launch intent is only remembered here; it is imported once the page
        // calls ready.
        initialUri = getIntent().getData();
        String saved = getPreferences(MODE_PRIVATE).getString("sourceUri", "");
        if (!saved.isEmpty()) sourceUri = Uri.parse(saved);
        // Keeps a persistable grant when the launch intent carried read or write flags, so the
        // document stays reachable in later sessions.
        retainGrant(initialUri, getIntent().getFlags());

        web = new WebView(this);
        web.setBackgroundColor(Color.TRANSPARENT);
        web.setFocusableInTouchMode(true);
        try {
            // Takes the part of the WebView package version before the first dot; a parse failure
            // or missing package falls into the catch and setup continues.
            int major = Integer.parseInt(WebView.getCurrentWebViewPackage().versionName.split("\\.")[0]);
            // Below major version 80 the page is never loaded; the dialog's button closes the
            // activity.
            if (major < 80) {
                new AlertDialog.Builder(this).setTitle("WebView güncellemesi gerekli")
                    .setMessage("Vatan Excel için Android System WebView veya Chrome bileşenini güncelleyin. Dosyalarınız değiştirilmedi.")
                    .setPositiveButton("Kapat", (d, w) -> finish()).show();
                return;
            }
        } catch (Exception ignored) {}
        // JavaScript is the one capability turned on; DOM storage, file and content URL access,
        // extra windows and mixed content are all off.
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels the navigation, so the WebView only follows links that stay
            // on the internal host.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return !"vatan.local".equals(request.getUrl().getHost());
            }
            // Every branch returns a response, so each request is answered from the APK assets or
            // with an empty 403, never loaded from elsewhere.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri u = request.getUrl();
                if (!"https".equals(u.getScheme()) || !"vatan.local".equals(u.getHost()))
                    return denied();
                String path = u.getPath();
                // The root maps to index.html; a path such as "/app.js" opens the asset "app.js"
                // once the leading slash is stripped.
                if (path == null || path.equals("/")) path = "/index.html";
                // Rejecting ".." and backslashes keeps asset lookups from stepping out of the
                // requested directory.
                if (path.contains("..") || path.contains("\\")) return denied();
                // The type follows the extension; anything unrecognised, .html included, is served
                // as text/html.
                String type = path.endsWith(".js") ? "application/javascript"
                    : path.endsWith(".css") ? "text/css" : path.endsWith(".jpg") ? "image/jpeg"
                    : path.endsWith(".svg") ? "image/svg+xml" : "text/html";
                try {
                    WebResourceResponse response =
                        new WebResourceResponse(type, "UTF-8", getAssets().open(path.substring(1)));
                    // The policy header limits scripts, styles, images and connections to the same
                    // origin, allowing only inline styles and data: images beyond that.
                    response.setResponseHeaders(Collections.singletonMap("Content-Security-Policy",
                        "default-src 'self'; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' data:; connect-src 'self'; object-src 'none'; frame-src 'none'; base-uri 'none'"));
                    return response;
                } catch (IOException ignored) {
                    return denied();
                }
            }
        });
        // Page script reaches Bridge as window.Native.
        web.addJavascriptInterface(new Bridge(), "Native");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            web.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        FrameLayout root = new FrameLayout(this);
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        // Pads the root by the bar, cutout and keyboard insets, then hands children insets with
        // those types zeroed so they are not applied twice.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                int mask = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
                    | WindowInsets.Type.ime();
                Insets safe = insets.getInsets(mask);
                // Padding by the bar, cutout and keyboard insets keeps the WebView from
                // painting below the status/navigation bars, inside a cutout or under the keyboard.
                v.setPadding(safe.left, safe.top, safe.right, safe.bottom);
                return new WindowInsets.Builder(insets).setInsets(mask, Insets.NONE)
                    .setInsetsIgnoringVisibility(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout(), Insets.NONE)
                    .setDisplayCutout(null).build();
            }
            return insets;
        });
        setContentView(root);
        // Requests an insets pass so the listener runs for the newly attached content view.
        root.requestApplyInsets();
        web.loadUrl("https://vatan.local/index.html");
        // On Android 13 and later, back goes to the page once it is ready and closes the activity
        // before that; older versions use onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                () -> { if (ready) js("App.back()"); else finish(); });
    }
    /**
     * Empty 403 response shared by every refused or missing resource.
     */
    private WebResourceResponse denied() {
        return new WebResourceResponse("text/plain","UTF-8",403,"Blocked",
            Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * The WebView calls these methods on a background thread, so those touching views or window
     * state go through runOnUiThread.
     */
    private class Bridge {
        /**
         * Shows the keyboard 100 ms after focusing, only if no hideKeyboard call cleared the
         * request in between and the window still has focus.
         */
        @JavascriptInterface public void showKeyboard(){runOnUiThread(() -> {
            if (web == null) return;
            keyboardRequested = true;
            web.requestFocus();
            InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            web.postDelayed(() -> {
                if (keyboardRequested && web != null && web.hasWindowFocus())
                    imm.showSoftInput(web,InputMethodManager.SHOW_IMPLICIT);
            }, 100);
        });}
        @JavascriptInterface public void hideKeyboard() {
            runOnUiThread(() -> {
                // Clearing the flag cancels a delayed show still pending from showKeyboard.
                keyboardRequested = false;
                if (web != null)
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(web.getWindowToken(), 0);
            });
        }
        /**
         * Replays queued scripts in arrival order, then imports the launch document; clearing
         * initialUri first keeps a second ready call from importing it again.
         */
        @JavascriptInterface public void ready() {
            runOnUiThread(() -> {
                ready = true;
                for (String s : queuedScripts) web.evaluateJavascript(s, null);
                queuedScripts.clear();
                if (initialUri != null) {
                    Uri u = initialUri;
                    initialUri = null;
                    importFile(u);
                }
            });
        }
        @JavascriptInterface public void openFile() {
            runOnUiThread(() -> {
                // Asks for read, write and persistable grants so onActivityResult can keep the
                // chosen document and a later overwrite can reach it.
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                try {
                    startActivityForResult(i, OPEN);
                } catch (Exception e) {
                    error("Dosya seçici açılamadı.");
                }
            });
        }
        @JavascriptInterface public boolean canSaveOriginal() {
            return canOverwrite();
        }
        /**
         * Describes the working copy as JSON, with "Calisma.xlsx" as the default name; any failure
         * yields "{}".
         */
        @JavascriptInterface public String sessionInfo() {
            try {
                return new JSONObject()
                    .put("exists", source.exists())
                    .put("name", getPreferences(MODE_PRIVATE).getString("name", "Calisma.xlsx"))
                    .put("size", source.length())
                    .put("draft", draft.exists())
                    .toString();
            } catch (Exception e) {
                return "{}";
            }
        }
        /**
         * Reopens the stored working copy in the page, passing true where importFile passes false.
         */
        @JavascriptInterface public void resumeFile() {
            if (!source.exists()) return;
            js("App.openNative(" + JSONObject.quote(getPreferences(MODE_PRIVATE)
                .getString("name", "Calisma.xlsx")) + "," + source.length() + ",true)");
        }
        /**
         * Returns up to length bytes from offset as Base64, from incoming.bin while an import is
         * pending and source.bin otherwise; length is capped at 196608 bytes, and bad arguments or
         * I/O errors give "".
         */
        @JavascriptInterface public String readChunk(int offset, int length) {
            try (RandomAccessFile r = new RandomAccessFile(incomingPending ? incoming : source, "r")) {
                if (offset < 0 || length < 1 || length > 3 * 64 * 1024 || offset > r.length())
                    return "";
                r.seek(offset);
                // The read is shortened at the end of the file: a 1000-byte file with offset 900
                // and length 196608 yields 100 bytes, and offset 1000 yields "".
                byte[] b = new byte[(int)Math.min(length, r.length() - offset)];
                r.readFully(b);
                return Base64.encodeToString(b, Base64.NO_WRAP);
            } catch (Exception ignored) {
                return "";
            }
        }
        /**
         * Promotes a pending import by atomically moving incoming.bin over source.bin, links the
         * working copy to its document for later overwrites, and drops the old draft and share
         * target; with nothing pending it returns true and changes nothing.
         */
        @JavascriptInterface public boolean acceptImport() {
            try {
                if (incomingPending) {
                    Files.move(incoming.toPath(), source.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
                    sourceUri = incomingUri;
                    getPreferences(MODE_PRIVATE).edit()
                        .putString("sourceUri", sourceUri == null ? "" : sourceUri.toString())
                        .putString("name", incomingName)
                        .putLong("modified", System.currentTimeMillis()).apply();
                    if (draft.exists()) draft.delete();
                    lastSaved = null;
                    incomingPending = false;
                    return true;
                }
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
        /**
         * Discards a pending import, so readChunk goes back to source.bin.
         */
        @JavascriptInterface public void rejectImport() {incomingUri = null;incomingPending = false;if (incoming.exists()) incoming.delete();}
        /**
         * Returns the saved draft JSON, or "" when there is none or it cannot be read.
         */
        @JavascriptInterface
        public String getDraft() {
            try {
                return !draft.exists() ? "" : new String(Files.readAllBytes(draft.toPath()), StandardCharsets.UTF_8);
            } catch (Exception e) {
                return "";
            }
        }
        @JavascriptInterface
        public boolean saveDraft(String json) {
            // Atomic replacement prevents a torn file if the OS kills the process mid-write.
            if (json.length() > 5 * 1024 * 1024) return false;
            AtomicFile target = new AtomicFile(draft);
            FileOutputStream out = null;
            try {
                out = target.startWrite();
                out.write(json.getBytes(StandardCharsets.UTF_8));
                target.finishWrite(out);
                return true;
            } catch (Exception e) {
                if (out != null) target.failWrite(out);
                return false;
            }
        }
        /**
         * Starts a transfer by truncating staging.bin, closing any unfinished one, and replacing
         * characters barred from file names with "_", e.g. "a/b.xlsx" becomes "a_b.xlsx"; only
         * export, source and overwrite return true.
         */
        @JavascriptInterface
        public boolean beginTransfer(String kind, String name, String mime) {
            try {
                if (stagingStream != null) stagingStream.close();
                stagingStream = new FileOutputStream(staging);
                stagedBytes = 0;
                stagingKind = kind;
                saveName = name.replaceAll("[\\\\/:*?\"<>|]", "_");
                saveMime = mime;
                return kind.equals("export") || kind.equals("source") || kind.equals("overwrite");
            } catch (Exception e) {
                return false;
            }
        }
        @JavascriptInterface
        public boolean appendTransfer(String part) {
            try {
                if (stagingStream == null || part.length() > 256 * 1024) return false;
                byte[] bytes = Base64.decode(part, Base64.DEFAULT);
                stagedBytes += bytes.length;
                if (stagedBytes > 100 * 1024 * 1024) throw new IOException();
                stagingStream.write(bytes);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        /**
         * Returns true once staging.bin is synced, closed and atomically moved; the overwrite
         * write and the save picker finish later, reporting through App.saved or App.nativeError.
         */
        @JavascriptInterface public boolean endTransfer() {
            try {
                if (stagingStream == null) return false;
                // Syncing before the move ensures the moved file's contents are on disk.
                stagingStream.getFD().sync();
                stagingStream.close();stagingStream=null;
                // Only kind source goes to source.bin; overwrite, export and any other kind go to
                // export.bin.
                File destination = stagingKind.equals("source") ? source : pending;
                Files.move(staging.toPath(), destination.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                if (stagingKind.equals("source")) {
                    // A working copy produced by the page has no linked document, so canOverwrite
                    // is false until a new import.
                    sourceUri = null;
                    getPreferences(MODE_PRIVATE).edit().remove("sourceUri")
                        .putString("name", saveName).apply();
                    if (draft.exists()) draft.delete();
                    lastSaved = null;
                } else if (stagingKind.equals("overwrite")) {
                    // Only writes the same app-opened Excel document after all bytes were
                    // transferred atomically.
                    String openedName = getPreferences(MODE_PRIVATE).getString("name", "");
                    // Overwriting needs a write grant, a workbook extension on the stored name and
                    // the same name as the transfer: stored "Rapor.xlsx" with saveName
                    // "Rapor.xlsx" passes, "Rapor.csv" does not.
                    boolean workbookName = openedName.toLowerCase(Locale.ROOT)
                        .matches(".*\\.(xlsx|xlsm|xltx|xltm)$");
                    if (canOverwrite() && workbookName && saveName.equals(openedName))
                        writePrepared(sourceUri, true);
                    else error("Bu dosyaya doğrudan kayıt izni yok. Dosyayı Aç ile yeniden seçin veya Farklı kaydet kullanın.");
                } else runOnUiThread(() -> {
                    Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType(saveMime);
                    i.putExtra(Intent.EXTRA_TITLE, saveName);
                    try {
                        startActivityForResult(i, SAVE);
                    } catch (Exception e) {
                        error("Kayıt seçici açılamadı.");
                    }
                });
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        /**
         * Shares the last written document; the ClipData and read flag extend the read grant to
         * the receiving app.
         */
        @JavascriptInterface public void shareSaved() {
            runOnUiThread(() -> {
                if (lastSaved == null) {
                    error("Paylaşmadan önce dosyanın bir kopyasını kaydedin.");
                    return;
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType(saveMime);
                i.putExtra(Intent.EXTRA_STREAM, lastSaved);
                i.setClipData(ClipData.newUri(getContentResolver(), saveName, lastSaved));
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(Intent.createChooser(i, "Excel dosyasını paylaş"));
                } catch (Exception e) {
                    error("Paylaşım açılamadı.");
                }
            });
        }
        @JavascriptInterface public void quit(){runOnUiThread(() -> finish());}
        @JavascriptInterface public void acceptExternal() {
            // Imports a document delivered through onNewIntent once the page agrees; does nothing
            // when none is waiting.
            if (initialUri != null) {
                Uri u = initialUri;
                initialUri = null;
                importFile(u);
            }
        }
    }
    /**
     * Runs on the UI thread; before ready the script is queued for Bridge.ready, and after
     * onDestroy it is dropped.
     */
    private void js(String script) {
        runOnUiThread(() -> {
            if (web == null) return;
            if (!ready) queuedScripts.add(script);
            else web.evaluateJavascript(script, null);
        });
    }
    private void error(String m) {
        // JSONObject.quote turns the message into a quoted JavaScript string literal with quotes
        // and backslashes escaped.
        js("App.nativeError(" + JSONObject.quote(m) + ")");
    }
    /**
     * Falls back to "Calisma.xlsx" when the provider query fails or returns no row.
     */
    private String nameOf(Uri u) {
        try (Cursor c = getContentResolver().query(u, new String[] {OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (c != null && c.moveToFirst())
                return c.getString(0);
        } catch (Exception ignored) {}
        return "Calisma.xlsx";
    }

    /**
     * Keeps only the read and write bits; a SecurityException from a provider without persistable
     * grants is ignored.
     */
    private void retainGrant(Uri u, int flags) {
        if (u == null) return;
        int mode = flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (mode == 0) return;
        try {
            getContentResolver().takePersistableUriPermission(u, mode);
        } catch (SecurityException ignored) {}
    }
    /**
     * True only when a document is linked and the app currently holds write permission on it.
     */
    private boolean canOverwrite() {
        Uri current = sourceUri;
        return current != null && checkUriPermission(current, Process.myPid(), Process.myUid(),
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Copies export.bin to the target in 64 KiB blocks on the worker thread; mode "wt" truncates
     * first, so shorter content leaves no old trailing bytes, and on failure the working files
     * stay as they were.
     */
    private void writePrepared(Uri u, boolean originalSource) {
        js("App.setBusy(true,'Dosya kaydediliyor…')");
        io.execute(() -> {
            try {
                try (FileInputStream in = new FileInputStream(pending);
                        OutputStream out = getContentResolver().openOutputStream(u, "wt")) {
                    if (out == null) throw new IOException("Kayıt yeri açılamadı.");
                    byte[] buffer = new byte[65536];
                    int count;
                    while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
                    out.flush();
                }
                lastSaved = u;
                js("App.saved(" + originalSource + ")");
            } catch (Exception e) {
                error("Kaydedilemedi. Çalışmanız cihazda korunuyor. Farklı kaydet ile başka bir dosyaya kaydedebilirsiniz. "
                    + (e.getMessage() == null ? "" : e.getMessage()));
            }
        });
    }
    /**
     * Copies the document into incoming.bin on the worker thread through AtomicFile, so an aborted
     * copy leaves any earlier incoming.bin intact; name, link and pending flag are set only after
     * a successful copy.
     */
    private void importFile(Uri u) {
        js("App.setBusy(true,'Dosya açılıyor…')");
        io.execute(() -> {
            AtomicFile target = new AtomicFile(incoming);
            FileOutputStream out = null;
            try {
                out = target.startWrite();
                try (InputStream in = getContentResolver().openInputStream(u)) {
                    if (in == null) throw new IOException("Dosyaya erişilemiyor.");
                    byte[] b = new byte[65536];
                    int read, total = 0;
                    while ((read = in.read(b)) != -1) {
                        // A 30 MB file stops at the first block that takes the total past
                        // 26214400, and that block is not written.
                        total += read;
                        if (total > MAX) throw new IOException("Bu sürümde dosya sınırı 25 MB.");
                        out.write(b, 0, read);
                    }
                    // An empty stream is refused rather than offered to the page.
                    if (total == 0) throw new IOException("Dosya boş.");
                    target.finishWrite(out);
                }
                // Cleared after finishWrite so the catch does not call failWrite on a committed
                // file.
                out = null;
                incomingName = nameOf(u);
                incomingUri = u;
                incomingPending = true;
                js("App.openNative(" + JSONObject.quote(incomingName) + "," + incoming.length() + ",false)");
            } catch (Exception e) {
                if (out != null) target.failWrite(out);
                error(e.getMessage() == null ? "Dosya açılamadı." : e.getMessage());
            }
        });
    }

    /**
     * Keeps the new document's grant and remembers it; a ready page is asked through
     * App.offerExternal and imports it by calling acceptExternal.
     */
    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        retainGrant(intent.getData(), intent.getFlags());
        if (intent.getData() != null) {
            if (ready) js("App.offerExternal()");
            initialUri = intent.getData();
        }
    }

    /**
     * A cancelled or empty save result tells the page App.saveCancelled; a cancelled open is
     * silent.
     */
    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (result == RESULT_OK && data != null && data.getData() != null) {
            Uri u = data.getData();
            retainGrant(u, data.getFlags());
            if (code == OPEN) importFile(u);
            else if (code == SAVE) writePrepared(u, false);
        } else if (code == SAVE) js("App.saveCancelled()");
    }

    /**
     * Back handling for versions before Android 13, matching the dispatcher callback in onCreate.
     */
    @Override public void onBackPressed() {
        if (ready) js("App.back()");
        else super.onBackPressed();
    }

    @Override protected void onPause() {
        super.onPause();
        // Asks the page to save its draft whenever the activity leaves the foreground.
        if (ready) js("App.flushDraft()");
    }

    /**
     * Clearing web makes later js calls and keyboard callbacks return early; shutdown lets queued
     * imports and writes finish but accepts no new ones.
     */
    @Override protected void onDestroy() {
        if (web != null) {
            web.removeJavascriptInterface("Native");
            web.destroy();
            web = null;
        }
        io.shutdown();
        super.onDestroy();
    }
}
