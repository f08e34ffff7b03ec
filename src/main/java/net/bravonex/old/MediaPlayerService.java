/*
 * Runs a background audio player as an Android service that plays a queue of stream URLs, with a
 * draggable floating control window and a foreground notification. Requests arrive as intents to
 * onStartCommand: an intent with a real url is appended to mQueue, while the window buttons resend
 * intents with the placeholder url "action" plus an action string. counter indexes the current
 * queue entry; processPlayRequest advances it and calls prepareAsync, and the MediaPlayer
 * callbacks then drive mState, the notification panel, the window and an optional IMediaPlayer
 * listener.
 */
package net.bravonex.old;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.johnpersano.supertoasts.SuperToast;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.bravonex.BravonexApplication;
import net.bravonex.R;
import net.bravonex.Utils.PremiumUtil;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.MINUTES;

/**
 * The service is its own MediaPlayer listener for prepared, completion, error and buffering
 * events, so every player made in createMediaPlayerIfNeeded reports back to the methods below.
 */
public class MediaPlayerService extends Service implements
        OnCompletionListener, OnPreparedListener, OnErrorListener,
        OnBufferingUpdateListener {

    /**
     * Intent extra keys; each queue entry stores their values in the order url, title, size, read
     * back as get(0), get(1) and get(2).
     */
    public static final String INTENT_URL = "url";
    public static final String INTENT_TITLE = "title";
    public static final String INTENT_SIZE = "size";
    /**
     * Action strings dispatched in onStartCommand; they take effect only when the url extra is
     * absent or equals "action".
     */
    public static final String ACTION_SHOW_VIEW = "net.bravonex.action.SHOW_VIEW";
    public static final String ACTION_PLAY = "net.bravonex.action.PLAY";
    public static final String ACTION_PAUSE = "net.bravonex.action.PAUSE";
    public static final String ACTION_STOP = "net.bravonex.action.STOP";
    public static final String ACTION_REWIND = "net.bravonex.action.REWIND";
    public static final String ACTION_BACK = "net.bravonex.action.BACK";
    public static final String ACTION_FORWARD = "net.bravonex.action.FORWARD";
    public static final String ACTION_SKIP = "net.bravonex.action.SKIP";
    public static final String ACTION_TOGGLE_PLAYBACK = "net.bravonex.action.TOGGLE_PLAYBACK";
    public static final String ACTION_TOGGLE_LOOP = "net.bravonex.action.TOGGLE_LOOP";
    /**
     * Set by createNotification and cleared by relaxResources when both of its flags are true;
     * while set, the service has a foreground notification.
     */
    public NotificationPanel nPanel;
    /**
     * Play queue; each entry is a three-item list of url, title and size. This class only appends
     * entries, so counter moves through it by index.
     */
    public ArrayList<ArrayList<String>> mQueue = new ArrayList<ArrayList<String>>();
    public ArrayList<ArrayList<String>> mHistory = new ArrayList<ArrayList<String>>();
    public enum MediaState {
        Playing, Paused, Stopped
    }
    private NotificationManager mNotificationManager;
    /**
     * Starts Stopped so the first play request prepares a new stream instead of resuming.
     */
    private MediaState mState = MediaState.Stopped;
    private MediaPlayer mPlayer;
    /**
     * Index of the current entry in mQueue; -1 means nothing has been prepared yet.
     * processPlayRequest increments it and processBackPlayRequest decrements it before preparing.
     */
    private int counter = -1;
    private WindowManager windowManager;
    private RelativeLayout layout;
    private SeekBar seekBarProgress;
    private ImageView buttonPlay;
    private ImageView buttonStop;
    private ImageView buttonNext;
    private ImageView buttonBack;
    private ImageView buttonForward;
    private ImageView buttonRewind;
    private ImageView buttonLoop;
    /**
     * Overlay window parameters; the drag handler changes params.x and params.y and passes them to
     * updateViewLayout.
     */
    private WindowManager.LayoutParams params;
    private TextView textPosition;
    private TextView textInformation;
    /**
     * The current stream's length as "mm:ss", set in onPrepared and appended to the position text
     * by the ticker.
     */
    private String textDuration;
    private Tracker tracker;
    /**
     * Returned from onBind so a client in the same process can reach this instance through
     * LocalBinder.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Refreshes the seek bar and position label once a second; it reposts itself only while
     * isPlaying(), so it stops on pause or stop and is restarted by play requests, onPrepared and
     * ACTION_SHOW_VIEW.
     */
    private Runnable onEverySecond = new Runnable() {

        public void run() {

            if (mPlayer != null) {
                // Progress is a percentage of the duration: position 30,000 ms of 120,000 ms gives
                // 25.
                seekBarProgress.setProgress((int) (((float) position() / duration()) * 100));

                // Builds "mm:ss" from whole minutes and leftover seconds: 125,000 ms gives 2
                // minutes and 125 − 120 = 5 seconds, so "02:05/" followed by the duration text.
                String playbackText = String.format("%02d:%02d",

                        MILLISECONDS.toMinutes((int) position()),

                        MILLISECONDS.toSeconds((int) position()) -

                                MINUTES.toSeconds(MILLISECONDS.toMinutes((int) position()))

                ) + "/";

                playbackText += textDuration;

                textPosition.setText(playbackText);
            }

            if (isPlaying())
                textPosition.postDelayed(onEverySecond, 1000);
        }
    };

    public MediaPlayerService() {
        super();
    }

    /**
     * Optional listener told about play, pause, stop and errors; only one is held at a time, and
     * when it is null nobody is notified.
     */
    private IMediaPlayer mIMediaPlayer;


    /**
     * Returns date2 minus mili converted to timeUnit, truncating: with mili 90,000 ms before date2
     * and MINUTES the result is 1.
     */
    public static long getDateDiff(long mili, Date date2, TimeUnit timeUnit) {

        long diffInMillies = date2.getTime() - mili;

        return timeUnit.convert(diffInMillies, TimeUnit.MILLISECONDS);

    }

    /**
     * Builds the floating control window once per service instance; it is inflated here but
     * attached to the screen only on ACTION_SHOW_VIEW.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        layout = (RelativeLayout) inflater.inflate(R.layout.floating_media_controls, null);


        AdView adView = (AdView) layout.findViewById(R.id.adView);

        // Ads load only when PremiumUtil reports the user as not premium; otherwise the ad view is
        // hidden.
        if (!PremiumUtil.isPremium(this)) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }

        // Add Seekbar to jump to any part of the Song
        seekBarProgress = (SeekBar) layout.findViewById(R.id.seekbarMedia);

        buttonPlay = (ImageView) layout.findViewById(R.id.btnPlay);
        buttonStop = (ImageView) layout.findViewById(R.id.btnStop);
        buttonLoop = (ImageView) layout.findViewById(R.id.btnLoop);
        buttonNext = (ImageView) layout.findViewById(R.id.btnNext);
        buttonBack = (ImageView) layout.findViewById(R.id.btnBack);
        buttonForward = (ImageView) layout.findViewById(R.id.btnForward);
        buttonRewind = (ImageView) layout.findViewById(R.id.btnRewind);
        textPosition = (TextView) layout.findViewById(R.id.textPlayback);
        textInformation = (TextView) layout.findViewById(R.id.textInformation);

        // TYPE_PHONE makes the window float above other apps, and FLAG_NOT_FOCUSABLE leaves key
        // input with whatever is behind it; the overlay sizes to its content.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // Converts the bar's 0–100 progress into milliseconds on every touch event. The duration
        // is cast to int and integer-divided by 100, so a 245,000 ms stream at 40 seeks to 2,450 ×
        // 40 = 98,000 ms. Returning false lets the SeekBar still handle the touch itself.
        seekBarProgress.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int playPositionInMillisecconds = (int) duration() / 100 * ((SeekBar) v).getProgress();
                seekTo(playPositionInMillisecconds);
                return false;
            }
        });

        // Each button sends an intent to this same service instead of calling methods directly, so
        // the window, the notification and outside callers all pass through onStartCommand; the
        // url extra "action" routes the intent to the action dispatch instead of the queue.
        buttonPlay.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Intent play = new Intent(getApplicationContext(), MediaPlayerService.class).setAction(MediaPlayerService.ACTION_TOGGLE_PLAYBACK).putExtra(INTENT_URL, "action");
                startService(play);

            }
        });

        buttonStop.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Intent play = new Intent(getApplicationContext(), MediaPlayerService.class).setAction(MediaPlayerService.ACTION_STOP).putExtra(INTENT_URL, "action");
                startService(play);

            }
        });

        buttonNext.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent play = new Intent(getApplicationContext(), MediaPlayerService.class).setAction(MediaPlayerService.ACTION_SKIP).putExtra(INTENT_URL, "action");
                startService(play);

            }
        });

        buttonBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Back, rewind and forward are premium-only: for non-premium users a long toast is
                // shown and no intent is sent.
                if (!PremiumUtil.isPremium(MediaPlayerService.this)) {

                    SuperToast.create(getApplicationContext(), "Purchase premium to use this feature.", SuperToast.Duration.LONG).show();

                } else {
                    Intent play = new Intent(getApplicationContext(), MediaPlayerService.class).setAction(MediaPlayerService.ACTION_BACK).putExtra(INTENT_URL, "action");
                    startService(play);
                }
            }
        });

        buttonRewind.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (!PremiumUtil.isPremium(MediaPlayerService.this)) {

                    SuperToast.create(getApplicationContext(), "Purchase premium to use this feature.", SuperToast.Duration.LONG).show();

                } else {
                    Intent play = new Intent(getApplicationContext(), MediaPlayerService.class).setAction(MediaPlayerService.ACTION_REWIND).putExtra(INTENT_URL, "action");
                    startService(play);

                }
            }
        });

        buttonForward.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (!PremiumUtil.isPremium(MediaPlayerService.this)) {

                    SuperToast.create(getApplicationContext(), "Purchase premium to use this feature.", SuperToast.Duration.LONG).show();

                } else {
                    Intent play = new Intent(getApplicationContext(), MediaPlayerService.class).setAction(MediaPlayerService.ACTION_FORWARD).putExtra(INTENT_URL, "action");
                    startService(play);
                }

            }
        });


        layout.findViewById(R.id.btnLoop).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent play = new Intent(getApplicationContext(), MediaPlayerService.class).setAction(MediaPlayerService.ACTION_TOGGLE_LOOP).putExtra(INTENT_URL, "action");

                startService(play);
            }
        });

        // Closing only detaches the overlay; playback and the notification go on, and
        // ACTION_SHOW_VIEW can attach it again.
        layout.findViewById(R.id.btnClose).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                windowManager.removeView(layout);
            }
        });

        // Drags the window. On DOWN it records the window origin and the raw finger point; on MOVE
        // it sets the origin to that start plus the finger's travel. Starting at x 100 with the
        // finger at 300, moving the finger to 350 puts the window at x 150.
        layout.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);

                        windowManager.updateViewLayout(v, params);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * A null intent, which START_STICKY delivers when the system recreates the service, is
     * ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            BravonexApplication application = (BravonexApplication) getApplication();
            tracker = application.getDefaultTracker();


            String action = intent.getAction();
            // url defaults to "action", so an intent without a url extra is treated as a control
            // request; title and size fall back to "unknown" and an empty string.
            String url = "action";
            String title = "unknown";
            String filesize = "";

            if (intent.getExtras().getString(INTENT_URL) != null)
                url = intent.getExtras().getString(INTENT_URL);

            if (intent.getExtras().getString(INTENT_TITLE) != null)
                title = intent.getExtras().getString(INTENT_TITLE);

            if (intent.getExtras().getString(INTENT_SIZE) != null)
                filesize = intent.getExtras().getString(INTENT_SIZE);

            // Any other url is a song request, and its entry is appended to mQueue in one of the
            // two branches below.
            if (!url.equalsIgnoreCase("action")) {

                // Clamps counter to the last valid index if mQueue has shrunk: size 2 with counter
                // 5 gives 1, and an empty queue gives -1.
                if (counter >= mQueue.size())
                    counter = mQueue.size() - 1;

                // With counter -1 nothing has played yet, so the new entry, at index 0, is started
                // at once: relaxResources releases any old player and processPlayRequest moves
                // counter from -1 to 0.
                if (counter == -1 || !url.equals(mQueue.get(counter).get(0)) && mQueue.get(counter).get(0).equalsIgnoreCase("")) {
                    ArrayList<String> songDetails = new ArrayList<String>();
                    songDetails.add(url);
                    songDetails.add(title);
                    songDetails.add(filesize);
                    mQueue.add(songDetails);
                    mState = MediaState.Stopped;

                    relaxResources(true, true);
                    processPlayRequest();
                } else {
                    // Otherwise the entry is only queued. The next button appears because an entry
                    // now follows counter, and the back button shows whether an earlier entry
                    // exists.
                    ArrayList<String> songDetails = new ArrayList<String>();
                    songDetails.add(url);
                    songDetails.add(title);
                    songDetails.add(filesize);
                    mQueue.add(songDetails);

                    if (nPanel != null) {
                        if (mQueue.size() > counter + 1) {
                            nPanel.setShowNotificationNextButton(true);
                            buttonNext.setVisibility(View.VISIBLE);
                        }
                        // Back is offered only when counter > 0, since going back plays entry
                        // counter − 1.
                        if (counter > 0) {

                            buttonBack.setVisibility(View.VISIBLE);
                        } else {
                            buttonBack.setVisibility(View.GONE);
                        }
                    }
                }

            } else if (action.equals(ACTION_TOGGLE_PLAYBACK)) processTogglePlaybackRequest();
            else if (action.equals(ACTION_PLAY)) processPlayRequest();
            else if (action.equals(ACTION_PAUSE)) processPauseRequest();
            else if (action.equals(ACTION_STOP)) processStopRequest(true);
            else if (action.equals(ACTION_SKIP)) {
                // Skip releases the player but keeps the notification so processPlayRequest can
                // advance to counter + 1 without re-entering foreground; the last entry has no next.
                if (mQueue.size() > counter + 1) {
                    mState = MediaState.Stopped;
                    relaxResources(true, false);
                    processPlayRequest();
                }

                // By this point a skip has already advanced counter, so once it points at the last
                // entry the next control is hidden.
                if (mQueue.size() <= (counter + 1) && nPanel != null) {
                    nPanel.setShowNotificationNextButton(false);
                    buttonNext.setVisibility(View.GONE);
                }
                if (counter > 0) buttonBack.setVisibility(View.VISIBLE);
                else buttonBack.setVisibility(View.GONE);
            } else if (action.equals(ACTION_BACK)) {
                // Back needs an earlier entry. It releases the player but keeps the notification,
                // and processBackPlayRequest then prepares entry counter − 1.
                if (counter > 0) {
                    mState = MediaState.Stopped;
                    relaxResources(true, false);
                    processBackPlayRequest();
                }
                if (mQueue.size() <= (counter + 1) && nPanel != null) {
                    nPanel.setShowNotificationNextButton(false);
                    buttonNext.setVisibility(View.GONE);
                }
                if (counter > 0) buttonBack.setVisibility(View.VISIBLE);
                else buttonBack.setVisibility(View.GONE);

            } else if (action.equals(ACTION_TOGGLE_LOOP)) processToggleLoopRequest();

            else if (action.equals(ACTION_FORWARD)) seekTo((long) position() + 10000);

            else if (action.equals(ACTION_REWIND)) seekTo((long) position() - 10000);

            else if (action.equals(ACTION_SHOW_VIEW)) {
                // Adding the view only when it is not shown avoids attaching it twice; the ticker
                // is started so the label updates once the window is visible.
                if (!layout.isShown()) {
                    windowManager.addView(layout, params);

                    textPosition.postDelayed(onEverySecond, 1000);
                }
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, passing the
        // null intent handled at the top.
        return START_STICKY;
    }

    /**
     * Sends an analytics event whose category and action text come from string resource ids.
     */
    public void setupEvent(Tracker t, int category, int action) {

        t.send(new HitBuilders.EventBuilder()
                .setCategory(getString(category))
                .setAction(getString(action))
                .build());

    }

    /**
     * From Paused this resumes and from Stopped it prepares the next entry; from Playing it
     * pauses.
     */
    private void processTogglePlaybackRequest() {

        if (mState == MediaState.Paused || mState == MediaState.Stopped) {

            processPlayRequest();
        } else {

            processPauseRequest();
        }

    }

    /**
     * Flips looping on the current player and swaps the loop icon; with no player nothing changes.
     * While looping is on, onCompletion does nothing, so the track repeats instead of advancing.
     */
    private void processToggleLoopRequest() {
        if (mPlayer != null) {
            mPlayer.setLooping(!mPlayer.isLooping());
            if (mPlayer.isLooping()) {
                buttonLoop.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_36dp));
            } else {
                buttonLoop.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_36dp));
            }

        }

    }

    /**
     * From Stopped, it advances counter and prepares that entry asynchronously, so callers must
     * set Stopped, release the old player first and make sure an entry exists at counter + 1. From
     * Paused it resumes the existing player; from Playing it only refreshes the controls. Any
     * exception goes to onError, which resets everything.
     */
    private void processPlayRequest() {
        try {

            // Creating the notification puts the service in the foreground. Skip and completion
            // keep the panel, so this runs only after a full reset.
            if (nPanel == null) {
                createNotification();
            }


            if (mState == MediaState.Stopped) {

                counter++;
                textInformation.setText("Preparing Stream");
                createMediaPlayerIfNeeded();

                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mPlayer.setDataSource(mQueue.get(counter).get(0));

                // prepareAsync() returns at once and onPrepared runs when the stream is ready;
                // failures land in onError, or in the catch below, which reports them the same way.
                mPlayer.prepareAsync();

            } else if (mState == MediaState.Paused) {

                mState = MediaState.Playing;


                // The player is started only if it is not already running, so onAudioPlay fires
                // once per resume.
                if (!mPlayer.isPlaying()) {

                    mPlayer.start();
                    if (mIMediaPlayer != null)
                        mIMediaPlayer.onAudioPlay();

                }
            }


            if (nPanel != null) {
                nPanel.audioPaused(false);
            }

            // The next control appears when an entry follows the current one; nPanel is set here
            // because it was created above if missing.
            if (mQueue.size() > (counter + 1)) {
                nPanel.setShowNotificationNextButton(true);
                buttonNext.setVisibility(View.VISIBLE);
            }

            buttonPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));

            textInformation.setSelected(true);
            textPosition.postDelayed(onEverySecond, 1000);

        } catch (Exception ex) {
            ex.printStackTrace();
            onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Plays the previous entry. counter is decremented first, whatever the state, so its only
     * caller checks counter > 0 and sets Stopped beforehand. The control updates and error
     * handling are the same as in processPlayRequest.
     */
    private void processBackPlayRequest() {
        try {
            counter--;
            if (nPanel == null) {
                createNotification();
            }

            if (mState == MediaState.Stopped) {
                textInformation.setText("Preparing Stream");
                createMediaPlayerIfNeeded();

                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mPlayer.setDataSource(mQueue.get(counter).get(0));

                mPlayer.prepareAsync();

            } else if (mState == MediaState.Paused) {
                mState = MediaState.Playing;


                if (!mPlayer.isPlaying()) {

                    mPlayer.start();
                    if (mIMediaPlayer != null)
                        mIMediaPlayer.onAudioPlay();

                }
            }
            if (nPanel != null) {
                nPanel.audioPaused(false);
            }
            if (mQueue.size() > (counter + 1)) {
                nPanel.setShowNotificationNextButton(true);
                buttonNext.setVisibility(View.VISIBLE);
            }

            buttonPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));

            textInformation.setSelected(true);
            textPosition.postDelayed(onEverySecond, 1000);

        } catch (Exception ex) {
            ex.printStackTrace();
            onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Pausing applies only while Playing. relaxResources(false, false) releases nothing, so the
     * player keeps its prepared stream for a later resume.
     */
    private void processPauseRequest() {
        if (mState == MediaState.Playing) {

            mState = MediaState.Paused;
            mPlayer.pause();
            relaxResources(false, false);
            if (nPanel != null) {
                nPanel.audioPaused(true);
            }
            buttonPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_36dp));
            if (mIMediaPlayer != null)
                mIMediaPlayer.onAudioPause();
        }
    }

    /**
     * force skips the state check, and ACTION_STOP always passes true, so stopping works even
     * while a stream is still preparing. It releases the player, cancels the notification, removes
     * the overlay and ends the service.
     */
    private void processStopRequest(boolean force) {
        if (mState == MediaState.Playing || mState == MediaState.Paused || force) {

            mState = MediaState.Stopped;


            relaxResources(true, true);
            stopSelf();

        }
    }

    /**
     * An existing player is reset so that setDataSource can be called on it again. A new player
     * holds a partial wake lock so playback continues with the screen off, and sends its callbacks
     * to this service.
     */
    private void createMediaPlayerIfNeeded() {
        if (mPlayer == null) {

            mPlayer = new MediaPlayer();

            mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnBufferingUpdateListener(this);


        } else {
            mPlayer.reset();
        }
    }


    /**
     * releaseMediaPlayer frees the player; notificationPanel also cancels the notification and
     * removes the overlay, but only when there was a player to release. With both flags false
     * nothing changes.
     */
    private void relaxResources(boolean releaseMediaPlayer, boolean notificationPanel) {
        // stop and release the Media Player, if it's available
        if (releaseMediaPlayer && mPlayer != null) {

            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
            if (nPanel != null && notificationPanel) {
                nPanel.notificationCancel();
                nPanel = null;

                if(layout.isShown())
                    windowManager.removeView(layout);

            }
        }


    }

    /**
     * Runs on player errors and on exceptions caught in play or back. It resets to Stopped with
     * the player, notification and overlay gone, but keeps the queue and counter. Returning true
     * tells MediaPlayer the error is handled, so onCompletion is not called for it.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {

        Toast.makeText(getApplicationContext(), "Media player error! Resetting.", Toast.LENGTH_SHORT).show();
        Log.e("MusicPlayer", "Error: what=" + String.valueOf(what) + ", extra=" + String.valueOf(extra));

        mState = MediaState.Stopped;
        relaxResources(true, true);

        if (mIMediaPlayer != null)
            mIMediaPlayer.onError();

        return true; // true indicates we handled the error

    }

    /**
     * Runs once prepareAsync finishes. It marks Playing and shows the title (entry index 1) in the
     * window and as notification subtext, with the size (index 2) as notification text. Then it
     * starts playback and formats the duration.
     */
    public void onPrepared(MediaPlayer mp) {
        mState = MediaState.Playing;
        if (nPanel != null) {
            nPanel.setNotificationSubText(mQueue.get(counter).get(1));
            nPanel.setNotificationText(mQueue.get(counter).get(2));
            nPanel.audioPaused(false);
        }


        textInformation.setText(mQueue.get(counter).get(1));

        buttonPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));

        if (!mPlayer.isPlaying()) {

            mPlayer.start();
            if (mIMediaPlayer != null)
                mIMediaPlayer.onAudioPlay();

        }
        // The ticker posted with the play request stops if it ran before the stream was ready.
        textPosition.removeCallbacks(onEverySecond);
        textPosition.postDelayed(onEverySecond, 1000);

        // Uses the same minutes-and-seconds split as the ticker: 245,000 ms gives "04:05".
        textDuration = String.format("%02d:%02d",

                MILLISECONDS.toMinutes((int) duration()),

                MILLISECONDS.toSeconds((int) duration()) -

                        MINUTES.toSeconds(MILLISECONDS.toMinutes((int) duration()))

        );
    }

    /**
     * percent runs from 0 to 100, the same percentage scale the ticker uses for position, so the
     * buffered part shows as the secondary bar.
     */
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        seekBarProgress.setSecondaryProgress(percent);
    }

    /**
     * With looping on, the player repeats the track and nothing happens here. At the last entry
     * everything is torn down and the service stops. Otherwise the player is released but the
     * notification kept, processPlayRequest plays counter + 1, and then next and back visibility
     * are recomputed.
     */
    public void onCompletion(MediaPlayer mp) {
        if (!mPlayer.isLooping()) {
            if (mQueue.size() <= counter + 1) {
                mState = MediaState.Stopped;
                relaxResources(true, true);
                stopSelf();
                if (mIMediaPlayer != null)
                    mIMediaPlayer.onAudioStop();
            } else {
                mState = MediaState.Stopped;
                relaxResources(true, false);
                processPlayRequest();
                if (mQueue.size() <= counter + 1 && nPanel != null) {
                    nPanel.setShowNotificationNextButton(false);
                    buttonNext.setVisibility(View.GONE);
                }
                if (counter <= 0) buttonBack.setVisibility(View.GONE);
                else buttonBack.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * Notification id 2 is shown with startForeground, so the service runs in the foreground while
     * a notification exists; NotificationPanel builds it.
     */
    private void createNotification() {


        nPanel = new NotificationPanel(this);
        startForeground(2, nPanel.getNBuilder().getNotification());

    }


    /**
     * Releases the player, cancels the notification and removes the overlay when the service is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        mState = MediaState.Stopped;
        relaxResources(true, true);
    }

    public IBinder onBind(Intent arg0) {
        return mBinder;
    }


    /**
     * Only callers in the same process can bind; they get this instance and can call its public
     * methods.
     */
    public class LocalBinder extends Binder {
        MediaPlayerService getService() {
            // Return this service instance so clients can call public methods
            return MediaPlayerService.this;
        }
    }

    public MediaPlayer getMediaPlayer() {
        return mPlayer;
    }

    public void setIMediaPlayer(IMediaPlayer iMediaPlayer) {
        mIMediaPlayer = iMediaPlayer;
    }

    public MediaState getMediaState() {
        return mState;
    }

    public boolean isPlaying() {
        return mState == MediaState.Playing;
    }

    /**
     * Needs a player; mPlayer is null before the first prepare and after any release.
     */
    public boolean isLooping() {
        return mPlayer.isLooping();
    }

    /**
     * Valid only while counter indexes an entry, that is, after the first play request.
     */
    public String getCurrentUrl() {
        return mQueue.get(counter).get(0);
    }

    /**
     * MediaPlayer reports milliseconds; both return 0 when no player exists.
     */
    public float duration() {
        return mPlayer != null ? mPlayer.getDuration() : 0;
    }

    public float position() {
        return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
    }

    /**
     * Forward and rewind pass the position plus or minus 10,000 ms, and the value is clamped to
     * between 0 and the duration: rewinding from 5,000 ms gives −5,000, which becomes 0.
     */
    public void seekTo(long position) {
        if (mPlayer != null) {
            if (position > duration()) {
                position = (long) duration();
            } else if (position < 0) {
                position = 0;
            }
            mPlayer.seekTo((int) position);
        }
    }

}
