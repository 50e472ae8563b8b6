/*
 * Shows a game's OpenGL output in a SurfaceView and runs the game on a dedicated GL thread that
 * owns the EGL display, context and window surface. The view gets surface callbacks, focus,
 * lifecycle calls, the back key and touches on the UI thread. Touches and long presses are copied
 * and posted to the supplied Handler for GGEGameLib. Surface and lifecycle changes only set flags
 * on the GLThread under its monitor and notify it. The GLThread starts EGL, waits for a positive
 * size and then passes itself to GGEGameLib.run; its public methods wrap platform services such as
 * files, dialogs, stored values, sound and BFGWrapper features, posting UI-bound work to the
 * Handler. Each processEvents pass consumes the shared flags: it releases the window surface on
 * pause, rebuilds a lost context, recreates the surface on a size change and reports each step to
 * GGEGameLib.
 */
package com.pelvotia.gamelib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * Registers itself as its own SurfaceHolder callback in init, so the surface lifecycle reaches the
 * GLThread through surfaceCreated, surfaceChanged and surfaceDestroyed below.
 */
public class GGEGLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "GGEGLSurfaceView";
    /**
     * One permit shared by every instance. A GLThread holds it for the whole of guardedRun, so a
     * second view's GL thread blocks in run until the first has finished its EGL teardown.
     */
    private static final Semaphore sEglSemaphore = new Semaphore(1);
    /**
     * Read from GameActivity in the Activity constructor and handed back by androidGetWindowWidth
     * and androidGetWindowHeight. onWindowResize also copies these into the render size, so they,
     * not the w and h of surfaceChanged, set the size the renderer is told.
     */
    private int displayWidth;
    private int displayHeight;
    /**
     * Evaluated once at construction from GameActivity's extension-file setting; bfgTaF uses it to
     * pick the platform label and store link for the mail.
     */
    private final boolean mIsAmazon = !GameActivity.getInstance().isUsingExtensionFiles();

    private SurfaceHolder mHolder;
    private GLThread mGLThread;
    private Activity mDynamicParent;
    private Handler mHandler;
    private GestureDetector mGestureDetector;

    // Platform functions
    private boolean mBlockBackButton = false;
    /**
     * When false, onTouchEvent copies a single pointer and drops secondary pointer down and up
     * events whose index is not 0. Written by androidSetMultiTouch and read on the UI thread.
     */
    private boolean mMultiTouch = true;

    /**
     * Set under the GLThread's monitor by onWindowResize, then read and cleared by processEvents,
     * which recreates the EGL window surface when it was set.
     */
    private boolean mSizeChanged = false;

    /**
     * The display size is read before init because init builds the GLThread, whose constructor
     * copies displayWidth and displayHeight into its starting render size.
     */
    public GGEGLSurfaceView(Activity context, AssetManager assetManager, Handler handler) {
        super(context);
        mDynamicParent = context;
        mGestureDetector = new GestureDetector(new GestureListener());
        displayWidth = GameActivity.getInstance().getDisplayWidth();
        displayHeight = GameActivity.getInstance().getDisplayHeight();
        // Only when Build.MODEL matches this string, ignoring case, is 20 taken off the height;
        // every other model keeps the full height from GameActivity.
        if (Build.MODEL.equalsIgnoreCase("Kindle Fire")) {
            displayHeight -= 20;
        }
        init(assetManager, handler);
    }

    public GGEGLSurfaceView(Context context, AttributeSet attrs, AssetManager assetManager, Handler handler) {
        super(context, attrs);
        init(assetManager, handler);
    }

    public boolean onAccelerometer(float x, float y, float z) {
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // requestExitAndWait joins the GL thread, so this blocks the UI thread until that thread
        // has ended.
        mGLThread.requestExitAndWait();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key-down is left to default handling; the back key is acted on only at key-up.
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        // The back key is always reported handled, so it is consumed either way; mBlockBackButton
        // only decides whether GGEGameLib.onBackBtnClick is called.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!mBlockBackButton) GGEGameLib.onBackBtnClick(null);
            handled = true;
        }
        return handled;
    }

    public void onPause() {
        // GLThread.onPause returns at once while the image viewer opened by androidShowWallPaper
        // is showing.
        mGLThread.onPause();
    }

    public void onResume() {
        mGLThread.onResume();
    }

    @SuppressWarnings("deprecation")
    @TargetApi(5)
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Feed the gesture detector so long presses are recognized
        mGestureDetector.onTouchEvent(event);

        // With multi-touch off only index 0 is copied, so an event carrying three pointers still
        // yields arrays of length 1 and a count of 1.
        int nPointerCount = mMultiTouch ? event.getPointerCount() : 1;

        // Snapshot taken here because the posted Runnables run later on mHandler's thread, after
        // this MotionEvent may already have been recycled.
        int[] ids = new int[nPointerCount];
        float[] xs = new float[nPointerCount];
        float[] ys = new float[nPointerCount];
        for (int i = 0; i < nPointerCount; i++) {
            ids[i] = event.getPointerId(i);
            xs[i] = event.getX(i);
            ys[i] = event.getY(i);
        }

        // Event types passed to the native side: 1 = down, 2 = move, 3 = up, -1 = cancel
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // Down, up and move report only the first pointer (index 0) together with the pointer
            // count, which is passed in two arguments.
            case MotionEvent.ACTION_DOWN:
                final int idDown = event.getPointerId(0);
                final float xDown = xs[0];
                final float yDown = ys[0];
                final int countDown = nPointerCount;

                // Posting moves the native call to mHandler's thread; onTouchEvent itself returns
                // without waiting for it.
                mHandler.post(new Runnable() {
                    public void run() {
                        GGEGameLib.handleTouchEvent(mGLThread, xDown, yDown, 1, countDown, countDown, idDown);
                    }
                });
                break;
            case MotionEvent.ACTION_UP:
                final int idUp = event.getPointerId(0);
                final float xUp = xs[0];
                final float yUp = ys[0];
                final int countUp = nPointerCount;

                mHandler.post(new Runnable() {
                    public void run() {
                        GGEGameLib.handleTouchEvent(mGLThread, xUp, yUp, 3, countUp, countUp, idUp);
                    }
                });
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The pointer index sits in the action's high bits: an action of 0x0105 masks to
                // ACTION_POINTER_DOWN (5) and shifts right by 8 to index 1.
                final int indexPointerDown = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                final int idPointerDown = event.getPointerId(indexPointerDown);
                // Read from the event, not from xs and ys, because in single-touch mode those
                // arrays hold index 0 only.
                final float xPointerDown = event.getX(indexPointerDown);
                final float yPointerDown = event.getY(indexPointerDown);

                // in single-touch mode only the first pointer is reported
                if ((!mMultiTouch && indexPointerDown == 0) || mMultiTouch) {
                    final int countPointerDown = nPointerCount;
                    mHandler.post(new Runnable() {
                        public void run() {
                            GGEGameLib.handleTouchEvent(mGLThread, xPointerDown, yPointerDown, 1, countPointerDown, countPointerDown, idPointerDown);
                        }
                    });
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Same decoding as the pointer-down case: a secondary pointer lifting is sent as
                // type 3 with its own id and position while the other pointers stay down.
                final int indexPointUp = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                final int idPointerUp = event.getPointerId(indexPointUp);
                final float xPointerUp = event.getX(indexPointUp);
                final float yPointerUp = event.getY(indexPointUp);

                // in single-touch mode only the first pointer is reported
                if ((!mMultiTouch && indexPointUp == 0) || mMultiTouch) {
                    final int countPointerUp = nPointerCount;
                    mHandler.post(new Runnable() {
                        public void run() {
                            GGEGameLib.handleTouchEvent(mGLThread, xPointerUp, yPointerUp, 3, countPointerUp, countPointerUp, idPointerUp);
                        }
                    });
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Only the first pointer's position is sent for a move, even when several pointers
                // moved in the same event.
                final int idMove = event.getPointerId(0);
                final float xMove = xs[0];
                final float yMove = ys[0];
                final int countMove = nPointerCount;
                mHandler.post(new Runnable() {
                    public void run() {
                        GGEGameLib.handleTouchEvent(mGLThread, xMove, yMove, 2, countMove, countMove, idMove);
                    }
                });
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel carries no position: x, y and id are sent as 0, with the pointer count of
                // the cancelled event.
                final int countCancelEvent = nPointerCount;
                mHandler.post(new Runnable() {
                    public void run() {
                        GGEGameLib.handleTouchEvent(mGLThread, 0, 0, -1, countCancelEvent, countCancelEvent, 0);
                    }
                });
                break;
        }
        // Every touch event is consumed, including actions outside the switch, so this view keeps
        // getting the rest of each gesture.
        return true;
    }

    public void onVideoEnd() {
        mGLThread.onVideoEnd();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mGLThread.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // w and h are unused. onWindowResize keeps the display-derived size and only marks a size
        // change, which makes the next processEvents recreate the EGL window surface.
        mGLThread.onWindowResize(w, h);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        mGLThread.surfaceCreated();
    }

    /**
     * Clears mHasSurface, so from its next processEvents pass the GL thread waits until a new
     * surface arrives or exit is requested.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Surface will be destroyed when we return
        mGLThread.surfaceDestroyed();
    }

    /**
     * Called by both constructors. The view is added as a holder callback before the GL thread
     * starts, so surface callbacks always find mGLThread set; GameActivity then gets a reference
     * to the thread.
     */
    private void init(AssetManager assetManager, Handler handler) {
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);

        mGLThread = new GLThread(assetManager, handler);
        mGLThread.start();
        GameActivity.getInstance().setGLThread(mGLThread);
        mHandler = handler;
    }

    /**
     * Owns the EGL state and is the object passed to GGEGameLib.run and to every GGEGameLib
     * callback. The lifecycle methods run on the UI thread and signal the loop through fields
     * guarded by this object's monitor, using wait and notify.
     */
    class GLThread extends Thread {
        /**
         * Shared across calls; androidShowAlertBox resets it before each dialog and the button
         * listeners write the result on mHandler's thread.
         */
        String mAlertResult = "";
        /**
         * Set just before GGEGameLib.run; until then onWindowFocusChanged ignores focus changes.
         */
        private boolean mIsRun = false;
        /**
         * Set by requestExitAndWait or androidAppHalt. Once true, needToWait is false and
         * processEvents reports shutdown instead of doing EGL work.
         */
        private boolean mDone;
        private boolean mPaused = false;
        private boolean mHasSurface;
        private int mWidth;
        private int mHeight;
        private AssetManager mAssetManager;
        private Handler mHandler;

        /**
         * Both flags are set when a pass must report to GGEGameLib and cleared right after the
         * report, so each change is reported once.
         */
        private boolean mTellRendererSurfaceCreated;
        private boolean mTellRendererSurfaceChanged;
        /**
         * Copy of mWidth and mHeight taken under the monitor, passed to GGEGameLib.sizeChanged and
         * tested for being positive in guardedRun.
         */
        private int mCurWidth;
        private int mCurHeight;

        private EglHelper mEglHelper;
        /**
         * Set by flipGlBuffers on this thread; cleared by processEvents when it rebuilds the
         * context, or by surfaceCreated.
         */
        private boolean mContextLost;

        /**
         * Runs inside the outer init before the thread starts, so displayWidth and displayHeight
         * must already hold the display size.
         */
        GLThread(AssetManager assetManager, Handler handler) {
            super();
            mAssetManager = assetManager;
            mHandler = handler;
            mDone = false;
            mWidth = displayWidth;
            mHeight = displayHeight;
            setName("GLThread");
        }

        /**
         * Only flags the exit: the next processEvents pass calls GGEGameLib.shutdown. GameActivity
         * is cleared at once.
         */
        public void androidAppHalt() {
            mDone = true;
            ((GameActivity) mDynamicParent).clearGameActivity();
        }

        public void androidBlockBackButton(boolean mark) {
            mBlockBackButton = mark;
        }

        public void androidKeepScreenOn(boolean mark) {
            GameActivity.getInstance().keepScreenOn(mark);
            mBlockBackButton = mark;
        }

        public GGEMediaPlayer androidCreateMediaPlayer() {
            return GGEMediaPlayer.getInstance();
        }

        public GGESound androidCreateSound(int nSampleRate, int nChannels, int nBitsPerSample, int nBufferSize, boolean bLoops) {
            return new GGESound(nSampleRate, nChannels, nBitsPerSample, nBufferSize, bLoops);
        }

        public String androidGetFilesDir() {
            return getContext().getFilesDir().getAbsolutePath();
        }

        /**
         * Returns a descriptor with its byte range instead of a stream, so native code can read
         * the asset in place. The result is null when the descriptor is null or opening throws
         * IOException, including for a name that does not exist.
         */
        public GGEAndroidFile openAndroidFile(String sFileName) {
            GGEAndroidFile f = null;
            try {
                AssetFileDescriptor afd;
                // Once the expansion file is downloaded, names are looked up inside it instead of
                // the APK assets.
                if (GameActivity.getInstance().isExtensionDownloaded())  {
                    afd = GameActivity.getInstance().getMainExpansionFile().getAssetFileDescriptor(sFileName);
                } else {
                    afd = mAssetManager.openFd(sFileName);
                }
                if (afd != null) {
                    f = new GGEAndroidFile();
                    // The descriptor can point into a larger file, so the asset is the nLength
                    // bytes starting at nStartOffset, not the whole of fd.
                    f.fd = afd.getFileDescriptor();
                    f.nStartOffset = afd.getStartOffset();
                    f.nLength = afd.getLength();
                }
            } catch (IOException e) {
            }
            return f;
        }

        /**
         * Compares the default locale's language name from getDisplayLanguage, ignoring case,
         * against seven names and returns 0 to 6. English and any unlisted language both give 0.
         */
        public int androidGetLocaleIndex() {
            int nLocaleIndex = 0;
            String lang_name = Locale.getDefault().getDisplayLanguage();
            if (lang_name.compareToIgnoreCase("english") == 0)    nLocaleIndex = 0;
            else if (lang_name.compareToIgnoreCase("русский") == 0) nLocaleIndex = 1;
            else if (lang_name.compareToIgnoreCase("español") == 0) nLocaleIndex = 2;
            else if (lang_name.compareToIgnoreCase("deutsch") == 0) nLocaleIndex = 3;
            else if (lang_name.compareToIgnoreCase("français") == 0)nLocaleIndex = 4;
            else if (lang_name.compareToIgnoreCase("日本語") == 0)  nLocaleIndex = 5;
            else if (lang_name.compareToIgnoreCase("italiano") == 0)nLocaleIndex = 6;
            return nLocaleIndex;
        }

        public String androidGetOSString(int nStringIdx) {
            String sMessage = "";

            // Index 0 gives the OS release, 1 the device model and 2 the locale's display name;
            // any other index returns the initial value.
            switch (nStringIdx) {
                case 0:
                    sMessage = Build.VERSION.RELEASE;
                    break;
                case 1:
                    sMessage = Build.MODEL.toString();
                    break;
                case 2:
                    sMessage = getContext().getResources().getConfiguration().locale.getDisplayName();
                    break;
            }
            return sMessage;
        }

        /**
         * Uses the deprecated Display.getOrientation, which returns the rotation constant 0 to 3,
         * boxed as an Integer.
         */
        public Integer androidGetScreenRotation() {
            Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            return display.getOrientation();
        }

        public int androidGetWindowHeight() {
            // The stored display size, not the live surface size; on the model matched in the
            // constructor the height already has 20 taken off.
            return displayHeight;
        }

        public int androidGetWindowWidth() {
            return displayWidth;
        }

        public boolean androidIsFullBuild() {
            return GameActivity.getInstance().isGameFull();
        }

        public void androidLaunchURL(String sURL) {
            Uri uBrowser = Uri.parse(sURL);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uBrowser);
            // Starts a VIEW intent from the view's context; startActivity throws
            // ActivityNotFoundException when no app can handle the URL.
            getContext().startActivity(browserIntent);
        }

        /**
         * Copies one wallpaper asset into the public Pictures folder and asks the media scanner to
         * index it. Returns false when the asset cannot be opened or the copy fails, and true
         * after a copy that finished without an IOException.
         */
        public boolean androidSaveWallPaper(String sFileName) {
            if (sFileName == null) { Log.e(TAG, "Failed to save wallpaper: file name is empty"); return false; }

            // The name is lower-cased and prefixed, so "Beach.JPG" is looked up as
            // "wallpapers/beach.jpg", in the expansion file or in the APK assets.
            String sImageName = "wallpapers/" + sFileName.toLowerCase();
            InputStream is = null;

            OutputStream os = null;
            try {
                AssetFileDescriptor afd;
                if (GameActivity.getInstance().isExtensionDownloaded())  {
                    afd = GameActivity.getInstance().getMainExpansionFile().getAssetFileDescriptor(sImageName);
                } else {
                    afd = mAssetManager.openFd(sImageName);
                }
                // A null descriptor returns before any stream is opened. An IOException is only
                // logged and leaves is null, which returns false just below.
                if (afd == null) return false;
                is = afd.createInputStream();
            } catch (IOException e) {
                Log.e(TAG, "Exception at androidSaveWallPaper: " + e.getMessage());
            }
            if (is == null) return false;

            String sPath;
            // Build.VERSION.SDK is the API level as a string. From level 8 the public Pictures
            // directory is used; below it, a Pictures folder at the root of external storage.
            if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
                sPath = getExternaleStoragePathAPI8();
            } else {
                sPath = getExternaleStoragePathLowerAPI8();
            }

            File photoDir = new File(sPath);
            if (!photoDir.exists()) {
                // A failed mkdirs is only logged; the FileOutputStream below then throws for the
                // missing folder and the method returns false.
                if (!photoDir.mkdirs()) {
                    Log.e(TAG, "Failed to create folder at androidSaveWallPaper: " + sPath);
                }
            }

            try {
                // Only the part after the last slash is kept: "wallpapers/sets/sea.png" is written
                // as sPath + "sea.png". Both path helpers end with a slash, so plain concatenation
                // forms a valid path.
                int nLastSlashIdx = sImageName.lastIndexOf("/");
                os = new FileOutputStream(sPath + sImageName.substring(nLastSlashIdx + 1));
                copyFile(is, os);

                // The scan makes the new file visible to gallery apps without waiting for a later
                // media scan.
                MediaScannerConnection.scanFile(mDynamicParent, new String[]{sPath + sImageName.substring(nLastSlashIdx + 1)}, null, null);
            } catch (IOException e) {
                Log.e(TAG, "Exception at androidSaveWallPaper while copy file: " + e.getMessage());
                return false;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }
                }
                if (os != null) {
                    try {
                        os.flush();
                        os.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return true;
        }

        /**
         * Posted so EmailSender is created and used on mHandler's thread; this method returns
         * before any mail screen appears.
         */
        public void androidSendEmail(final String sEmailTo, final String sSubject, final String sBody) {
            mHandler.post(new Runnable() {
                public void run() {
                    EmailSender es = new EmailSender(mDynamicParent);
                    es.send(sEmailTo, sSubject, sBody);
                }
            });
        }

        public void androidSetMultiTouch(boolean mark) {
            // Takes effect from the next touch event the UI thread handles.
            mMultiTouch = mark;
        }

        public void androidSetVideoVolume(int nVolume) {
        }

        /**
         * Blocks the calling thread until a button is clicked or the dialog is cancelled, because
         * only those listeners release the semaphore. It must not be called on mHandler's looper
         * thread, or the posted dialog can never run. Result is "0" for the first button and "1"
         * for the second. It stays "" if the dialog is cancelled or the wait is interrupted. An
         * empty sButton2Text shows a single button.
         */
        public String androidShowAlertBox(final String sCaption, final String sBody, final String sButton1Text, final String sButton2Text) {
            // Starts with zero permits, so the acquire below blocks until a dialog listener
            // releases one.
            final Semaphore semBlock = new Semaphore(0, true);
            mAlertResult = "";
            mHandler.post(new Runnable() {
                public void run() {
                    AlertDialog.Builder alertbox = new AlertDialog.Builder(getContext());

                    alertbox.setTitle(sCaption);
                    alertbox.setMessage(sBody);

                    alertbox.setPositiveButton(sButton1Text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            mAlertResult = "0";
                            semBlock.release();
                        }
                    });

                    if (!sButton2Text.equals("")) {
                        alertbox.setNegativeButton(sButton2Text, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                mAlertResult = "1";
                                semBlock.release();
                            }
                        });
                    }
                    alertbox.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface arg0) {
                            semBlock.release();
                        }
                    });
                    alertbox.show();
                }
            });
            try {
                semBlock.acquire();
            } catch (InterruptedException ignored) {
            }
            return mAlertResult;
        }
        /**
         * Blocks the caller until "Ok" is clicked or the dialog is cancelled. The same thread rule
         * applies as for androidShowAlertBox.
         */
        public void androidShowMessageBox(final String sCaption, final String sBody) {
            final Semaphore semBlock = new Semaphore(0, true);
            mHandler.post(new Runnable() {
                public void run() {
                    AlertDialog.Builder alertbox = new AlertDialog.Builder(getContext());

                    alertbox.setTitle(sCaption);
                    alertbox.setMessage(sBody);

                    alertbox.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            semBlock.release();
                        }
                    });
                    alertbox.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface arg0) {
                            semBlock.release();
                        }
                    });
                    alertbox.show();
                }
            });
            try {
                semBlock.acquire();
            } catch (InterruptedException ignored) {
            }
        }

        /**
         * Marks the image viewer as shown before starting it, so GLThread.onPause returns early
         * while the viewer is in front. The viewer receives the lower-cased asset path under the
         * key "imageName".
         */
        public void androidShowWallPaper(String sFileName) {
            if (sFileName == null) { Log.e(TAG, "Failed to show wallpaper: file name is empty"); return; }

            GameActivity.getInstance().setImageViewerShow(true);
            String sImageName = "wallpapers/" + sFileName.toLowerCase();

            Intent imageIntent = new Intent(mDynamicParent, ImageViewer.class);

            Bundle extras = new Bundle();
            extras.putString("imageName", sImageName);
            imageIntent.putExtras(extras);

            mDynamicParent.startActivity(imageIntent);
        }

        public void androidVibrate() {
            Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for 300 ms; the VIBRATE permission must be declared in the manifest, or the
            // call throws SecurityException.
            v.vibrate(300);
        }

        public void androidVideoAddSubtitle(String sSubtitle, float fStartTime, float fEndTime) {
        }

        public void androidVideoPlay(String sVideoURL, boolean bLoopMusic, String sSkippable) {
        }

        public void androidVideoSetRect(int nX, int nY, int nWidth, int nHeight) {
        }

        /**
         * Returns true as soon as the request is posted. The purchase starts later on mHandler's
         * thread, and a false from BFGWrapper.beginPurchase is only reported through
         * sendBuyFailedNotification.
         */
        public boolean bfgBeginPurchase() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!BFGWrapper.beginPurchase(GameActivity.getInstance().getProductID())) {
                        GameActivity.getInstance().sendBuyFailedNotification();
                    }
                }
            });
            return true;
        }

        public void bfgEnableBilling(boolean mark) {
        }

        public void bfgHideAds() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BFGWrapper.stopAds();
                }
            });
        }

        public boolean bfgIsPurchase() {
            // Runs directly on the calling thread, as do the log wrappers below; the show, hide
            // and purchase calls are posted to mHandler instead.
            return BFGWrapper.isPurchased(GameActivity.getInstance().getProductID());
        }

        public void bfgLogGameCompleted() {
            BFGWrapper.logGameCompleted();
        }

        public void bfgLogLevelFinished(String sLevelName) {
            BFGWrapper.logLevelFinished(sLevelName);
        }

        public void bfgLogLevelStart(String sLevelName) {
            BFGWrapper.logLevelStart(sLevelName);
        }

        public void bfgLogMainMenuShown() {
            BFGWrapper.logMainMenuShown();
        }

        public void bfgLogOptionsShown() {
            BFGWrapper.logOptionsShown();
        }

        public void bfgLogPurchaseMainMenuShown() {
            BFGWrapper.logPurchaseMainMenuShown();
        }

        public void bfgLogPurchasePayWallShown(String sID) {
            BFGWrapper.logPurchasePayWallShown(sID);
        }

        public void bfgLogRateMainMenuCanceled() {
            BFGWrapper.logRateMainMenuCanceled();
        }

        public void bfgLogAchievementEarned(String sID) {
            BFGWrapper.logAchievementEarned(sID);
        }

        public void bfgLogPurchasePayWallClosed(String sID) {
            BFGWrapper.logPurchasePayWallClosed();
        }

        public void bfgLogGameHintRequested() {
            BFGWrapper.logGameHintRequested();
        }

        public void bfgLogPurchaseMainMenuClosed() {
            BFGWrapper.logPurchaseMainMenuClosed();
        }

        public void bfgLogMiniGameFinished(String sID) {
            BFGWrapper.logMiniGameFinished(sID);
        }

        public void bfgLogMiniGameSkipped(String sID) {
            BFGWrapper.logMiniGameSkipped(sID);
        }

        public void bfgLogMiniGameStart(String sID) {
            BFGWrapper.logMiniGameStart(sID);
        }

        public void bfgMoreGames() {
            // Starts WatermarkActivity straight from the calling thread rather than through
            // mHandler.
            Intent intent = new Intent(mDynamicParent, WatermarkActivity.class);
            mDynamicParent.startActivity(intent);
        }

        public void bfgPrivacy() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BFGWrapper.showPrivacy();
                }
            });
        }

        public void bfgSequel() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BFGWrapper.showSequel();
                }
            });
        }

        public void bfgShowAds() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BFGWrapper.startAds();
                }
            });
        }

        public void bfgShowInGameRating() {
            // The rating prompt is shown on mHandler's thread 1000 ms after this call returns.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BFGWrapper.rateInGame(mDynamicParent);
                }
            }, 1000);
        }

        public void bfgShowSplash() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BFGWrapper.showSplash(mDynamicParent);
                }
            });
        }

        public boolean bfgSplashSent() {
            return BFGWrapper.isSplashSent();
        }

        public void bfgSupport() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BFGWrapper.showSupport();
                }
            });
        }

        /**
         * BFGWrapper.showTaF is called first, on this thread. A mail is then composed with a store
         * link chosen by mIsAmazon and built from the game title, and sent through
         * androidSendEmail, so the mail screen itself is posted to mHandler.
         */
        public void bfgTaF() {
            BFGWrapper.showTaF();
            String URL = null;
            String platform;
            if (mIsAmazon) {
                platform = "Kindle";
                URL = "http://www.amazon.com/gp/mas/dl/android?p=" + GameActivity.getInstance().getGameTitle();
            } else {
                platform = "Android";
                URL = "https://play.google.com/store/apps/details?id=" + GameActivity.getInstance().getGameTitle();
            }
            // The link is wrapped as an HTML anchor whose text is the link itself, then formatted
            // into the game_experience string with the full app name and the platform label.
            URL = "<a href=\"" + URL + "\">" + URL + "</a>";
            String sAppName = getResources().getString(R.string.app_name_full);
            String sRecipient = "";
            String sSubject = getResources().getString(R.string.check_out_game, sAppName, platform);
            String sMessage = getResources().getString(R.string.game_experience, sAppName, platform, URL);

            androidSendEmail(sRecipient, sSubject, sMessage);
        }

        public void bfgTerms() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BFGWrapper.showTerms();
                }
            });
        }

        /**
         * A swap reporting a lost context sets mContextLost. The next processEvents then replaces
         * the context on the same window surface.
         */
        public void flipGlBuffers() {
            if (!mDone && mHasSurface) {
                if (!mEglHelper.swap()) {
                    mContextLost = true;
                }
            }
        }

        /**
         * Startup order matters. EGL is started first. Both notify flags are then set so the first
         * processEvents pass reports surface-created and size-changed. The loop spins until
         * mCurWidth and mCurHeight are positive, and only then is the game loop entered. These
         * values come only from displayWidth and displayHeight, so both must be positive or this
         * loop only exits on an exit request, which skips the game loop.
         */
        private void guardedRun() throws InterruptedException {
            mEglHelper = new EglHelper();
            //Specify the configuration of the GL surface
            int[] configSpec = new int[]{
                    EGL10.EGL_DEPTH_SIZE, 16, // #bits for depth
                    EGL10.EGL_NONE }; // terminate the list
            // Creates display, config and context but no window surface; the surface is created by
            // processEvents when it sees a size change or a restart.
            mEglHelper.start(configSpec);

            mTellRendererSurfaceCreated = true;
            mTellRendererSurfaceChanged = true;

            while (true) {
                // Each pass can block in processEvents until there is a surface and the game is
                // not paused.
                processEvents();
                if ((mCurWidth > 0) && (mCurHeight > 0))
                    break;
                // An exit before the first size: processEvents has reported shutdown, so the game
                // loop is skipped.
                if (mDone) {
                    mEglHelper.requestCompleteFinish();
                    mEglHelper.finish();
                    return;
                }
            }
            // Gives this thread a Looper so that code run inside GGEGameLib.run can create
            // Handlers bound to it.
            Looper.prepare();

            mIsRun = true;
            // Blocks for the life of the game; the teardown after it runs once GGEGameLib.run
            // returns.
            GGEGameLib.run(this);

            // A complete finish here destroys the context and display as well, unlike the
            // surface-only release on pause.
            mEglHelper.requestCompleteFinish();
            mEglHelper.finish();
            Runtime.getRuntime().gc();
        }

        public void logAndroidMessage(String msg) {
            // Logs at verbose level under a fixed tag, independent of this class's TAG.
            Log.v("BLAM_DEBUG", msg);
        }

        public void androidSetCurrentSlot(int slot) {
            WhisperSyncWrapper.getInstance().setCurrentSlot(slot);
        }

        public void androidResetProfile() {
            WhisperSyncWrapper.getInstance().clearData();
        }

        public void androidUpdateCRC32() {
        }

        public void androidSaveUser() {
            WhisperSyncWrapper.getInstance().saveData();
        }

        public void androidSetIntegerValue(String key_string, int value) {
            // Values are stored by string key in WhisperSyncWrapper; a float is handed to the
            // double setter and widened on the way.
            WhisperSyncWrapper.getInstance().setIntData(key_string, value);
        }

        public void androidSetFloatValue(String key_string, float value) {
            WhisperSyncWrapper.getInstance().setDoubleData(key_string, value);
        }

        public void androidSetBoolValue(String key_string, boolean value) {
            WhisperSyncWrapper.getInstance().setBoolData(key_string, value);
        }

        public void androidSetStringValue(String key_string, String value) {
            WhisperSyncWrapper.getInstance().setStringData(key_string, value);
        }

        public String androidGetIntegerValue(String key_string) {
            // Each of the four getters returns a String, whatever type the value was stored as.
            return WhisperSyncWrapper.getInstance().getIntData(key_string);
        }

        public String androidGetFloatValue(String key_string) {
            return WhisperSyncWrapper.getInstance().getDoubleData(key_string);
        }

        public String androidGetBoolValue(String key_string) {
            return WhisperSyncWrapper.getInstance().getBoolData(key_string);
        }

        public String androidGetStringValue(String key_string) {
            return WhisperSyncWrapper.getInstance().getStringData(key_string);
        }

        void androidAchievementEarned(String achievementId) {
            // The id is prefixed with GameActivity's achievement prefix and an underscore: prefix
            // "ach" and id "level1" update "ach_level1".
            WhisperSyncWrapper.getInstance().updateAchievementProgress(GameActivity.getInstance().getAmazonAchievementPrefix()+"_"+achievementId);
        }

        void androidShowAchievementsOverlay() {
            WhisperSyncWrapper.getInstance().showAchievementsOverlay();
        }

        /**
         * Blocks while paused or without a surface, but never once mDone is set, so an exit
         * request always wakes the loop through. A lost context is replaced, not waited on.
         */
        private boolean needToWait() {
            return ((mPaused) || (!mHasSurface)) && (!mDone);
        }

        public void onPause() {
            // While the wallpaper viewer opened by androidShowWallPaper is up, pausing is skipped
            // entirely and the game keeps running.
            if (GameActivity.getInstance().isImageViewerShow()) {
                return;
            }

            synchronized (this) {
                // GGEGameLib.onPause is called only on the first pause, so repeated calls from the
                // activity and from focus loss report it once. No notify is needed: the GL thread
                // sees mPaused on its next processEvents and releases the window surface there.
                if (!mPaused) {
                    GGEGameLib.onPause(this);
                    mPaused = true;
                }
            }
        }

        public void onResume() {
            synchronized (this) {
                // notify wakes the GL thread if it is waiting in processEvents; music started
                // while the game was in the background is then played.
                if (mPaused) {
                    GGEGameLib.onResume(this);
                    mPaused = false;
                    notify();
                    GGEMediaPlayer.getInstance().playMusicThatWasStartedInBackground();
                }
            }
        }

        public void onVideoEnd() {
            synchronized (this) {
                // Holds this thread's monitor, so the callback cannot overlap processEvents'
                // locked section.
                GGEGameLib.onVideoEnd(this);
            }
        }

        public void onWindowFocusChanged(boolean hasFocus) {
            synchronized (this) {
                // Ignored until the game loop runs; afterwards gaining focus resumes and losing it
                // pauses. The nested calls take the same monitor again, which Java allows.
                if (mIsRun) {
                    if (hasFocus) {
                        onResume();
                    } else {
                        onPause();
                    }
                }
            }
        }

        public void onWindowResize(int w, int h) {
            synchronized (this) {
                // No notify is sent: a GL thread that is waiting keeps waiting, and the flag is
                // read on its next pass.
                mWidth = displayWidth;
                mHeight = displayHeight;
                mSizeChanged = true;
            }
        }

        /**
         * While paused, only the window surface is released; the context and display are kept. The
         * thread then sleeps until needToWait() is false. After a pause, start() reuses the
         * existing display and context, and sizeChanged is forced so a new window surface is
         * created. The renderer is then told the surface was created and its size. A lost context
         * is released with its display instead, so start() creates new ones.
         */
        public void processEvents() {
            try {
                boolean requestRestart = false;
                boolean sizeChanged = false;
                synchronized (this) {
                    if (mPaused || mContextLost)  {
                        // mCompleteFinish follows the cause: a pause sets it false and keeps
                        // context and display, a lost context sets it true and drops both.
                        mEglHelper.mCompleteFinish = mContextLost;
                        mContextLost = false;
                        mEglHelper.finish();
                        requestRestart = true;
                    }
                    if (needToWait()) {
                        // The condition is tested again after every wake-up, so a notify for an
                        // unrelated change or a spurious wake-up leaves the thread waiting.
                        while (needToWait()) {
                            wait();
                        }
                    }

                    // Returns before any EGL restart or surface work once an exit was requested.
                    if (mDone) {
                        GGEGameLib.shutdown(this);
                        return;
                    }
                    // Copied under the monitor so the EGL calls below run without holding it.
                    sizeChanged = mSizeChanged;
                    mCurWidth = mWidth;
                    mCurHeight = mHeight;
                    mSizeChanged = false;
                }

                // After a pause this runs only once resumed, because needToWait held the thread
                // until then.
                if (requestRestart) {
                    int[] configSpec = new int[]{
                            EGL10.EGL_DEPTH_SIZE, 16, // #bits for depth
                            EGL10.EGL_NONE }; // terminate the list
                    mEglHelper.start(configSpec);

                    mTellRendererSurfaceCreated = true;
                    sizeChanged = true;
                }
                if (sizeChanged) {
                    // Recreates the window surface from the outer mHolder and makes the kept or
                    // new context current on it.
                    mEglHelper.createSurface(mHolder);
                    mTellRendererSurfaceChanged = true;
                }

                if (mTellRendererSurfaceCreated) {
                    GGEGameLib.surfaceCreated(this);
                    mTellRendererSurfaceCreated = false;
                }

                if (mTellRendererSurfaceChanged) {
                    GGEGameLib.sizeChanged(this, mCurWidth, mCurHeight);
                    mTellRendererSurfaceChanged = false;
                }
            } catch (InterruptedException e) {
            }
        }

        /**
         * Must not be called on the GL thread itself, because join would then wait for its own
         * end.
         */
        public void requestExitAndWait() {
            synchronized (this) {
                mDone = true;
                // notify wakes a GL thread waiting in processEvents so it can see mDone.
                notify();
            }
            try {
                join();
            } catch (InterruptedException ex) {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void run() {
            try {
                // guardedRun runs only while this thread holds the shared EGL permit; the finally
                // returns it even when guardedRun throws.
                sEglSemaphore.acquire();
                guardedRun();
            } catch (InterruptedException e) {
            } finally {
                sEglSemaphore.release();
            }
        }

        /**
         * A new surface also clears any lost-context state; a context that is still lost fails
         * its next swap again.
         */
        public void surfaceCreated() {
            synchronized (this) {
                mHasSurface = true;
                mContextLost = false;
                notify();
            }
        }

        public void surfaceDestroyed() {
            synchronized (this) {
                // From now on needToWait holds processEvents until a new surface arrives or exit
                // is requested.
                mHasSurface = false;
                notify();
            }
        }

        /**
         * Plain holder returned by openAndroidFile; the three fields give the byte range of one
         * asset within fd.
         */
        public class GGEAndroidFile {
            public FileDescriptor fd;
            public long nStartOffset;
            public long nLength;
        }
    }

    /**
     * Used only from the GL thread. Keeps display, config and context across a pause and destroys
     * them only when mCompleteFinish is set before finish.
     */
    private class EglHelper {
        EGL10 mEgl;
        EGLDisplay mEglDisplay;
        EGLSurface mEglSurface;
        EGLConfig mEglConfig;
        EGLContext mEglContext;
        /**
         * Read by finish. processEvents sets it on each restart and requestCompleteFinish sets it
         * at exit.
         */
        boolean mCompleteFinish;

        public EglHelper() {
            mCompleteFinish = false;
            mEglContext = null;
            mEglDisplay = null;
            mEglSurface = null;
        }

        public GL createSurface(SurfaceHolder holder) {
            // Any current window surface is unbound and destroyed first, since a native window can
            // back only one EGL window surface at a time.
            if (mEglSurface != null) {
                mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
            }
            mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, holder, null);
            // Binds the kept context to the new surface, so GL calls that follow on this thread
            // draw into it.
            mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
            return null;
        }

        public void finish() {
            // The window surface is always released, after unbinding it from the thread.
            if (mEglSurface != null) {
                mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
                mEglSurface = null;
            }
            // Context and display are destroyed only on a complete finish; start then recreates
            // both.
            if ((mCompleteFinish) && (mEglContext != null)) {
                mEgl.eglDestroyContext(mEglDisplay, mEglContext);
                mEglContext = null;
            }
            if ((mCompleteFinish) && (mEglDisplay != null)) {
                mEgl.eglTerminate(mEglDisplay);
                mEglDisplay = null;
            }
        }

        public void requestCompleteFinish() {
            mCompleteFinish = true;
        }

        public void start(int[] config) {
            mEgl = (EGL10) EGLContext.getEGL();
            // Display and config are set up only when mEglDisplay is null, which is on the first
            // start or after a complete finish; otherwise they are reused.
            if (mEglDisplay == null) {
                mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                int[] version = new int[2];
                mEgl.eglInitialize(mEglDisplay, version);
                EGLConfig[] configs = new EGLConfig[1];
                int[] num_config = new int[1];
                // Asks for at most one config with at least the requested depth bits (16 here) and
                // keeps the first returned.
                mEgl.eglChooseConfig(mEglDisplay, config, configs, 1, num_config);
                mEglConfig = configs[0];
            }
            if (mEglContext == null) {
                mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, null);
            }
            // Cleared so createSurface does not destroy a surface that finish already released.
            mEglSurface = null;
        }

        public boolean swap() {
            mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
            // Only EGL_CONTEXT_LOST counts as failure; any other error after the swap returns
            // true.
            return mEgl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
        }
    }

    /**
     * Only long presses are acted on; every other touch goes through onTouchEvent.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Consume the down event so the rest of the gesture is delivered
            return true;
        }

        @TargetApi(8)
        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            // Posted to mHandler so GGEGameLib.onLongPress runs on the same thread as the touch
            // events.
            mHandler.post(new Runnable() {
                public void run() {
                    GGEGameLib.onLongPress(mGLThread);
                }
            });
        }
    }

    public SurfaceHolder getSurfaceHolder() {
        return mHolder;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1: a 2500-byte asset is written as 1024, 1024
     * and 452 bytes. Neither stream is closed here; androidSaveWallPaper closes both.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Public Pictures directory with a trailing slash, so a file name can be appended directly.
     */
    @TargetApi(8)
    public String getExternaleStoragePathAPI8() {
        return Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/";
    }

    /**
     * Builds the same folder by hand below API 8, where getExternalStoragePublicDirectory is not
     * available.
     */
    public String getExternaleStoragePathLowerAPI8() {
        return Environment.getExternalStorageDirectory() + "/Pictures/";
    }
}
