/*
 * Plays one video URL, or one episode of a list, full screen with ExoPlayer on a SurfaceView, and
 * builds every view in code. onCreate reads the url, fallback, headers, episode and subtitle
 * extras, restores the auto-hide and resolution preferences, builds the UI, starts a background
 * subtitle probe and calls open(currentPlayUrl()). open() prepares the media and bumps openSeq.
 * The listener added in ensurePlayer handles READY (resume point, cached duration), errors (routed
 * into handlePlaybackFailure's chain of transcode and fallback retries) and end of media (next
 * episode or finish). A 250 ms tick loop on the main Handler turns tcBase plus the stream position
 * into the progress bar, clock text and current subtitle line, while startPos, retryPos, tcBase
 * and resMode are each consumed or reset by open(), the READY handler or the failure chain.
 */
package com.fenrilio.zcxmusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.ext.ffmpeg.FfmpegAudioRenderer;
import com.google.android.exoplayer2.ext.ffmpeg.FfmpegLibrary;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields and views are touched only on the main looper. The background threads (subtitle probe,
 * subtitle download, transcode port check) post their results back through ui and first check
 * isFinishing() and, for subtitles, subGen or probeGen before changing any state.
 */
public class MvPlayerActivity extends Activity {

    // ===== 主题色 / 尺寸 =====
    private static final int ACCENT = 0xFFFF375F;
    private static final int CARD = 0xF20E1220;
    private static final float CTL_DP = 42f;
    private static final float CTL_GAP_DP = 10f;
    private static final int INK = 0xFFF2F5FA;
    /**
     * Delay in milliseconds before hider collapses the panels. Both scheduleHide and showControls
     * post hider with this value, and toggleHide's message states the same eight seconds.
     */
    private static final int KEEP_MS = 8000;
    private static final int MUTED = 0xFF9FB0C8;
    private static final float PLAY_DP = 54f;
    private static final int MV_PLAY_TOP = 0xEE73505A, MV_PLAY_BOTTOM = 0xEE31171F, MV_RING = 0xFFE55A81, MV_RING_DIM = 0x80704956, MV_WHITE = 0xFFFFFFFF;
    private static final int MV_FILL_TOP = 0xE65A3040, MV_FILL_BOTTOM = 0xE62A1018;

    // ===== Intent / 数据 =====
    private String url = "", fallback = "", title = "MV";
    /**
     * Filled from the headers JSON extra. The same map becomes ExoPlayer's default request
     * properties in open() and is also copied onto every probe and subtitle download, so
     * those requests carry the same headers as the video.
     */
    private Map<String, String> headers = new LinkedHashMap<>();
    /**
     * Position to start from on the next open() that has no explicit seek. open() sets it back to
     * 0 after use, so it applies to a single open only.
     */
    private long startPos = 0;
    /**
     * seeking is true while the user drags the bar; switchingEp locks playEp until READY, an error
     * or epGuard clears it; usedFallback makes the fallback URL a one-time retry.
     */
    private boolean usedFallback = false, seeking = false, controlsShown = true, autoHide = true, switchingEp = false;
    /**
     * Absolute seek target applied once on the next STATE_READY and then cleared; the failure
     * chain zeroes it whenever it restarts a transcode from the beginning.
     */
    private long retryPos = 0;
    /**
     * Screen density multiplier. It stays 1 until onCreate reads the display metrics, and every
     * pixel size in buildUi is computed from it, so buildUi must run after that assignment.
     */
    private float dp = 1f;

    private long openSeq = 0;                  // 每次 open() 自增，续点在该次 READY 时只应用一次
    private long readySeq = -1;                // 最近一次到过 READY 的 open 世代（12s 兜底放过已起播的）
    private boolean openedWithSeek = false;    // 本次 open 已同步 seek 过（显式位置 / tc start）→ READY 时不再读续点
    private boolean resumePlayOnReturn = true; // 切后台前的播放意图

    /**
     * Holds the auto_hide flag, the res_mode choice and one resume position per URL under "k|"
     * plus the URL; opened in onCreate before any of those are read.
     */
    private SharedPreferences mvPrefs;

    // ===== 视图 =====
    private FrameLayout root;
    private SurfaceView surface;
    private LinearLayout controls;
    private View topBar;
    /**
     * tvTime and tvTotal are created in buildUi but never added to the view tree; tick and
     * stopPlayback still write to them, and tvClock is the visible time text.
     */
    private TextView tvTitle, tvEpBadge, tvTime, tvTotal, tvVol, tvClock, tvSubtitle, tvMsg;
    private SeekBar seek;
    private Button btnPlay, btnSkip, btnPrev, btnNext, btnStop, btnSettings;
    private TextView btnDec, btnSub, btnRatio, btnRes, tvResInfo, tvHide;
    /**
     * volFill's width is 38dp scaled by volume and is rewritten by syncVolFromSystem and
     * setVolume; volIcon dims when the volume reaches zero.
     */
    private View volFill, volIcon;   // 自绘音量条：填充段 + 喇叭图标
    private LinearLayout volPill;    // 音量气泡整体
    /**
     * Main-looper Handler for every timer here (hider, ticker, msgHider, seekGuard, epGuard, the
     * 12 s open guard) and for posts from worker threads; onDestroy removes all of them at once.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Compares Build.MANUFACTURER case-insensitively with two names and returns false when it is
     * null. The result is only written to the decoder log line in ensurePlayer.
     */
    private static boolean isHuawei() {
        String m = Build.MANUFACTURER;
        return m != null && (m.equalsIgnoreCase("HUAWEI") || m.equalsIgnoreCase("HONOR"));
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // requestWindowFeature has to run before setContentView; the try keeps a refusal from the
        // window from stopping onCreate.
        try { requestWindowFeature(Window.FEATURE_NO_TITLE); } catch (Throwable ignore) {}
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Throwable ignore) {}

        Intent it = getIntent();
        String epsJson = "";
        if (it != null) {
            // str() turns missing extras into "", so later code never checks these three strings
            // for null.
            url = str(it.getStringExtra("url"));
            fallback = str(it.getStringExtra("fallback"));
            title = str(it.getStringExtra("title"));
            if (title.isEmpty()) title = "MV";
            startPos = it.getLongExtra("position", 0);
            // Headers arrive as a JSON object string; parseHeaders returns an empty map for "" or
            // invalid JSON, so requests then go out without extra properties.
            headers = parseHeaders(str(it.getStringExtra("headers")));
            epsJson = str(it.getStringExtra("eps"));
            // -1 means no episode is selected. It is checked against the parsed list further down,
            // once eps is filled.
            epIndex = it.getIntExtra("ep", -1);
            // An explicit subs JSON list wins; otherwise guessed same-folder candidates are built
            // from the video URL.
            parseSubCandidates(str(it.getStringExtra("subs")), url);
        }
        // Only http and https are accepted. A missing url extra becomes "" and also fails here, so
        // the activity finishes before any view or player exists and the rest of onCreate never
        // runs.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            Toast.makeText(this, "播放地址无效", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Episodes are parsed only after the URL check. An ep index past the end of the list
        // becomes -1, which skipToNext and the key handler treat as "before the first episode".
        eps.addAll(parseEps(epsJson));
        if (epIndex >= eps.size()) epIndex = -1;

        dp = getResources().getDisplayMetrics().density;
        mvPrefs = getSharedPreferences("zcx_mv_resume", MODE_PRIVATE);
        autoHide = mvPrefs.getBoolean("auto_hide", true);
        // The stored choice is the user's resolution; applyUserResMode then copies it into
        // resMode, and downgrades it to original when the URL cannot be transcoded, e.g. a stored
        // 1080 on a URL without "/mv/" gives resMode RES_ORIG.
        userResMode = mvPrefs.getInt("res_mode", RES_ORIG);   // 用户上次选的转码分辨率（默认原画直连）
        applyUserResMode();
        // buildUi needs dp and autoHide set first, and setContentView needs root built by it.
        buildUi();
        setContentView(root);
        hideSystemUi();
        // 记录 FFmpeg 扩展就绪状态
        try {
            Log.i("ZXM", "MV ffmpeg available=" + FfmpegLibrary.isAvailable() + " version=" + FfmpegLibrary.getVersion());
        } catch (Throwable ffe) { Log.w("ZXM", "MV ffmpeg extension unavailable: " + ffe); }
        // The probe snapshots the candidates from parseSubCandidates above and runs on its own
        // thread, so it overlaps the first open.
        probeSubs();
        // 首次 open 直接用 currentPlayUrl（原画=url；转码=/mv/tc/...?h=）
        open(currentPlayUrl());
        // Shows the panels and starts the auto-hide timer; syncEpButtons then fills the episode
        // badge from epIndex.
        showControls(true);
        syncEpButtons();
    }

    /**
     * Builds the view tree bottom to top: the surface, the subtitle overlay, the centred message,
     * the top bar and the bottom control panel. Views that are referenced elsewhere but never
     * shown are created at the end, and the closing bringToFront calls keep both bars above the
     * video and overlays.
     */
    private void buildUi() {
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        surface = new SurfaceView(this);
        // Starts full size; applyRatio replaces these layout params with the computed video
        // rectangle once the root has a size.
        root.addView(surface, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));

        // 字幕：底部自绘叠层
        tvSubtitle = new TextView(this);
        tvSubtitle.setTextColor(Color.WHITE);
        tvSubtitle.setTextSize(19);
        tvSubtitle.setGravity(Gravity.CENTER);
        tvSubtitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvSubtitle.setShadowLayer(4, 1, 2, 0xFF000000);
        GradientDrawable subBg = new GradientDrawable();
        subBg.setColor(0xAA080B12);
        subBg.setCornerRadius(10 * dp);
        tvSubtitle.setBackground(subBg);
        tvSubtitle.setPadding((int) (18 * dp), (int) (8 * dp), (int) (18 * dp), (int) (8 * dp));
        FrameLayout.LayoutParams subLp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER);
        subLp.bottomMargin = (int) (110 * dp);   // 临时垫底，布局后由 positionSubtitle 重算
        root.addView(tvSubtitle, subLp);
        tvSubtitle.setVisibility(View.GONE);
        // 字幕气泡改变高度（多行/切字幕）→ 重新定位
        tvSubtitle.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) { positionSubtitle(); }
        });
        // 屏上提示（缓冲中/转码中/失败说明）：居中
        tvMsg = new TextView(this);
        tvMsg.setTextColor(0xFFD9DEE8);
        tvMsg.setTextSize(14);
        tvMsg.setGravity(Gravity.CENTER);
        tvMsg.setPadding((int) (24 * dp), (int) (12 * dp), (int) (24 * dp), (int) (12 * dp));
        // tvMsg carries buffering, transcoding, resume and failure texts; on the final failure it
        // also receives click and long-click handlers, which open() removes again.
        root.addView(tvMsg, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        tvMsg.setVisibility(View.GONE);

        // ===== 顶栏：返回 + 标题 + 集数徽标 =====
        LinearLayout nb = new LinearLayout(this);
        nb.setOrientation(LinearLayout.HORIZONTAL);
        nb.setGravity(Gravity.CENTER_VERTICAL);
        // Being clickable, the bar consumes touches on it, so they never reach the surface below,
        // whose touch listener would otherwise toggle the panels.
        nb.setClickable(true);
        nb.setPadding((int) (16 * dp), (int) (16 * dp), (int) (16 * dp), (int) (18 * dp));
        GradientDrawable nbBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x99000000, 0x00000000});
        nb.setBackground(nbBg);

        TextView back = new TextView(this);
        back.setText("‹");
        back.setTextColor(Color.WHITE);
        back.setTextSize(26);
        back.setTypeface(Typeface.DEFAULT_BOLD);
        back.setPadding(0, 0, (int) (14 * dp), 0);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        nb.addView(back);

        tvTitle = new TextView(this);
        // Shows the Intent title; playEp replaces it with the episode name.
        tvTitle.setText(title);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setTextSize(14);
        tvTitle.setSingleLine(true);
        nb.addView(tvTitle, new LinearLayout.LayoutParams(0, -2, 1));

        // 集数徽标（"N/总数"），多集时显示
        tvEpBadge = new TextView(this);
        tvEpBadge.setVisibility(View.GONE);
        nb.addView(tvEpBadge);

        topBar = nb;
        root.addView(nb, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        // ===== 控制面板 =====
        controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.VERTICAL);
        // Clickable for the same reason as the top bar: taps on the panel must not fall through to
        // the surface's toggle.
        controls.setClickable(true);
        GradientDrawable panel = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00000000, 0x66000000, 0xF2000000, 0xFF000000});
        controls.setBackground(panel);
        controls.setPadding((int) (18 * dp), (int) (30 * dp), (int) (18 * dp), (int) (2 * dp));
        root.addView(controls, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        // 行1：时间 + 全宽进度条
        tvClock = new TextView(this);
        tvClock.setTextColor(Color.WHITE);
        tvClock.setTextSize(12);
        tvClock.setTypeface(Typeface.DEFAULT_BOLD);
        tvClock.setText("00:00 / 00:00");
        controls.addView(tvClock, lpRow());

        seek = new SeekBar(this, null, android.R.attr.seekBarStyle);
        // Progress is kept in thousandths of the duration; for example, 90000 ms into 360000 ms
        // gives 1000 * 90000 / 360000 = 250.
        seek.setMax(1000);
        LinearLayout.LayoutParams sp = lpRow();
        sp.topMargin = (int) (2 * dp);
        controls.addView(seek, sp);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean u) {
            }

            // While the finger is down, tick leaves the bar alone because seekSettleUntil is set
            // to the maximum. seekGuard is posted after 3 s so the flags still clear if the stop
            // callback never arrives.
            public void onStartTrackingTouch(SeekBar s) {
                seeking = true;
                seekSettleUntil = Long.MAX_VALUE;   // 拖动中：tick 不覆写进度
                ui.removeCallbacks(seekGuard);
                ui.postDelayed(seekGuard, 3000);
                keepAwake();
            }

            public void onStopTrackingTouch(SeekBar s) {
                // 优先实时长，回退已知总长；转码流与 tick 一样按原画时长画进度条，拖动也按它算
                long d = player != null ? player.getDuration() : -1;
                boolean whole = resMode != RES_ORIG && totalDuration > 0;
                if (whole || d <= 0) d = totalDuration;
                if (player != null && d > 0) {
                    // Converts thousandths back to milliseconds; with d = 240000 and progress 500
                    // the target is 240000 * 500 / 1000 = 120000.
                    long target = d * s.getProgress() / 1000;
                    // 松手后 0.9s 内 tick 不覆写进度条，避免回跳
                    seekSettleUntil = System.currentTimeMillis() + 900;
                    // A transcoded stream is not seeked inside the player; it is reopened with a
                    // start= parameter so the server begins encoding at the new point. On the
                    // whole-source bar the target is already that point.
                    if (resMode != RES_ORIG) {
                        open(tcUrlWithStart(resMode, (whole ? 0 : tcBase) + target));     // 服务端转码：换 start 重新打开
                    } else {
                        player.seekTo(target);
                    }
                    ui.removeCallbacks(seekGuard);
                    // Re-arms seekGuard for the same 900 ms as the settle window, so seeking
                    // clears exactly when tick is allowed to write the bar again.
                    ui.postDelayed(seekGuard, 900);
                } else {
                    // 拿不到时长→不跳，恢复轮询
                    ui.removeCallbacks(seekGuard);
                    seeking = false;
                    seekSettleUntil = 0;
                }
                // Any drag end counts as user activity and restarts the auto-hide timer.
                keepAwake();
            }
        });

        // 行2：播放 / 前进 / 音量 + 设置文字按钮
        LinearLayout transport = new LinearLayout(this);
        transport.setOrientation(LinearLayout.HORIZONTAL);
        transport.setGravity(Gravity.CENTER_VERTICAL);
        transport.setBackgroundColor(Color.BLACK);
        transport.setClickable(true);
        transport.setPadding((int) (2 * dp), (int) (6 * dp), (int) (2 * dp), (int) (6 * dp));
        LinearLayout.LayoutParams tLp = lpRow();
        tLp.topMargin = (int) (6 * dp);
        controls.addView(transport, tLp);

        // Toggles playWhenReady rather than calling play or pause, and then asks syncPlayButton to
        // swap the glyph to match.
        btnPlay = makeGlyphBtn(GlyphDrawable.PLAY, 26f, new View.OnClickListener() {
            public void onClick(View v) {
                keepAwake();
                if (player == null) return;
                player.setPlayWhenReady(!player.getPlayWhenReady());
                syncPlayButton();
            }
        });
        // Fixed 26x28dp slot; the glyph inside is scaled to the smaller side by GlyphDrawable.
        transport.addView(btnPlay, new LinearLayout.LayoutParams((int) (26 * dp), (int) (28 * dp)));

        // 前进：有下一集则切集，否则跳到当前视频片尾
        btnSkip = makeGlyphBtn(GlyphDrawable.NEXT, 26f, new View.OnClickListener() {
            public void onClick(View v) {
                skipToNext();
            }
        });
        LinearLayout.LayoutParams skipLp = new LinearLayout.LayoutParams((int) (26 * dp), (int) (28 * dp));
        skipLp.leftMargin = (int) (12 * dp);
        transport.addView(btnSkip, skipLp);

        // 音量气泡（点击定位 / 横向拖拽调节）
        volPill = makeVolPill();
        LinearLayout.LayoutParams volLp = new LinearLayout.LayoutParams(-2, (int) (38 * dp));
        volLp.leftMargin = (int) (14 * dp);
        transport.addView(volPill, volLp);
        // 只读取系统音量做显示，不写回
        syncVolFromSystem();

        // Zero-width, weight-1 spacer that pushes the text buttons that follow to the right edge
        // of the row.
        transport.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));

        // 播放设置组：解码 / 字幕 / 转码 / 隐藏 / 分辨率信息
        btnDec = makeTextBtn("解码", new View.OnClickListener() {
            public void onClick(View v) {
                keepAwake();
                showDecMenu();
            }
        });
        btnSub = makeTextBtn("字幕", new View.OnClickListener() {
            public void onClick(View v) {
                keepAwake();
                showSubMenu();
            }
        });
        btnRes = makeTextBtn("转码", new View.OnClickListener() {
            public void onClick(View v) {
                keepAwake();
                showResMenu();
            }
        });
        tvHide = makeTextBtn("隐藏", new View.OnClickListener() {
            public void onClick(View v) {
                toggleHide();
            }
        });
        // Built with a null listener, so it stays non-clickable; onVideoSizeChanged writes the
        // video size here and the transcode paths write status text.
        tvResInfo = makeTextBtn("—", null);
        tvResInfo.setTextColor(0xFFC7D0DA);
        // All five text views share the same 4dp left margin, so each loop pass creates its own
        // params object.
        for (TextView tw : new TextView[]{btnDec, btnSub, btnRes, tvHide, tvResInfo}) {
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2);
            tp.leftMargin = (int) (4 * dp);
            transport.addView(tw, tp);
        }
        // Sets the hide button's colour and weight from the autoHide value read in onCreate.
        updateHideLabel();

        // 不显示的实例，仅供其余代码引用
        tvTime = new TextView(this);
        tvTotal = new TextView(this);
        btnPrev = new Button(this);
        btnNext = new Button(this);
        btnStop = new Button(this);
        btnSettings = new Button(this);

        // Never added to the view tree; it holds the ratio label that showRatioMenu updates and
        // showSettings reads.
        btnRatio = new TextView(this);
        btnRatio.setText("比例 · 适应");

        // 点画面呼出/收起控制条
        View.OnTouchListener tap = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_UP) showControls(!controlsShown);
                return true;
            }
        };
        surface.setOnTouchListener(tap);
        tvSubtitle.setOnTouchListener(tap);
        tvMsg.setOnTouchListener(tap);

        // 布局变化（转屏等）→ 重算画幅与字幕位置
        root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                applyRatio();
            }
        });
        // Raises the two bars above the subtitle and message views so they are drawn on top and
        // get touches first.
        controls.bringToFront();
        topBar.bringToFront();
    }

    // ===== 图标（自绘 glyph）=====
    private Button makeGlyphBtn(int kind, float sizeDp, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText("");
        b.setAllCaps(false);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(0, 0, 0, 0);
        final GlyphDrawable g = new GlyphDrawable(kind);
        g.setFill(true);
        b.setBackground(g);
        b.setTag(g);
        b.setOnClickListener(l);
        // The press-scale listener returns false, so the click listener set above still fires.
        attachPressScale(b);
        return b;
    }

    /**
     * With a null listener the view is left non-clickable and acts as a plain label.
     */
    private TextView makeTextBtn(String text, View.OnClickListener l) {
        TextView tw = new TextView(this);
        tw.setText(text);
        tw.setTextColor(Color.WHITE);
        tw.setTextSize(13);
        tw.setTypeface(Typeface.DEFAULT_BOLD);
        tw.setPadding((int) (8 * dp), (int) (6 * dp), (int) (8 * dp), (int) (6 * dp));
        if (l != null) {
            tw.setClickable(true);
            tw.setOnClickListener(l);
        }
        return tw;
    }

    private void updateHideLabel() {
        // Returns early when called before buildUi has created the hide button.
        if (tvHide == null) return;
        // 自动隐藏开=灰常规，关=白粗体
        tvHide.setTextColor(autoHide ? 0xFF8A8A8A : 0xFFFFFFFF);
        tvHide.setTypeface(autoHide ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
    }

    /**
     * Flips autoHide and writes it under the same auto_hide key that onCreate reads. Turning it on
     * restarts the timer through keepAwake; turning it off cancels the pending hider and shows the
     * panels for good.
     */
    private void toggleHide() {
        autoHide = !autoHide;
        mvPrefs.edit().putBoolean("auto_hide", autoHide).apply();
        updateHideLabel();
        if (autoHide) {
            keepAwake();
        } else {
            ui.removeCallbacks(hider);
            showControls(true);
        }
        flashMsg(autoHide ? "8 秒后自动隐藏面板" : "面板常驻，不自动隐藏");
    }

    /**
     * Shares tvMsg with the buffering and failure texts. Removing msgHider before posting it again
     * gives the newest message the full 1.8 s.
     */
    private void flashMsg(String m) {
        if (tvMsg == null) return;
        tvMsg.setText(m);
        tvMsg.setVisibility(View.VISIBLE);
        ui.removeCallbacks(msgHider);
        ui.postDelayed(msgHider, 1800);
    }

    /**
     * Prefers the next episode, e.g. epIndex -1 with five episodes goes to episode 0. From the
     * last episode, or with no list, it seeks 300 ms before the end, e.g. 180000 becomes 179700,
     * so playback ends and the ENDED handling runs.
     */
    private void skipToNext() {
        keepAwake();
        if (!eps.isEmpty()) {
            int next = epIndex < 0 ? 0 : epIndex + 1;
            if (next < eps.size()) {
                playEp(next);
                return;
            }
        }
        // Reached without an episode list or at the last episode; needs a player to seek in.
        if (player == null) return;
        long d = player.getDuration();
        if (d > 0) {
            try { player.seekTo(Math.max(0, d - 300)); } catch (Throwable ignore) {}
            flashMsg("快进到片尾");
        } else {
            flashMsg("当前影片时长未知，无法快进到片尾");
        }
    }

    private LinearLayout.LayoutParams lpRow() {
        // -1 and -2 are LayoutParams.MATCH_PARENT and WRAP_CONTENT, used with the same meaning
        // throughout this file.
        return new LinearLayout.LayoutParams(-1, -2);
    }

    private LinearLayout.LayoutParams lpSquare() {
        return new LinearLayout.LayoutParams((int) (40 * dp), (int) (40 * dp));
    }

    /**
     * Rounded text pill with a 46dp minimum height; the states() arguments are in the order
     * default, disabled, pressed, focused, then corner radius.
     */
    private Button makePill(String text, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextSize(13);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setAllCaps(false);
        b.setMinHeight((int) (46 * dp));
        b.setMinimumHeight((int) (46 * dp));
        b.setMinWidth((int) (96 * dp));
        b.setPadding((int) (8 * dp), 0, (int) (8 * dp), 0);
        b.setBackground(states(0x1AFFFFFF, 0x14FFFFFF, 0x33FF3B5C, 0x66FF3B5C, 12 * dp));
        b.setTextColor(textStates(INK, ACCENT));
        b.setOnClickListener(l);
        return b;
    }

    /**
     * Reuses makePill, then sets a smaller text, no minimum width and a fixed 40dp height with an
     * 8dp gap on the right.
     */
    private Button makeTool(String text, View.OnClickListener l) {
        Button b = makePill(text, l);
        b.setTextSize(12);
        b.setMinWidth(0);
        b.setPadding((int) (14 * dp), 0, (int) (14 * dp), 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, (int) (40 * dp));
        lp.rightMargin = (int) (8 * dp);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * Square params of sizeDp, with optional 10dp side margins for placing items in a row.
     */
    private LinearLayout.LayoutParams transportLp(float sizeDp, boolean gapLeft, boolean gapRight) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (sizeDp * dp), (int) (sizeDp * dp));
        if (gapLeft) lp.leftMargin = (int) (10 * dp);
        if (gapRight) lp.rightMargin = (int) (10 * dp);
        return lp;
    }

    // 按下缩放反馈
    private void attachPressScale(final View v) {
        // setOnTouchListener replaces any earlier touch listener on the view. Returning false
        // leaves the event to normal click handling, so only the scale animation is added.
        v.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View x, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    x.animate().scaleX(0.88f).scaleY(0.88f).setDuration(120).start();
                } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
                    x.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
                }
                return false;
            }
        });
    }

    // 音量气泡：喇叭 + 填充槽 + 百分比；点击定位、横向拖拽调节
    private LinearLayout makeVolPill() {
        LinearLayout p = new LinearLayout(this);
        p.setOrientation(LinearLayout.HORIZONTAL);
        p.setGravity(Gravity.CENTER_VERTICAL);
        p.setPadding((int) (11 * dp), 0, (int) (11 * dp), 0);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{MV_FILL_TOP, MV_FILL_BOTTOM});
        bg.setCornerRadius(19 * dp);
        bg.setStroke((int) (2 * dp), MV_RING);
        p.setBackground(bg);
        p.setElevation(6 * dp);
        p.setLayoutParams(new LinearLayout.LayoutParams(-2, (int) (38 * dp)));

        // 左：喇叭 glyph
        volIcon = new View(this);
        volIcon.setBackground(new GlyphDrawable(GlyphDrawable.SPEAKER));
        p.addView(volIcon, new LinearLayout.LayoutParams((int) (20 * dp), (int) (20 * dp)));

        // 中：填充槽（底=槽，内层宽度=音量）
        LinearLayout slot = new LinearLayout(this);
        slot.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable slotBg = new GradientDrawable();
        slotBg.setColor(0xFF4A3A40);
        slotBg.setCornerRadius(4 * dp);
        slot.setBackground(slotBg);
        LinearLayout.LayoutParams slotLp = new LinearLayout.LayoutParams((int) (38 * dp), (int) (8 * dp));
        slotLp.leftMargin = (int) (7 * dp);
        slotLp.rightMargin = (int) (7 * dp);
        p.addView(slot, slotLp);

        // The fill sits inside the 38dp slot; its width, not a scale, shows the volume, with 1px
        // as the minimum so it never collapses.
        volFill = new View(this);
        GradientDrawable fillBg = new GradientDrawable();
        fillBg.setColor(0xFFFFFFFF);
        fillBg.setCornerRadius(4 * dp);
        volFill.setBackground(fillBg);
        slot.addView(volFill, new LinearLayout.LayoutParams((int) (38 * dp), (int) (8 * dp)));

        // 右：百分比
        tvVol = new TextView(this);
        tvVol.setTextColor(0xFFFFFFFF);
        tvVol.setTextSize(11);
        tvVol.setText("100%");
        p.addView(tvVol);

        // Drag and tap share one listener. ACTION_DOWN records the start X and volume and returns
        // true so that MOVE and UP follow.
        p.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                keepAwake();
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    volStartX = e.getRawX(); volStartVal = volume; volDragging = false;
                    v.animate().scaleX(0.96f).scaleY(0.96f).setDuration(120).start(); return true;
                }
                if (e.getAction() == MotionEvent.ACTION_MOVE) {
                    // Uses raw screen X, so the delta stays right while the pill itself scales;
                    // starting at 0.5 and dragging 100dp gives 0.5 + 100 / 200 = 1.0.
                    float dx = e.getRawX() - volStartX;
                    if (Math.abs(dx) > 6 * dp) volDragging = true;     // 过阈才判拖动
                    long now = System.currentTimeMillis();
                    if (volDragging && now - lastVolTick >= 45) { lastVolTick = now; setVolume(volStartVal + dx / (200 * dp)); }  // 横拖 200dp≈满量程，最多约 45ms 写一次系统音量
                    return true;
                }
                if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
                    // A tap that never crossed the 6dp drag threshold sets the volume from the
                    // touch position across the whole pill, e.g. x = 60 in a 120px pill gives 0.5;
                    // Math.max keeps the division safe before layout.
                    if (!volDragging && e.getAction() == MotionEvent.ACTION_UP)   // 单击=定位
                        setVolume(e.getX() / Math.max(1, v.getWidth()));
                    v.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
                    return true;
                }
                return false;
            }
        });
        return p;
    }

    /**
     * Builds a dialog with the auto-hide switch and four rows that reopen the decoder, ratio,
     * resolution and subtitle menus. The one-element holder lets the row listeners dismiss a
     * dialog that is created after them. The rows show the labels current when the dialog opens,
     * and the hide timer is cancelled until it is dismissed.
     */
    private void showSettings() {
        keepAwake();
        final AlertDialog[] holder = new AlertDialog[1];
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding((int) (18 * dp), (int) (6 * dp), (int) (18 * dp), (int) (6 * dp));
        Switch sw = new Switch(this);
        sw.setText("面板自动隐藏（关闭后控制条常驻）");
        sw.setTextColor(INK);
        sw.setTextSize(14);
        sw.setChecked(autoHide);
        sw.setPadding(0, (int) (12 * dp), 0, (int) (12 * dp));
        // Writes the same auto_hide key as toggleHide and, in the same way, restarts or cancels
        // the hide timer.
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean on) {
                autoHide = on;
                mvPrefs.edit().putBoolean("auto_hide", on).apply();
                if (on) {
                    keepAwake();
                } else {
                    ui.removeCallbacks(hider);
                    showControls(true);
                }
                Toast.makeText(MvPlayerActivity.this, on ? "控制条静止 4 秒后自动隐藏" : "控制条保持常驻", Toast.LENGTH_SHORT).show();
            }
        });
        body.addView(sw);
        // 解码 / 画面比例 / 分辨率 / 字幕（点击收起本面板并打开对应菜单）
        body.addView(settingRow("解码", btnDec.getText().toString(), new View.OnClickListener() {
            public void onClick(View v) { if (holder[0] != null) holder[0].dismiss(); showDecMenu(); }
        }));
        body.addView(settingRow("画面比例", btnRatio.getText().toString(), new View.OnClickListener() {
            public void onClick(View v) { if (holder[0] != null) holder[0].dismiss(); showRatioMenu(); }
        }));
        body.addView(settingRow("分辨率", btnRes.getText().toString(), new View.OnClickListener() {
            public void onClick(View v) { if (holder[0] != null) holder[0].dismiss(); showResMenu(); }
        }));
        body.addView(settingRow("字幕", btnSub.getText().toString(), new View.OnClickListener() {
            public void onClick(View v) { if (holder[0] != null) holder[0].dismiss(); showSubMenu(); }
        }));
        // The positive button takes a null listener, so it only closes the dialog, and the dismiss
        // listener below restarts the timer.
        holder[0] = new AlertDialog.Builder(this)
                .setTitle("播放设置").setView(body).setPositiveButton("关闭", null).create();
        ui.removeCallbacks(hider);
        showControls(true);
        holder[0].setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) { keepAwake(); }
        });
        holder[0].show();
    }

    // 设置面板内"标签 当前值 ›"行
    private Button settingRow(String label, String current, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(label + "   " + current + "   ›");
        b.setTextColor(INK);
        b.setTextSize(14);
        b.setAllCaps(false);
        b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        b.setBackground(states(0x1AFFFFFF, 0x14FFFFFF, 0x33FF3B5C, 0x66FF3B5C, 12 * dp));
        b.setMinHeight((int) (46 * dp));
        b.setMinimumHeight((int) (46 * dp));
        b.setPadding((int) (14 * dp), 0, (int) (14 * dp), 0);
        b.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = (int) (5 * dp);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * Saves the resume point first, because after seekTo(0) the position would fall under
     * saveResume's 5 s threshold and nothing would be stored. It then clears startPos, retryPos
     * and tcBase so no later READY jumps back.
     */
    private void stopPlayback() {
        keepAwake();
        saveResume();
        if (player != null) {
            player.setPlayWhenReady(false);
            try { player.seekTo(0); } catch (Throwable ignore) {}
        }
        startPos = 0;
        retryPos = 0;
        tcBase = 0;
        if (seek != null) seek.setProgress(0);
        if (tvTime != null) tvTime.setText("00:00");
        if (tvTotal != null) tvTotal.setText(totalDuration > 0 ? fmt(totalDuration) : "00:00");
        if (tvMsg != null) { tvMsg.setText("已停止"); tvMsg.setVisibility(View.VISIBLE); }
        // The "stopped" text is hidden after 1.2 s unless the activity is finishing.
        ui.postDelayed(new Runnable() { public void run() {
            if (!isFinishing() && tvMsg != null) tvMsg.setVisibility(View.GONE);
        } }, 1200);
        syncPlayButton();
        Toast.makeText(this, "已停止播放", Toast.LENGTH_SHORT).show();
    }

    private Button makeRound(String text, View.OnClickListener l) {
        return makeRound(text, false, l);
    }

    // 圆形文字按钮：mine=主色渐变+外发光，否则通用玻璃
    private Button makeRound(String text, boolean mine, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(text);
        // The back chevron gets a larger size than the other symbols.
        b.setTextSize(text.equals("‹") ? 22 : 17);
        b.setTextColor(MV_WHITE);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setAllCaps(false);
        b.setPadding(0, 0, 0, 0);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        StateListDrawable st = new StateListDrawable();
        // A StateListDrawable uses the first state set that matches, so the empty set must come
        // last, otherwise it would hide the pressed, focused and disabled looks.
        st.addState(new int[]{android.R.attr.state_pressed}, gCircle(mine, 1, 999));
        st.addState(new int[]{android.R.attr.state_focused}, gCircle(mine, 3, 999));
        st.addState(new int[]{-android.R.attr.state_enabled}, gCircle(mine, 2, 999));
        st.addState(new int[]{}, gCircle(mine, 0, 999));
        b.setBackground(st);
        b.setElevation(6 * dp);
        // Outline shadow colours exist only from API 28; older devices keep the default shadow.
        if (mine && Build.VERSION.SDK_INT >= 28) {
            b.setOutlineAmbientShadowColor(0xBFE55A81);   // 半透主色光晕
            b.setOutlineSpotShadowColor(0x99E55A81);
        }
        b.setOnClickListener(l);
        return b;
    }

    // 纯图标圆钮：状态背景 + 自绘图标
    private Button makeGlassCircle(String text, float sizeDp, boolean mine, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText("");
        b.setAllCaps(false);
        b.setGravity(Gravity.CENTER);
        b.setPadding(0, 0, 0, 0);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        // A corner radius of half the side turns the square background into a circle.
        float radius = (sizeDp / 2) * dp;
        StateListDrawable st = new StateListDrawable();
        st.addState(new int[]{android.R.attr.state_pressed}, gCircle(mine, 1, radius));
        st.addState(new int[]{android.R.attr.state_focused}, gCircle(mine, 3, radius));
        st.addState(new int[]{-android.R.attr.state_enabled}, gCircle(mine, 2, radius));
        st.addState(new int[]{}, gCircle(mine, 0, radius));
        GlyphDrawable g = new GlyphDrawable(kindOf(text));
        // The layer order draws the glyph over the circle; the glyph is also kept as the tag so
        // its kind can be changed later.
        b.setBackground(new LayerDrawable(new Drawable[]{st, g}));
        b.setTag(g);
        if (mine) {
            b.setElevation(16 * dp);
            if (Build.VERSION.SDK_INT >= 28) {
                b.setOutlineAmbientShadowColor(0xBFE55A81);
                b.setOutlineSpotShadowColor(0x99E55A81);
            }
        } else {
            b.setElevation(6 * dp);
        }
        b.setLayoutParams(new LinearLayout.LayoutParams((int) (sizeDp * dp), (int) (sizeDp * dp)));
        b.setOnClickListener(l);
        return b;
    }

    // 圆形渐变：0 默认 / 1 按下 / 2 禁用 / 3 聚焦
    private GradientDrawable gCircle(boolean mine, int state, float radius) {
        int top, bottom, ring = MV_RING;
        if (mine) {
            if (state == 1) { top = 0xFF8A6270; bottom = 0xFF4A222E; }
            else if (state == 2) { top = 0x80412834; bottom = 0x8027101A; ring = MV_RING_DIM; }
            else if (state == 3) { top = 0xFF7E5A66; bottom = 0xFF3A1B25; }
            else { top = MV_PLAY_TOP; bottom = MV_PLAY_BOTTOM; }
        } else {
            if (state == 1) { top = 0xF0552F3C; bottom = 0xF03A1A26; }
            else if (state == 2) { top = 0x7027101A; bottom = 0x601C0B12; ring = MV_RING_DIM; }
            else if (state == 3) { top = 0xEE4A2834; bottom = 0xE62E121C; }
            else { top = MV_FILL_TOP; bottom = MV_FILL_BOTTOM; }
        }
        // Two-colour vertical gradient with a 2dp ring; only the disabled state uses the dim ring
        // colour.
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{top, bottom});
        d.setCornerRadius(radius);
        d.setStroke((int) (2 * dp), ring);
        return d;
    }

    // 文字符号 → GlyphDrawable 种类
    private static int kindOf(String s) {
        if ("‹‹".equals(s)) return GlyphDrawable.PREV;
        if ("››".equals(s)) return GlyphDrawable.NEXT;
        if ("■".equals(s)) return GlyphDrawable.STOP;
        if ("❚❚".equals(s)) return GlyphDrawable.PAUSE;
        // Any symbol not listed, "▶" included, maps to PLAY.
        return GlyphDrawable.PLAY;
    }

    // 按下 / 聚焦 / 禁用 / 默认 四态圆角背景
    private StateListDrawable states(int ct, int cd, int cp, int cf, float r) {
        StateListDrawable st = new StateListDrawable();
        st.addState(new int[]{android.R.attr.state_pressed}, shape(cp, 0x00FFFFFF, r));
        st.addState(new int[]{android.R.attr.state_focused}, shape(cf, 0x55FFFFFF, r));
        st.addState(new int[]{-android.R.attr.state_enabled}, shape(cd, 0x00FFFFFF, r));
        st.addState(new int[]{}, shape(ct, 0x22FFFFFF, r));
        return st;
    }

    private GradientDrawable shape(int color, int stroke, float r) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(r);
        // The stroke is at least 1px, even on screens where dp is below 1.
        d.setStroke(Math.max(1, (int) dp), stroke);
        return d;
    }

    private ColorStateList textStates(int normal, int press) {
        // Same first-match order as the drawables: pressed, then disabled, then the empty default
        // last.
        return new ColorStateList(
            new int[][]{{android.R.attr.state_pressed}, {-android.R.attr.state_enabled}, {}},
            new int[]{press, 0xFF5A6A80, normal});
    }

    // ===== 播放 =====
    private void open(String u) {
        open(u, 0);   // 未给位置时用成员变量 startPos
    }

    /**
     * Prepares u as a new progressive source on the reused player. It records any start= offset as
     * tcBase, clears the state left by the previous open, seeks once to an explicit position and
     * starts playback. It then arms the 12 s guard that forces a transcode when an
     * original-quality open never becomes READY.
     */
    private void open(String u, long seekMs) {
        if (u == null || u.isEmpty()) return;
        // 解析 start=秒，记为转码基准，并从 u 去掉
        long base = 0;
        // Example: for "...&h=720&start=95.5" the value 95.5 is parsed into base = 95500 ms, and
        // replaceFirst removes "&start=95.5" from u.
        int si = u.indexOf("start=");
        if (si >= 0) {
            try { base = (long) (Double.parseDouble(u.substring(si + 6).split("&")[0]) * 1000); } catch (Throwable ignore) {}
            u = u.replaceFirst("[?&]start=[0-9.]+", "");
        }
        // Always overwritten, so an open without start= resets it to 0 and tick then shows the
        // stream position as is.
        tcBase = base;
        tvMsg.setVisibility(View.GONE);
        // Removes the system-player click and copy-diagnostics long-click that a failed attempt
        // may have left on the message.
        tvMsg.setOnClickListener(null);
        tvMsg.setOnLongClickListener(null);
        openSeq++;          // 本次打开的世代：只在该世代的 READY 应用续点
        resumeAppliedFor = "";
        // 取消上一次遗留的拖动护卫并清拖动态
        ui.removeCallbacks(seekGuard);
        seeking = false;
        seekSettleUntil = 0;
        // A fresh open assumes playback should resume after a trip to the background until onPause
        // records otherwise.
        resumePlayOnReturn = true;
        // Builds the player only if none exists; only recreatePlayer clears it to force a new
        // instance.
        ensurePlayer();
        // 把调用方给的请求头（如 Referer/UA）带给 ExoPlayer 的 HTTP 请求
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(Util.getUserAgent(this, "zcxmusic")).setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000).setReadTimeoutMs(30000)
                .setDefaultRequestProperties(headers);
        // Stops output before the source is replaced, so the old media does not keep playing
        // during prepare.
        try { player.setPlayWhenReady(false); } catch (Throwable ignore) {}
        try {
            player.setMediaSource(new ProgressiveMediaSource.Factory(httpFactory).createMediaSource(MediaItem.fromUri(u)));
            player.prepare();
        } catch (Throwable t) {
            Log.w("ZXM", "MV open/prepare failed: " + t);
            onPlayerErrorSafe("准备播放失败：" + t.getMessage());
            return;
        }
        // 有显式位置就同步 seek；base>0 时位置已在 start= 里交服务端处理
        long explicit = base > 0 ? 0 : (seekMs > 0 ? seekMs : startPos);
        // loadResume reads this flag so a stored resume point never overrides a position chosen
        // here.
        openedWithSeek = explicit > 0 || base > 0;
        if (explicit > 0) { try { player.seekTo(explicit); } catch (Throwable ignore) {} }
        try { player.setPlayWhenReady(true); } catch (Throwable ignore) {}
        // Cleared after use so a later open without a position does not reuse it.
        startPos = 0;
        // Restarts the progress loop at once instead of waiting for the next 250 ms post.
        tick();
        // 卡死兜底：原画起播 12s 后仍未 READY → 走转码；openSeq 守卫防止旧一次 open 的兜底误触发
        if (resMode == RES_ORIG && !tcAutoTried) {
            // Captured so that a guard from an earlier open exits once openSeq has moved on.
            final long seq = openSeq;
            ui.postDelayed(new Runnable() { public void run() {
                // Also skips when the user switched to a transcode or a transcode was already
                // tried automatically in the meantime.
                if (isFinishing() || openSeq != seq || player == null || resMode != RES_ORIG || tcAutoTried) return;
                int st = player.getPlaybackState();
                // A stream that has been READY in this open is working, even if it re-buffers now.
                if (st != Player.STATE_READY && readySeq != seq) {
                    logMv("guard: state=" + st + " not READY@12s, force transcode; url=" + url);
                    handlePlaybackFailure("解码未就绪（12s 超时），自动转码兜底");
                }
            } }, 12000);
        }
    }

    // 解码模式切换：释放并新建 ExoPlayer，从指定位置重开
    private void recreatePlayer(final String u, final long seekMs) {
        // Posted rather than run inline, so the menu callback returns first. The player field is
        // set to null before release so open's ensurePlayer builds a new instance and nothing else
        // reaches the released one.
        ui.post(new Runnable() {
            public void run() {
                if (isFinishing()) return;
                if (player != null) {
                    ExoPlayer old = player;
                    player = null;
                    try { old.setPlayWhenReady(false); } catch (Throwable ignore) {}
                    try { old.release(); } catch (Throwable ignore) {}
                }
                open(u, seekMs);
            }
        });
    }

    /**
     * Builds the player with MvRenderersFactory, attaches the surface, audio attributes, volume,
     * the text-track setting and the one listener that drives READY, error and end handling; the
     * method returns at once when a player already exists.
     */
    private void ensurePlayer() {
        if (player != null) return;
        try {
            boolean available = FfmpegLibrary.isAvailable();
            Log.i("ZXM", "MV decoder mode=" + decMode + " (" + DEC_NAMES[decMode]
                    + ") ffmpegAvailable=" + available + " huawei=" + isHuawei());
            // Extension renderers of the default factory stay off; FFmpeg is added only by
            // MvRenderersFactory.
            DefaultRenderersFactory rf = new MvRenderersFactory(this, decMode == 1).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);   // 不自动加内置扩展，FFmpeg 由 MvRenderersFactory 自行添加
            player = new ExoPlayer.Builder(this, rf).build();
        } catch (Throwable t) {
            // 构建异常时降级为 MediaCodec-only
            Log.w("ZXM", "MV renderer build failed, MediaCodec only", t);
            // If the custom factory throws, the player is built with the library's default
            // renderers instead.
            player = new ExoPlayer.Builder(this).build();
        }
        player.setVideoSurfaceView(surface);
        // 让 ExoPlayer 自行管理音频焦点
        try {
            // The second argument true lets ExoPlayer request and release audio focus for these
            // media attributes itself.
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
        } catch (Throwable t) {
            Log.w("ZXM", "setAudioAttributes failed", t);
        }
        // The player's own gain stays at full; the volume pill changes the system music stream
        // instead.
        player.setVolume(1f);
        // 用户关闭字幕或选了外挂字幕时禁用内嵌文字轨
        if (!textOff && extCueName.isEmpty()) applyTextDisabled(false);
        else applyTextDisabled(true);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int st) {
                // READY ends the episode-switch lock, hides any buffering text and applies a
                // pending retryPos once. It caches the duration only in original mode, so a
                // transcoded stream's length never replaces the real one used by tick, and then
                // gives loadResume its chance for this open.
                if (st == Player.STATE_READY) {
                    ui.removeCallbacks(epGuard); switchingEp = false; tvMsg.setVisibility(View.GONE);
                    readySeq = openSeq;
                    if (player != null && retryPos > 0) { player.seekTo(retryPos); retryPos = 0; }
                    if (player != null && resMode == RES_ORIG && player.getDuration() > 0) totalDuration = player.getDuration();  // 缓存原画时长
                    loadResume();
                } else if (st == Player.STATE_BUFFERING) {
                    // Shows the buffering text; the next READY hides it again.
                    tvMsg.setText("缓冲中…"); tvMsg.setVisibility(View.VISIBLE);
                } else if (st == Player.STATE_ENDED) {
                    // saveResume normally stores nothing here, because the position at the end
                    // lies inside its last 5 s.
                    saveResume();
                    // 播完一集：有下一集则自动接上，否则退出
                    if (epIndex >= 0 && epIndex + 1 < eps.size()) {
                        final int nxt = epIndex + 1;
                        ui.post(new Runnable() { public void run() {
                            if (!isFinishing()) playEp(nxt);
                        } });
                    } else finish();
                }
                // Every state change refreshes the glyph and the progress, because tick is
                // otherwise only reached through its 250 ms loop.
                syncPlayButton();
                tick();
            }

            @Override
            public void onIsPlayingChanged(boolean playing) {
                syncPlayButton();
            }

            @Override
            public void onVideoSizeChanged(VideoSize vs) {
                // 记录视频宽/高 + 像素比，画幅由 applyRatio() 统一决定
                int w = vs.width, h = vs.height;
                // A rotation the renderer did not apply swaps width and height, so the aspect
                // maths uses the displayed shape.
                if (vs.unappliedRotationDegrees == 90 || vs.unappliedRotationDegrees == 270) {
                    int t = w;
                    w = h;
                    h = t;
                }
                videoW = w;
                videoH = h;
                // A missing or zero pixel ratio is treated as square pixels.
                videoPar = vs.pixelWidthHeightRatio > 0 ? vs.pixelWidthHeightRatio : 1f;
                if (tvResInfo != null) tvResInfo.setText(w + "×" + h);
                applyRatio();
            }

            // 内嵌字幕轨就绪→自动模式下自动选轨
            @Override
            public void onTracksChanged(Tracks tracks) {
                // Auto track choice runs only when subtitles are on, no external file is loaded
                // and the selection is still SUB_AUTO.
                if (!textOff && extCueName.isEmpty() && subSel == SUB_AUTO) autoSelectTextTrack(tracks);
            }

            // 内嵌字幕 cue 回调：文本拼起来，由 tick 显示
            @Override
            public void onCues(List<Cue> cues) {
                // Joins all non-empty cue texts with newlines; an empty cue list gives "", and
                // tick then hides the overlay.
                StringBuilder sb = new StringBuilder();
                for (Cue c : cues) {
                    if (c.text != null && c.text.length() > 0) {
                        if (sb.length() > 0) sb.append('\n');
                        sb.append(c.text);
                    }
                }
                embeddedCue = sb.toString();
            }

            @Override
            public void onPlayerError(PlaybackException e) {
                // An error also ends the episode-switch lock, so the user can move to another
                // episode.
                ui.removeCallbacks(epGuard); switchingEp = false;
                String msg = "code=" + e.errorCode;
                msg = e.getClass().getSimpleName() + " " + msg + " " + (e.getMessage() == null ? "" : e.getMessage())
                        + (e.getCause() != null ? " | cause=" + e.getCause().getClass().getSimpleName() + ":" + e.getCause().getMessage() : "");
                Log.w("ZXM", "MV playback error: " + msg);
                logMv("onPlayerError: " + msg + " | resMode=" + resMode + " tcAutoTried=" + tcAutoTried + " url=" + url);
                // 转码流出错：先探测转码服务直连端口(:8556)，通则改走直连转码，不通则退回原画
                if (resMode != RES_ORIG && !tcDirect && !tcDirectUrl(resMode).isEmpty()) {
                    // Absolute position in the source: the transcode start offset plus how far
                    // this stream had played.
                    final long pos = tcBase + (player != null ? player.getCurrentPosition() : 0);
                    final String dh = tcHost();
                    tvMsg.setText("正在检测直连转码服务…"); tvMsg.setVisibility(View.VISIBLE);
                    retryPos = 0; startPos = 0;
                    new Thread(new Runnable() { public void run() {
                        boolean ok = false;
                        // Plain TCP connect to port 8556 with a 4 s timeout, run off the main
                        // thread because socket calls block.
                        try { Socket s = new Socket(); s.connect(new InetSocketAddress(dh, 8556), 4000); s.close(); ok = true; } catch (Throwable ignore) {}
                        final boolean ok2 = ok;
                        // The probe result comes back to the main thread. A reachable port
                        // switches to the direct stream from the same position; an unreachable one
                        // falls back to the original URL from the start.
                        ui.post(new Runnable() { public void run() {
                            if (isFinishing()) return;
                            if (ok2) {
                                tcDirect = true;
                                tvMsg.setText("转码反代不可用，改用直连转码服务…"); tvMsg.setVisibility(View.VISIBLE);
                                open(tcUrlWithStart(resMode, pos), 0);
                            } else {
                                resMode = RES_ORIG; tcDirect = false; tcBase = 0;
                                if (tvResInfo != null) tvResInfo.setText("—");
                                tvMsg.setText("转码服务（8556）不可达，已退回原画");
                                tvMsg.setVisibility(View.VISIBLE);
                                open(url, 0);
                            }
                        } });
                    } }).start();
                } else handlePlaybackFailure(msg);
            }
        });
    }

    private void onPlayerErrorSafe(String m) {
        // Thin wrapper used when prepare itself fails.
        handlePlaybackFailure(m);
    }

    /**
     * Appends one timestamped line to mv_android.log in the app's external files folder, opening
     * and closing the file each time; any failure is ignored so logging never affects playback.
     */
    private void logMv(String m) {
        try {
            File lf = new File(getExternalFilesDir(null), "mv_android.log");
            FileWriter fw = new FileWriter(lf, true);
            fw.write(new SimpleDateFormat("MM-dd HH:mm:ss").format(new Date()) + " " + m + "\n");
            fw.close();
        } catch (Throwable ignore) {}
    }

    // 故障兜底链：转码 1080p → 720p → 原画；原画失败 → 备用地址 → 自动 1080p 转码 → 明确报错
    private boolean tcAutoTried = false;  // 已对本文件发起过一次自动 1080p 转码（避免循环）
    /**
     * Each step changes resMode before the delayed open, because tcUrlWithStart and currentPlayUrl
     * build the URL from resMode. Each open is posted after 400 ms. Steps that restart a transcode
     * reset tcBase, tcDirect, retryPos and startPos so it starts cleanly from 0.
     */
    private void handlePlaybackFailure(String msg) {
        if (isFinishing()) return;
        logMv("handlePlaybackFailure: resMode=" + resMode + " tcAutoTried=" + tcAutoTried + " m=" + msg);
        if (resMode == RES_1080) {
            resMode = RES_720; tcDirect = false; tcBase = 0;
            if (tvResInfo != null) tvResInfo.setText("—");
            tvMsg.setText("1080p 转码失败，正在转码为 720p…");
            tvMsg.setVisibility(View.VISIBLE);
            retryPos = 0; startPos = 0;
            ui.postDelayed(new Runnable() { public void run() {
                if (!isFinishing()) open(tcUrlWithStart(RES_720, 0), 0);
            } }, 400);
            return;
        }
        if (resMode == RES_720) {
            resMode = RES_ORIG; tcDirect = false; tcBase = 0;
            if (tvResInfo != null) tvResInfo.setText("—");
            tvMsg.setText("转码失败，正在退回原画…");
            tvMsg.setVisibility(View.VISIBLE);
            retryPos = 0; startPos = 0;
            ui.postDelayed(new Runnable() { public void run() {
                if (!isFinishing()) open(url, 0);
            } }, 400);
            return;
        }
        // The fallback URL is tried once; usedFallback also makes showDecMenu reopen the fallback
        // rather than the main URL.
        if (!usedFallback && !fallback.isEmpty()) {
            usedFallback = true;
            // open() has already cleared startPos; the failed stream's position is where it
            // started (or had got to), so the fallback resumes there.
            retryPos = player != null ? player.getCurrentPosition() : startPos;
            tvMsg.setText("直连失败，正在改用服务端转码流…");
            tvMsg.setVisibility(View.VISIBLE);
            ui.postDelayed(new Runnable() { public void run() {
                if (!isFinishing()) open(fallback, 0);
            } }, 400);
        } else if (!tcAutoTried && !tcUrl(RES_1080).equals(url)) {
            // 原画打不开 → 自动请求一次 1080p 转码
            tcAutoTried = true;
            // Reached only when url contains "/mv/", because tcUrl returns url unchanged otherwise
            // and the test above then fails; tcAutoTried keeps this automatic transcode to one per
            // file.
            resMode = RES_1080; tcDirect = false; tcBase = 0;
            if (tvResInfo != null) tvResInfo.setText("—");
            tvMsg.setText("原画播放失败，正在转码为 1080p…");
            tvMsg.setVisibility(View.VISIBLE);
            retryPos = 0; startPos = 0;
            ui.postDelayed(new Runnable() { public void run() { if (!isFinishing()) open(tcUrlWithStart(RES_1080, 0), 0); } }, 400);
        } else {
            // 最后兜底：明确报错，点击改用系统播放器，长按复制诊断信息
            logMv("giveup: resMode=" + resMode + " tcAutoTried=" + tcAutoTried + " m=" + msg);
            // Final stop: the message stays visible with the error text, a guess at the kind of
            // source and two actions, and the panels are shown.
            String m = msg == null ? "" : msg;
            // Classified by substrings in this order, so a "/mv/" URL is always reported as remote
            // even if it also contains the local proxy port.
            String sourceKind = url.contains("/mv/") ? "远程 /mv/" : (url.contains(":18765/smb") ? "SMB 本机代理" : (url.contains(":18765/local") ? "本机文件" : "视频直链"));
            tvMsg.setText("无法播放该文件\n" + m + "\n片源：" + sourceKind
                    + "\n\n▶ 点这里改用系统播放器打开（保险，标准 MP4 必能播）\n长按复制诊断信息，粘贴发给作者即可定位");
            tvMsg.setVisibility(View.VISIBLE);
            tvMsg.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { openWithSystemPlayer(); }
            });
            // Final copies so the long-click listener can capture them.
            final String diag = m, src = sourceKind;
            tvMsg.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) { copyDiag(diag, src); return true; }
            });
            showControls(true);
        }
    }

    // 把原始地址交给系统播放器
    private void openWithSystemPlayer() {
        try {
            Intent ix = new Intent(Intent.ACTION_VIEW);
            ix.setDataAndType(Uri.parse(url), "video/*");
            ix.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(ix);
            Toast.makeText(this, "已交给系统播放器；SMB/本机代理片源请勿彻底退出本 App", Toast.LENGTH_LONG).show();
        } catch (Throwable t) {
            Toast.makeText(this, "没有可用播放器，请安装 VLC / MX Player", Toast.LENGTH_LONG).show();
        }
    }

    // 复制诊断信息到剪贴板
    private void copyDiag(String msg, String src) {
        // Puts the source kind, url, resMode, tcAutoTried and the error text on the clipboard as
        // plain text; failures are ignored.
        try {
            ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cb.setPrimaryClip(ClipData.newPlainText("zcxMusic MV 诊断",
                    "ver=1.4.140\nsource=" + src + "\nurl=" + url + "\nresMode=" + resMode + "\ntcAutoTried=" + tcAutoTried + "\nerror=" + msg));
            Toast.makeText(this, "诊断信息已复制，粘贴发给作者即可", Toast.LENGTH_LONG).show();
        } catch (Throwable ignore) {}
    }

    // ===== 续播（按 url 存进度）=====
    private String resumeKey() {
        // Keyed by the original url only, so each episode has its own position and switching
        // resolution keeps the same one.
        return "k|" + url;
    }

    /**
     * Stores nothing when the duration is unknown or the position is in the first or last 5 s; for
     * d = 600000 only positions from 5001 to 594999 are written.
     */
    private void saveResume() {
        if (player == null || url == null || url.isEmpty()) return;
        // A transcoded stream opened at start= begins at tcBase of the source, as tick shows it.
        long d = tcBase + player.getDuration(), p = tcBase + player.getCurrentPosition();
        if (d <= 0 || p <= 5000 || p >= d - 5000) return;
        mvPrefs.edit().putLong(resumeKey(), p).apply();
    }

    /**
     * applyKey joins the open generation and url, e.g. "3|" + url, so the stored point is applied
     * at most once per open even though READY fires again after every seek.
     */
    private void loadResume() {
        // 每次 open 只应用一次；已带显式位置或 tc start 时不读续点
        if (player == null || url == null || url.isEmpty()) return;
        String applyKey = openSeq + "|" + url;
        if (resumeAppliedFor.equals(applyKey)) return;
        // Marks this open as handled without seeking when open() already seeked or the stream
        // starts at a server-side offset.
        if (openedWithSeek || tcBase > 0) {
            resumeAppliedFor = applyKey;
            return;
        }
        long d = player.getDuration();
        // Returns without marking, so a later READY with a known duration can still apply the
        // point.
        if (d <= 0) return;
        long last = mvPrefs.getLong(resumeKey(), 0);
        resumeAppliedFor = applyKey;
        // Uses the point only if it is past 5 s and more than 10 s before the end; for d = 600000,
        // a stored 595000 is ignored.
        if (last > 5000 && last < d - 10000) {
            player.seekTo(last);
            tvMsg.setText("已续播到 " + mmss(last));
            tvMsg.setVisibility(View.VISIBLE);
            ui.postDelayed(new Runnable() { public void run() {
                if (!isFinishing()) tvMsg.setVisibility(View.GONE);
            } }, 1600);
        }
    }

    /**
     * Reset to "" by every open(), so each new open may apply a resume point once.
     */
    private String resumeAppliedFor = "";

    private static String mmss(long ms) {
        // Hours appear only when non-zero and then pad the minutes: 3725000 ms gives "1:02:05",
        // 65000 ms gives "1:05".
        long s = Math.max(0, ms / 1000), h = s / 3600, m = (s % 3600) / 60, sec = s % 60;
        return (h > 0 ? h + ":" : "") + (m < 10 && h > 0 ? "0" : "") + m + ":" + (sec < 10 ? "0" : "") + sec;
    }

    // ===== 画幅比例（applyRatio 统一计算 surface 尺寸）=====
    private static final int RS_FIT = 0, RS_FILL = 1, RS_CROP = 2, RS_169 = 3, RS_43 = 4, RS_11 = 5;
    private static final String[] RATIO_NAMES = {"适应（保持原比例）", "拉伸填满", "铺满裁边", "16:9", "4:3", "1:1"};
    private static final String[] DEC_NAMES = {"硬解（MediaCodec）", "软解（FFmpeg 兼容）"};  // 解码模式菜单
    private static final int[] DEC_MODES = {0, 1};                    // decMode: 0=硬解 / 1=软解
    private int videoW = 0, videoH = 0;  // 视频宽/高
    private float videoPar = 1f;         // 像素宽高比（SAR）
    private int ratioMode = RS_FIT;      // 0 适应 / 1 拉伸填满 / 2 铺满裁边 / 3 16:9 / 4 4:3 / 5 1:1

    // 解码模式：默认硬解
    private int decMode = 0;

    /**
     * Returns {0, 0} before the root is measured. Otherwise it fits or covers the root with the
     * target ratio: with a 1920x1080 root and a 1440x1080 square-pixel video, fit gives 1440x1080
     * and crop gives 1920x1440, which the centred layout then trims.
     */
    private void computeVideoRect(int[] out) {
        int pw = root.getWidth(), ph = root.getHeight();
        if (pw <= 0 || ph <= 0) {
            out[0] = 0;
            out[1] = 0;
            return;
        }
        // Before the first size callback a 16:9 picture is assumed, so the surface already has a
        // sensible shape.
        float vr = videoW > 0 && videoH > 0 ? videoPar * videoW / videoH : 16f / 9f; // 自然宽高比（含 SAR）
        float ar = vr;
        if (ratioMode == RS_169) ar = 16f / 9f;
        else if (ratioMode == RS_43) ar = 4f / 3f;
        else if (ratioMode == RS_11) ar = 1f;
        if (ar <= 0) ar = 1f;            // 异常兜底
        int w, h;
        if (ratioMode == RS_FILL) {      // 拉伸填满：surface 铺满父布局
            w = pw;
            h = ph;
        } else if (ratioMode == RS_CROP) {    // 铺满裁边：按目标比例放大到盖满，超出部分裁掉
            // Cover mode: when the root is wider than the target, the width is filled and the
            // height overflows; otherwise the reverse.
            if (pw / (float) ph > ar) {
                w = pw;
                h = Math.max(1, (int) (w / ar));
            } else {
                h = ph;
                w = Math.max(1, (int) (h * ar));
            }
        } else {                        // 适应 / 16:9 / 4:3 / 1:1：完整显示，不足留黑边
            // Fit mode: when the root is wider than the target, the height is filled and the sides
            // get black bars; otherwise the top and bottom do.
            if (pw / (float) ph > ar) {
                h = ph;
                w = Math.max(1, (int) (h * ar));
            } else {
                w = pw;
                h = Math.max(1, (int) (w / ar));
            }
        }
        out[0] = w;
        out[1] = h;
    }

    /**
     * Resizes the surface to the computed rectangle, centred in the root, and always repositions
     * the subtitle, even when the size did not change.
     */
    private void applyRatio() {
        if (surface == null || root == null) return;
        int[] r = new int[2];
        computeVideoRect(r);
        int w = r[0], h = r[1];
        // Nothing happens before the first layout; the root's layout listener calls this again
        // once a size exists.
        if (w <= 0 || h <= 0) return;
        if (surface.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams olp = (FrameLayout.LayoutParams) surface.getLayoutParams();
            if (olp.width == w && olp.height == h) { positionSubtitle(); return; } // 尺寸未变免重排
        }
        surface.setLayoutParams(new FrameLayout.LayoutParams(w, h, Gravity.CENTER));
        positionSubtitle();   // 画幅变了 → 字幕气泡重新定位
    }

    // 字幕气泡放在视频下方黑边内；黑边不足时贴近视频底边，无黑边则垫底 18dp
    private void positionSubtitle() {
        if (tvSubtitle == null || root == null || surface == null) return;
        int rh = root.getHeight();
        if (rh <= 0) return;
        int[] r = new int[2];
        computeVideoRect(r);
        int vh = r[1];
        if (vh <= 0) return;
        int black = (rh - vh) / 2;                      // 单侧黑边
        // Uses the bubble's real height when it is shown and laid out, otherwise a 38dp estimate.
        int bh = (tvSubtitle.getVisibility() == View.VISIBLE && tvSubtitle.getHeight() > 0) ? tvSubtitle.getHeight() : (int) (38 * dp);
        int gap = (int) (8 * dp);
        int margin;
        if (black >= bh + gap + (int) (6 * dp)) margin = black - bh - gap;   // 黑边充足
        else if (black > (int) (10 * dp)) margin = Math.max((int) (6 * dp), black - (int) (6 * dp));   // 黑边小
        else margin = (int) (18 * dp);                  // 无黑边
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tvSubtitle.getLayoutParams();
        // Layout params are set again only when the margin changed, so the bubble's own layout
        // listener does not start a loop.
        if (lp != null && lp.bottomMargin != margin) {
            lp.bottomMargin = margin;
            tvSubtitle.setLayoutParams(lp);
        }
    }

    private void showRatioMenu() {
        // The item index is stored directly as ratioMode, so RATIO_NAMES must stay in the 0 to 5
        // order that computeVideoRect expects.
        new AlertDialog.Builder(this).setTitle("画面比例").setItems(RATIO_NAMES, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                ratioMode = which;
                btnRatio.setText("比例 · " + shortRatio(which));
                applyRatio();
                Toast.makeText(MvPlayerActivity.this, RATIO_NAMES[which], Toast.LENGTH_SHORT).show();
                keepAwake();
            }
        }).show();
    }

    private static String shortRatio(int m) {
        // Short label for the hidden ratio view; any value above 4 shows 1:1.
        return m == RS_FIT ? "适应" : m == RS_FILL ? "拉伸" : m == RS_CROP ? "裁边" : m == RS_169 ? "16:9" : m == RS_43 ? "4:3" : "1:1";
    }

    // ===== 解码（单选；切换后重建播放器并从当前位置续播；选当前项只提示）=====
    private void showDecMenu() {
        new AlertDialog.Builder(this).setTitle("解码")
                .setSingleChoiceItems(DEC_NAMES, decMode, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) {
                d.dismiss();
                keepAwake();
                // Choosing the current mode only shows a message and keeps the player.
                if (w == decMode) {
                    flashMsg("当前：" + DEC_NAMES[decMode]);
                    return;
                }
                decMode = w;
                tcAutoTried = false;           // 换解码后允许重新走故障兜底
                flashMsg("已切换：" + DEC_NAMES[w]);
                Toast.makeText(MvPlayerActivity.this, "解码已切换为「" + DEC_NAMES[w] + "」", Toast.LENGTH_SHORT).show();
                // Uses the position of the running stream; playback continues from the fallback
                // URL if that was in use, else from the URL for the current resolution.
                long pos = player != null ? player.getCurrentPosition() : 0;
                String u = (usedFallback && !fallback.isEmpty()) ? fallback : currentPlayUrl();
                startPos = 0;
                recreatePlayer(u, pos);
            }
        }).show();
    }

    // ===== 转码分辨率：原画(直连) / 1080p / 720p（服务端转码，仅 /mv/ 地址支持）=====
    private static final int RES_ORIG = 0, RES_1080 = 1080, RES_720 = 720;
    private int resMode = RES_ORIG;       // 当前实际播放的分辨率（含故障自动切换）
    private int userResMode = RES_ORIG;   // 用户在分辨率菜单选的档位（跨集继承）
    private boolean tcDirect = false;     // 当前以直连转码流(:8556)播放
    private boolean tcBaseUnused = false;
    private long tcBase = 0;              // 转码流起点（毫秒），位置 = tcBase + 流内偏移
    private long totalDuration = 0;       // 原画时长，转码流显示/拖动用
    /**
     * Both are negative so they never collide with an index into subs.
     */
    private static final int SUB_OFF = -1, SUB_AUTO = -2;
    private float volume = 1f;   // 音量显示比例；真正音量写入系统 STREAM_MUSIC

    /**
     * Offers the two transcode sizes only for "/mv/" URLs. The radio check follows resMode, so
     * after an automatic fallback the check shows the size actually playing, not the one last
     * chosen.
     */
    private void showResMenu() {
        boolean tcOk = url.contains("/mv/");
        List<String> names = new ArrayList<>();
        names.add("原画（直连）");
        if (tcOk) {
            names.add("1080p（服务端转码）");
            names.add("720p（服务端转码）");
        } else {
            names.add("（当前来源不支持服务端转码）");
        }
        final int[] vals = tcOk ? new int[]{RES_ORIG, RES_1080, RES_720} : new int[]{RES_ORIG};
        int checked = 0;
        for (int i = 0; i < vals.length; i++) if (vals[i] == resMode) checked = i;
        new AlertDialog.Builder(this).setTitle("转码（分辨率）")
                .setSingleChoiceItems(names.toArray(new String[0]), checked, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) {
                d.dismiss();
                // The "not supported" entry sits at index 1, past the one-element vals array, and
                // only refreshes the timer.
                if (w >= vals.length) { keepAwake(); return; }
                int v = vals[w];
                // Skips reopening only when the choice matches both the playing and the chosen
                // size; after an automatic fallback, picking the stored size again reopens it.
                if (v == resMode && v == userResMode) { keepAwake(); return; }
                userResMode = v;
                // Stored so onCreate and applyUserResMode reuse the choice for later videos and
                // episodes.
                if (mvPrefs != null) mvPrefs.edit().putInt("res_mode", v).apply();
                resMode = v;
                tcBase = 0;
                tcDirect = false;
                tcAutoTried = false;
                retryPos = 0;
                startPos = 0;
                if (tvResInfo != null) tvResInfo.setText(v == RES_ORIG ? "—" : "转码中…");
                flashMsg(v == RES_ORIG ? "已切换：原画直连" : "正在转码为 " + shortRes(v) + "…");
                open(currentPlayUrl());
                keepAwake();
            }
        }).show();
    }

    private static String shortRes(int r) {
        return r == RES_1080 ? "1080p" : r == RES_720 ? "720p" : "原画";
    }

    /**
     * Appended as the key parameter by tcUrl and tcDirectUrl.
     */
    private static final String TC_ACCESS_KEY = "YOUR_TC_ACCESS_KEY";  // /mv/tc/ 与直连转码的访问 key

    // 反代转码地址：/mv/ → /mv/tc/，补 key 与 h
    private String tcUrl(int h) {
        if (!url.contains("/mv/")) return url;
        String u = url.replace("/mv/", "/mv/tc/");
        if (!u.contains("key=")) u = u + (u.contains("?") ? "&" : "?") + "key=" + TC_ACCESS_KEY;
        return u + (u.contains("?") ? "&" : "?") + "h=" + h;
    }

    // 直连转码地址：http://<host>:8556/<path>?h=..&key=..
    private String tcDirectUrl(int h) {
        int mi = url.indexOf("/mv/");
        if (mi < 0) return "";
        String head = url.substring(0, mi);
        int si = head.indexOf("://");
        if (si < 0) return "";
        String host = head.substring(si + 3);
        int ci = host.indexOf(':');
        if (ci >= 0) host = host.substring(0, ci);
        if (host.isEmpty()) return "";
        String rest = url.substring(mi + 4);
        return "http://" + host + ":8556/" + rest + (rest.contains("?") ? "&" : "?") + "h=" + h + "&key=" + TC_ACCESS_KEY;
    }

    /**
     * Same host extraction as tcDirectUrl, used as the target of the port probe; it returns ""
     * when url has no "/mv/".
     */
    private String tcHost() {
        int mi = url.indexOf("/mv/");
        if (mi < 0) return "";
        String head = url.substring(0, mi);
        int si = head.indexOf("://");
        if (si < 0) return "";
        String host = head.substring(si + 3);
        int ci = host.indexOf(':');
        return ci >= 0 ? host.substring(0, ci) : host;
    }

    // 当前播放地址加 start=秒
    private String tcUrlWithStart(int h, long startMs) {
        String u = currentPlayUrl();
        // Milliseconds become fractional seconds: 95500 gives "start=95.5", and open() parses that
        // back into tcBase.
        return u + (u.contains("?") ? "&" : "?") + "start=" + (startMs / 1000.0);
    }

    private String currentPlayUrl() {
        // Original mode plays url as given; otherwise tcDirect picks between the direct-port URL
        // and the proxied "/mv/tc/" URL.
        if (resMode == RES_ORIG) return url;
        return tcDirect ? tcDirectUrl(resMode) : tcUrl(resMode);
    }

    // 应用用户选的档位；当前地址不支持转码时退回原画
    private void applyUserResMode() {
        resMode = userResMode;
        // Compares with tcUrl to detect URLs that cannot be transcoded and falls back to the
        // original there.
        if (userResMode != RES_ORIG && tcUrl(userResMode).equals(url)) resMode = RES_ORIG;
        tcDirect = false;
        tcAutoTried = false;
    }

    private static String shortDec(int m) {
        // Any value other than 0 is labelled as software decoding.
        return m == 0 ? "硬解" : "软解";
    }

    // ===== 字幕：同目录候选 + 探测 + 外挂解析；内嵌轨走 ExoPlayer =====
    private static class SubItem { String name, url; SubItem(String n, String u) { name = n; url = u; } }
    /**
     * Copy-on-write because probeSubs copies it from a worker thread while the main thread may
     * clear and refill it.
     */
    private final List<SubItem> subCandidates = new CopyOnWriteArrayList<>();
    /**
     * Confirmed subtitles only, changed only on the main thread through the probe's posts.
     */
    private final List<SubItem> subs = new ArrayList<>();
    /**
     * Times are milliseconds from the start of the video.
     */
    private static class CueLine { long start, end; String text; CueLine(long s, long e, String t) { start = s; end = e; text = t; } }
    /**
     * Read by cueAt on the main thread and filled after a download; every access is synchronized
     * on the list itself.
     */
    private final List<CueLine> extCues = new ArrayList<>();
    private int subSel = SUB_AUTO;       // 字幕选择：索引=外挂 / SUB_OFF / SUB_AUTO
    private String extCueName = "";      // 当前外挂字幕名（空=未选外挂）
    private String embeddedCue = "";     // 当前内嵌字幕文本
    private boolean textOff = false;     // 用户显式关闭字幕
    private volatile int subGen = 0;     // 换源/换集自增，丢弃过期的异步字幕结果
    private volatile int probeGen = 0;   // 换集自增，只停掉上一集的候选探测（选字幕不停）
    /**
     * Matches lines such as "00:01:02,500 --> 00:01:04.250", taking a comma or dot before one to
     * three fraction digits; the hours may be left out, as VTT's "01:02.500" does.
     */
    private static final Pattern TIME_LINE = Pattern.compile("(?:(\\d{1,2}):)?(\\d{2}):(\\d{2})[,.](\\d{1,3})\\s*-->\\s*(?:(\\d{1,2}):)?(\\d{2}):(\\d{2})[,.](\\d{1,3})");
    /**
     * Matches ASS times such as "0:01:02.50", whose fraction is in hundredths of a second.
     */
    private static final Pattern ASS_TIME = Pattern.compile("(\\d+):(\\d{2}):(\\d{2})[.,](\\d{1,3})");

    // 分集：名称 + 地址 + 该集字幕候选 JSON
    private static class EpItem { String name, url, subs; EpItem(String n, String u, String s) { name = n; url = u; subs = s; } }
    /**
     * Filled once in onCreate from the eps extra and never changed afterwards.
     */
    private final List<EpItem> eps = new ArrayList<>();
    private int epIndex = -1;

    /**
     * The four lists run in parallel: for the item at position which, kinds gives its type, idxs
     * its track or subs index and groups its embedded track group. Embedded tracks are read from
     * the player when the menu opens, and external ones come from subs, which may still be
     * growing.
     */
    private void showSubMenu() {
        final List<String> names = new ArrayList<>();
        final List<Integer> kinds = new ArrayList<>();   // -1 关闭 / -2 自动 / 1 内嵌 / 2 外挂
        final List<Integer> idxs = new ArrayList<>();
        final List<TrackGroup> groups = new ArrayList<>();
        names.add("关闭字幕"); kinds.add(-1); idxs.add(-1); groups.add(null);
        names.add("自动（内嵌字幕优先）"); kinds.add(-2); idxs.add(-1); groups.add(null);
        if (player != null) {
            try {
                // Lists every text track of every text group; a failure while reading leaves only
                // the entries gathered so far.
                for (Tracks.Group g : player.getCurrentTracks().getGroups()) {
                    if (g.getType() != C.TRACK_TYPE_TEXT) continue;
                    for (int i = 0; i < g.length; i++) {
                        Format f = g.getTrackFormat(i);
                        names.add("内嵌 · " + (f.label != null && !f.label.isEmpty() ? f.label : (f.language == null ? "字幕" : f.language)));
                        kinds.add(1); idxs.add(i); groups.add(g.getMediaTrackGroup());
                    }
                }
            } catch (Throwable ignore) {}
        }
        for (int i = 0; i < subs.size(); i++) {
            names.add("外挂 · " + subs.get(i).name);
            kinds.add(2); idxs.add(i); groups.add(null);
        }
        new AlertDialog.Builder(this)
                .setTitle("字幕选择" + (subs.isEmpty() ? "（正在探测同目录字幕…）" : ""))
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                int k = kinds.get(which);
                // Off: the embedded text type is disabled and any external cues are dropped.
                if (k == -1) {
                    subSel = SUB_OFF;
                    textOff = true;
                    clearExternalCue();
                    applyTextDisabled(true);
                    btnSub.setText("字幕 · 关闭");
                } else if (k == -2) {
                    // Auto: clears manual overrides and scores the current tracks again straight
                    // away instead of waiting for onTracksChanged.
                    subSel = SUB_AUTO;
                    textOff = false;
                    clearExternalCue();
                    applyTextDisabled(false);
                    clearTextOverrides();
                    if (player != null) autoSelectTextTrack(player.getCurrentTracks());
                    btnSub.setText("字幕 · 自动");
                } else if (k == 1) {
                    subSel = SUB_AUTO;
                    textOff = false;
                    clearExternalCue();
                    applyTextDisabled(false);
                    // Embedded choice: a fixed override for exactly that group and track index.
                    selectTrack(groups.get(which), idxs.get(which));
                    btnSub.setText("字幕 · 内嵌");
                } else {
                    // External choice: the embedded text type is turned off so only the downloaded
                    // cues show through cueAt.
                    subSel = idxs.get(which);
                    textOff = false;
                    applyTextDisabled(true);
                    loadExternalSubtitle(subs.get(subSel));
                    btnSub.setText("字幕 · " + shortName(subs.get(subSel).name));
                }
                keepAwake();
                Toast.makeText(MvPlayerActivity.this, names.get(which), Toast.LENGTH_SHORT).show();
            }
        }).show();
    }

    private void clearExternalCue() {
        // Increasing subGen makes any download started under the previous value drop its result.
        subGen++;
        extCueName = "";
        synchronized (extCues) { extCues.clear(); }
        tvSubtitle.setText("");
        tvSubtitle.setVisibility(View.GONE);
    }

    /**
     * Clears the old cues, records the name so cueAt switches to external mode at once, then
     * downloads and parses on a worker thread. The result is applied only if subGen is still the
     * captured value.
     */
    private void loadExternalSubtitle(final SubItem si) {
        clearExternalCue();
        extCueName = si.name;
        final int gen = subGen;
        tvMsg.setText("正在载入字幕 " + si.name + "…");
        tvMsg.setVisibility(View.VISIBLE);
        new Thread(new Runnable() { public void run() {
            final List<CueLine> parsed = parseSubtitle(fetchText(si.url), si.name);
            ui.post(new Runnable() { public void run() {
                if (isFinishing() || gen != subGen) return;
                tvMsg.setVisibility(View.GONE);
                synchronized (extCues) {
                    extCues.clear();
                    extCues.addAll(parsed);
                }
                // An empty parse shows a notice in the subtitle bubble; tick hides it on its next
                // run, because cueAt returns "" for an empty cue list.
                if (parsed.isEmpty()) {
                    tvSubtitle.setText("字幕内容为空或格式不支持");
                    tvSubtitle.setVisibility(View.VISIBLE);
                }
                keepAwake();
            } });
        } }, "mv-sub-load").start();
    }

    /**
     * Rebuilds the selection parameters with only the text-type flag changed, keeping the other
     * selections.
     */
    private void applyTextDisabled(boolean off) {
        if (player == null) return;
        try {
            TrackSelectionParameters.Builder b = player.getTrackSelectionParameters().buildUpon();
            b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, off);
            player.setTrackSelectionParameters(b.build());
        } catch (Throwable ignore) {}
    }

    /**
     * Drops manual text overrides and re-enables the text type, so automatic or default selection
     * applies again.
     */
    private void clearTextOverrides() {
        if (player == null) return;
        try {
            TrackSelectionParameters.Builder b = player.getTrackSelectionParameters().buildUpon();
            b.clearOverridesOfType(C.TRACK_TYPE_TEXT);
            b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
            player.setTrackSelectionParameters(b.build());
        } catch (Throwable ignore) {}
    }

    /**
     * Replaces any earlier text override with one track; a null group, such as an entry without
     * one, does nothing.
     */
    private void selectTrack(TrackGroup g, int idx) {
        if (player == null || g == null) return;
        try {
            TrackSelectionParameters.Builder b = player.getTrackSelectionParameters().buildUpon();
            b.clearOverridesOfType(C.TRACK_TYPE_TEXT);
            b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
            b.setOverrideForType(new TrackSelectionOverride(g, idx));
            player.setTrackSelectionParameters(b.build());
        } catch (Throwable ignore) {}
    }

    // 自动选轨：中文轨(3) > 默认轨(2) > 其它(1)，同分取第一条
    private void autoSelectTextTrack(Tracks tracks) {
        // Returns when the user turned subtitles off or an external file is active, so embedded
        // tracks never replace those choices.
        if (player == null || tracks == null || textOff || !extCueName.isEmpty()) return;
        try {
            TrackGroup best = null;
            int bestIdx = -1, bestScore = -1;
            for (Tracks.Group g : tracks.getGroups()) {
                if (g.getType() != C.TRACK_TYPE_TEXT) continue;
                for (int i = 0; i < g.length; i++) {
                    Format f = g.getTrackFormat(i);
                    // String.valueOf turns a null language or label into "null", so the
                    // comparisons below never throw.
                    String lang = String.valueOf(f.language).toLowerCase();
                    String label = String.valueOf(f.label).toLowerCase();
                    int score;
                    // For example a track with language "zh-Hans" or a label containing "中" scores
                    // 3, a default-flagged English track 2, any other track 1.
                    if (lang.startsWith("zh") || lang.equals("chi") || lang.equals("zho") || label.indexOf("中") >= 0 || label.indexOf("简") >= 0) score = 3;
                    else score = (f.selectionFlags & C.SELECTION_FLAG_DEFAULT) != 0 ? 2 : 1;
                    if (score > bestScore) {
                        best = g.getMediaTrackGroup();
                        bestIdx = i;
                        bestScore = score;
                    }
                }
            }
            if (best != null) selectTrack(best, bestIdx);
        } catch (Throwable ignore) {}
    }

    // 字幕候选：优先用 Intent 给的列表，否则按视频地址拼同目录候选
    private void parseSubCandidates(String json, String videoUrl) {
        subCandidates.clear();
        if (!json.isEmpty()) {
            try {
                JSONArray a = new JSONArray(json);
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.optJSONObject(i);
                    if (o == null) continue;
                    String n = o.optString("name", ""), u = o.optString("url", "");
                    // Entries need a name and a URL starting with "http"; others are skipped.
                    if (!n.isEmpty() && u.startsWith("http")) subCandidates.add(new SubItem(n, u));
                }
            } catch (Throwable ignore) {}
        }
        // An empty or invalid list, and any list without a valid entry, falls back to guessed
        // candidates.
        if (subCandidates.isEmpty()) buildCandidates(videoUrl);
    }

    private void buildCandidates(String videoUrl) {
        try {
            String path = videoUrl, query = "";
            int qi = videoUrl.indexOf('?');
            if (qi >= 0) {
                query = videoUrl.substring(qi);
                path = videoUrl.substring(0, qi);
            }
            // 本机代理（/local?path=、/smb?smb=）：文件路径在参数里，候选也换参数里的文件名
            if (path.startsWith("http://127.0.0.1:18765/")) { path = videoUrl.replace("%2F", "/"); query = ""; }
            int slash = path.lastIndexOf('/');
            if (slash < 0) return;
            String dir = path.substring(0, slash + 1);
            String file = path.substring(slash + 1);
            int dot = file.lastIndexOf('.');
            // dot > 0 keeps a name that only starts with a dot as the whole stem.
            String stem = Uri.decode(dot > 0 ? file.substring(0, dot) : file);
            if (stem.isEmpty()) return;
            String[] bases = {stem, stem + ".zh", stem + ".chs", stem + ".zh-Hans", stem + ".sc",
                    "zh", "chs", "sc", "chinese", "中文", "简体", "字幕"};
            String[] exts = {".srt", ".ass", ".ssa", ".vtt"};
            for (String b : bases) {
                for (String e : exts) {
                    subCandidates.add(new SubItem(b + e, dir + Uri.encode(b + e) + query));
                }
            }
        } catch (Throwable ignore) {}
    }

    // 后台逐个探测候选（GET 首字节），命中的加入可选外挂字幕
    private void probeSubs() {
        // Works on a copy so clearing the candidates during a switch does not disturb the loop.
        final List<SubItem> snapshot = new ArrayList<>(subCandidates);
        if (snapshot.isEmpty()) return;
        final int gen = probeGen;
        new Thread(new Runnable() { public void run() {
            for (final SubItem hit : snapshot) {
                // Stops at once when a newer probeGen (another episode) appears.
                if (isFinishing() || gen != probeGen) break;
                if (!headOk(hit.url)) continue;
                ui.post(new Runnable() { public void run() {
                    if (isFinishing() || gen != probeGen) return;
                    // Skips a URL that is already listed, e.g. when an earlier pass found the same
                    // file.
                    for (SubItem s : subs) if (s.url.equals(hit.url)) return;
                    subs.add(hit);
                    // Updates the label only while it still reads "auto", so a label the user has
                    // chosen is not replaced.
                    if (btnSub.getText().toString().indexOf("自动") >= 0) {
                        btnSub.setText("字幕 · 找到 " + subs.size() + " 个");
                    }
                } });
            }
        } }, "mv-sub-probe").start();
    }

    /**
     * Any 2xx or 3xx status counts as found; timeouts, errors and other statuses return false.
     */
    private boolean headOk(String u) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(u).openConnection();
            for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
            c.setRequestProperty("Range", "bytes=0-0");   // GET 首字节：本机代理不接受 HEAD
            c.setConnectTimeout(2500);
            c.setReadTimeout(2500);
            c.setInstanceFollowRedirects(true);
            int code = c.getResponseCode();
            return code >= 200 && code < 400;
        } catch (Throwable t) {
            return false;
        } finally {
            if (c != null) try { c.disconnect(); } catch (Throwable ignore) {}
        }
    }

    // 下载字幕文本（上限约 2MB）；UTF-8 出现替换符时改按 GBK 解码
    private String fetchText(String u) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(u).openConnection();
            for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
            c.setConnectTimeout(4000);
            c.setReadTimeout(10000);
            c.setInstanceFollowRedirects(true);
            // Anything but a 2xx status gives "", which parseSubtitle turns into an empty cue
            // list.
            if (c.getResponseCode() < 200 || c.getResponseCode() >= 300) return "";
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int total = 0, n;
            // Reading stops once 2000000 bytes are stored; the chunk read when the limit is
            // crossed is dropped, so at most just under 2000000 plus one 8192-byte buffer is kept.
            while ((n = in.read(buf)) > 0 && total < 2000000) {
                bo.write(buf, 0, n);
                total += n;
            }
            try { in.close(); } catch (Throwable ignore) {}
            byte[] data = bo.toByteArray();
            String s = new String(data, "UTF-8");
            // Any replacement character from the UTF-8 decode makes it decode the same bytes as
            // GBK instead.
            if (s.indexOf('\uFFFD') >= 0) s = new String(data, "GBK");
            return s;
        } catch (Throwable t) {
            return "";
        } finally {
            if (c != null) try { c.disconnect(); } catch (Throwable ignore) {}
        }
    }

    // 解析 SRT/VTT（时间行 + 文本）与 ASS/SSA（Dialogue 行），按起始时间排序
    private static List<CueLine> parseSubtitle(String text, String name) {
        // Returns an empty list for null or empty text; the name's extension picks the parser.
        List<CueLine> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        // Line endings are normalised first so splitting on "\n" covers CRLF and CR files.
        String t = text.replace("\r\n", "\n").replace('\r', '\n');
        // A leading byte-order mark is removed.
        if (t.length() > 0 && t.charAt(0) == '\uFEFF') t = t.substring(1);
        String lower = name.toLowerCase();
        String[] lines = t.split("\n");
        // Every name not ending in .ass or .ssa, .srt and .vtt included, goes through the
        // time-line parser.
        if (!lower.endsWith(".ass") && !lower.endsWith(".ssa")) {
            for (int i = 0; i < lines.length; i++) {
                Matcher m = TIME_LINE.matcher(lines[i]);
                if (!m.find()) continue;
                long st = hmsMs(m.group(1), m.group(2), m.group(3), m.group(4));
                long en = hmsMs(m.group(5), m.group(6), m.group(7), m.group(8));
                StringBuilder sb = new StringBuilder();
                int j;
                // Collects at most seven text lines after a time line and stops at a blank line or
                // the next time line; WEBVTT and NOTE lines are skipped.
                for (j = i + 1; j < lines.length && j < i + 8; j++) {
                    String ln = lines[j].trim();
                    if (ln.isEmpty() || TIME_LINE.matcher(ln).find()) break;
                    if (ln.startsWith("WEBVTT") || ln.startsWith("NOTE")) continue;
                    if (sb.length() > 0) sb.append('\n');
                    // HTML-like tags such as <i> are removed from the text.
                    sb.append(ln.replaceAll("<[^>]*>", ""));
                }
                // Cues with no text or an end not after the start are dropped.
                if (en > st && sb.length() > 0) out.add(new CueLine(st, en, sb.toString()));
                i = j;
            }
        } else {
            for (String ln : lines) {
                if (!ln.startsWith("Dialogue:")) continue;
                // Limit 10 keeps commas inside the text; fields 1, 2 and 9 are Start, End and Text
                // in the usual ASS Dialogue order.
                String[] parts = ln.split(",", 10);
                if (parts.length < 10) continue;
                long st = assMs(parts[1]);
                long en = assMs(parts[2]);
                if (en <= st) continue;
                // Removes {...} override blocks and turns \N and \n into real line breaks.
                String body = parts[9].replaceAll("\\{[^}]*\\}", "").replace("\\N", "\n").replace("\\n", "\n").trim();
                if (body.length() > 0) out.add(new CueLine(st, en, body));
            }
        }
        // Sorted by start time, because cueAt stops scanning at the first cue that starts after
        // the position.
        Collections.sort(out, new Comparator<CueLine>() {
            public int compare(CueLine a, CueLine b) {
                return a.start < b.start ? -1 : (a.start > b.start ? 1 : 0);
            }
        });
        return out;
    }

    /**
     * Pads short fractions to milliseconds: "5" becomes 500 and "50" becomes 500, so ASS
     * "0:01:02.50" gives 62500. Missing hours count as 0; a value that cannot be parsed gives 0.
     */
    private static long hmsMs(String h, String m, String s, String frac) {
        try {
            if (frac.length() == 1) frac = frac + "00";
            else if (frac.length() == 2) frac = frac + "0";
            return (h == null ? 0 : Long.parseLong(h)) * 3600000L + Long.parseLong(m) * 60000L + Long.parseLong(s) * 1000L + Long.parseLong(frac);
        } catch (Throwable t) {
            return 0;
        }
    }

    private static long assMs(String s) {
        // A missing or unmatched field gives 0, so its Dialogue line fails the end-after-start
        // check.
        Matcher m = ASS_TIME.matcher(s == null ? "" : s.trim());
        if (!m.find()) return 0;
        return hmsMs(m.group(1), m.group(2), m.group(3), m.group(4));
    }

    // 当前位置要显示的字幕：外挂优先，否则内嵌
    private String cueAt(long pos) {
        // Any external name, even one still loading, makes external cues win and hides embedded
        // text.
        if (!extCueName.isEmpty()) {
            synchronized (extCues) {
                for (int i = 0; i < extCues.size(); i++) {
                    CueLine c = extCues.get(i);
                    // Returns the first cue covering pos, so with overlapping cues the earlier
                    // start wins; the end time is exclusive.
                    if (pos >= c.start && pos < c.end) return c.text;
                    if (c.start > pos) break;
                }
                return "";
            }
        }
        return textOff ? "" : embeddedCue;
    }

    private static String shortName(String s) {
        // Keeps the first nine characters plus an ellipsis for anything longer than ten, e.g.
        // "chinese.srt" becomes "chinese.s…".
        return s.length() > 10 ? s.substring(0, 9) + "…" : s;
    }

    // ===== 分集 =====
    private List<EpItem> parseEps(String json) {
        // Reads n, u and s from each object; entries whose u does not start with "http" are
        // dropped, and a missing name becomes "第 N 集" from the array position.
        List<EpItem> out = new ArrayList<>();
        if (json.isEmpty()) return out;
        try {
            JSONArray a = new JSONArray(json);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o == null) continue;
                String u = o.optString("u", "");
                if (u.startsWith("http")) out.add(new EpItem(o.optString("n", "第 " + (i + 1) + " 集"), u, o.optString("s", "[]")));
            }
        } catch (Throwable ignore) {}
        return out;
    }

    /**
     * Refused while a switch is still in progress. The order matters: saveResume runs before url
     * changes, so the old episode's position goes under its own key. It then resets the position,
     * fallback, transcode and subtitle state, reapplies the user's resolution, starts a new
     * subtitle probe and opens the new URL, with epGuard releasing the lock after 3 s.
     */
    private void playEp(int idx) {
        keepAwake();
        if (switchingEp) return;
        if (eps.isEmpty()) {
            Toast.makeText(this, "当前不是剧集，没有上一集 / 下一集", Toast.LENGTH_SHORT).show();
            return;
        }
        if (idx < 0) {
            Toast.makeText(this, "已经是第一集了", Toast.LENGTH_SHORT).show();
            return;
        }
        if (idx >= eps.size()) {
            Toast.makeText(this, "已经是最后一集了", Toast.LENGTH_SHORT).show();
            return;
        }
        switchingEp = true;
        saveResume();
        EpItem ep = eps.get(idx);
        epIndex = idx;
        url = ep.url;
        fallback = "";
        usedFallback = false;
        retryPos = 0;
        startPos = 0;
        tcBase = 0;
        totalDuration = 0;
        applyUserResMode();
        if (tvResInfo != null) tvResInfo.setText(resMode == RES_ORIG ? "—" : "转码中…");
        tvTitle.setText(ep.name);
        tvEpBadge.setText((idx + 1) + "/" + eps.size());
        tvEpBadge.setVisibility(eps.size() > 1 ? View.VISIBLE : View.GONE);
        // Clearing both subtitle lists, bumping probeGen and bumping subGen through
        // clearExternalCue lets no result for the previous episode arrive afterwards.
        subs.clear();
        subCandidates.clear();
        probeGen++;
        clearExternalCue();
        embeddedCue = "";
        parseSubCandidates(ep.subs, ep.url);
        probeSubs();
        if (seek != null) seek.setProgress(0);
        if (tvTime != null) tvTime.setText("00:00");
        if (tvTotal != null) tvTotal.setText("00:00");
        tvMsg.setVisibility(View.GONE);
        open(currentPlayUrl(), 0);
        syncEpButtons();
        ui.removeCallbacks(epGuard);
        ui.postDelayed(epGuard, 3000);
    }

    private void syncEpButtons() {
        // The badge shows only with more than one episode; it is empty text when no episode is
        // selected.
        boolean has = !eps.isEmpty();
        if (tvEpBadge != null) {
            tvEpBadge.setText(has && epIndex >= 0 ? (epIndex + 1) + "/" + eps.size() : "");
            tvEpBadge.setVisibility(has && eps.size() > 1 ? View.VISIBLE : View.GONE);
        }
        if (btnPrev != null) {
            // btnPrev and btnNext are never shown, but their enabled state still follows the
            // position in the list.
            boolean prevOk = has && epIndex > 0;
            btnPrev.setEnabled(prevOk);
            btnPrev.setAlpha(prevOk ? 1f : 0.4f);
        }
        if (btnNext != null) {
            boolean nextOk = has && epIndex >= 0 && epIndex + 1 < eps.size();
            btnNext.setEnabled(nextOk);
            btnNext.setAlpha(nextOk ? 1f : 0.4f);
        }
    }

    @Override
    public void onBackPressed() {
        // Closes directly; onPause then saves the resume point.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here so it matches onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) { onBackPressed(); return true; }
        // 音量键 → 调系统音量并显示系统面板
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                // FLAG_SHOW_UI shows the system volume panel; the pill is refreshed from the new
                // system value afterwards.
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                syncVolFromSystem();
            }
            keepAwake();
            return true;
        }
        // 空格 / 播放暂停类媒体键 → 切换播放
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_SPACE
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                || keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
            if (player != null) { player.setPlayWhenReady(!player.getPlayWhenReady()); syncPlayButton(); }
            keepAwake(); return true;
        }
        // 上下集：媒体键与左右方向键
        if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { playEp(epIndex >= 0 ? epIndex + 1 : 0); return true; }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { playEp(epIndex - 1); return true; }
        keepAwake();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves before pausing, so the stored point matches what was on screen.
        saveResume();
        // 切后台暂停播放，记下播放意图，回前台时恢复
        if (player != null) {
            // Remembers whether playback was meant to run, so onResume restarts it only then.
            resumePlayOnReturn = player.getPlayWhenReady();
            player.setPlayWhenReady(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also reapplies immersive mode, which the system may have dropped while the activity was
        // hidden.
        if (player != null && resumePlayOnReturn) {
            player.setPlayWhenReady(true);
        }
        hideSystemUi();
    }

    @Override
    protected void onDestroy() {
        // Removes every pending runnable first so no ticker or guard runs against a released
        // player.
        ui.removeCallbacksAndMessages(null);
        try {
            if (player != null) player.release();
        } catch (Throwable ignore) {}
        player = null;
        super.onDestroy();
    }

    /**
     * Null before the first open(), after onDestroy and briefly between release and rebuild in
     * recreatePlayer; every user of it checks for null.
     */
    private ExoPlayer player;

    private final Runnable msgHider = new Runnable() {
        public void run() {
            if (!isFinishing() && tvMsg != null) tvMsg.setVisibility(View.GONE);
        }
    };

    /**
     * Fallback release for the switch lock when neither READY nor an error arrives in time.
     */
    private final Runnable epGuard = new Runnable() { public void run() { switchingEp = false; } };   // 切集锁 3s 后解锁
    /**
     * Ends the drag state either 3 s after a drag starts without a stop, or 900 ms after release.
     */
    private final Runnable seekGuard = new Runnable() { public void run() { seeking = false; seekSettleUntil = 0; } };
    private long seekSettleUntil = 0;   // 拖动收尾锁：now < 此值时 tick 不覆写进度条

    // ===== 音量（系统媒体音量）=====
    private float volStartX = 0, volStartVal = 1; private boolean volDragging = false;
    private long lastVolTick = 0;   // 拖动时写系统音量的节流时间点

    private void syncPlayButton() {
        // Reads playWhenReady rather than isPlaying, so while buffering the button already shows
        // pause.
        if (btnPlay == null || player == null) return;
        String g = player.getPlayWhenReady() ? "❚❚" : "▶";
        Object tag = btnPlay.getTag();
        if (tag instanceof GlyphDrawable) ((GlyphDrawable) tag).setKind(kindOf(g));
    }

    private float sysVolRatio() {
        // Music stream level over its maximum, e.g. 7 of 15 gives about 0.467; with no
        // AudioManager or a zero maximum it reports full volume.
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am == null) return 1f;
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return max <= 0 ? 1f : (float) am.getStreamVolume(AudioManager.STREAM_MUSIC) / max;
    }

    private void syncVolFromSystem() {
        // Only reads the system level and redraws the pill; nothing is written back.
        volume = sysVolRatio();
        if (tvVol != null) tvVol.setText(Math.round(volume * 100) + "%");
        if (volFill != null && volFill.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) volFill.getLayoutParams();
            int w = Math.max(1, (int) (38 * dp * volume));
            if (lp.width != w) { lp.width = w; volFill.setLayoutParams(lp); }
        }
        if (volIcon != null) volIcon.setAlpha(volume <= 0.001f ? 0.42f : 1f);
    }

    private void setVolume(float v) {
        // Clamps to 0 through 1 and rounds to a whole step, e.g. 0.5 with a maximum of 15 gives
        // round(7.5) = 8; the system volume is written only when the step changes, with flag 0 so
        // no system panel appears.
        volume = Math.max(0f, Math.min(1f, v));
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am != null) {
            int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int target = Math.round(volume * max);
            if (target != am.getStreamVolume(AudioManager.STREAM_MUSIC)) {
                try { am.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0); } catch (Throwable ignore) {}
            }
        }
        if (player != null) player.setVolume(1f); // 播放器自身音量保持满，实际音量由系统控制
        if (tvVol != null) tvVol.setText(Math.round(volume * 100) + "%");
        if (volFill != null && volFill.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) volFill.getLayoutParams();
            int fillW = Math.max(1, (int) (38 * dp * volume));
            if (lp.width != fillW) { lp.width = fillW; volFill.setLayoutParams(lp); }
        }
        if (volIcon != null) volIcon.setAlpha(volume <= 0.001f ? 0.42f : 1f);
    }

    // ===== 控制条显隐 =====
    private void scheduleHide(boolean force) {
        // With force false, or auto-hide off, only the pending hide is cancelled.
        ui.removeCallbacks(hider);
        if (force && autoHide) ui.postDelayed(hider, KEEP_MS);
    }

    private void keepAwake() {
        // 用户操作：显示控制条并重新计时
        controlsShown = true;
        if (controls != null) controls.setVisibility(View.VISIBLE);
        if (topBar != null) topBar.setVisibility(View.VISIBLE);
        scheduleHide(true);
    }

    private void showControls(boolean show) {
        // Hiding also cancels the pending hider, so a hidden panel has no timer left.
        controlsShown = show;
        if (controls != null) controls.setVisibility(show ? View.VISIBLE : View.GONE);
        if (topBar != null) topBar.setVisibility(show ? View.VISIBLE : View.GONE);
        // 每次显示都同步一次系统音量
        if (show) syncVolFromSystem();
        ui.removeCallbacks(hider);
        if (show && autoHide) ui.postDelayed(hider, KEEP_MS);   // 自动隐藏：8 秒无操作即收起
    }

    private final Runnable hider = new Runnable() {
        public void run() {
            // Checks autoHide again at run time, because it may have been switched off after this
            // was posted.
            if (autoHide) showControls(false);   // 常驻模式不收
        }
    };

    // ===== 进度同步 =====
    private final Runnable ticker = new Runnable() {
        public void run() {
            tick();
        }
    };

    private void tick() {
        // Removing the pending ticker first keeps one loop only, since open() and the listener
        // also call tick directly.
        ui.removeCallbacks(ticker);
        if (player == null || isFinishing()) return;
        long d = player.getDuration();
        long localPos = tcBase + player.getCurrentPosition();   // 转码流：服务端 start + 流内偏移 = 真实位置
        // Example: tcBase 60000 and stream position 15000 give localPos 75000; with totalDuration
        // 300000 the bar is set to 1000 * 75000 / 300000 = 250.
        if (resMode != RES_ORIG || d <= 0) d = totalDuration;   // 转码流用缓存的原画时长做分母
        if (d > 0) {
            // The bar is left alone during a drag and until the post-release settle time passes,
            // so it does not jump back.
            if (!seeking && System.currentTimeMillis() >= seekSettleUntil) seek.setProgress((int) (1000 * localPos / d));
            if (tvTime != null) tvTime.setText(fmt(localPos));
            if (tvTotal != null) tvTotal.setText(fmt(d));
            if (tvClock != null) tvClock.setText(fmt(localPos) + " / " + fmt(d));
        } else if (tvTime != null) {
            tvTime.setText(fmt(localPos));
            if (tvTotal != null) tvTotal.setText("--:--");
            if (tvClock != null) tvClock.setText(fmt(localPos) + " / --:--");
        }
        // 字幕：按位置取 cue（空=清空隐藏）
        String cue = cueAt(localPos);
        if (tvSubtitle != null) {
            if (cue.isEmpty()) {
                if (tvSubtitle.getVisibility() != View.GONE) { tvSubtitle.setText(""); tvSubtitle.setVisibility(View.GONE); }
            } else if (!cue.equals(tvSubtitle.getText().toString())) {
                tvSubtitle.setText(cue); tvSubtitle.setVisibility(View.VISIBLE);
            }
        }
        // Reschedules itself every 250 ms until the player is gone or the activity is finishing.
        ui.postDelayed(ticker, 250);
    }

    private static String fmt(long ms) {
        // Two-digit minutes below an hour, e.g. 65000 gives "01:05"; from one hour on it gives
        // "1:01:05" for 3665000.
        long s = Math.max(0, ms / 1000), h = s / 3600, m = (s % 3600) / 60, x = s % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, x) : String.format("%02d:%02d", m, x);
    }

    // ===== 系统栏 =====
    private void hideSystemUi() {
        try {
            // Sticky immersive flags hide both system bars while the layout stays full screen.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            // 刘海屏/打孔屏：内容延伸进 cutout
            if (Build.VERSION.SDK_INT >= 28) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                // On API 28 and later the window is drawn into the display cutout on the short
                // edges.
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(lp);
            }
        } catch (Throwable ignore) {}
    }

    private static String str(String s) {
        // Converts null to "" so callers can use isEmpty and startsWith directly.
        return s == null ? "" : s;
    }

    private static Map<String, String> parseHeaders(String j) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        // Empty input or invalid JSON gives an empty map; keys with empty values are dropped.
        if (j.isEmpty()) return m;
        try {
            JSONObject o = new JSONObject(j);
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next(), v = o.optString(k, "");
                if (!v.isEmpty()) m.put(k, v);
            }
        } catch (Throwable ignore) {}
        return m;
    }

    // 自绘图标：24×24 坐标系内画白色图形，按 bounds 居中缩放
    private static final class GlyphDrawable extends Drawable {
        static final int PREV = 0, PLAY = 1, PAUSE = 2, NEXT = 3, STOP = 4, BACK = 5, SPEAKER = 6;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int kind;
        private boolean fill = false;   // 铺满按钮（缩放 0.92）
        GlyphDrawable(int kind) { this.kind = kind; p.setColor(0xFFFFFFFF); p.setStyle(Paint.Style.FILL); }
        /**
         * Redraws only when the kind actually changes.
         */
        void setKind(int k) { if (kind != k) { kind = k; invalidateSelf(); } }
        void setFill(boolean f) { fill = f; invalidateSelf(); }
        public void draw(Canvas c) {
            Rect r = getBounds();
            float s = Math.min(r.width(), r.height());
            if (s <= 0) return;
            boolean bold = kind == PLAY || kind == PAUSE;
            // A filled button uses 0.92 of the shorter side, the speaker and back glyphs 0.86,
            // play and pause 0.44, the others 0.48; for example s = 78 and fill give a 71.76px
            // square and a scale of 2.99.
            float fitScale = fill ? 0.92f : (kind == SPEAKER || kind == BACK ? 0.86f : (bold ? 0.44f : 0.48f));
            float vs = s * fitScale / 24f;
            c.save();
            c.translate(r.exactCenterX() - s * fitScale / 2, r.exactCenterY() - s * fitScale / 2);
            c.scale(vs, vs);
            Path path = new Path();
            if (kind == PREV) {
                path.moveTo(18, 5.4f); path.lineTo(8, 12); path.lineTo(18, 18.6f); path.close();
                c.drawPath(path, p);
                c.drawRect(4.2f, 5.2f, 6.4f, 18.8f, p);
            } else if (kind == PLAY) {
                path.moveTo(7.5f, 4.6f); path.lineTo(19, 12); path.lineTo(7.5f, 19.4f); path.close();
                c.drawPath(path, p);
            } else if (kind == PAUSE) {
                // 暂停：双竖条
                c.drawRect(7.3f, 4.6f, 10.6f, 19.4f, p);
                c.drawRect(13.4f, 4.6f, 16.7f, 19.4f, p);
            } else if (kind == NEXT) {
                path.moveTo(6, 5.4f); path.lineTo(16, 12); path.lineTo(6, 18.6f); path.close();
                c.drawPath(path, p);
                c.drawRect(17.6f, 5.2f, 19.8f, 18.8f, p);
            } else if (kind == STOP) {
                c.drawRoundRect(new RectF(6.5f, 6.5f, 17.5f, 17.5f), 1.5f, 1.5f, p);
            } else if (kind == SPEAKER) {
                c.drawRect(2, 9, 5, 15, p);
                path.moveTo(5, 9); path.lineTo(11, 4); path.lineTo(11, 20); path.lineTo(5, 15); path.close();
                c.drawPath(path, p);
                // Only the sound arc is stroked; the style goes back to FILL because the next draw
                // reuses this paint.
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.7f);
                c.drawArc(new RectF(12.5f, 7, 21, 17), -55, 110, false, p);
                p.setStyle(Paint.Style.FILL);
            } else { // BACK：返回箭头
                path.moveTo(15, 4.5f); path.lineTo(7, 12); path.lineTo(15, 19.5f); path.lineTo(15, 15.5f);
                path.lineTo(10.5f, 12); path.lineTo(15, 8.5f); path.close();
                c.drawPath(path, p);
            }
            c.restore();
        }
        @Override public void setAlpha(int a) { p.setAlpha(a); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter cf) { p.setColorFilter(cf); invalidateSelf(); }
        /**
         * Reported as translucent, since only the glyph pixels are painted.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    // 音频渲染器：默认 MediaCodec 渲染器之后追加带增益的 FFmpeg 音频渲染器（扩展可用时）
    private static final class MvRenderersFactory extends DefaultRenderersFactory {
        private final boolean ffmpegFirst;   // decMode 1（软解）：FFmpeg 排在 MediaCodec 前面
        MvRenderersFactory(Context context, boolean ffmpegFirst) { super(context); this.ffmpegFirst = ffmpegFirst; }

        @Override
        protected void buildAudioRenderers(Context context, int extensionRendererMode, MediaCodecSelector selector,
                boolean enableDecoderFallback, AudioSink sink, Handler handler, AudioRendererEventListener listener,
                ArrayList<Renderer> out) {
            // EXTENSION_RENDERER_MODE_OFF stops the base class adding its own extension renderers.
            // The FFmpeg renderer is appended after the MediaCodec ones, and since ExoPlayer takes
            // the first renderer that supports a format, MediaCodec is used whenever it can decode
            // the audio; in software mode FFmpeg goes first instead.
            super.buildAudioRenderers(context, EXTENSION_RENDERER_MODE_OFF, selector, enableDecoderFallback, sink, handler, listener, out);
            if (FfmpegLibrary.isAvailable()) {
                out.add(ffmpegFirst ? 0 : out.size(), new FfmpegAudioRenderer(handler, listener, new GainProcessor()));
            }
        }
    }

    // 16 位 PCM 增益 ×3，超出范围截断
    private static final class GainProcessor implements AudioProcessor {
        private static final float GAIN = 3f;
        private ByteBuffer outBuf = AudioProcessor.EMPTY_BUFFER;
        private boolean active = false;
        private boolean inputEnded = false;

        @Override
        public AudioProcessor.AudioFormat configure(AudioProcessor.AudioFormat format) {
            // Only 16-bit PCM activates the processor; for any other encoding isActive reports
            // false and the audio skips this stage.
            if (format.encoding == C.ENCODING_PCM_16BIT) {
                active = true;
                return format;
            }
            active = false;
            return null;
        }

        @Override
        public boolean isActive() { return active; }

        @Override
        public void queueInput(ByteBuffer in) {
            if (!active) return;
            // Works in whole 16-bit samples; an odd trailing byte is counted out here and then
            // dropped when the input position jumps to its limit.
            int samples = in.remaining() / 2;
            int bytes = samples * 2;
            // The output buffer is reused when large enough, otherwise replaced with a direct
            // little-endian one.
            if (outBuf.capacity() < bytes) {
                outBuf = ByteBuffer.allocateDirect(bytes).order(ByteOrder.LITTLE_ENDIAN);
            } else {
                ((Buffer) outBuf).clear();
            }
            // Sets the byte order on the caller's buffer, so samples are read as little-endian
            // PCM.
            in.order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < samples; i++) {
                // Example: a sample of 12000 becomes 36000 and is clipped to 32767; -15000 becomes
                // -45000 and is clipped to -32768.
                float v = in.getShort() * GAIN;
                if (v > 32767f) v = 32767f;
                else if (v < -32768f) v = -32768f;
                outBuf.putShort((short) v);
            }
            ((Buffer) in).position(in.limit());
            ((Buffer) outBuf).flip();
        }

        @Override
        public void queueEndOfStream() { inputEnded = true; }

        @Override
        public boolean isEnded() { return inputEnded && outBuf == AudioProcessor.EMPTY_BUFFER; }

        @Override
        public ByteBuffer getOutput() {
            // Hands out the pending buffer once and replaces it with the empty buffer, so a second
            // call returns no data.
            ByteBuffer out = outBuf;
            outBuf = AudioProcessor.EMPTY_BUFFER;
            return out;
        }

        @Override
        public void flush() {
            outBuf = AudioProcessor.EMPTY_BUFFER;
            inputEnded = false;
        }

        @Override
        public void reset() { flush(); }
    }

}
