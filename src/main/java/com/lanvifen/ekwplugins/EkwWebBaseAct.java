/*
 * Shows an H5 page in a web view screen and turns the page's bridge commands into native actions.
 * onCreate reads the launch extras and creates the process-wide cache manager. It then calls
 * setContentXML, initViews, setupData and loadContent in that order, and each step relies on views
 * or data set by the one before. loadContent builds the main URL with generateUrlWithLocalData,
 * attaches the bridge and starts the load. The web view listener then switches the loading, retry
 * and title views and runs a 30-second timeout on one shared Handler. Page commands arrive in
 * customizedLocalEvent, which can open another screen through openView, read or write the shared
 * cache, or look up a phone number's region in a bundled database.
 */
package com.lanvifen.ekwplugins;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvifen.ekwplugins.data.EkwColorData;
import com.lanvifen.ekwplugins.data.EkwH5CacheReqData;
import com.lanvifen.ekwplugins.data.EkwH5OpenViewData;
import com.lanvifen.ekwplugins.data.EkwPhoneQueryDao;
import com.lanvifen.ekwplugins.jsbridge.EkwJsBridge;
import com.lanvifen.ekwplugins.jsbridge.EkwJsBridgeListener;
import com.lanvifen.ekwplugins.jsbridge.EkwWebViewBase;
import com.lanvifen.ekwplugins.jsbridge.EkwWebViewListener;
import com.lanvifen.ekwplugins.utils.AssetsDatabaseManager;
import com.lanvifen.ekwplugins.utils.EkwH5CacheManager;
import com.lanvifen.ekwplugins.utils.JsonBuilder;
import com.lanvifen.ekwplugins.utils.NetworkUtils;
import com.lanvifen.ekwplugins.utils.PhoneNumUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses can swap the layout through setContentXML and the view lookups through initViews, and
 * can react to loading through the empty hooks onProgressBar, onPageLoadStarted, onPageLoadStopped
 * and onReceiveTitle.
 */
public class EkwWebBaseAct extends AppCompatActivity implements EkwJsBridgeListener {
    private static final String TAG = "EkwWebBaseAct";

    public static final String KEY_URL = "url";  //网页地址key
    // "true"表示这是公共h5的内容，需要读取Json数据来展示
    public static final String KEY_JS_TYPE = "newJsType";
    // "false"表示webview关闭事件响应需要h5来处理,应用侧不处理,否则应用侧处理该事件
    public static final String KEY_JS_GOBACK = "newJsGobackKey";
    // "true"表示执行openView命令后finish 本界面
    public static final String KEY_FINISH_SELF = "openViewFinish";

    // 超过该时间则认为网络信号差
    private static final int LOADING_TIME_OUT = 30000;

    /**
     * True means the page draws its own title bar. setupData overwrites the value read in
     * onCreate, so in the end it depends only on mInputData.localTitleBar.
     */
    protected boolean mAllH5Layout;
    protected EkwWebViewBase mWebView;// h5layout
    protected View mLoadingView;
    protected View mAgainLoadingView;
    protected TextView mAgainLoadTv;
    protected ImageView mLoadIv;
    protected View mTitleBarView;
    protected TextView mTitleTv;
    protected ImageView mBackIv; // 返回按钮
    protected TextView mRightTv;

    /**
     * Parsed from the "openViewJson" extra. It stays null when there are no extras, and
     * loadContent then falls back to the plain KEY_URL extra.
     */
    protected EkwH5OpenViewData mInputData;
    /**
     * Address of the main page. The listener compares load events against it so that only the main
     * page's start and finish change the title bar and the loading view.
     */
    protected String mMainUrl;
    /**
     * Static, so every instance shares it. Each bridge receives it, and generateUrlWithLocalData
     * appends its uid, token and extra params to URLs on the app's own API host.
     */
    protected static EkwJsBridge.CommonData mJsCommonData;
    protected EkwJsBridge mBridge;
    /**
     * Created once per process by the first onCreate. It backs the setLocalCache and getLocalCache
     * commands for every instance.
     */
    private static EkwH5CacheManager sManager;

    /**
     * Created lazily by initDB on the first queryLocation command, and reused after that.
     */
    private EkwPhoneQueryDao mDao;
    private String mPhoneLocationJsCb;

    //class name of default web act in child project
    protected static String mBaseClassName;

    private String DEFAULT_HTML = "<!DOCTYPE html><html lang=\"en\"><head><meta charset=\"UTF-8\" /><title>Document</title></head><body>xx</body></html>";
    private String DEFAULT_URL = "about:blank";

    /**
     * Set by onPause, so every onResume after the first one tells the page jsPageShow. The first
     * resume after creation sends nothing.
     */
    protected boolean mIsHomeBack = false;
    /**
     * When false, and no load error has occurred since the last page start, the back key is passed
     * to the page as "goback" instead of closing the screen.
     */
    protected boolean mIsAppDo = true;
    /**
     * Set by jsOpenView just before it starts another screen. onStart checks it when this screen
     * comes back, then clears it.
     */
    protected boolean mHasOpenNewActivity;

    /**
     * Comes from the KEY_FINISH_SELF extra. afterOpenView finishes this screen when it is true.
     */
    private boolean mFinishSelf;

    /**
     * Created in initViews on the main thread, so its runnables run there. The timeout timer, the
     * delayed callback in afterOpenView and the bridge all share it.
     */
    private Handler mLoadingHandler;
    /**
     * Records whether mLoadingTimer is pending. startLoadTimer never stacks a second copy, and
     * cancelLoadTimer only removes a timer that was actually posted.
     */
    private boolean mLoadingTimerStart = false;
    /**
     * Becomes false on onReceivedError and true again at the next onPageStarted. It decides
     * whether the error view may be hidden and whether the back key goes to the page.
     */
    private boolean mPageStatus = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // These defaults apply only when extras exist. Without a bundle, mFinishSelf stays
            // false, mIsAppDo keeps its initial true and mInputData stays null.
            mAllH5Layout = bundle.getBoolean(KEY_JS_TYPE, true);
            mFinishSelf = bundle.getBoolean(KEY_FINISH_SELF, false);
            mIsAppDo = bundle.getBoolean(KEY_JS_GOBACK, true);
            mInputData = JsonBuilder.toObject(bundle.getString(
                    "openViewJson"), EkwH5OpenViewData.class);
        }
        mHasOpenNewActivity = false;
        // The fullscreen window flag is applied before setContentXML sets the layout.
        if(mInputData != null && mInputData.fullScreen)
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // The cache directory is set up only once per process. getExternalFilesDir can return
        // null, for example when storage is unavailable, and DIRECTORY_DOCUMENTS exists only from
        // API 19. Either case falls back to a manually built path of the same shape under the
        // external storage root.
        if (sManager == null) {
            File directory = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {// 4.4 版本
                directory = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            }

            // 4.4以下版本
            if (null == directory) {
                directory = new File(Environment.getExternalStorageDirectory() +
                        "/Android/data/" + getPackageName() + "/files" + "/Documents");
            }
            sManager = new EkwH5CacheManager(directory);
        }

        // The order matters. initViews needs the layout, setupData uses the views and mInputData,
        // and loadContent needs mWebView plus the Handler that initViews creates.
        setContentXML();
        initViews();
        setupData();
        loadContent();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs only when coming back from a screen opened through jsOpenView. The page is reloaded
        // only if it asked for needRefresh, but gobackCB is sent either way. On the first start
        // the flag is false, because onCreate cleared it.
        if (mWebView != null && mInputData != null &&
                mInputData.needRefresh && mHasOpenNewActivity) {
            mWebView.reload();
        }
        if (mWebView != null && mHasOpenNewActivity) {
            mWebView.send("gobackCB");
        }
        mHasOpenNewActivity = false;
    }

    protected void setContentXML() {
        setContentView(R.layout.act_base_webview);
    }

    protected void initViews() {
        mWebView = (EkwWebViewBase) findViewById(R.id.common_wv);
        mLoadingView = findViewById(R.id.loading_view);
        mAgainLoadingView = findViewById(R.id.again_loading_view);
        mLoadIv = (ImageView) findViewById(R.id.loading_iv);
        mAgainLoadTv = (TextView) findViewById(R.id.again_loading_tv);
        mTitleBarView = findViewById(R.id.title_bg);
        mTitleTv = (TextView) findViewById(R.id.title_tv_title);
        mBackIv = (ImageView) findViewById(R.id.title_iv_left);
        mRightTv = (TextView) findViewById(R.id.title_tv_rigth);
        // Cleared so that loadContent builds the address from the extras or from mInputData,
        // unless a subclass sets it in between.
        mMainUrl = null;
        if (mBackIv != null) {
            mBackIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // The Handler is created only if none exists yet. Because initViews runs from onCreate,
        // the Handler is bound to the main thread.
        if (mLoadingHandler == null) {
            mLoadingHandler = new Handler();
        }
    }

    protected void setupData() {
        // This overrides any KEY_JS_TYPE extra: only an explicit localTitleBar request turns the
        // native title bar on.
        if (mInputData != null && mInputData.localTitleBar) {
            mAllH5Layout = false;
        } else {
            mAllH5Layout = true;
        }

        // With a native title bar, the web view is pushed down by the bar's measured height. The
        // cast requires the web view's parent in the layout to be a FrameLayout.
        if (!mAllH5Layout) {
            View webview = findViewById(R.id.common_wv);
            if (webview != null) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) webview.getLayoutParams();
                lp.setMargins(0, getTitleBarHeight(mTitleBarView), 0, 0);
                webview.setLayoutParams(lp);
            }
            setLocalTitle();
        }

        // The cast requires load_anim to be an animation-list drawable. The animation starts here
        // and keeps running while the loading view is shown or hidden.
        if (mLoadIv != null) {
            mLoadIv.setImageResource(R.drawable.load_anim);
            AnimationDrawable ad = (AnimationDrawable) mLoadIv.getDrawable();
            ad.start();
        }

        if (mWebView != null) {
            mWebView.setWebViewListener(new EkwWebViewListener() {
                @Override
                public void onLoadStart(ViewGroup view, String url) {
                    Log.e(TAG, "jj—onLoadStart—url=" + url);
                    // The title bar is shown only when the main URL itself starts loading. This
                    // check is a plain case-insensitive comparison, without the decoding that
                    // isUrlsEqual does.
                    if (url != null && url.equalsIgnoreCase(mMainUrl)) {
                        // 显示标题栏
                        if (!mAllH5Layout && mTitleBarView != null) {
                            mTitleBarView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (mLoadingView != null) {
                        mLoadingView.setVisibility(View.VISIBLE);
                    }

                    // Every load start, including loads of other URLs, restarts the 30-second
                    // timeout.
                    startLoadTimer();
                }

                @Override
                public void onProgressChanged(ViewGroup view, int progressInPercent) {
                    Log.e(TAG, "jj—onProgressChanged—progressInPercent=" + progressInPercent);
                    onProgressBar(progressInPercent);
                }

                @Override
                public void onPageStarted(ViewGroup view, String url) {
                    Log.e(TAG, "jj—onPageStarted—url=" + url);
                    onPageLoadStarted(url);
                    mPageStatus = true;
                }

                @Override
                public void onPageFinished(ViewGroup view, String url) {
                    Log.e(TAG, "jj—onPageFinished—url=" + url);
                    // Detects the end of the main page. If no main URL was set, any finished URL
                    // counts. isUrlsEqual lets an encoded form such as "a%20b" match "a b".
                    if (url != null && (mMainUrl == null || isUrlsEqual(url, mMainUrl))) {
                        // 要把主url的加载圈圈去掉
                        if (mLoadingView != null && mLoadingView.isShown()) {
                            mLoadingView.setVisibility(View.GONE);
                        }
                        // 再次加载之后要把错误界面关掉
                        if (mPageStatus) {
                            if (mAgainLoadingView != null
                                    && mAgainLoadingView.isShown()) {
                                mAgainLoadingView.setVisibility(View.GONE);
                            }
                            // In full H5 layout the native bar is only a placeholder while
                            // loading, and it is hidden once the main page has loaded cleanly.
                            if (mAllH5Layout && mTitleBarView != null
                                    && mTitleBarView.isShown()) {
                                mTitleBarView.setVisibility(View.GONE);
                            }
                        }
                    }
                    // 如果网络已经断开
                    if (!NetworkUtils.isConnected(EkwWebBaseAct.this)) {
                        if (mAgainLoadingView != null) {
                            mAgainLoadingView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Any finished load cancels the timeout, including loads of other URLs.
                    cancelLoadTimer();
                    onPageLoadStopped(url);
                }

                @Override
                public void onReceiveTitle(ViewGroup view, String title) {
                    Log.e(TAG, "jj—onReceiveTitle—title=" + title);
                    EkwWebBaseAct.this.onReceiveTitle(title);
                }

                @Override
                public void onReceivedError(ViewGroup view, int errorCode,
                                            String description, String failingUrl) {
                    Log.e(TAG, "jj—onReceivedError—failingUrl=" + failingUrl);
                    if (mAgainLoadingView != null) {
                        mAgainLoadingView.setVisibility(View.VISIBLE);
                    }

                    // A false mPageStatus keeps the retry view on screen through the
                    // onPageFinished that follows. It also lets the back key close the screen
                    // instead of sending "goback".
                    mPageStatus = false;
                    cancelLoadTimer();
                }
            });
        }

        if (mAgainLoadingView != null) {
            mAgainLoadingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    againLoadView();
                }
            });
        }
    }

    /**
     * The empty hooks are called from the web view listener for subclasses to override.
     */
    public void onProgressBar(int progressInPercent) {
    }

    public void onPageLoadStarted(String url) {
    }

    public void onPageLoadStopped(String url) {
    }

    public void onReceiveTitle(String title) {
    }

    private static boolean isStringEqual(String one, String two) {
        if (one == null && two == null) {
            return true;
        }

        if ((one == null && two != null) || (two == null && one != null)) {
            return false;
        }

        return one.equalsIgnoreCase(two);
    }

    private static boolean isUrlsEqual(String one, String two) {
        if (one == null && two == null) {
            return true;
        }

        if ((one == null && two != null) || (two == null && one != null)) {
            return false;
        }

        if (one.equalsIgnoreCase(two)) {
            return true;
        }

        try {
            one = URLDecoder.decode(one, "UTF-8");
            two = URLDecoder.decode(two, "UTF-8");
            return isStringEqual(one, two);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Measures with UNSPECIFIED specs because during onCreate the bar has not been laid out yet,
     * and its height would read as 0. Any exception, such as a null view, returns 0, which gives
     * the web view no top margin.
     */
    protected int getTitleBarHeight(View titleBarView) {
        int height = 0;
        try {
            titleBarView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height = titleBarView.getMeasuredHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return height;
    }

    /**
     * Picks the address in this order: mInputData.url with its data map, then the KEY_URL extra,
     * then a main URL already set. Addresses of 4 characters or fewer are ignored. An existing
     * main URL gets local params only if it starts with "http".
     */
    protected void loadContent() {
        if (mWebView == null) {
            return;
        }

        if (mInputData == null) {
            if (mMainUrl == null || mMainUrl.equals("")) {
                Intent intent = getIntent();
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String url = bundle.getString(KEY_URL);
                    if (url != null && url.length() > 4) {
                        // 产生新地址
                        mMainUrl = generateUrlWithLocalData(url, null);
                    }
                }
            } else {
                if (mMainUrl.startsWith("http")) {
                    mMainUrl = generateUrlWithLocalData(mMainUrl, null);
                }
            }
        } else {
            String url = mInputData.url;
            if (url != null && url.length() > 4) {
                // 产生新地址
                mMainUrl = generateUrlWithLocalData(url, mInputData.data);
            }
        }

        // The bridge named "jscomm" is attached before the load, so the page can call it right
        // away. After ApiUrls.resolve, an address starting with "http" is loaded as a URL, and
        // anything else is handed to loadData as page content.
        if (mMainUrl != null) {
            setJsInterface("jscomm");
            mMainUrl = com.lanvifen.scansheet.b.ApiUrls.resolve(mMainUrl);

            if (mMainUrl.startsWith("http")) {
                mWebView.loadURL(mMainUrl);
            } else {
                mWebView.loadData(mMainUrl);
            }
        }
    }

    /**
     * Builds the bar colour from the ARGB parts. For example, a=255, r=0, g=128, b=255 gives
     * 0xFF0080FF. Then it sets the title and shows the back icon, which initViews has already
     * wired to finish().
     */
    public void setLocalTitle() {
        if (mInputData != null && mInputData.localTitleBar) {
            if (mInputData.naviBarColor != null) {
                EkwColorData colorData = mInputData.naviBarColor;
                int a = colorData.getAlpha();
                int r = colorData.getRed();
                int g = colorData.getGreen();
                int b = colorData.getBlue();
                setTitleBgColor(Color.argb(a, r, g, b));
            }

            setTitleText(mInputData.title);
            setLeftIC(R.drawable.back_selector);
        }
    }

    /**
     * Each call creates a new bridge. The bridge shares mLoadingHandler and the static common
     * data, and it has this activity as its listener, so page commands come back to
     * customizedLocalEvent.
     */
    public void setJsInterface(String interfaceName) {
        mBridge = new EkwJsBridge(this, mLoadingHandler, mWebView, interfaceName);
        mBridge.setCommData(mJsCommonData);
        mBridge.setListener(this);
    }

    /**
     * Reads the target class name from intentData. "className_android" wins over the generic
     * "className", and the value is trimmed. Returns null when there is no intentData or neither
     * key is present.
     */
    public static String getOpenViewClassName(String openViewJsonString) {
        EkwH5OpenViewData openViewInfo = JsonBuilder.toObject(openViewJsonString,
                EkwH5OpenViewData.class);

        String className = null;
        if (openViewInfo.intentData != null) {
            Map<String, String> mp = openViewInfo.intentData;
            if (mp.containsKey("className_android")) {
                className = mp.get("className_android").trim();
            } else if (mp.containsKey("className")) {
                className = mp.get("className").trim();
            }
        }
        return className;
    }

    /**
     * Same lookup as getOpenViewClassName, except that "className_ios" takes priority over
     * "className".
     */
    public static String getHDOpenViewIOSClassName(String openViewInfo) {
        EkwH5OpenViewData data = JsonBuilder.toObject(openViewInfo, EkwH5OpenViewData.class);
        String className = null;
        if (data.intentData != null) {
            Map<String, String> mp = data.intentData;
            if (mp.containsKey("className_ios")) {
                className = mp.get("className_ios").trim();
            } else if (mp.containsKey("className")) {
                className = mp.get("className").trim();
            }
        }
        return className;
    }

    /**
     * Returns the trimmed "jump" value from intentData, or null when there is no intentData or no
     * such key.
     */
    public static String getOpenViewJumpName(String openViewInfo) {
        EkwH5OpenViewData data = JsonBuilder.toObject(openViewInfo, EkwH5OpenViewData.class);

        String jump = null;
        if (data.intentData != null) {
            Map<String, String> mp = data.intentData;
            if (mp.containsKey("jump")) {
                jump = mp.get("jump").trim();
            }
        }
        return jump;
    }

    /**
     * Returns null when there is neither a class key nor a URL containing "http".
     * FLAG_ACTIVITY_NEW_TASK allows the context to be a non-activity context.
     */
    public static Intent openView(String openViewInfo, Context context) {
        EkwH5OpenViewData data = JsonBuilder.toObject(openViewInfo, EkwH5OpenViewData.class);
        Intent ret = new Intent();
        ret.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // 跳转到默认h5页面 com.lanvifen.ekwplugins.EkwWebBaseAct
        Class defaultClass = getDefaultWebActClass();

        // 有className的情况
        if (data.intentData != null
                && (data.intentData.containsKey("className_android") || data.intentData
                .containsKey("className"))) {
            String className = null;
            if (data.intentData.containsKey("className_android")) {
                className = data.intentData.get("className_android").trim();
            } else if (data.intentData.containsKey("className")) {
                className = data.intentData.get("className").trim();
            }

            if (null == className) {
                className = EkwWebBaseAct.class.getName();
            }

            // A class name that cannot be loaded falls back to the default web screen, so a bad
            // name still opens a page instead of failing.
            try {
                ret.setClass(context, Class.forName(className));
            } catch (ClassNotFoundException e) {
                ret.setClass(context, defaultClass);
            }


            // More than one entry means there are custom params next to the class key. For
            // example, {className:"x.Y", id:"7", full:"true"} becomes the String extra id="7" and
            // the boolean extra full=true.
            if (data.intentData.size() > 1) {
                // 传递自定义的参数
                for (Map.Entry<String, String> entry : data.intentData.entrySet()) {
                    String key = entry.getKey().trim();
                    String value = entry.getValue().trim();

                    // Routing keys are not copied: any key containing "className", and "jump".
                    if (key.contains("className") || key.equals("jump")) {
                    } else {
                        if (value.equals("false") || value.equals("true")) {
                            ret.putExtra(key, Boolean.parseBoolean(value));
                        } else {
                            ret.putExtra(key, value);
                        }
                    }
                }
            }

            // The page extras are added only for http URLs. KEY_FINISH_SELF is read by the opened
            // screen, so when retain is false that screen finishes itself once it opens a screen
            // of its own.
            if (data.url != null && data.url.contains("http")) {
                ret.putExtra("openViewJson", openViewInfo);
                ret.putExtra(KEY_JS_TYPE, true);
                ret.putExtra(KEY_JS_GOBACK, false);
                ret.putExtra(KEY_FINISH_SELF, !data.retain); // 与上个界面建立关联
            }
        } else if (data.url != null) {
            if (data.url.contains("http")) {
                ret.setClass(context, defaultClass);
                ret.putExtra("openViewJson", openViewInfo);
                ret.putExtra(KEY_JS_TYPE, true);
                ret.putExtra(KEY_JS_GOBACK, false);
                ret.putExtra(KEY_FINISH_SELF, !data.retain); // 与上个界面建立关联
            } else {
                ret = null;
            }
        } else {
            ret = null;
        }
        return ret;
    }

    /**
     * Stops the load timeout. If a callback name was given, the page function is called with an
     * empty string after 500 ms. Finishes this screen when mFinishSelf is set.
     */
    protected void afterOpenView(final String callBack) {
        cancelLoadTimer();

        if (!TextUtils.isEmpty(callBack)
                && callBack.length() > 0) {
            // 调用h5
            mLoadingHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mWebView != null) {
                        mWebView.send(callBack, "");
                    }
                }
            }, 500);
        }

        if (mFinishSelf) {
            finish();
        }
    }

    /**
     * Any exception from openView, such as unparsable JSON, leaves the intent null, and nothing
     * opens. The flag is set before startActivity, so onStart on the way back sends gobackCB.
     */
    protected void jsOpenView(String data) {
        Intent intent = null;
        try {
            intent = openView(data, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        EkwH5OpenViewData openViewData = JsonBuilder.toObject(data, EkwH5OpenViewData.class);
        if (intent != null) {
            mHasOpenNewActivity = true;
            startActivity(intent);
            afterOpenView(openViewData.callBack);
        }
    }

    /**
     * Returns true for the commands handled here and false for anything else. The view-touching
     * work in openView, getLocalCache and queryLocation goes through runOnUiThread, which runs it
     * at once on the main thread and posts it from any other thread.
     */
    @Override
    public boolean customizedLocalEvent(String command, final String data) {
        boolean ret = true;
        switch (command) {
            case "openView":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        jsOpenView(data);
                    }
                });
                break;
            // Shows the retry view with the page-supplied text as its message.
            case "html_failure":
                onLoadFailed(data);
                break;
            case "goback":
                finish();
                break;
            case "setNaviBar":
                break;
            // Stores the value right away on the calling thread. The cover and persistent flags
            // are passed through to the cache manager unchanged.
            case "setLocalCache":
                if (sManager != null) {
                    EkwH5CacheReqData reqData = JsonBuilder.toObject(data, EkwH5CacheReqData.class);
                    sManager.setData(reqData.key, reqData.value, reqData.cover, reqData.persistent);
                }
                break;
            case "getLocalCache": {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EkwH5CacheReqData.GetDataReq reqData = JsonBuilder.toObject(data, EkwH5CacheReqData.GetDataReq.class);
                        // Replies only when the request names a callback. The reply is whatever
                        // the cache manager returns for the key.
                        if (null != reqData.callBack && sManager != null) {
                            mWebView.send(reqData.callBack, sManager.getData(reqData.key));
                        }
                    }
                });
                break;
            }
            // Opens the bundled database on first use, then looks up the number on the calling
            // thread and sends the JSON result to the page's callback. Empty data sends no reply,
            // and a missing field reads as "" through optString.
            case "queryLocation":
                initDB();
                try {
                    if (!TextUtils.isEmpty(data)) {
                        JSONObject json = new JSONObject(data);
                        final String callback = json.optString("callBack");
                        final String number = json.optString("number");
                        final String result = searchNumberLocation(number);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.send(callback, result);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    public void onLoadFailed(final String data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAgainLoadTv != null) {
                    mAgainLoadTv.setText(data);
                }
                if (mAgainLoadingView != null) {
                    mAgainLoadingView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    protected void againLoadView() {
        // Reloads the current page. onPageStarted then resets mPageStatus, and a clean finish
        // hides the retry view.
        mWebView.reload();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with onPause: the page gets jsPageHide on each pause and jsPageShow on each
        // resume after the first.
        if (mWebView != null) {
            mWebView.onResume();
            if (mIsHomeBack) {
                mWebView.send("jsPageShow", "");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        mIsHomeBack = true;
        if (mWebView != null) {
            mWebView.onPause();
            mWebView.send("jsPageHide", "");
        }

        if (mBridge != null) {
            mBridge.onBackground();
        }

        // When finishing, drops the pending timeout and any delayed page callback, so neither runs
        // against a web view that is being destroyed.
        if(isFinishing() && mLoadingHandler != null)
        {
            mLoadingHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every back press cancels the load timeout. The press is sent to the page only when the
        // app must not handle it and the last load had no error, so a failed page can still be
        // closed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelLoadTimer();

            // 拦截返回键事件
            if (!mIsAppDo && mPageStatus) {
                // 触发网页回调
                mWebView.send("goback");
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Errors during teardown are only logged, so destruction always completes.
        try {
            if (mWebView != null) {
                mWebView.clearData();
                mWebView.onDestroy();
            }
            if (mBridge != null) {
                mBridge.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 生成带有本地数据转为生成好的url
    public static String generateUrlWithLocalData(String original, Map<String, String> tmp) {
        if (original == null) {
            return null;
        }

        StringBuilder url = new StringBuilder(original);
        if (original.contains("?")) {
            if (original.charAt(original.length() - 1) != '&') {
                url.append('&');
            }
        } else {
            url.append('?');
        }

        // 业务方传递的data
        if (tmp != null && tmp.size() > 0) {
            Set<Map.Entry<String, String>> tmpSet = tmp.entrySet();
            for (Map.Entry<String, String> entry : tmpSet) {
                try {
                    if (!original.contains(entry.getKey() + "=")) {

                        if (entry.getValue() != null) {
                            url.append(String.format("%s=%s", entry.getKey(),
                                    URLEncoder.encode(entry.getValue(), "UTF-8")));
                            url.append("&");
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        // 用户 id、token 等公共参数只带给应用自己的接口主机
        String host = Uri.parse(com.lanvifen.scansheet.b.ApiUrls.resolve(original)).getHost();
        // The public params are added only when the resolved URL's host equals the host of
        // ApiUrls.getBaseUrl(). Other hosts never receive uid or token.
        if (mJsCommonData != null && host != null
                && host.equals(Uri.parse(com.lanvifen.scansheet.b.ApiUrls.getBaseUrl()).getHost())) {

            // A non-empty uid is added twice, as "uid" and as "author_id", unless the original
            // already contains that key.
            if (mJsCommonData.uid != null && mJsCommonData.uid.length() > 0) {
                if (!original.contains("uid=")) {
                    url.append("uid=");
                    url.append(mJsCommonData.uid);
                    url.append("&");
                }

                if (!original.contains("author_id=")) {
                    url.append("author_id=");
                    url.append(mJsCommonData.uid);
                    url.append("&");
                }
            }

            if (!original.contains("token=") && mJsCommonData.token != null
                    && mJsCommonData.token.length() > 0) {
                url.append("token=");
                url.append(mJsCommonData.token);
                url.append("&");
            }

            // httpParams
            if (mJsCommonData.httpParams != null) {

                Set<Map.Entry<String, String>> entry = mJsCommonData.httpParams.entrySet();
                for (Map.Entry<String, String> e : entry) {
                    String key = e.getKey();
                    String value = e.getValue();

                    // The httpParams values are appended as they are, without URL-encoding, unlike
                    // the data-map values above.
                    key = key + "=";
                    if (!original.contains(key) && value != null
                            && value.length() > 0) {
                        url.append(key);
                        url.append(e.getValue());
                        url.append("&");
                    }
                }
            }
        }

        String ret = url.toString();
        if (ret.length() > 0) {
            char lastChar = ret.charAt(ret.length() - 1);
            if (lastChar == '?' || lastChar == '&') {
                ret = ret.substring(0, ret.length() - 1);
            }
        }

        return ret;
    }

    /**
     * Restarts rather than stacks: a timer that is already pending is removed before a new
     * 30-second one is posted.
     */
    private void startLoadTimer() {
        if (mLoadingTimerStart) {
            cancelLoadTimer();
        }
        mLoadingHandler.postDelayed(mLoadingTimer, LOADING_TIME_OUT);

        mLoadingTimerStart = true;
    }

    private void cancelLoadTimer() {
        if (mLoadingTimerStart) {
            mLoadingHandler.removeCallbacks(mLoadingTimer);

            mLoadingTimerStart = false;
        }
    }

    /**
     * Fires only if 30 seconds pass after a load start with no finish, error, opened screen or
     * back press in between. It stops the load, shows a weak-signal toast and shows the retry
     * view.
     */
    private Runnable mLoadingTimer = new Runnable() {

        @Override
        public void run() {
            mWebView.stopLoad();
            mWebView.loadURL("");
            mLoadingTimerStart = false;
            Toast.makeText(getApplicationContext(), "网络信号不好", Toast.LENGTH_SHORT).show();
            // 显示刷新布局
            if (mAgainLoadingView != null) {
                mAgainLoadingView.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void onProxyFailed(String port, String token, int code, String msg) {
    }

    @Override
    public void onProxySuccess(String proxy, String port, String token) {
    }

    @Override
    public void onProxyExpired(int seconds, String port, String token) {
    }

    @Override
    public void onProxyRequest(String token) {
    }

    /**
     * Opens "phone_location.zip" through the shared assets database manager only once. Later
     * queries reuse the same DAO.
     */
    private void initDB() {
        if (mDao == null) {
            AssetsDatabaseManager.initManager(getApplicationContext());
            AssetsDatabaseManager mg = AssetsDatabaseManager.getSharedAssetsDatabaseManager();
            SQLiteDatabase db = mg.getDatabase("phone_location.zip");
            mDao = new EkwPhoneQueryDao(db);
        }
    }

    // 查询归属地
    public String searchNumberLocation(String phone) {
        // Removes a leading area code before the lookup: a second digit of 1 or 2 means a
        // 3-character code, otherwise 4. For example, "0755xxxxxxx" loses "0755". The province is
        // queried only when getNumLength reports more than 10.
        String province = "";

        //判断前面是否有0
        if (PhoneNumUtils.isZeroStarted(phone)) {
            //第二位是1或者2时区号为三位，否则为四位
            if (phone.charAt(1) == '1' || phone.charAt(1) == '2') {
                phone = phone.substring(3, phone.length());
            } else {
                phone = phone.substring(4, phone.length());
            }
            if (PhoneNumUtils.getNumLength(phone) > 10) {
                String prefix = PhoneNumUtils.getMobilePrefix(phone);
                String sevenNum = PhoneNumUtils.getSevenNumber(phone);
                province = mDao.queryNumberProvince(prefix, sevenNum);
            }

        } else {
            if (PhoneNumUtils.getNumLength(phone) > 10) {
                String prefix = PhoneNumUtils.getMobilePrefix(phone);
                String sevenNum = PhoneNumUtils.getSevenNumber(phone);
                province = mDao.queryNumberProvince(prefix, sevenNum);
            }
        }

        // Returns JSON with operator, location, msg and status. The status is "-1" when a location
        // was found. An empty or null province gives "-2" and a not-found message.
        String operator = PhoneNumUtils.checkPhone(phone);
        String msg = "";
        String status = "-1";
        if (TextUtils.isEmpty(province)) {
            msg = "查询不到归属地！";
            status = "-2";
        }
        JSONObject json = new JSONObject();
        try {
            json.put("operator", operator);
            json.put("location", province);
            json.put("msg", msg);
            json.put("status", status);

        } catch (
                JSONException e
                )

        {
            e.printStackTrace();
        }
        return json.toString();
    }

    private void sendNumber(String phone, String userName) {
        //规则化号码
        if (phone.length() == 14) {
            phone = phone.substring(3, phone.length());
        } else if (phone.length() == 15) {
            phone = phone.substring(4, phone.length());
        }
        //判断号码
        if (TextUtils.isEmpty(PhoneNumUtils.checkPhone(phone))) {
            Toast.makeText(getApplicationContext(), "手机号码格式不正确", Toast.LENGTH_SHORT).show();
        } else {
            final JSONObject jsonUser = new JSONObject();
            try {
                jsonUser.put("userName", userName);
                jsonUser.put("number", phone);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mPhoneLocationJsCb != null && mWebView != null) {
                            mWebView.send(mPhoneLocationJsCb, jsonUser.toString());
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    protected void setTitleBgColor(int color) {
        // Like the other title setters, this needs the title bar views from initViews to exist.
        mTitleBarView.setBackgroundColor(color);
    }

    protected void setTitleTextAndColor(String text, int color) {
        mTitleTv.setTextColor(color);
        mTitleTv.setVisibility(View.VISIBLE);
        mTitleTv.setText(text);
    }

    protected void setLeftIC(int resId) {
        mBackIv.setVisibility(View.VISIBLE);
        mBackIv.setImageResource(resId);
    }

    protected void setRightIC(int resId) {
        // The right icon and the centre icon are looked up on every call, because initViews keeps
        // no fields for them.
        ImageView iv = (ImageView) findViewById(R.id.title_iv_rigth);
        iv.setVisibility(View.VISIBLE);
        iv.setImageResource(resId);
    }

    protected void setRightText(String label) {
        mRightTv.setVisibility(View.VISIBLE);
        mRightTv.setText(label);
    }

    protected void setTitleText(String text) {
        mTitleTv.setVisibility(View.VISIBLE);
        mTitleTv.setText(text);
    }

    /**
     * The animation is attached through setAnimation, and hideCenter clears it before hiding the
     * view.
     */
    protected void setCenterIC(int resId, Animation anim) {
        ImageView iv = (ImageView) findViewById(R.id.title_iv_center);
        iv.setAnimation(anim);
        iv.setVisibility(View.VISIBLE);
        iv.setImageResource(resId);
    }

    protected void hideCenter() {
        ImageView iv = (ImageView) findViewById(R.id.title_iv_center);
        iv.setAnimation(null); // 取消动画

        iv.setVisibility(View.GONE);
    }

    /**
     * Returns the class named by mBaseClassName when it can be loaded. Otherwise it returns
     * EkwWebBaseAct, and a bad name is silently ignored.
     */
    private static Class getDefaultWebActClass() {
        Class defaultClass = EkwWebBaseAct.class;

        if (mBaseClassName != null) {
            try {
                defaultClass = Class.forName(mBaseClassName);
            } catch (ClassNotFoundException ignored) {
            }
        }

        return defaultClass;
    }

    //xWalk和X5WebView的缓存目录
    private static final String XWALK_CACHE_PATH = "app_xwalkcore";
    private static final String X5_CACHE_PATH = "app_webview";

    //删除目录下的所用文件和文夹
    private static void deleteDirRecursion(File rootPath) {
        if (rootPath.isFile()) {
            File tempTo = new File(rootPath.getAbsolutePath() + System.currentTimeMillis());
            rootPath.renameTo(tempTo);
            tempTo.delete();
            return;
        }
        if (rootPath.isDirectory()) {
            File[] list = rootPath.listFiles();
            if (list == null || list.length == 0) {
                rootPath.delete();
                return;
            }
            for (File f : list) {
                deleteDirRecursion(f);
            }
            rootPath.delete();
        }
    }
}
