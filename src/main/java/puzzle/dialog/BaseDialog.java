package puzzle.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import feedback.FeedbackManager;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Base of the game's dialogs: the layout is inflated on a later turn of the main looper, a fling
 * dismisses the dialog when enabled, and a window narrower than the dialog asks the content for
 * its full-width layout.
 */
public class BaseDialog extends Dialog {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final long fadeInDuration;
    private ContentListener contentListener;
    private GestureDetector flingDetector;
    private boolean fullWidth = false;
    private int dialogWidth = 0;

    /**
     * @param fadeInDuration   ms of the content fade-in on show
     * @param flingToDismiss   a fling on the dialog cancels it
     * @param cancelable       back cancels the dialog
     * @param cancelOnTouchOutside a touch outside cancels the dialog
     * @param dimBehind        the screen behind is dimmed
     */
    public BaseDialog(Context context, long fadeInDuration, boolean flingToDismiss, boolean cancelable, boolean cancelOnTouchOutside, boolean dimBehind) {
        super(context);
        // getOwnerActivity() hands the screen to the ads shown from a dialog
        if (context instanceof android.app.Activity)
            setOwnerActivity((android.app.Activity) context);
        this.fadeInDuration = fadeInDuration;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // the layouts draw their own background, edge to edge of the window
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelOnTouchOutside);
        if (!dimBehind)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        if (flingToDismiss) {
            flingDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // A fling in any direction and at any speed cancels the dialog.
                    cancel();
                    return true;
                }
            });
        }
    }

    public void setContentListener(ContentListener contentListener) {
        this.contentListener = contentListener;
    }

    /**
     * Sets the layout on a later turn of the main looper, then hands this dialog to the callback.
     */
    public void inflateLayout(final int layoutRes, final ResultCallback callback) {
        // Views of the layout cannot be found until this has run, so use them from the callback.
        mainHandler.post(() -> {
            setLayoutRes(layoutRes);
            if (callback != null)
                callback.onResult(BaseDialog.this);
        });
    }

    public void setLayoutRes(int layoutRes) {
        setContentView(layoutRes);
    }

    /**
     * When the screen is narrower than the dialog, the window takes the screen width and the
     * content switches to its full-width layout; a wider screen switches it back.
     */
    @Override
    public void show() {
        // Without a content listener, the window width is never changed.
        if (contentListener != null) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            // The original width is saved only while not full width, so it can be restored later.
            // For example, a 900 px dialog on a 720 px screen goes to 720 px; on a 1080 px screen
            // it goes back to 900.
            if (!fullWidth)
                dialogWidth = lp.width;

            // MATCH_PARENT and WRAP_CONTENT are negative, so such widths never count as narrow.
            boolean narrow = dialogWidth > screenWidth;
            // The window and layout change only when the state flips, so applyLayout is not called
            // on every show.
            if (narrow != fullWidth) {
                fullWidth = narrow;
                lp.width = narrow ? screenWidth : dialogWidth;
                getWindow().setAttributes(lp);
                contentListener.applyLayout(narrow);
            }
        }

        super.show();

        if (fadeInDuration > 0) {
            Animation fadeIn = new AlphaAnimation(0.f, 1.f);
            fadeIn.setDuration(fadeInDuration);
            // The fade starts after super.show and runs on every show.
            findViewById(android.R.id.content).startAnimation(fadeIn);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every touch but never consumes it, so the views still get their
        // clicks.
        if (flingDetector != null)
            flingDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Closes the dialog after the owner has navigated away; with cancel the dialog is cancelled
     * rather than dismissed.
     */
    public void cleanup(boolean cancel) {
        // Does nothing when the dialog is already gone.
        if (isShowing()) {
            if (cancel)
                cancel();
            else
                dismiss();
        }
    }

    /**
     * Plays the click sound after delay ms.
     */
    protected void trackClick(long delay, String soundName) {
        // play stays silent while sound is switched off.
        FeedbackManager.getInstance(getContext()).play(soundName, delay);
    }

    public interface ContentListener {
        /**
         * @param isWide true when the dialog spans the whole (narrow) window width
         */
        void applyLayout(boolean isWide);
    }
}
