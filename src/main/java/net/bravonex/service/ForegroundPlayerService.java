/*
 * Runs a video player as a foreground service inside a floating overlay window. A WebView loads a
 * player page from the app's assets; the page reports back through a JavaScript bridge, and the
 * service drives it with javascript: URLs. Playback starts lazily: until the page reports it is
 * ready, playTrack only queues the page load, and the ready callback then plays the pending
 * currentTrack. JavaScript callbacks arrive off the UI thread and are posted to a main-looper
 * Handler before they touch views. The overlay switches between a draggable mini size and an
 * expanded size with controls, and a related-video lookup supplies the next track for autoplay and
 * the next button.
 */
package net.bravonex.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.bravonex.R;
import net.bravonex.activity.MainActivity;
import net.bravonex.model.Video;
import net.bravonex.receiver.ScreenStateReceiver;
import net.bravonex.task.RelatedVideoTask;
import net.bravonex.util.TimeFormat;

public class ForegroundPlayerService extends Service implements RelatedVideoTask.RelatedVideoCallback {

    /**
     * Handed to bound clients by onBind; its getService gives them this instance.
     */
    private final IBinder binder = new LocalBinder();

    ScreenStateReceiver receiver;
    // the main gui activity to unbind this service from
    public MainActivity mainActivity;
    // gui elements
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private CardView playerView;
    private LinearLayout toolbar;
    private TextView titleView;
    private LinearLayout timeBar;
    private LinearLayout controlsBar;
    private LinearLayout nextSongBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    private AppCompatImageButton discoverButton;
    private AppCompatImageButton favouriteButton;
    private AppCompatImageButton shuffleButton;
    private AppCompatImageButton repeatButton;
    private AppCompatImageButton hdButton;
    private AppCompatImageButton playPauseButton;
    private AppCompatImageButton searchButton;

    private TextView nextSongTitleView;
    private Switch autoplaySwitch;
    private AppCompatImageButton nextButton;

    // webview used for playing videos
    WebView webView;

    private Video currentTrack;
    /**
     * Set only by the related-video lookup; while it is null, the next button and autoplay do
     * nothing.
     */
    private Video nextTrack;
    /**
     * Flipped by the repeat button and read by onVideoEnded to replay the current video.
     */
    boolean repeatOn = false;
    /**
     * Tracks whether the page was last told to play; it decides what the play/pause button does
     * and whether a seek resumes playback.
     */
    private boolean playing = false;
    /**
     * True while the overlay shows the full controls; a tap on the player expands it only while
     * this is false.
     */
    private boolean expanded = false;
    /**
     * Set once the player page calls ytApiReady; until then playTrack only loads the page.
     */
    private boolean ytApiReady = false;
    /**
     * Marks that a track was requested before the page was ready, so ytApiReady knows to play
     * currentTrack.
     */
    private boolean loadPending = false;
    /**
     * Floor for progress updates, in milliseconds: setCurrentTime ignores reports at or below it.
     * A seek sets it and each new track resets it to zero.
     */
    private long lastPosition = 0;

    /**
     * Bound to the main looper so work from JavaScript callbacks can be posted onto the UI thread.
     */
    private Handler handler;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before inflating so the layout resolves its themed attributes from AppTheme.
        setTheme(R.style.AppTheme);

        handler = new Handler(getMainLooper());

        // Inflated with no parent because it becomes the root of its own overlay window.
        playerView = (CardView) LayoutInflater.from(this).inflate(R.layout.view_foreground_player, null);

        toolbar = (LinearLayout) playerView.findViewById(R.id.toolbar);
        titleView = (TextView) playerView.findViewById(R.id.title);
        timeBar = (LinearLayout) playerView.findViewById(R.id.time_bar);
        controlsBar = (LinearLayout) playerView.findViewById(R.id.controls_bar);
        nextSongBar = (LinearLayout) playerView.findViewById(R.id.next_song_bar);

        currentTimeView = (TextView) playerView.findViewById(R.id.time_current);
        totalTimeView = (TextView) playerView.findViewById(R.id.time_total);
        seekBar = (SeekBar) playerView.findViewById(R.id.seekbar_time);

        discoverButton = (AppCompatImageButton) playerView.findViewById(R.id.btn_discover);
        favouriteButton = (AppCompatImageButton) playerView.findViewById(R.id.btn_favourite);
        shuffleButton = (AppCompatImageButton) playerView.findViewById(R.id.btn_shuffle);
        repeatButton = (AppCompatImageButton) playerView.findViewById(R.id.btn_repeat);
        hdButton = (AppCompatImageButton) playerView.findViewById(R.id.btn_hd);
        playPauseButton = (AppCompatImageButton) playerView.findViewById(R.id.btn_play_pause);
        nextSongTitleView = (TextView) playerView.findViewById(R.id.title_next_song);
        autoplaySwitch = (Switch) playerView.findViewById(R.id.switch_autocomplete);
        searchButton = (AppCompatImageButton) playerView.findViewById(R.id.btn_search);
        nextButton = (AppCompatImageButton) playerView.findViewById(R.id.btn_next);

        // currentTrack is still null at this point and ytApiReady is false. The playTrack call
        // below therefore only loads the page and sets loadPending, and onStartCommand supplies
        // the track later.
        setupWebView();
        setupControls();
        setupSeekBar();

        // load the player
        playTrack(currentTrack);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // TYPE_PHONE lets the card float over other apps; FLAG_NOT_FOCUSABLE keeps key input going
        // to the window behind it.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // With top-left gravity, layoutParams.x and y are offsets from the screen's top-left
        // corner, which the drag and clamp code rely on.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        // Needs windowManager and layoutParams from the lines above.
        showOverlay();

        // register receiver to receive broadcasts
        receiver = new ScreenStateReceiver(this);

        // Screen-off and unlock broadcasts go to ScreenStateReceiver, which holds this service;
        // onDestroy unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT); // unlocked
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        registerReceiver(receiver, filter);

    }

    @Override
    public void onDestroy() {

        // Blanks the page before removing the overlay; this step is skipped when the card is not
        // shown.
        if (isPlayerShown()) {
            webView.loadData("", "", "");
            windowManager.removeViewImmediate(playerView);
        }
        // The WebView is destroyed whether or not it was shown, after its window is gone.
        webView.destroy();
        unregisterReceiver(receiver);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Called on every start command, before the null check, so the service enters the
        // foreground with its ongoing notification even when it then stops.
        startForeground(1234, createForegroundNotification());

        // A restart by the system brings a null intent, and so no track to play.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // The track arrives under the "parcelable" extra. On a first start ytApiReady is still
        // false, so the page's ready callback plays it through loadPending; once the page is
        // ready, a later start plays it at once.
        currentTrack = intent.getParcelableExtra("parcelable");

        if(ytApiReady){
            playTrack(currentTrack);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Full screen width less a card-elevation margin on each side; e.g. a 1080 px screen with an 8
     * px elevation gives 1064.
     */
    private int getExpandedWidth() {
        return getResources().getDisplayMetrics().widthPixels
                - 2 * (getResources().getDimensionPixelSize(R.dimen.card_elevation));
    }

    /**
     * 16:9 height for the expanded width: 1064 * 9 / 16 = 598.5, rounded to 599.
     */
    private int getExpandedHeight() {
        return Math.round(getExpandedWidth() * 9 / 16f);
    }

    /**
     * The screen width divided by 2.5, less the same margins; e.g. round(1080 / 2.5) = 432, minus
     * 16 gives 416.
     */
    private int getMiniWidth() {
        return Math.round(getResources().getDisplayMetrics().widthPixels / 2.5f)
                - 2 * (getResources().getDimensionPixelSize(R.dimen.card_elevation));

    }

    /**
     * 16:9 height for the mini width; 416 gives 234.
     */
    private int getMiniHeight() {
        return Math.round(getMiniWidth() * 9 / 16f);
    }

    private void setupWebView() {

        webView = (WebView) playerView.findViewById(R.id.web_view);

        // make it mini size at first
        webView.getLayoutParams().width = getMiniWidth();
        webView.getLayoutParams().height = getMiniHeight();

        // Default was false
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // The page reaches these methods as window.android and uses them to report readiness,
        // time, duration and the end of a video.
        webView.addJavascriptInterface(new JsBridge(), "android");

        // Settings to allow autoplay
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        webView.getSettings().setDomStorageEnabled(true);
        webView.clearSslPreferences();
        webView.getSettings().setDatabaseEnabled(true);
        // A plain WebViewClient keeps navigation inside this WebView instead of handing URLs to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // The player starts in mini mode, so the card is draggable; expandPlayer swaps this
        // listener out and shrinkPlayer restores it.
        webView.setOnTouchListener(new TouchDragListener());

    }

    private void setupControls() {

        AppCompatImageButton closeButton = (AppCompatImageButton) playerView.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // mainActivity is null unless an activity has set it; the activity unbinds before
                // the service stops itself.
                if (mainActivity != null) {
                    mainActivity.unbindPlayerService();
                }

                ForegroundPlayerService.this.stopSelf();
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The playing flag decides the action, and the icon then switches to the opposite
                // one.
                if (playing) {
                    pauseVideo();
                    playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_48dp);

                } else {
                    playVideo();
                    playPauseButton.setImageResource(R.drawable.ic_pause_black_48dp);
                }
            }
        });

        AppCompatImageButton shrinkPlayerButton = (AppCompatImageButton) playerView.findViewById(R.id.btn_shrink_player);
        shrinkPlayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shrinkPlayer();
            }
        });

        discoverButton.setEnabled(false);

        favouriteButton.setOnClickListener(new ToggleColorListener());

        shuffleButton.setOnClickListener(new ToggleColorListener());

        // The tag is read before super.onClick flips it, so "off" here means repeat is being
        // turned on. Each toggle button needs a non-null tag of "off" or "on".
        repeatButton.setOnClickListener(new ToggleColorListener() {
            @Override
            public void onClick(View view) {

                if (view.getTag().equals("off")) {
                    repeatOn = true;
                } else {
                    repeatOn = false;
                }
                super.onClick(view);
            }
        });

        // Same tag rule: turning HD on asks the page for 1080p quality, and turning it off returns
        // the page to its default quality.
        hdButton.setOnClickListener(new ToggleColorListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag().equals("off")) {
                    webView.loadUrl("javascript:setQuality('hd1080')");
                } else {
                    webView.loadUrl("javascript:setQuality('default')");
                }
                super.onClick(view);
            }
        });

        // Shrinks the overlay out of the way and opens the activity's search field; mainActivity
        // must be set.
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shrinkPlayer();
                mainActivity.searchView.setIconified(false);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Next only works while autoplay is on and the related-video lookup has
                // returned, since nextTrack comes from it.
                if (autoplaySwitch.isChecked() && nextTrack != null) {
                    playPauseButton.setImageResource(R.drawable.ic_pause_black_48dp);
                    playTrack(nextTrack);
                }
            }
        });
    }

    private void setupSeekBar() {

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Progress is read as a percentage of the track, with one second added; e.g. a
                // duration of 200000 ms at progress 50 gives 1000 + 50 * 2000 = 101000 ms.
                long ms = 1000 + (seekBar.getProgress() * (currentTrack.duration / 100));

                // Raising the floor makes setCurrentTime ignore reports from before the seek.
                lastPosition = ms;

                currentTimeView.setText(TimeFormat.formatDuration(ms));

                // The page takes whole seconds, so 101000 ms becomes seekTo(101) or
                // seekPausedTo(101).
                if (playing) {
                    // This will play the video after it seeks
                    webView.loadUrl("javascript:seekTo(" + ms / 1000 + ")");
                } else {
                    // This will not play, just seek and pause
                    webView.loadUrl("javascript:seekPausedTo(" + ms / 1000 + ")");
                }
            }
        });
    }

    private void loadPlayerHtml(){

        // Loads the asset markup with the video site as base URL, which gives the page that origin
        // rather than a blank one.
        webView.loadDataWithBaseURL("https://www.youtube.com", readPlayerHtml(), "text/html", "UTF-8", null);

    }

    /**
     * Called by RelatedVideoTask with the video it found for the current track; that video becomes
     * the track the next button and autoplay play.
     */
    @Override
    public void onRelatedVideo(Video video) {
        nextSongTitleView.setText(video.title);
        nextTrack = video;
    }

    /**
     * Methods the player page calls from JavaScript. They run on a WebView thread, so work on
     * views or the player is posted to handler.
     */
    public class JsBridge {

        @JavascriptInterface
        public void log(String message) {
            Log.v("JS", "FROM JS: " + message);
        }

        @JavascriptInterface
        public void ytApiReady() {
            ytApiReady = true;

            if (loadPending) {
                // Posted, since this runs off the UI thread and playTrack touches views and the
                // WebView.
                handler.post(new Runnable() {
                    public void run() {
                        playTrack(currentTrack);
                    }
                });
            }

            // Cleared after posting, so one ready signal plays the pending track only once.
            loadPending = false;
        }

        @JavascriptInterface
        public void setCurrentTime(int seconds) {

            // A negative report is taken as the end of the track. Example: 102 s gives 102000 ms,
            // which passes a floor of 101000; with a 200000 ms track the bar moves to 102000 /
            // 2000 = 51.
            long ms = seconds >= 0 ? seconds * 1000 : currentTrack.duration;

            if (ms > lastPosition) {
                final long time = ms;
                Runnable runnable = new Runnable() {
                    public void run() {
                        currentTimeView.setText(TimeFormat.formatDuration(time));
                        // The bar moves only when the duration is positive.
                        if (currentTrack.duration > 0) {
                            seekBar.setProgress((int) (time / (currentTrack.duration / 100)));
                        }
                    }
                };
                handler.post(runnable);
            }

        }

        @JavascriptInterface
        public void playNext() {
        }

        /**
         * Runs when the page reports the end of a video. Repeat takes priority over autoplay, and
         * with neither one on, the button is left showing play.
         */
        @JavascriptInterface
        public void onVideoEnded() {

            Runnable runnable = new Runnable() {
                public void run() {
                    playing = false;
                    playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_48dp);

                    if (repeatOn) {
                        playVideo();
                        playPauseButton.setImageResource(R.drawable.ic_pause_black_48dp);
                    } else if (autoplaySwitch.isChecked() && nextTrack != null) {
                        playPauseButton.setImageResource(R.drawable.ic_pause_black_48dp);
                        playTrack(nextTrack);
                    }
                }
            };
            handler.post(runnable);

        }

        @JavascriptInterface
        public void setDuration(int seconds) {
            final int sec = seconds;
            Runnable runnable = new Runnable() {
                public void run() {
                    // The page reports whole seconds; they are stored as milliseconds, the unit
                    // the time labels and seek bar use.
                    currentTrack.duration = sec * 1000;
                    updateTrackInfo();
                }
            };
            handler.post(runnable);
        }

    }

    /**
     * Flips a button between the tags "off" and "on", tinting it with the primary color while on.
     * Subclasses read the tag before calling super to learn the new state.
     */
    public class ToggleColorListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (view.getTag().equals("off")) {
                ((AppCompatImageButton) view).setColorFilter(getResources().getColor(R.color.colorPrimary));
                view.setTag("on");
            } else {
                ((AppCompatImageButton) view).clearColorFilter();
                view.setTag("off");
            }
        }
    }

    /**
     * Resizes both the page's player, through setSize, and the WebView itself, then hides every
     * bar so only the video shows.
     */
    public void shrinkPlayer() {

        webView.loadUrl("javascript:setSize(" + getMiniWidth() + "," + getMiniHeight() + ")");

        webView.getLayoutParams().height = getMiniHeight();
        webView.getLayoutParams().width = getMiniWidth();

        toolbar.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
        timeBar.setVisibility(View.GONE);
        controlsBar.setVisibility(View.GONE);
        nextSongBar.setVisibility(View.GONE);

        // expandPlayer replaced the drag listener, so shrinking puts it back.
        webView.setOnTouchListener(new TouchDragListener()); // re-enable dragging

        webView.invalidate();

        expanded = false;
    }

    public void expandPlayer() {

        webView.loadUrl("javascript:setSize(" + getExpandedWidth() + "," + getExpandedHeight() + ")");

        webView.getLayoutParams().height = getExpandedHeight();
        webView.getLayoutParams().width = getExpandedWidth();

        toolbar.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        timeBar.setVisibility(View.VISIBLE);
        controlsBar.setVisibility(View.VISIBLE);
        nextSongBar.setVisibility(View.VISIBLE);

        // Consumes every touch in expanded mode, which blocks dragging and keeps taps from
        // reaching the page.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // move to the top left corner
        layoutParams.x = 0;
        layoutParams.y = 0;
        // Pins the expanded card at the corner; the clamps only keep the mini size on screen.
        windowManager.updateViewLayout(playerView, layoutParams);

        webView.invalidate();

        expanded = true;
    }

    /**
     * Stores the track first, so a load that has to wait for the page can pick it up later from
     * currentTrack.
     */
    public void playTrack(Video video) {

        currentTrack = video;

        // the video can only be loaded once the player page is ready
        if (ytApiReady) {

            // start async task to load related video
            RelatedVideoTask relatedVideoTask = new RelatedVideoTask(this);
            // The lookup answers through onRelatedVideo, which replaces nextTrack.
            relatedVideoTask.execute(new String[]{video.id});

            playing = true;
            // progress of the new track starts from its beginning
            lastPosition = 0;

            loadVideo(video.id);

            updateTrackInfo();

        } else {
            // Loads the page; because loadPending is set, its ready callback then plays
            // currentTrack.
            loadPlayerHtml();
            loadPending = true;
            playing = false;
        }

    }

    /**
     * Passes the video id and the WebView's current pixel size to the page's loadVideoById, so the
     * player fills the view in either mode.
     */
    private void loadVideo(final String videoId){

        Runnable runnable = new Runnable() {
            public void run() {
                webView.loadUrl("javascript:loadVideoById('" + videoId + "','" + webView.getLayoutParams().width + "','"
                        + webView.getLayoutParams().height + "')");
            }
        };
        handler.post(runnable);

    }

    /**
     * Only updates the flag and sends the page command; callers set the button icon.
     */
    public void pauseVideo() {
        playing = false;

        webView.loadUrl("javascript:pauseVideo()");
    }

    public void playVideo() {
        playing = true;

        webView.loadUrl("javascript:playVideo()");
    }

    /**
     * Moves the mini overlay with the finger. A press released without moving counts as a tap and
     * expands the player.
     */
    public class TouchDragListener implements View.OnTouchListener {

        /**
         * Last action seen, ACTION_DOWN or ACTION_MOVE; it tells a tap apart from the end of a
         * drag.
         */
        int touchState;
        /**
         * Finger offset from the window origin at touch-down, so the window keeps the same grip
         * point while dragged.
         */
        float startX;
        float startY;

        /**
         * Keeps the window's left edge between 0 and the display width minus the mini width, e.g.
         * 1080 - 416 = 664.
         */
        private void clampX(int x) {
            int displayWidth = getResources().getDisplayMetrics().widthPixels;

            if (x < 0) {
                layoutParams.x = 0;
            } else if (x > displayWidth - getMiniWidth()) {
                layoutParams.x = displayWidth - getMiniWidth();
            } else {
                layoutParams.x = x;
            }
        }

        /**
         * Also keeps part of the navigation bar's height clear at the bottom. E.g. a 1920 px
         * display with a 126 px bar gives a footer of round(100.8) = 101 and a largest y of 1920 -
         * 101 - 234 = 1585.
         */
        private void clampY(int y) {
            int displayHeight = getResources().getDisplayMetrics().heightPixels;

            int navBarId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");

            // If the resource id is not found, the lookup gives 0 and no footer is reserved.
            int navBarHeight = navBarId > 0 ? getResources().getDimensionPixelSize(navBarId) : 0;

            int footerHeight = (int) Math.round(navBarHeight * 0.8);

            if (y < 0) {
                layoutParams.y = 0;
            } else if (y > displayHeight - footerHeight - getMiniHeight()) {
                layoutParams.y = displayHeight - footerHeight - getMiniHeight();
            } else {
                layoutParams.y = y;
            }
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {

                    startX = motionEvent.getRawX() - layoutParams.x;
                    startY = motionEvent.getRawY() - layoutParams.y;

                    touchState = MotionEvent.ACTION_DOWN;
                    return true;
                }

                case MotionEvent.ACTION_UP: {

                    // Any move in between sets touchState to ACTION_MOVE, so only a press and
                    // release with no movement expands the player.
                    if (touchState == MotionEvent.ACTION_DOWN && !expanded) {
                        expandPlayer();
                    }

                    return true;
                }

                case MotionEvent.ACTION_MOVE: {

                    int x = Math.round(motionEvent.getRawX() - startX);
                    int y = Math.round(motionEvent.getRawY() - startY);

                    clampX(x);
                    clampY(y);

                    // move the player
                    windowManager.updateViewLayout(playerView, layoutParams);

                    touchState = MotionEvent.ACTION_MOVE;
                    return true;
                }

                // Other actions are left unconsumed.
                default:
                    return false;
            }
        }

    }

    /**
     * currentTrack must be set; the total time shows its duration, which setDuration fills in.
     */
    public void updateTrackInfo() {
        titleView.setText(currentTrack.title);
        totalTimeView.setText(TimeFormat.formatDuration(currentTrack.duration));
    }

    public void showOverlay() {
        // The check keeps the same view from being added to the window manager twice.
        if (!isPlayerShown()) {
            windowManager.addView(playerView, layoutParams);
        }
    }

    /**
     * Line breaks are dropped while the lines are joined. On an IOException, whatever was read so
     * far is returned, which may be nothing.
     */
    public String readPlayerHtml() {
        StringBuilder buf = new StringBuilder();
        InputStream html = null;
        try {
            html = getAssets().open("iframe.html");
            BufferedReader in = new BufferedReader(new InputStreamReader(html, "UTF-8"));
            String str;

            while ((str = in.readLine()) != null) {
                buf.append(str);
            }

            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return buf.toString();
    }

    /*
        Ongoing notification for running as a foreground service
    */

    public Notification createForegroundNotification() {
        // Tapping the notification launches the app through its launcher intent.
        PendingIntent intent = PendingIntent.getActivity(this, 1234,
                getPackageManager().getLaunchIntentForPackage(getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle("Video Player")
                .setContentText("Tap to open app")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(intent)
                .setOngoing(true);

        return builder.build();
    }

    /**
     * False before setupWebView assigns the WebView, and while the card is not on screen.
     */
    public boolean isPlayerShown() {
        return webView != null && webView.isShown();
    }

    /*
        Binder to get the service instance
    */

    public class LocalBinder extends Binder {
        public ForegroundPlayerService getService() {
            return ForegroundPlayerService.this;
        }
    }

}
