/*
 * Hosts the app's web UI in one WebView and loads the bundled start page once the view has a size.
 * buildUi creates the WebView, its settings, its clients and the "MB" JavaScript bridge, then
 * schedules later work: permission prompts, the crash-report dialog and opening the player.
 * rebuildUi tears that WebView down and runs buildUi again when the render process dies, or when a
 * theme change finds the view missing or detached. The web and bridge fields are shared by every
 * callback and can be null, and gone() keeps view work from running after finishing.
 */
package com.fenrilio.zcxmusic;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class MainActivity extends Activity {
    /**
     * Current WebView. destroyWebView sets it to null, and so does the render-gone handler when
     * its dead view is this one; each buildUi replaces it, so callbacks must null-check it every
     * time.
     */
    private WebView web;
    /**
     * Stays at its previous value if JsBridge construction throws in buildUi; onDestroy detaches
     * and clears it.
     */
    private JsBridge bridge;
    /** true 时系统返回键交给网页回退（MBInbox.onBack），false 时收起到后台。 */
    public static volatile boolean jsCanBack = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化异常一律兜底到原生错误提示页，避免闪退且能看到堆栈。
        try {
            Prefs.init(this);   // 持久化 SharedPreferences 全局初始化
            buildUi(savedInstanceState);
        } catch (Throwable t) {
            showError(t);
        }
    }

    /** 搭建/构建整个界面+WebView（onCreate 与重建共用）。 */
    private void buildUi(Bundle savedInstanceState) {
        // 完整性校验
        Integrity.enforce(MainActivity.this);
        // WebView 远程调试：仅 debug 包或开发者覆盖开启时可用
        try { WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 || DevAssets.devOverrideEnabled(this)); } catch (Throwable ignored) {}

        // A fresh WebView per call, so any earlier one must already be torn down by destroyWebView
        // or by the render-gone handler.
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);            // localStorage 持久化偏好
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        // 关闭播放手势要求：<audio>.play() 无需用户手势即可播放
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // www 缓存版本戳：与 versionCode 不一致（即升级后首次启动）时清一次 WebView 缓存，平时不影响缓存。
        try {
            // The stored stamp defaults to -1, so the first launch always clears once; e.g. stored
            // 41 with installed 42 clears the cache and stores 42, and a second launch on 42 skips
            // it.
            SharedPreferences wvc = getSharedPreferences("zcx_www_cache", MODE_PRIVATE);
            int vc = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            if (wvc.getInt("last_vc", -1) != vc) { web.clearCache(true); wvc.edit().putInt("last_vc", vc).apply(); }
        } catch (Throwable ignored) {}
        // 窗口适配：开 WideViewPort、不按概览缩放、文字不随系统缩放
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(false);
        s.setTextZoom(100);
        web.setWebViewClient(new WebViewClient() {
            // 请求交给 DevAssets 提供；返回 null 则走默认加载
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                // Called on a WebView background thread rather than the UI thread, so
                // DevAssets.serve must not touch views.
                return DevAssets.serve(MainActivity.this, req.getUrl());
            }
            @Override
            public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // 加载失败：只记日志
                Log.w("ZXM", "page error " + req.getUrl() + " " + err.getDescription());
            }
            // WebView 渲染进程中途丢失：
            // 返回 true = 不杀 App，丢弃这个已死 WebView，重新 buildUi 起一个新的（网页从头加载）。
            @Override
            public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                try {
                    // The order matters: detach the bridge, forget the field, then destroy the
                    // dead view, so that destroyWebView inside rebuildUi finds web null and does
                    // not act on the destroyed view again.
                    Log.w("ZXM", "WebView 渲染进程丢失 didCrash=" + (d != null && d.didCrash()));
                    if (bridge != null) bridge.detach();          // 先断开，防已销毁 WebView 抛异常
                    // If the dead view is an older one and not the current web, the field is kept,
                    // and rebuildUi still replaces the current view.
                    if (v == web) web = null;
                    if (v != null) { try { v.stopLoading(); v.destroy(); } catch (Throwable ignored) {} }
                    rebuildUi();                                   // 重建一个全新的 WebView
                } catch (Throwable e) {
                    Log.w("ZXM", "渲染进程恢复失败", e);
                }
                // Returning false here would let the system kill the app process along with the
                // renderer.
                return true; // 已处理，App 存活
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onConsoleMessage(ConsoleMessage m) {
                // Returning true marks the message handled after logging its text and source line.
                Log.i("ZXM", "console: " + m.message() + " @" + m.lineNumber()); return true;
            }
        });
        // 禁用算法反深色，避免系统强制给网页反色（主题由前端控制）
        disableForceDark(s);
        // Opaque ARGB, the same dark color as the showError page background.
        web.setBackgroundColor(0xFF0B0B0E);      // 深色底：避免进页瞬间白闪
        // 关闭过度滚动效果
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        try { bridge = new JsBridge(this, web); web.addJavascriptInterface(bridge, "MB"); } catch (Throwable ignored) {}
        // Replaces whatever content was shown before, including an error page or an old WebView.
        setContentView(web);

        // 等 view 完成布局(有宽高)后再发起 load
        loadWhenLaidOut();

        // 延后申请运行时权限（通知/录音）
        web.postDelayed(this::requestPerms, 700);
        // 崩溃自检：上次异常退出时记录的错误在启动后弹窗展示
        web.postDelayed(this::showCrashIfAny, 1200);
        // intent 带 zcx_open_player extra → 网页起来后自动展开播放器
        maybeOpenPlayer(getIntent());
    }

    /**
     * view 完成首次布局(有宽高)再 loadUrl。
     * 用 OnPreDrawListener 挂钩 → 首帧 draw 即触发；带 500ms 兜底定时器防挂死。
     * 同一 run 内第一个信号到来就 load，之后不再重复。
     */
    private void loadWhenLaidOut() {
        final WebView v = web;          // 定死这次 run 的 view；若期间被重建则什么都不做
        if (v == null) return;
        // Fast path when the view already has a size; no listener or timer is installed.
        if (v.getWidth() > 0 && v.getHeight() > 0) { v.loadUrl(startUrl()); return; }
        // One-element arrays give the anonymous classes shared mutable state, and let fire remove
        // the listener even though the listener is created after it.
        final boolean[] done = {false};
        final ViewTreeObserver.OnPreDrawListener[] ref = new ViewTreeObserver.OnPreDrawListener[1];
        final Runnable fire = new Runnable() {
            @Override public void run() {
                // The done flag makes whichever trigger comes second (pre-draw or the 500 ms
                // timer) a no-op. The web == v check stops a stale run from loading a view that a
                // rebuild has since replaced.
                if (!done[0] && web == v) {
                    done[0] = true;
                    try { v.getViewTreeObserver().removeOnPreDrawListener(ref[0]); } catch (Throwable ig) {}
                    v.loadUrl(startUrl());
                }
            }
        };
        ref[0] = new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                // Pre-draw can fire while the size is still zero; the listener then stays attached
                // and waits for a later frame or the timer.
                if (v.getWidth() > 0 && v.getHeight() > 0) fire.run();
                return true;                 // 继续本次 draw
            }
        };
        try { v.getViewTreeObserver().addOnPreDrawListener(ref[0]); } catch (Throwable ig) {}
        v.postDelayed(fire, 500);            // 兜底：view 500ms 还没尺寸就强行启动，绝不挂死
    }

    /**
     * 崩溃自检：若上次运行异常退出，弹窗展示堆栈并提供一键复制，然后清掉"上次崩溃"
     * （展示过即清，不无限弹）。
     */
    private void showCrashIfAny() {
        try {
            if (gone()) return;   // 已结束/销毁别挂弹窗
            // An empty or whitespace-only record is treated as no crash.
            String crash = App.readCrash(this);
            if (crash == null || crash.trim().isEmpty()) return;
            AlertDialog.Builder b = new AlertDialog.Builder(this)
                    .setTitle("上次运行异常退出")
                    .setMessage(crash.length() > 4000 ? crash.substring(0, 4000) + "\n…" : crash)
                    .setPositiveButton("复制", (d, w) -> {
                        try {
                            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                                    .setPrimaryClip(ClipData.newPlainText("crash", crash));
                            Toast.makeText(this, "已复制，发给开发者即可", Toast.LENGTH_SHORT).show();
                        } catch (Throwable ignored) {}
                        // Cleared after the copy attempt even when the copy fails.
                        App.clearCrash(this);
                    })
                    .setNegativeButton("关闭", (d, w) -> App.clearCrash(this));
            b.show();
        } catch (Throwable ignored) {}
    }

    /** 禁用 WebView 算法反深色(Android10+ forceDark / Android13+ AlgorithmicDarkening)，
     * 防系统对网页反色。全 try 安全低版本。 */
    private void disableForceDark(WebSettings s) {
        try {
            // API 33 and above uses algorithmic darkening, 29 to 32 uses setForceDark, and older
            // versions need nothing.
            if (Build.VERSION.SDK_INT >= 33) {
                s.setAlgorithmicDarkeningAllowed(false);
            } else if (Build.VERSION.SDK_INT >= 29) {
                s.setForceDark(WebSettings.FORCE_DARK_OFF);
            }
        } catch (Throwable ignored) {}
    }

    /** 起始 URL：经 appassets.androidplatform.net 加载打包的 assets/www 页面。 */
    private String startUrl() {
        // Fixed entry point; as with every request, its load passes through DevAssets.serve in
        // shouldInterceptRequest first.
        return "https://appassets.androidplatform.net/assets/www/index.html";
    }

    /** 运行时权限：Android 13+ 通知权限、录音权限（频谱可视化用）。 */
    private void requestPerms() {
        try {
            if (gone()) return;   // 已结束/销毁：不挂系统权限弹窗
            ArrayList<String> need = new ArrayList<>();
            // The notification permission exists only from API 33, so it is requested only there;
            // recording is checked on every version.
            if (Build.VERSION.SDK_INT >= 33 &&
                    checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                need.add(Manifest.permission.POST_NOTIFICATIONS);
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                need.add(Manifest.permission.RECORD_AUDIO);
            if (need.isEmpty()) return;
            // The rationale returns true only after an earlier denial that the system still allows
            // to be asked again. The explanation dialog then gates the whole list, including
            // notifications.
            if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                showRecordRationale(need);   // 先讲清用途，再弹系统框
            } else {
                // Request code 1 is the one onRequestPermissionsResult matches for the visualizer
                // retry.
                requestPermissions(need.toArray(new String[0]), 1);
            }
        } catch (Throwable ignored) {}
    }

    /** 申请录音权限前的用途说明（先讲清再弹系统框） */
    private void showRecordRationale(final ArrayList<String> need) {
        try {
            if (gone()) return;   // 已结束/销毁：不挂说明对话框
            new AlertDialog.Builder(this)
                    .setTitle("音乐频谱")
                    .setMessage("实时频谱可视化需要「麦克风」权限，但本应用不会录音，仅用于分析正在播放的音乐生成动效。拒绝也不影响听歌。")
                    .setPositiveButton("允许", (d, w) -> { try { requestPermissions(need.toArray(new String[0]), 1); } catch (Throwable ignored) {} })
                    .setNegativeButton("拒绝", (d, w) -> d.dismiss())
                    .show();
        } catch (Throwable e) {
            // If the dialog cannot be shown, it falls back to asking the system directly.
            try { requestPermissions(need.toArray(new String[0]), 1); } catch (Throwable ignored) {}
        }
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        try {
            if (req == 1 && perms != null) {
                for (int i = 0; i < perms.length; i++) {
                    // Guards against a results array shorter than the permissions array.
                    if (i >= res.length) break;
                    // 录音权限授予后重试频谱可视化
                    if (Manifest.permission.RECORD_AUDIO.equals(perms[i]) && res[i] == PackageManager.PERMISSION_GRANTED) {
                        // Only a granted RECORD_AUDIO triggers a retry; the notification result is
                        // ignored.
                        PlayerCore.get(this).retryVisualizer();
                    }
                }
            } else if (req == JsBridge.REQ_LOCAL && bridge != null) {
                // 本地权限申请结果回传给 JsBridge
                boolean granted = res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED;
                bridge.onLocalPermissionResult(granted);
            }
        } catch (Throwable ignored) {}
        // Runs even when the handling above throws, because that block swallows exceptions.
        super.onRequestPermissionsResult(req, perms, res);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        try {
            if (req == JsBridge.REQ_CUE_TREE && bridge != null) {
                // A cancelled or empty pick is passed on as null, so the bridge still learns the
                // picker closed.
                Uri u = (res == RESULT_OK && data != null) ? data.getData() : null;
                bridge.onCueTreeResult(u);
            } else if (req == JsBridge.REQ_FS_TREE && bridge != null) {
                Uri u = (res == RESULT_OK && data != null) ? data.getData() : null;
                bridge.onFsTreeResult(u);
            }
        } catch (Throwable ignored) {}
        super.onActivityResult(req, res, data);
    }

    /** 把启动期初始化异常显示成原生页面(含堆栈 + 一键复制)，对开发者可读。 */
    private void showError(Throwable t) {
        try {
            // The full stack trace goes into both the visible text and the copied text.
            String msg = "zcxmusic 启动失败\n\n" + Log.getStackTraceString(t);
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(0xFF0B0B0E);
            // 20 dp in pixels; e.g. density 2.75 gives 55 px padding.
            int pad = (int) (20 * getResources().getDisplayMetrics().density);
            root.setPadding(pad, pad, pad, pad);
            TextView title = new TextView(this);
            title.setText("启动失败，请把下面的信息发给开发者");
            title.setTextColor(0xFFFF5F7E); title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            root.addView(title);
            ScrollView sv = new ScrollView(this);
            TextView body = new TextView(this); body.setText(msg);
            body.setTextColor(0xFFFFFFFF); body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            body.setTextIsSelectable(true); sv.addView(body);
            // Zero height with weight 1 gives the scroll area all remaining space, which keeps the
            // copy button at the bottom.
            root.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            Button copy = new Button(this); copy.setText("复制错误信息");
            copy.setOnClickListener(v -> {
                try { ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("crash", msg));
                    Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show();
                } catch (Throwable ignored) {}
            });
            root.addView(copy, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // 标题贴顶 + 按钮吸底
            root.setGravity(Gravity.TOP);
        } catch (Throwable ignored) {}
    }

    /**
     * 返回键分流：网页可后退(jsCanBack) → 交给网页回退(MBInbox.onBack)；
     * 否则收起到后台（moveTaskToBack，不退出 App）。
     */
    @Override
    public void onBackPressed() {
        if (web != null && jsCanBack) {
            // The page script runs asynchronously and its result is ignored. Only a Java-side
            // exception falls back to the default back handling.
            try { web.evaluateJavascript("try{MBInbox.onBack()}catch(e){}", null); } catch (Throwable t) { super.onBackPressed(); }
            return;
        }
        // moveTaskToBack(true) keeps the activity and playback alive instead of finishing.
        try { moveTaskToBack(true); } catch (Throwable t) { super.onBackPressed(); }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Needed so later getIntent calls, such as the one in buildUi, see this intent.
        setIntent(intent); // 更新 intent，下游取到最新
        maybeOpenPlayer(intent);
    }

    /**
     * 若 intent 携带 zcx_open_player extra，让网页把播放器展开（直接点 .mini-open 按钮）。
     */
    private void maybeOpenPlayer(Intent intent) {
        if (intent != null && intent.getBooleanExtra("zcx_open_player", false) && web != null) {
            // Removing the extra stops a later rebuild, which calls maybeOpenPlayer(getIntent()),
            // from opening the player again.
            intent.removeExtra("zcx_open_player");   // 只响应一次
            // 网页起来需时间：分两次补点，幂等(已展开/无按钮=无事发生)
            web.postDelayed(this::expandPlayer, 700);
            web.postDelayed(this::expandPlayer, 1800);
        }
    }

    /** DOM 兜底展开：点 .mini-open（播放面板按钮）。#nowplaying 已开则跳过(防误收起)。 */
    private void expandPlayer() {
        try {
            // Uses whatever view is current when the task runs, which may be a rebuilt one.
            if (web == null) return;
            // 已展开(.open)则跳过，否则点 .mini-open 按钮
            String js = "(function(){var n=document.getElementById('nowplaying');"
                    + "if(n&&!n.classList.contains('open')){var e=document.querySelector('.mini-open');if(e)e.click();}})();";
            web.evaluateJavascript(js, null);
        } catch (Throwable ignored) {}
    }

    @Override protected void onPause() {
        // The WebView is paused before the overlay sync and before super.onPause.
        try { if (web != null && !gone()) web.onPause(); } catch (Throwable ignored) {}
        // 进后台时同步悬浮歌词状态
        LyricOverlay.sync(this, true);
        super.onPause();
    }

    @Override protected void onResume() {
        // Here super runs first, the reverse of onPause, before overlay, WebView, player and
        // bridge are resumed.
        super.onResume();
        // 回前台时同步悬浮歌词状态
        LyricOverlay.sync(this, false);
        // ① 恢复 WebView
        try { if (web != null && !gone()) web.onResume(); } catch (Throwable ignored) {}
        // ② 通知播放核心已回前台
        try { PlayerCore.get(this).onForeground(); } catch (Throwable ignored) {}
        // ③ 通知 JsBridge 回前台（本地文件浏览刷新）
        try { if (bridge != null) bridge.onFsResume(); } catch (Throwable ignored) {}
        // ④ gone() 为 true 时走 rebuildUi（其内部同样判断 gone）
        if (gone()) rebuildUi();
    }

    /**
     * 系统深浅色变化时把结果注入页面(window.__zcxApplyTheme)。
     * WebView 已不存在或未挂到窗口时改为重建 WebView。
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            if (gone()) return;   // 已结束/销毁：不重建
            // Masks out everything but the night bits; only UI_MODE_NIGHT_YES counts as dark, so
            // NIGHT_NO and NIGHT_UNDEFINED both send false.
            int nm = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
            boolean dark = (nm == Configuration.UI_MODE_NIGHT_YES);
            if (web == null) { rebuildUi(); return; }       // WebView 已不存在：重起 WebView
            if (!attached(web)) { rebuildUi(); return; }    // WebView 未挂到窗口：重起 WebView
            // The boolean is written into the script as a literal, and the page hook is called
            // only if it exists.
            web.evaluateJavascript("(function(){try{window.__zcxApplyTheme&&window.__zcxApplyTheme("+(dark?"true":"false")+");}catch(e){}})();", null);
        } catch (Throwable ignored) {}
    }

    /** Activity 正在结束或已销毁 → true。多数回调不该碰 View，这是统一闸。 */
    private boolean gone() { return isFinishing() || isDestroyed(); }

    /** View 是否已挂到窗口（分离了的 View/WebView 别碰）。 */
    private static boolean attached(View v) {
        if (v == null) return false;
        // Detached views should not be touched by callbacks.
        return v.isAttachedToWindow();
    }

    /** 重建整个界面（新 WebView 从头加载网页）。 */
    private void rebuildUi() {
        try {
            // Never rebuilds once finishing or destroyed.
            if (gone()) return;   // 结束/销毁后绝不重建
            // Back presses go to moveTaskToBack until the new page reports again.
            jsCanBack = false;   // 新页面重新上报前不交给网页回退
            // Tear down before building, so only one WebView is held at a time.
            destroyWebView();
            buildUi(null);
        } catch (Throwable t) {
            Log.w("ZXM", "重建界面失败", t);
        }
    }

    /** 安全拆掉当前 WebView（先掐加载、解绑、销毁）。 */
    private void destroyWebView() {
        try {
            if (web != null) {
                web.stopLoading();
                // Loads a blank page before detaching and destroying, which stops page activity
                // first.
                web.loadUrl("about:blank");
                if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web);
                web.removeAllViews();
                web.destroy();
            }
        } catch (Throwable ignored) {}
        // Cleared even when teardown throws, so no code reuses a half-destroyed view.
        web = null;
    }

    @Override protected void onDestroy() {
        try {
            // The bridge is detached before the WebView is destroyed, the same order as the
            // render-gone path.
            if (bridge != null) bridge.detach();
            bridge = null;             // 释放引用
            LyricOverlay.hideAll();    // 销毁时收掉悬浮歌词，不残留
            destroyWebView();
        } catch (Throwable ignored) {}
        super.onDestroy();
    }
}
