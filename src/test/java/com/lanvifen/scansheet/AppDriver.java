package com.lanvifen.scansheet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvifen.backend.BackendServer;
import com.lanvifen.scansheet.activity.StartActivity;
import com.lanvifen.scansheet.b.ApiUrls;
import com.lanvifen.scansheet.utils.SpUtils;
import com.tencent.smtt.sdk.QbSdk;

import com.lanvifen.scansheet.helper.LoginHelper;
import com.lanvifen.scansheet.utils.Md5Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app as the launcher would, against the backend stand-in on this machine: starts the server, points the
 * API origin at it, keeps the TBS SDK from reporting out, launches StartActivity and follows each screen it starts.
 */
public class AppDriver {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Activity> screens = new ArrayList<>();
    private final boolean print;

    public AppDriver(boolean print) {
        this.print = print;
        HashMap<String, Object> tbs = new HashMap<>();
        // Set before anything else here touches the SDK.
        tbs.put(QbSdk.KEY_SET_SENDREQUEST_AND_UPLOAD, "false");
        QbSdk.initTbsSettings(tbs);
        try {
            // a new process: no tap remembered from an earlier run in this JVM
            java.lang.reflect.Field lastTap = com.lanvifen.scansheet.utils.ClickThrottleUtils.class.getDeclaredField("lastTime");
            lastTap.setAccessible(true);
            lastTap.setLong(null, 0);
            // a new install: StoragePaths keeps the first test's storage folder for the whole JVM, so empty it
            deleteTree(new java.io.File(com.lanvifen.scansheet.common.StoragePaths.rootDir));
            BackendServer.start(0);
        } catch (java.io.IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The app reads its API origin from this preference, so it must be set before launch().
        SpUtils.putString(ApiUrls.SP_API_ORIGIN, BackendServer.origin());
        // the application preloads the X5 core at start: a service Robolectric records but doesn't run
        android.content.Intent preload = shadowOf(app).getNextStartedService();
        // getNextStartedService also removes the intent. Only the first service started is
        // checked.
        if (preload == null || !preload.getComponent().getClassName().endsWith("EkwX5PreloadService")) {
            throw new IllegalStateException("the application did not preload the X5 core");
        }
        // Granted up front so no permission prompt stands between screens.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO);
    }

    private static void deleteTree(java.io.File file) {
        // Children go first because File.delete fails on a non-empty folder. listFiles is null for
        // a plain or missing file, and a failed delete is ignored.
        java.io.File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        file.delete();
    }

    public void stop() {
        BackendServer.stop();
    }

    /** Preferences as "key=value,...": true/false are booleans (sp_is_first_launch is per user), others strings. */
    public void setPrefs(String prefs) {
        // null or empty leaves every preference as it was.
        if (prefs == null || prefs.isEmpty()) {
            return;
        }
        // Commas separate pairs, so a value cannot hold a comma.
        for (String pair : prefs.split(",")) {
            // The limit of 2 lets a value hold '='. A pair without '=' stores an empty string.
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? kv[1] : "";
            if ("sp_is_first_launch".equals(kv[0])) {
                SpUtils.putUserBoolean(kv[0], Boolean.parseBoolean(value));
            } else if ("true".equals(value) || "false".equals(value)) {
                SpUtils.putBoolean(kv[0], Boolean.parseBoolean(value));
            } else {
                SpUtils.putString(kv[0], value);
            }
        }
    }

    /** Taps the launcher icon. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, StartActivity.class);
        return show(Robolectric.buildActivity(StartActivity.class, intent).setup().get());
    }

    /** Lets the main looper, timers and server answers run until the condition holds (at most 10 s real time). */
    public boolean waitFor(Callable<Boolean> condition) {
        // Fake time advances 100 ms per 10 ms of real sleep, so app timers fire fast while server
        // threads get real time. On timeout this returns false instead of failing.
        long end = System.currentTimeMillis() + 10_000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(10);
            }
            return true;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for the next screen the app starts and creates it, as the system would; null if none starts. */
    public Activity nextAny() {
        final Intent[] started = new Intent[1];
        // The lambda cannot assign a local, so the array carries the intent out. Each check also
        // removes an intent from the queue.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        if (started[0] == null) {
            return null;
        }
        try {
            // The screen class comes from the intent's component, so only explicit intents are
            // followed.
            Class<? extends Activity> type = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
            return show(Robolectric.buildActivity(type, started[0]).setup().get());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public <T extends Activity> T next(Class<T> expected) {
        Activity activity = nextAny();
        // A null from nextAny fails here too, reported as "reached null".
        if (!expected.isInstance(activity)) {
            throw new AssertionError("expected " + expected.getSimpleName() + ", reached " + activity);
        }
        return expected.cast(activity);
    }

    private Activity show(Activity activity) {
        screens.add(activity);
        if (print) {
            System.out.println("== " + activity.getClass().getSimpleName() + ": " + texts(activity));
        }
        return activity;
    }

    /**
     * A form POST to the backend, as an H5 page or another device sends it (uid and token of the given account);
     * returns the envelope's data, or throws with its error_msg.
     */
    public static Object post(JSONObject account, String path, String... keyValues) {
        try {
            // Every request starts with the same os and v pairs.
            StringBuilder body = new StringBuilder("os=Android&v=2.5");
            if (account != null) {
                // uid and token go after the caller's pairs.
                keyValues = concat(keyValues, "uid", account.getString("uid"), "token", account.getString("token"));
            }
            // keyValues is read as key, value pairs. Only values are URL-encoded.
            for (int i = 0; i < keyValues.length; i += 2) {
                body.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(BackendServer.origin() + "/he/teacher/" + path).openConnection();
            // Sending a body makes HttpURLConnection use POST.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A status of 400 or more throws here, so such an answer surfaces as
            // IllegalStateException without its envelope.
            try (InputStream in = c.getInputStream()) {
                for (int b; (b = in.read()) >= 0; ) {
                    bytes.write(b);
                }
            }
            JSONObject envelope = new JSONObject(bytes.toString("UTF-8"));
            // A missing status counts as 0, that is, success.
            if (envelope.optInt("status") != 0) {
                throw new IllegalStateException(path + ": " + envelope);
            }
            return envelope.opt("data");
        } catch (java.io.IOException | org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String[] concat(String[] a, String... b) {
        String[] out = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** A new account registered on the backend for the phone, password 123456; returns its sign-in data. */
    public static JSONObject register(String phone) {
        // The backend keeps the code it would text, and lastCode reads it back.
        post(null, "account/sendcode", "phone", phone, "type", "register");
        return (JSONObject) post(null, "account/register", "phone", phone, "code", BackendServer.lastCode(phone),
                "password", Md5Utils.md5("123456"));
    }

    /** A certified teacher of 文澜中学 (invitation code SY2024A1); returns its sign-in data. */
    public static JSONObject teacher(String phone, String name) {
        JSONObject account = register(phone);
        post(account, "account/doperpectinformation", "nameInChinese", name, "schoolName", "文澜中学",
                "schoolId", "1001", "invitationCode", "SY2024A1");
        // Signing in again after the profile is sent returns fresh sign-in data instead of what
        // registration gave.
        return (JSONObject) post(null, "account/login", "username", phone, "password", Md5Utils.md5("123456"));
    }

    /** A student in the teacher's new class of grade 7; returns its sign-in data. */
    public static JSONObject student(JSONObject teacher, String phone, String name) throws org.json.JSONException {
        // Every call creates a new class, and the student joins it by the code in the answer.
        String classCode = ((JSONObject) post(teacher, "crm/addclass", "gradeId", "7", "name", "七年级1班")).getString("classCode");
        JSONObject account = register(phone);
        post(account, "crm/dostudentinformation", "nameInChinese", name, "classCode", classCode);
        return (JSONObject) post(null, "account/login", "username", phone, "password", Md5Utils.md5("123456"));
    }

    /** The app as a user left it after signing in with the account (no privacy prompt, no guide pages). */
    public void signedIn(JSONObject account, String phone) {
        // The preference holds the plain password. The backend only ever gets its MD5.
        setPrefs("sp_should_show_privacy=false,sp_is_first_launch=false,sp_login_account=" + phone + ",sp_login_psw=123456");
        LoginHelper.saveUserInfo(account.toString());
    }

    /** The texts a user sees on the screen. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden or gone view hides its whole subtree, so nothing under it is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Taps the view as a finger does: fails when it or a parent is not shown, it measures 0 px, it is disabled, or it
     * says nothing (a text control without words or hint, an image without a picture, a row holding neither).
     */
    public static void tap(View view) {
        // Runs pending layout and posted work first, so sizes and visibility are current.
        shadowOf(Looper.getMainLooper()).idle();
        String name = name(view);
        // The walk stops at the first parent that is not a View, the window root.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) {
                throw new AssertionError(name + " is not shown: " + name(v) + " is not visible");
            }
        }
        if (!view.isAttachedToWindow() || view.getWidth() == 0 || view.getHeight() == 0) {
            throw new AssertionError(name + " measures " + view.getWidth() + "x" + view.getHeight() + " px");
        }
        if (!view.isEnabled()) {
            throw new AssertionError(name + " is disabled");
        }
        if (!saysSomething(view)) {
            throw new AssertionError(name + " says nothing");
        }
        view.performClick();
    }

    /** Swipes the list row (a SlidingButtonView) to the left as a finger does, so its menu slides in; returns the row. */
    public static View swipeOpen(View row) {
        com.lanvifen.scansheet.view.SlidingButtonView scroller = (com.lanvifen.scansheet.view.SlidingButtonView) row;
        float y = scroller.getHeight() / 2f;
        // The drag runs from the right edge to x = 1 at mid-height within 100 ms, with one stop
        // halfway.
        scroller.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, scroller.getWidth() - 1, y, 0));
        scroller.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 25, android.view.MotionEvent.ACTION_MOVE, scroller.getWidth() / 2f, y, 0));
        scroller.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_MOVE, 1, y, 0));
        scroller.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 100, android.view.MotionEvent.ACTION_UP, 1, y, 0));
        if (!scroller.isOpen()) {
            throw new AssertionError("the row's menu did not slide in");
        }
        return row;
    }

    private static boolean saysSomething(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().length() > 0 || ((TextView) view).getHint() != null && ((TextView) view).getHint().length() > 0;
        }
        if (view instanceof android.widget.ImageView) {
            return ((android.widget.ImageView) view).getDrawable() != null;
        }
        // A row says something when any visible child does.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (saysSomething(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static String name(View view) {
        return view.getId() == View.NO_ID ? view.getClass().getSimpleName()
                : view.getResources().getResourceEntryName(view.getId());
    }

    /**
     * The view with this text in a dialog that shows, the newest first (null if none): to read a message or tap a
     * button. Not only the latest dialog: a progress dialog may come up after the answer's when the backend is quick.
     */
    public static View inDialog(String text) {
        // The list is copied before reversing it, and is newest first after reversal. Dismissed
        // dialogs stay in it, hence the isShowing check.
        List<android.app.Dialog> dialogs = new ArrayList<>(org.robolectric.shadows.ShadowDialog.getShownDialogs());
        java.util.Collections.reverse(dialogs);
        for (android.app.Dialog dialog : dialogs) {
            View view = dialog.isShowing() ? withText(dialog.getWindow().getDecorView(), text) : null;
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /** The view under root whose words are the text (null if none). */
    public static View withText(View view, String text) {
        // contentEquals compares whole text, styled text included. Children are searched
        // depth-first, and the first match wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Hands the result a finished screen set to the screen that started it for a result, as the system would. */
    public static void returnResult(Activity finished, Activity caller) {
        // The finished screen's own intent tells the caller which request this result answers.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** The system WebView of an H5 screen (its EkwX5WebView common_wv). */
    public static android.webkit.WebView webView(Activity screen) {
        return (android.webkit.WebView) ((com.lanvifen.ekwplugins.jsbridge.x5.EkwX5WebView) screen.findViewById(R.id.common_wv)).getView();
    }

    /** The page URL an H5 screen loaded; the WebView reports it loaded (stops the screen's load timeout). */
    public static String pageLoaded(Activity screen) {
        android.webkit.WebView web = webView(screen);
        String url = shadowOf(web).getLastLoadedUrl();
        // Robolectric's WebView only records the URL, so the finish callback is fired here by
        // hand.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        return url;
    }

    /** What an H5 page does: an event through the injected jscomm object, on the WebView's bridge thread. */
    public static void fromPage(Activity screen, String event, String json) throws InterruptedException {
        Object js = shadowOf(webView(screen)).getJavascriptInterface("jscomm");
        // A separate thread, as with a real page. join waits for the event, then idle runs
        // whatever it posted to the main thread.
        Thread bridge = new Thread(() -> ((com.lanvifen.ekwplugins.jsbridge.x5.EkwJsInterface) js).toLocalEvent(event, json), "JavaBridge");
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
