/*
 * Shows a dialog where the player picks piece style, rotation and piece count for one puzzle
 * before starting a new game or resuming a saved one. create inflates the layout, bindViews finds
 * the views and builds the option lists, and the caller then passes a PuzzleItem to
 * setPuzzleItemAndBind. That call restores the default selections, loads the thumbnail and chooses
 * between the Start button and the Continue/Delete pair. The selected options, together with the
 * puzzleStyle, rotationEnabled and hasRewardBooster fields, feed the reward labels, the saved-game
 * lookup and the Intent that startPuzzle hands to the StartListener, sometimes after an
 * interstitial or rewarded video. Selections, hint counters and inventory alignment persist
 * through Prefs.
 */
package puzzle.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ads.AdManager;
import app.util.PuzzleMeta;
import app.util.Prefs;
import app.util.Utility;
import download.DownloadProgress;
import imaging.ImageBlur;
import data.GameStats;
import data.PuzzleItem;
import base.PuzzleActivity;
import tasks.ThumbnailTask;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.SpeechBubbleView;

/**
 * The dialog is also its own content listener. Every method that changes visible state goes
 * through the view fields below, so bindViews must have run before any option, thumbnail or button
 * method is called.
 */
public class PuzzleConfigDialog extends BaseDialog implements BaseDialog.ContentListener {

    private static final String LOG_TAG = "PuzzleConfigDialog";
    /**
     * Ad type tag passed to showRewardedVideo. Each reward callback compares against it, ignoring
     * case, so callbacks for other rewarded placements are ignored here.
     */
    private static final String PUZZLE_REWARD = "PUZZLE_REWARD";

    /**
     * Built with no looper argument, so delayed thumbnail and hint posts run on the thread that
     * created the dialog. The hint runnables recheck isShowing before acting, because they can
     * fire after the dialog has closed.
     */
    private final Handler handler = new Handler();
    private StartListener startListener;
    private SpeechBubbleView speechBubble;
    private CompositeButton startButton, continueGameButton, removeGameButton, puzzleInfoButton, puzzleZoomButton, inventoryAlignmentButton;
    private LabelView starCountLabel, coinCountLabel, pleaseWaitLabel, downloadingLabel;
    private ImageView previewImage, cutPreviewImage;
    private MessageDialog alignmentDialog, retryDialog;
    private RelativeLayout thumbnailHolder, footerHolder;
    private LinearLayout thumbnailSpaceHolder, thumbnailLoadingHolder, thumbnailErrorHolder;
    private PuzzleInfoDialog infoDialog;
    private MessageDialog deleteConfirmDialog;

    private LabelView pieceCount35Label, pieceCount70Label, pieceCount90Label, pieceCount140Label, pieceCount266Label, pieceCount450Label, pieceCount660Label,
            classicLabel, figuralLabel, spiralLabel;

    private CompositeButton rotatingPiecesButton, noneRotatingPiecesButton;
    private CompositeButton figuralButton265, figuralButton445;
    private CompositeButton spiralButton258, spiralButton522;
    private CompositeButton scoreBoosterLeftButton, scoreBoosterRightButton;

    private LinearLayout rewardCoinHolder, classicPieceCountHolder, figuralPieceCountHolder, spiralPieceCountHolder, rewardStarHolder, pieceCountHolder;

    /**
     * The option groups are rebuilt by every bindViews call. Each group holds PuzzleOption objects
     * tied to the views of the current layout, and selection inside a group is tracked by object
     * identity.
     */
    private List<PuzzleOption> classicCountOptions, figuralCountOptions, spiralCountOptions, rotationOptions, styleOptions;

    /**
     * The single tracked download. It is cancelled before a new download starts or before
     * applyLayout rebinds the puzzle.
     */
    private ThumbnailTask downloadTask;

    private PuzzleItem puzzleItem;
    /**
     * The last option picked in each piece-count group. getSelectedOption returns one of these
     * according to puzzleStyle; the other two are kept but ignored until their style is picked
     * again.
     */
    private PuzzleOption selectedFiguralOption;
    private PuzzleOption selectedClassicOption;
    private PuzzleOption selectedSpiralOption;

    /**
     * Written only by the style listener in selectPuzzleStyle. getSelectedOption treats "classic"
     * and "figural" as those groups and any other value as spiral.
     */
    private String puzzleStyle = "classic";

    /**
     * Read from the hasActiveRewardBooster pref in setPuzzleItemAndBind. When true, getCoinReward
     * doubles the coin award and both booster buttons play their frame animation.
     */
    private boolean hasRewardBooster = false;
    /**
     * Set to false before a rewarded video is shown and to true only in onRewardWatched for
     * PUZZLE_REWARD. onRewardClosed starts the game only when it is true.
     */
    private boolean rewardVideoWatched = false;
    /**
     * Recomputed only by updateStartButton from canShowRewardAd. It sets the ad icon on Start,
     * decides whether the thumbnail waits for a video, and decides whether startPuzzle shows an ad
     * before a new game.
     */
    private boolean showAdOnStart = false;

    /**
     * Set only by the rotation listener. It selects rotated or plain rewards and is part of the
     * saved-game key passed to PuzzlePlayActivity.
     */
    private boolean rotationEnabled = false;

    /**
     * Counts thumbnail retry taps, starting at 1. showDownloadError tests it before incrementing.
     */
    private int retryCount = 1;

    /**
     * Private; instances come from create, which inflates the layout and binds the views before
     * handing the dialog to a ConfigListener.
     */
    private PuzzleConfigDialog(Context context, StartListener startListener, boolean enableFlingToDismiss) {
        super(context, 250L, enableFlingToDismiss, true, false, true);

        // Registering itself as content listener is how BaseDialog reaches applyLayout, the
        // ContentListener method overridden below.
        super.setContentListener(this);
        this.startListener = startListener;
    }

    /**
     * Swaps to the layout for the given width, rebinds the views and reloads the current puzzle
     * into them. The previewImage check makes this a no-op until bindViews has run once, because
     * the views it resizes would not exist yet.
     */
    @Override
    public void applyLayout(boolean isWide) {

        if (previewImage != null) {
            if (isWide) {

                // The wide case loads dialog_puzzle_config_narrow. bindViews(false) keeps the
                // current window attributes, and their width is reused below.
                super.setLayoutRes(R.layout.dialog_puzzle_config_narrow);

                bindViews(false);

                WindowManager.LayoutParams lp = this.getWindow().getAttributes();

                ViewGroup.LayoutParams previewLayoutParams = thumbnailSpaceHolder.getLayoutParams();
                previewLayoutParams.width = lp.width;
                // The holder height follows the window width times the value getDimension returns
                // for puzzle_images_aspect_ratio. A 900 px window with a value of 0.75 gives a 900
                // by 675 px holder.
                previewLayoutParams.height = (int) (previewLayoutParams.width * 1.0 * getContext().getResources().getDimension(R.dimen.puzzle_images_aspect_ratio));
                thumbnailSpaceHolder.setLayoutParams(previewLayoutParams);

                ViewGroup.LayoutParams previewLayoutParamsMask = previewImage.getLayoutParams();
                // Both images then fill the sized holder, replacing the size bindViews computed.
                // One LayoutParams object is shared by both views.
                previewLayoutParamsMask.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                previewLayoutParamsMask.height = RelativeLayout.LayoutParams.MATCH_PARENT;

                previewImage.setLayoutParams(previewLayoutParamsMask);
                cutPreviewImage.setLayoutParams(previewLayoutParamsMask);

                //this will restore the images
                if (puzzleItem != null) {

                    // The new layout's views start empty. Any running download is cancelled, and
                    // setPuzzleItemAndBind restores the selections and starts a fresh thumbnail
                    // load into the new views.
                    if (downloadTask != null && !downloadTask.isCancelled())
                        downloadTask.cancel(true);

                    setPuzzleItemAndBind(puzzleItem);
                }

            } else {

                // The other case goes back to dialog_puzzle_config and keeps the preview size that
                // bindViews computes from the window width.
                super.setLayoutRes(R.layout.dialog_puzzle_config);

                bindViews(false);

                //this will restore the images
                if (puzzleItem != null) {

                    if (downloadTask != null && !downloadTask.isCancelled())
                        downloadTask.cancel(true);

                    setPuzzleItemAndBind(puzzleItem);
                }


            }
        }

    }

    /**
     * Looks up every view of the current layout, rebuilds the option lists, hides the controls
     * that depend on a puzzle, sizes the preview and wires the fixed buttons. With calculateSize,
     * the window is first centered and given the dialog width; applyLayout passes false so the
     * current width stays.
     */
    private void bindViews(boolean calculateSize) {

        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        if (calculateSize) {
            lp.gravity = Gravity.CENTER;
            lp.width = (int) getContext().getResources().getDimension(R.dimen.puzzle_config_dialog_width_dp);
            this.getWindow().setAttributes(lp);
        }


        previewImage = findViewById(R.id.imgPuzzlePreview);

        cutPreviewImage = findViewById(R.id.imgPuzzleCutPreview);

        coinCountLabel = findViewById(R.id.txtPuzzleRewardCoinCount);
        starCountLabel = findViewById(R.id.txtPuzzleRewardStarCount);

        startButton = findViewById(R.id.btnStartNow);
        removeGameButton = findViewById(R.id.btnRemoveGame);
        continueGameButton = findViewById(R.id.btnContinueGame);

        puzzleInfoButton = findViewById(R.id.btnPuzzleInfo);
        puzzleZoomButton = findViewById(R.id.btnPuzzleZoom);
        inventoryAlignmentButton = findViewById(R.id.btnInventoryAlignment);

        //get views
        thumbnailErrorHolder = findViewById(R.id.thumbnailErrorHolder);
        thumbnailLoadingHolder = findViewById(R.id.thumbnailLoadingHolder);
        thumbnailHolder = findViewById(R.id.pnlThumbnailHolder);
        thumbnailSpaceHolder = findViewById(R.id.pnlThumbnailSpaceHolder);
        footerHolder = findViewById(R.id.footerHolder);
        pleaseWaitLabel = findViewById(R.id.txtPleaseWait);
        downloadingLabel = findViewById(R.id.txtDownloadInProgress);
        pieceCountHolder = findViewById(R.id.pnlPieceCountHolder);
        classicPieceCountHolder = findViewById(R.id.pnlClassicPieceCountHolder);
        figuralPieceCountHolder = findViewById(R.id.pnlFiguralPieceCountHolder);
        spiralPieceCountHolder = findViewById(R.id.pnlSpiralPieceCountHolder);

        rewardCoinHolder = findViewById(R.id.pnlPuzzleRewardCoinHolder);
        rewardStarHolder = findViewById(R.id.pnlPuzzleRewardStarHolder);

        rotatingPiecesButton = findViewById(R.id.btnRotatingPieces);
        noneRotatingPiecesButton = findViewById(R.id.btnNoneRotatingPieces);

        scoreBoosterLeftButton = findViewById(R.id.btnScoreBoosterLeft);
        scoreBoosterRightButton = findViewById(R.id.btnScoreBoosterRight);


        speechBubble = findViewById(R.id.speechBubbleBoardView);

        classicLabel = findViewById(R.id.btnClassicPieces);
        figuralLabel = findViewById(R.id.btnFiguralPieces);
        spiralLabel = findViewById(R.id.btnSpiralPieces);

        pieceCount35Label = findViewById(R.id.btnPieceCount35);
        pieceCount70Label = findViewById(R.id.btnPieceCount70);
        pieceCount90Label = findViewById(R.id.btnPieceCount90);
        pieceCount140Label = findViewById(R.id.btnPieceCount140);
        pieceCount266Label = findViewById(R.id.btnPieceCount266);
        pieceCount450Label = findViewById(R.id.btnPieceCount450);
        pieceCount660Label = findViewById(R.id.btnPieceCount660);

        figuralButton265 = findViewById(R.id.btnFiguralPieceCount265);
        figuralButton445 = findViewById(R.id.btnFiguralPieceCount445);

        spiralButton258 = findViewById(R.id.btnSpiralPieceCount258);
        spiralButton522 = findViewById(R.id.btnSpiralPieceCount522);


        // The lists are recreated on each bind so their options point at the views just inflated.
        // Any earlier PuzzleOption still held in a selected field is replaced when
        // setPuzzleItemAndBind selects defaults again.
        styleOptions = new ArrayList<>(); // style
        rotationOptions = new ArrayList<>();
        classicCountOptions = new ArrayList<>();
        figuralCountOptions = new ArrayList<>();
        spiralCountOptions = new ArrayList<>();


        //style
        styleOptions.add(new PuzzleOption(classicLabel, "classic", 0, 0,
                0, 0, -1));

        // Style and rotation options carry zero rewards and -1 as icon. Their names, such as
        // "figural", are what selectPuzzleStyle compares and stores in prefs.
        styleOptions.add(new PuzzleOption(figuralLabel, "figural", 0, 0,
                0, 0, -1));

        styleOptions.add(new PuzzleOption(spiralLabel, "spiral", 0, 0,
                0, 0, -1));


        //rotation
        rotationOptions.add(new PuzzleOption(noneRotatingPiecesButton, "false", 0, 0,
                0, 0, -1));

        // The rotation options are named "false" and "true". These match
        // String.valueOf(puzzleItem.isRotating()), which setPuzzleItemAndBind passes as the
        // default for an in-progress puzzle.
        rotationOptions.add(new PuzzleOption(rotatingPiecesButton, "true", 0, 0,
                0, 0, -1));


        //bind piece count
        classicCountOptions.add(new PuzzleOption(pieceCount35Label, "assets/metaData/7x5.json", PuzzleMeta.getMetaValues(getContext(), "7x5")[0], PuzzleMeta.getMetaValues(getContext(), "7x5")[1],
                PuzzleMeta.getMetaValues(getContext(), "7x5")[2], PuzzleMeta.getMetaValues(getContext(), "7x5")[3], R.drawable.puzzle_5_7));
        // Each count option is named by its metadata asset path, which later serves as
        // metaDataPath for the game and for saved-game lookups. PuzzleMeta.getMetaValues supplies
        // four values, read in constructor order as coin, star, rotated coin and rotated star.
        classicCountOptions.add(new PuzzleOption(pieceCount70Label, "assets/metaData/10x7.json", PuzzleMeta.getMetaValues(getContext(), "10x7")[0], PuzzleMeta.getMetaValues(getContext(), "10x7")[1],
                PuzzleMeta.getMetaValues(getContext(), "10x7")[2], PuzzleMeta.getMetaValues(getContext(), "10x7")[3], R.drawable.puzzle_7_10));
        classicCountOptions.add(new PuzzleOption(pieceCount90Label, "assets/metaData/10x9.json", PuzzleMeta.getMetaValues(getContext(), "10x9")[0], PuzzleMeta.getMetaValues(getContext(), "10x9")[1],
                PuzzleMeta.getMetaValues(getContext(), "10x9")[2], PuzzleMeta.getMetaValues(getContext(), "10x9")[3], R.drawable.puzzle_9_10));
        classicCountOptions.add(new PuzzleOption(pieceCount140Label, "assets/metaData/14x10.json", PuzzleMeta.getMetaValues(getContext(), "14x10")[0], PuzzleMeta.getMetaValues(getContext(), "14x10")[1],
                PuzzleMeta.getMetaValues(getContext(), "14x10")[2], PuzzleMeta.getMetaValues(getContext(), "14x10")[3], R.drawable.puzzle_10_14));
        classicCountOptions.add(new PuzzleOption(pieceCount266Label, "assets/metaData/19x14.json", PuzzleMeta.getMetaValues(getContext(), "19x14")[0], PuzzleMeta.getMetaValues(getContext(), "19x14")[1],
                PuzzleMeta.getMetaValues(getContext(), "19x14")[2], PuzzleMeta.getMetaValues(getContext(), "19x14")[3], R.drawable.puzzle_14_19));
        classicCountOptions.add(new PuzzleOption(pieceCount450Label, "assets/metaData/25x18.json", PuzzleMeta.getMetaValues(getContext(), "25x18")[0], PuzzleMeta.getMetaValues(getContext(), "25x18")[1],
                PuzzleMeta.getMetaValues(getContext(), "25x18")[2], PuzzleMeta.getMetaValues(getContext(), "25x18")[3], R.drawable.puzzle_18_25));
        classicCountOptions.add(new PuzzleOption(pieceCount660Label, "assets/metaData/30x22.json", PuzzleMeta.getMetaValues(getContext(), "30x22")[0], PuzzleMeta.getMetaValues(getContext(), "30x22")[1],
                PuzzleMeta.getMetaValues(getContext(), "30x22")[2], PuzzleMeta.getMetaValues(getContext(), "30x22")[3], R.drawable.puzzle_22_30));


        //figural
        figuralCountOptions.add(new PuzzleOption(figuralButton265, "assets/metaData/figuralx265.json", PuzzleMeta.getMetaValues(getContext(), "figuralx265")[0], PuzzleMeta.getMetaValues(getContext(), "figuralx265")[1],
                PuzzleMeta.getMetaValues(getContext(), "figuralx265")[2], PuzzleMeta.getMetaValues(getContext(), "figuralx265")[3], R.drawable.puzzle_figural_265));

        // Figural and spiral counts follow the same pattern. getPieceStyle also searches these
        // names to map a stored style back to its group.
        figuralCountOptions.add(new PuzzleOption(figuralButton445, "assets/metaData/figuralx445.json", PuzzleMeta.getMetaValues(getContext(), "figuralx445")[0], PuzzleMeta.getMetaValues(getContext(), "figuralx445")[1],
                PuzzleMeta.getMetaValues(getContext(), "figuralx445")[2], PuzzleMeta.getMetaValues(getContext(), "figuralx445")[3], R.drawable.puzzle_figural_445));

        //spiral
        spiralCountOptions.add(new PuzzleOption(spiralButton258, "assets/metaData/spiralx258.json", PuzzleMeta.getMetaValues(getContext(), "spiralx258")[0], PuzzleMeta.getMetaValues(getContext(), "spiralx258")[1],
                PuzzleMeta.getMetaValues(getContext(), "spiralx258")[2], PuzzleMeta.getMetaValues(getContext(), "spiralx258")[3], R.drawable.puzzle_spiral_258));

        spiralCountOptions.add(new PuzzleOption(spiralButton522, "assets/metaData/spiralx522.json", PuzzleMeta.getMetaValues(getContext(), "spiralx522")[0], PuzzleMeta.getMetaValues(getContext(), "spiralx522")[1],
                PuzzleMeta.getMetaValues(getContext(), "spiralx522")[2], PuzzleMeta.getMetaValues(getContext(), "spiralx522")[3], R.drawable.puzzle_spiral_522));


        //hide other labels
        removeGameButton.setVisibility(View.GONE);
        // Start, Continue and Delete are settled later by updateStartButton or showPlayButton.
        // Info and zoom are settled by updateInfoButtons once a thumbnail is shown.
        puzzleInfoButton.setVisibility(View.GONE);
        puzzleZoomButton.setVisibility(View.GONE);
        continueGameButton.setVisibility(View.GONE);

        // All three count holders start hidden; the style listener shows the one matching
        // puzzleStyle.
        classicPieceCountHolder.setVisibility(View.GONE);
        figuralPieceCountHolder.setVisibility(View.GONE);
        spiralPieceCountHolder.setVisibility(View.GONE);

        // The booster buttons stay hidden until setPuzzleItemAndBind reads the booster pref.
        scoreBoosterLeftButton.setVisibility(View.GONE);
        scoreBoosterRightButton.setVisibility(View.GONE);

        //adjust thumbnail layout for short screens
        float density = getContext().getResources().getDisplayMetrics().density;
        // The second value from getScreenSizeDefault divided by density gives a size in dp, which
        // is checked below against 340.
        int[] screenSize = Utility.getScreenSizeDefault(getContext());

        ViewGroup.LayoutParams previewLayoutParams = previewImage.getLayoutParams();
        // Preview width is the window width divided by 2.5, and height is that width times the
        // puzzle_mask_aspect_ratio dimension. A 1000 px window gives a 400 px wide preview.
        previewLayoutParams.width = (int) (lp.width * 1.0 / 2.5);
        previewLayoutParams.height = (int) (previewLayoutParams.width * 1.0 * getContext().getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio));

        // When that dp size is below 340, the height loses 20 dp. At density 2 and 640 px the size
        // is 320 dp, so 40 px come off. The zero checks skip the adjustment when density or size
        // is missing.
        if (density > 0 && screenSize[1] > 0 && (screenSize[1] / density) < 340) {
            previewLayoutParams.height =
                    previewLayoutParams.height - (int) (density * 20);
        }

        // Both images share one LayoutParams object, so the cut overlay keeps the picture's size.
        previewImage.setLayoutParams(previewLayoutParams);
        cutPreviewImage.setLayoutParams(previewLayoutParams);

        startButton.setOnClickListener(v -> {

            startNewGame();
        });

        continueGameButton.setOnClickListener(v -> {

            continueGame();
        });

        removeGameButton.setOnClickListener(v -> {

            showDeleteConfirm();
        });

        puzzleInfoButton.setOnClickListener(v -> {

            showImageInfo();

        });

        puzzleZoomButton.setOnClickListener(v -> {

            showZoomDialog();
        });


        // The alignment icon reflects the stored showLeftHandedView choice, which
        // showAlignmentDialog writes.
        if (Prefs.getInstance(getContext()).getBoolean("showLeftHandedView", false)) {
            inventoryAlignmentButton.setImageDrawableResource(R.drawable.ic_flip_white_48dp);
        } else {
            inventoryAlignmentButton.setImageDrawableResource(R.drawable.ic_flip_right_white_48dp);
        }

        inventoryAlignmentButton.setVisibility(View.VISIBLE);

        inventoryAlignmentButton.setOnClickListener(v -> {

            showAlignmentDialog();

        });


    }

    /**
     * Opens a PuzzleInfoDialog for the current puzzle. The dialog is created once and reused, with
     * the item set again on each opening; nothing happens before a puzzle is bound.
     */
    private void showZoomDialog() {

        if (puzzleItem != null) {
            if (infoDialog == null)
                infoDialog = new PuzzleInfoDialog(getContext(), null);

            infoDialog.setPuzzleItem(puzzleItem);
            infoDialog.show();
        }

    }

    /**
     * Asks before deleting the saved game for the selected count and rotation. The dialog is built
     * once, and its listener dismisses it on any button, so anything other than "Positive" only
     * closes it.
     */
    private void showDeleteConfirm() {

        if (deleteConfirmDialog == null) {

            deleteConfirmDialog = new MessageDialog(getContext(), true, new MessageDialog.MessageListener() {
                @Override
                public void onDismissed() {

                }

                @Override
                public void onButtonClicked(String buttonLabel) {
                    if (deleteConfirmDialog != null) {
                        if (buttonLabel.equalsIgnoreCase("Positive")) {
                            // A positive answer removes the saved game of the current setup
                            // (PuzzlePlayActivity.deleteSavedGame) and then shows Start again in place of
                            // Continue/Delete.
                            deleteSavedGame();
                            updateStartButton(true);
                        }

                        deleteConfirmDialog.dismiss();
                    }
                }
            });

        }

        // Content is set on every call, so texts and icons are in place for the reused dialog as
        // well.
        deleteConfirmDialog.setContent(R.string.delete_confirm, R.drawable.ic_delete_forever_white_48dp,
                R.string.agree_to_delete_game_history, R.string.yes_sure, R.drawable.ic_check_gold_48dp,
                R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);

        deleteConfirmDialog.show();
    }

    /**
     * Starts a new game for the selected option. A missing option or puzzle, an empty metadata or
     * image path, or a missing StartListener each just closes the dialog. Otherwise usage counters
     * and analytics events are updated before startPuzzle runs with fromHistory false.
     */
    private void startNewGame() {

        trackClick(25, "button_click");

        PuzzleOption puzzleOption = getSelectedOption();
        if (puzzleOption != null && puzzleItem != null) {

            String metaDataPath = puzzleOption.getName();
            String puzzleUUID = puzzleItem.getUuid();
            String puzzleImagePath = puzzleItem.getImagePath(getContext(), true);
            int coinAward = getCoinReward();
            int starAward = getStarReward();

            if (metaDataPath.length() > 0 && puzzleImagePath.length() > 0) {

                if (startListener != null) {

                    // Mystery and normal puzzles are counted under separate pref keys; each
                    // counter is read, incremented by one and written back.
                    if (puzzleItem.isMystery()) {
                        int mysteryPuzzleUsageCounter = Prefs.getInstance(getContext()).getInt("mysteryPuzzleUsageCounter", 0);
                        Prefs.getInstance(getContext()).putString("mysteryPuzzleUsageCounter", String.valueOf(mysteryPuzzleUsageCounter + 1));
                    } else {
                        int nonMysteryPuzzleUsageCounter = Prefs.getInstance(getContext()).getInt("nonMysteryPuzzleUsageCounter", 0);
                        Prefs.getInstance(getContext()).putString("nonMysteryPuzzleUsageCounter", String.valueOf(nonMysteryPuzzleUsageCounter + 1));
                    }

                    logEvent("puzzle_start_tag", "start_" + puzzleItem.getEventName());
                    if (puzzleItem.isSubItem())
                        logEvent("subItem_start_tag", "start_" + puzzleItem.getEventName());
                    startPuzzle(puzzleItem, false, rotationEnabled, metaDataPath, puzzleImagePath, puzzleUUID, coinAward, starAward);
                } else {
                    dismiss();
                }

            } else {
                dismiss();
                Utility.logDebug(LOG_TAG, "btnStartNowOnClick " + metaDataPath + ", " + puzzleImagePath);
            }

        } else {
            dismiss();
            Utility.logDebug(LOG_TAG, "btnStartNowOnClick unexpected result");
        }
    }

    /**
     * Coin award for the current selection. It takes the rotated or plain value according to
     * rotationEnabled, adds PuzzleMeta.getBonusCount of that value for mystery puzzles, then
     * doubles the total when a booster is active. A non-mystery 60-coin option with a booster
     * gives 120; with no option selected the result is 0.
     */
    private int getCoinReward() {

        int coinReward = 0;
        PuzzleOption puzzleOption = getSelectedOption();
        if (puzzleOption != null)
            coinReward = rotationEnabled ? puzzleOption.getRotatedCoinReward() : puzzleOption.getCoinReward();

        if (puzzleItem != null && puzzleItem.isMystery())
            coinReward += PuzzleMeta.getBonusCount(coinReward);

        // introduce score multiplier
        if (hasRewardBooster)
            coinReward = coinReward * 2;

        return coinReward;
    }

    /**
     * The star award takes only the rotated or plain value. The mystery bonus and booster apply to
     * coins alone.
     */
    private int getStarReward() {

        int starReward = 0;
        PuzzleOption puzzleOption = getSelectedOption();
        if (puzzleOption != null)
            starReward = rotationEnabled ? puzzleOption.getRotatedStarReward() : puzzleOption.getStarReward();

        return starReward;
    }

    /**
     * A rewarded ad is offered only when the item is reward-eligible and available, rewards are
     * enabled and the booster is unused. Any exception in these checks counts as no ad.
     */
    private boolean canShowRewardAd() {

        try {
            if (puzzleItem != null && puzzleItem.isRewardEligible() && puzzleItem.isAvailable() && GameStats.isRewardEnabled() && !GameStats.getInstance().isBoosterUsed())
                return true;
        } catch (Exception ex) {
            Utility.logException(ex);
        }

        return false;
    }

    /**
     * Puts the thumbnail area into its loading state. showThumbnail or a failed load later stops
     * the shimmer started here.
     */
    private void showThumbnailLoading() {

        Glide.clear(previewImage); // cancel the ongoing thumbnail load.

        previewImage.setImageBitmap(null); //clear image

        footerHolder.setVisibility(View.INVISIBLE);
        thumbnailErrorHolder.setVisibility(View.INVISIBLE);
        thumbnailLoadingHolder.setVisibility(View.VISIBLE);

        pleaseWaitLabel.startShimmer(20, 1000, 1500, ContextCompat.getColor(getContext(), R.color.colorShimmer));
        downloadingLabel.startShimmer(20, 1000, 1500, ContextCompat.getColor(getContext(), R.color.colorShimmer));

    }

    /**
     * Holds the thumbnail back by waitForRVideo ms when a new game will show an ad and no rewarded
     * video is ready yet; otherwise it shows at once. Start must be visible, so a saved-game view
     * never waits. A null bitmap or unbound item shows nothing.
     */
    private void showThumbnailDelayed(final Bitmap bitmap, long waitForRVideo) {

        try {
            if (puzzleItem != null && bitmap != null) {


                if (showAdOnStart && startButton != null && startButton.getVisibility() == View.VISIBLE) {
                    //this is a new game and will trigger a video ad, wait
                    if (AdManager.getInstance().isRewardedReady()) {
                        Utility.logDebug(LOG_TAG, "doShowThumbnail new game & has video");
                        showThumbnail(bitmap);
                    } else {
                        Utility.logDebug(LOG_TAG, "doShowThumbnail new game & wait for video");
                        // The post is unconditional, so the thumbnail appears after the delay
                        // whether or not a video has become ready.
                        handler.postDelayed(() -> {
                            showThumbnail(bitmap);
                        }, waitForRVideo);
                    }

                } else {

                    Utility.logDebug(LOG_TAG, "doShowThumbnail not a new game or no video needed");
                    //show right now and move on
                    showThumbnail(bitmap);
                }


            }
        } catch (Exception ex) {
            Utility.logException(ex);
        }
    }

    /**
     * Ends the loading state and shows the image. Mystery puzzles get a blurred copy from
     * ImageBlur and keep the info buttons and cut overlay hidden; others show info, zoom and the
     * cut overlay over the plain bitmap. Either way the info hint is scheduled.
     */
    private void showThumbnail(Bitmap bitmap) {
        try {

            Utility.logDebug(LOG_TAG, "doShowThumbnail showing Thumbnail");
            thumbnailLoadingHolder.setVisibility(View.INVISIBLE);
            thumbnailErrorHolder.setVisibility(View.INVISIBLE);

            pleaseWaitLabel.stopShimmer();
            downloadingLabel.stopShimmer();

            if (puzzleItem.isMystery()) {

                fadeInThumbnail();

                previewImage.setImageBitmap(ImageBlur.blur(getContext(), bitmap));

            } else {

                updateInfoButtons();
                fadeInThumbnail();

                previewImage.setImageBitmap(bitmap);
                cutPreviewImage.setVisibility(View.VISIBLE);

            }

            scheduleInfoHint();

        } catch (Exception ex) {
            Utility.logException(ex);
        }
    }

    /**
     * Fades the footer in over 400 ms.
     */
    private void fadeInThumbnail() {
        Animation fadeIn = new AlphaAnimation(0.f, 1.f);
        fadeIn.setDuration(400);
        footerHolder.startAnimation(fadeIn);
        footerHolder.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the thumbnail from cache if present; otherwise ThumbnailTask first downloads the image
     * into the puzzle image folder as uuid.jpg. A result holding exactly one image counts as
     * success, and the same cached path is then loaded. Any other count shows the error panel,
     * which arms the retry tap set up in setPuzzleItemAndBind.
     */
    private void loadThumbnail(PuzzleItem puzzleItem, boolean isRetry) {

        if (puzzleItem.isImageCached(getContext())) {
            loadPreviewImage(puzzleItem);
        } else {

            if (downloadTask != null && !downloadTask.isCancelled())
                downloadTask.cancel(true);

            downloadTask = new ThumbnailTask(Glide.with(getContext()),
                    30, 0, true, new ThumbnailTask.TaskListener() {
                @Override
                public void onTaskProgress(ThumbnailTask.TaskProgress p) {
                    // do nothing
                }

                @Override
                public void onTaskFinished(ThumbnailTask.TaskResult rs) {
                    if (rs.images.size() == 1) {
                        loadPreviewImage(puzzleItem);
                    } else {

                        thumbnailLoadingHolder.setVisibility(View.INVISIBLE);
                        thumbnailErrorHolder.setVisibility(View.VISIBLE);

                        pleaseWaitLabel.stopShimmer();
                        downloadingLabel.stopShimmer();

                        try {
                            DownloadProgress.reset();
                            // Only the first collected exception is logged: as an error after a
                            // user retry, as a debug message on the first attempt.
                            // DownloadProgress is reset before logging.
                            if (rs.errors.size() > 0) {
                                Collection<Exception> errors = rs.errors.values();
                                List<Exception> exceptions = new ArrayList<>(errors);
                                if (isRetry)
                                    Utility.logError(LOG_TAG, "image download retry failed", exceptions.get(0));
                                else
                                    Utility.logDebug(LOG_TAG, exceptions.get(0).getMessage());
                            }
                        } catch (Exception e) {
                            Utility.logException(e);
                        }
                    }
                }
            });

            ThumbnailTask.TaskParams params = new ThumbnailTask.TaskParams(getContext(), puzzleItem.getDownloadUrl(), Utility.getPuzzleImagesFilesPath(getContext()), puzzleItem.getUuid() + ".jpg");

            downloadTask.execute(params);

        }

    }

    /**
     * Maps a stored option name back to its style by searching the classic, figural and spiral
     * count lists in that order, ignoring case. For example, "assets/metaData/figuralx265.json"
     * gives "figural". Null, empty or unknown names give "".
     */
    private String getPieceStyle(String option) {

        if (option != null && option.length() > 0) {

            if (classicCountOptions != null && classicCountOptions.size() > 0) {
                for (int i = 0; i < classicCountOptions.size(); i++) {
                    if (classicCountOptions.get(i).getName().equalsIgnoreCase(option))
                        return "classic";
                }
            }

            if (figuralCountOptions != null && figuralCountOptions.size() > 0) {
                for (int i = 0; i < figuralCountOptions.size(); i++) {
                    if (figuralCountOptions.get(i).getName().equalsIgnoreCase(option))
                        return "figural";
                }
            }

            if (spiralCountOptions != null && spiralCountOptions.size() > 0) {
                for (int i = 0; i < spiralCountOptions.size(); i++) {
                    if (spiralCountOptions.get(i).getName().equalsIgnoreCase(option))
                        return "spiral";
                }
            }
        } else {
            return "";
        }

        return "";
    }

    /**
     * Packs the start data into an Intent and hands it to the StartListener by one of three paths.
     * These are a prepared tutorial board for a first 7x5 game, an ad before a new game, or a
     * direct start. Nothing happens without a listener.
     */
    private void startPuzzle(PuzzleItem puzzleItem, boolean fromHistory, boolean rotationEnabled, String metaDataPath, String puzzleImagePath,
                             String puzzleUUID, int coinReward, int starReward) {

        if (startListener != null) {

            Intent startPuzzle = new Intent();
            startPuzzle.putExtra("puzzleItem", puzzleItem.toBundle());
            startPuzzle.putExtra("fromHistory", fromHistory);
            startPuzzle.putExtra("rotationEnabled", rotationEnabled);
            startPuzzle.putExtra("puzzleUUID", puzzleUUID);
            startPuzzle.putExtra("metaDataPath", metaDataPath);
            startPuzzle.putExtra("puzzleImagePath", puzzleImagePath);
            startPuzzle.putExtra("puzzleCoinAward", coinReward);
            startPuzzle.putExtra("puzzleStarAward", starReward);

            // The templated path needs a new, non-rotating game whose metadata path contains
            // "7x5.json". prepareTemplatedPuzzle is checked last, so files are only written when
            // the other conditions hold.
            if (!fromHistory && !rotationEnabled && metaDataPath.indexOf("7x5.json") > -1 && prepareTemplatedPuzzle(puzzleUUID)) {
                // prepare tmp and continue with 7x5

                startPuzzle.putExtra("templatedPuzzle", true);
                // The extras then mark the game as from history, as continueGame does, on top of
                // the board and inventory files just written. No ad is shown on this path.
                startPuzzle.putExtra("fromHistory", true);

                //play the puzzle without ad
                startListener.onStart(startPuzzle);

            } else if (!fromHistory && showAdOnStart) {

                boolean isRewarded = AdManager.getInstance().isRewardedReady();
                boolean isInterstitial = AdManager.getInstance().isInterstitialReady();

                // An interstitial wins when the item asks for one and one is loaded. The game
                // starts from its completion callback regardless of the result value.
                if (puzzleItem.shouldShowInterstitial() && isInterstitial) {
                    logEvent("rewarded_video_stats", "gameStart_Interstitial");
                    AdManager.getInstance().showInterstitial(getOwnerActivity(), result -> {

                        Utility.logInfo(LOG_TAG, "gameStart_Interstitial");
                        startListener.onStart(startPuzzle);
                    });


                } else if (isRewarded) {
                    //show for new game only
                    rewardVideoWatched = false;

                    // The watched flag was reset just above, so a flag left over from an earlier
                    // video cannot start this game. onRewardClosed starts the game only if
                    // onRewardWatched set the flag; otherwise it logs the cancel, releases ads and
                    // closes the dialog. A failed video still starts the game.
                    AdManager.getInstance().showRewardedVideo(getOwnerActivity(), PUZZLE_REWARD, startPuzzle, 0, 0, 0, new AdManager.RewardVideoCallback() {

                        @Override
                        public void onRewardWatched(String rewardedAdType, Intent intent, int rewardedWatchedCount, int rewardedPromptCount, int rewardedClosedCount) {
                            if (rewardedAdType != null && rewardedAdType.equalsIgnoreCase(PUZZLE_REWARD)) {

                                rewardVideoWatched = true;

                                logEvent("rewarded_video_stats", "gameStartRVideo_watched");
                            }
                        }

                        @Override
                        public void onRewardClosed(String rewardedAdType, Intent intent, int rewardedWatchedCount, int rewardedPromptCount, int rewardedClosedCount, boolean completed) {
                            if (rewardedAdType != null && rewardedAdType.equalsIgnoreCase(PUZZLE_REWARD)) {

                                if (rewardVideoWatched) {
                                    Utility.logInfo(LOG_TAG, "showRewardedVideoAd-onClosed");
                                    startListener.onStart(startPuzzle);

                                } else {
                                    logEvent("rewarded_video_stats", "gameStartRVideo_cancelled");
                                    releaseAds();
                                    dismiss();
                                }
                            }
                        }

                        @Override
                        public void onRewardFailed(String adType, Intent intent, int rewardedWatchedCount, int rewardedPromptCount, int rewardedClosedCount, Exception ex) {
                            if (adType != null && adType.equalsIgnoreCase(PUZZLE_REWARD)) {

                                logEvent("rewarded_video_stats", "gameStartRVideo_error");
                                startListener.onStart(startPuzzle);
                            }
                        }
                    });

                    // This is logged once the show call has been made, not after the video plays.
                    logEvent("rewarded_video_stats", "gameStartRVideo_Ready");

                } else {
                    // With no ad loaded, the game starts without one.
                    logEvent("rewarded_video_stats", "gameStartRVideo_NotReady2");
                    startListener.onStart(startPuzzle);
                }
            } else {

                // A history game, or a new one with no ad due, starts immediately. A new game that
                // passes the reward checks apart from availability is logged as having no ad
                // ready.
                if (!fromHistory && puzzleItem.isRewardEligible() && GameStats.isRewardEnabled() && !GameStats.getInstance().isBoosterUsed()) {
                    logEvent("rewarded_video_stats", "gameStartRVideo_NotReady1");
                }
                startListener.onStart(startPuzzle);
            }
        }

    }

    /**
     * True when PuzzlePlayActivity holds a save for this puzzle's uuid, the selected option's
     * metadata path and the current rotation. False when no option or puzzle is set or either key
     * is empty, so changing style, count or rotation can change the answer.
     */
    private boolean hasSavedGame() {

        PuzzleOption selectedOption = getSelectedOption();
        if (selectedOption != null && puzzleItem != null) {

            String metaDataPath = selectedOption.getName();
            String puzzleUUID = puzzleItem.getUuid();
            if (puzzleUUID != null && puzzleUUID.length() > 0 && metaDataPath != null && metaDataPath.length() > 0) {
                return PuzzlePlayActivity.hasSavedGame(getContext(), metaDataPath, rotationEnabled, puzzleUUID);
            }
        }

        return false;
    }

    /**
     * Shows Start and hides Continue and Delete, first refreshing showAdOnStart and the Start
     * icon. With animate set and both buttons visible, they fade out over 400 ms and are hidden
     * when the fade ends; otherwise the swap is immediate.
     */
    private void updateStartButton(boolean animate) {

        showAdOnStart = canShowRewardAd();

        if (showAdOnStart) {
            startButton.setImageAnimated(R.drawable.ic_ad_play_white_48dp, false);
        } else {
            startButton.setImageAnimated(R.drawable.ic_play_arrow_white_48dp, false);
        }

        //hide continue & delete
        if (continueGameButton.getVisibility() == View.VISIBLE && removeGameButton.getVisibility() == View.VISIBLE) {

            if (animate) {
                Animation fadeOut = new AlphaAnimation(1.f, 0.f);
                fadeOut.setDuration(400);
                continueGameButton.startAnimation(fadeOut);
                removeGameButton.startAnimation(fadeOut);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // an option with a saved game chosen again during the fade keeps them
                        if (hasSavedGame())
                            return;
                        continueGameButton.setVisibility(View.GONE);
                        removeGameButton.setVisibility(View.GONE);
                        startButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // do nothing
                    }
                });
            } else {
                continueGameButton.setVisibility(View.GONE);
                removeGameButton.setVisibility(View.GONE);
                startButton.setVisibility(View.VISIBLE);
            }
        } else {
            continueGameButton.setVisibility(View.GONE);
            removeGameButton.setVisibility(View.GONE);
            startButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Swaps Start for Continue and Delete when the selection has a saved game. It does nothing
     * unless both are hidden, so repeated calls do not restart the fade.
     */
    private void showPlayButton(boolean animate) {
        if (continueGameButton.getVisibility() == View.GONE && removeGameButton.getVisibility() == View.GONE) {
            if (animate) {
                Animation fadeIn = new AlphaAnimation(0.f, 1.f);
                fadeIn.setDuration(400);
                continueGameButton.startAnimation(fadeIn);
                removeGameButton.startAnimation(fadeIn);
            }

            continueGameButton.setVisibility(View.VISIBLE);
            removeGameButton.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.GONE);
        }
    }

    /**
     * retryCount starts at 1, so the error dialog appears on the 3rd, 6th, 9th and later
     * retries: each time the count, before it is incremented, is a multiple of 3.
     */
    private void showDownloadError() {

        try {

            // only every third retry shows the error dialog
            if ((retryCount % 3) == 0) {

                // The dialog is dropped on dismiss and on any button, so a later third retry
                // builds a fresh one.
                if (retryDialog == null) {

                    retryDialog = new MessageDialog(getContext(), true, new MessageDialog.MessageListener() {
                        @Override
                        public void onDismissed() {
                            retryDialog = null;
                        }

                        @Override
                        public void onButtonClicked(String buttonLabel) {

                            if (retryDialog != null) {
                                retryDialog.dismiss();
                                retryDialog = null;
                            }

                        }
                    });

                }

                retryDialog.setContent(R.string.download_error, R.drawable.ic_feedback_white_48dp,
                        R.string.image_download_error_hint, R.string.ok_with_space, R.drawable.ic_check_gold_48dp, -1, -1,
                        -1, -1);

                // Preselects the single OK button.
                retryDialog.selectRightButton();
                retryDialog.show();
            }

            // The count is incremented whether or not the dialog showed, so it tracks every retry
            // tap.
            retryCount++;


        } catch (Exception ex) {
            Utility.logException(ex);
        }

    }

    /**
     * Binds a puzzle to the already-bound views. It resets info buttons, releases ads, arms the
     * retry tap, picks defaults for style, rotation and each count group, shows the booster state
     * and starts the thumbnail load. It must run after bindViews, and applyLayout calls it again
     * after a layout change. A Firebase performance trace spans the whole call.
     */
    public void setPuzzleItemAndBind(PuzzleItem puzzleItem) {

        Trace t = FirebasePerformance.startTrace("PuzzleConfigDialog->setPuzzleItem");

        //hide everything by default
        hideInfoButtons();

        // puzzleItem is assigned before releaseAds, so the eligibility checks there look at the
        // new item.
        this.puzzleItem = puzzleItem;

        //if there was an ad show before, release it
        releaseAds();

        // The tap handler acts only while the error panel is visible. It returns to loading,
        // counts the retry toward the error dialog and downloads again with isRetry true.
        thumbnailHolder.setOnClickListener(v -> {

            //event to trigger download, user has interacted
            if (thumbnailErrorHolder.getVisibility() == View.VISIBLE) {

                showThumbnailLoading();

                //say something to the user
                showDownloadError();

                loadThumbnail(puzzleItem, true);
            }
        });


        // The local puzzleStyle shadows the field, which only selectPuzzleStyle's listener sets.
        // An empty value in any of these locals makes the matching select method fall back to its
        // stored pref.
        String puzzleStyle = "";
        String puzzleRotation = "";
        String puzzleClassicPieceSize = "";
        String puzzleFiguralPieceSize = "";
        String puzzleSpiralPieceSize = "";

        // A puzzle already in progress reopens with its own rotation and style. A style found in
        // no list leaves style and sizes empty but still sets the rotation.
        if (puzzleItem.isUnlocked() && puzzleItem.getProgress() > 0) {

            puzzleRotation = String.valueOf(puzzleItem.isRotating());
            String style = getPieceStyle(puzzleItem.getStyle());

            if (style.length() > 0) {


                if (style.equalsIgnoreCase("classic")) {
                    puzzleStyle = "classic";
                    puzzleClassicPieceSize = puzzleItem.getStyle();
                } else if (style.equalsIgnoreCase("figural")) {
                    puzzleStyle = "figural";
                    puzzleFiguralPieceSize = puzzleItem.getStyle();
                } else {
                    puzzleStyle = "spiral";
                    puzzleSpiralPieceSize = puzzleItem.getStyle();
                }
            }

        } else {


            //secondary style exist, use it
            if (puzzleItem.getSecondaryStyle() != null && puzzleItem.getSecondaryStyle().length() > 0) {

                // Otherwise, a non-empty secondary style picks the group and count. Rotation stays
                // empty and comes from prefs.
                String style = getPieceStyle(puzzleItem.getSecondaryStyle());

                if (style.length() > 0) {


                    if (style.equalsIgnoreCase("classic")) {
                        puzzleStyle = "classic";
                        puzzleClassicPieceSize = puzzleItem.getSecondaryStyle();
                    } else if (style.equalsIgnoreCase("figural")) {
                        puzzleStyle = "figural";
                        puzzleFiguralPieceSize = puzzleItem.getSecondaryStyle();
                    } else {
                        puzzleStyle = "spiral";
                        puzzleSpiralPieceSize = puzzleItem.getSecondaryStyle();
                    }
                }
            }
        }


        // The booster state is re-read on every bind, so a pref change since the last bind is
        // reflected.
        hasRewardBooster = Prefs.getInstance(getContext()).getBoolean("hasActiveRewardBooster", false);
        if (hasRewardBooster) {
            scoreBoosterLeftButton.setVisibility(View.VISIBLE);
            scoreBoosterLeftButton.startFrameAnimation();

            scoreBoosterRightButton.setVisibility(View.VISIBLE);
            scoreBoosterRightButton.startFrameAnimation();

        } else {
            scoreBoosterLeftButton.setVisibility(View.GONE);
            scoreBoosterLeftButton.stopFrameAnimation();

            scoreBoosterRightButton.setVisibility(View.GONE);
            scoreBoosterRightButton.stopFrameAnimation();

        }

        //set default piece style
        selectPuzzleStyle(puzzleStyle);

        //set default rotation
        selectRotation(puzzleRotation);

        //set default piece size
        selectClassicCount(puzzleClassicPieceSize);

        // Style goes first so puzzleStyle is set before the count groups run, and each select
        // fires its listener once with userAction false. After the spiral group, every selected
        // option belongs to the current lists, so the last listener call leaves rewards, cut image
        // and buttons matching the final selection.
        selectFiguralCount(puzzleFiguralPieceSize);

        selectSpiralCount(puzzleSpiralPieceSize);

        // Loading begins only after the selections have settled Start versus Continue and
        // showAdOnStart, which showThumbnailDelayed reads when the image arrives.
        showThumbnailLoading();

        loadThumbnail(puzzleItem, false);

        t.stop();
    }

    /**
     * Writes the tutorial board and inventory for a first 7x5 non-rotating game and reports
     * whether it did. This runs only while the usage counter is below 3,
     * enableFirstPuzzleAsTemplated is on and none of the three tutorial flags is set. Any
     * exception returns false.
     */
    private boolean prepareTemplatedPuzzle(String puzzleUUID) {


        boolean prepared = false;

        try {
            int appUsageCounter = Prefs.getInstance(getContext()).getInt("appUsageCounter", 0);
            String metaDataPath = "assets/metaData/7x5.json";

            if (appUsageCounter < 3 && Prefs.getInstance(getContext()).getBoolean("enableFirstPuzzleAsTemplated", false)) {


                boolean isGameTutorialSeen = Prefs.getInstance(getContext()).getBoolean("isGameTutorialSeen", false);
                boolean firstTemplatedTutorialSeen = Prefs.getInstance(getContext()).getBoolean("firstTemplatedTutorialSeen", false);
                boolean gameDraggingTutorialSeen = Prefs.getInstance(getContext()).getBoolean("gameDraggingTutorialSeen", false);


                if (!gameDraggingTutorialSeen && !firstTemplatedTutorialSeen && !isGameTutorialSeen) {

                    String metaDataBase = Utility.getPuzzleHistoryFilesPath(getContext());
                    // Slashes and dots become underscores in both keys, so
                    // "assets/metaData/7x5.json" gives the folder assets_metaData_7x5_json. Under
                    // it, noneRotating and the sanitized uuid hold the two tmp files. The
                    // reassignment changes only the local copy.
                    puzzleUUID = puzzleUUID.replace("/", "_").replace(".", "_");
                    String safeMetaDataPath = metaDataPath.replace("/", "_").replace(".", "_");

                    String puzzleBoardTmp = metaDataBase + "/" + safeMetaDataPath + "/noneRotating/" + puzzleUUID + "/puzzleBoard.tmp";
                    String puzzleInventoryTmp = metaDataBase + "/" + safeMetaDataPath + "/noneRotating/" + puzzleUUID + "/puzzleInventory.tmp";


                    //clear the tmp
                    Utility.deleteFileOrDirectory(puzzleBoardTmp);
                    // Each file is deleted, recreated empty and then filled from its templatedData
                    // asset, so a leftover file from an earlier run is replaced.
                    Utility.createFile(puzzleBoardTmp);

                    Utility.deleteFileOrDirectory(puzzleInventoryTmp);
                    Utility.createFile(puzzleInventoryTmp);

                    Utility.copyAsset(getContext(), "assets/templatedData/board7x5.json", puzzleBoardTmp);
                    Utility.copyAsset(getContext(), "assets/templatedData/inventory7x5.json", puzzleInventoryTmp);


                    // Reached only when all six file calls returned without throwing.
                    prepared = true;
                }

            }
        } catch (Exception ex) {
            Utility.logException(ex);
        }

        return prepared;
    }

    /**
     * Resumes the saved game of the current selection. It makes the same checks as startNewGame
     * but skips the usage counters. fromHistory true sends startPuzzle down its direct-start path,
     * with no ad or template.
     */
    private void continueGame() {

        trackClick(25, "button_click");

        PuzzleOption puzzleOption = getSelectedOption();
        if (puzzleOption != null && puzzleItem != null) {

            String metaDataPath = puzzleOption.getName();
            String puzzleUUID = puzzleItem.getUuid();
            String puzzleImagePath = puzzleItem.getImagePath(getContext(), true);
            int coinAward = getCoinReward();
            int starAward = getStarReward();

            if (metaDataPath.length() > 0 && puzzleImagePath.length() > 0) {

                if (startListener != null) {

                    logEvent("puzzle_start_tag", "continue_" + puzzleItem.getEventName());
                    if (puzzleItem.isSubItem())
                        logEvent("subItem_start_tag", "continue_" + puzzleItem.getEventName());
                    startPuzzle(puzzleItem, true, rotationEnabled, metaDataPath, puzzleImagePath, puzzleUUID, coinAward, starAward);
                } else {
                    dismiss();
                }

            } else {
                dismiss();
                Utility.logDebug(LOG_TAG, "btnStartNowOnClick " + metaDataPath + ", " + puzzleImagePath);
            }

        } else {
            dismiss();
            Utility.logDebug(LOG_TAG, "btnStartNowOnClick unexpected result");
        }

    }

    /**
     * Builds the click handler for one option. It marks that option selected with gold text and
     * every other option of the same list unselected with white text, matching by object identity.
     * It then tracks the click and calls the listener with userAction true.
     */
    private void bindOptionClick(PuzzleOption puzzleOption, List<PuzzleOption> puzzleOptions, OptionSelectListener listener) {

        View.OnClickListener onClick = v -> {

            for (int i = 0; i < puzzleOptions.size(); i++) {

                if (puzzleOptions.get(i) == puzzleOption) {
                    puzzleOptions.get(i).getView().setSelected(true);

                    if (puzzleOptions.get(i).getView() instanceof LabelView)
                        ((LabelView) puzzleOptions.get(i).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));

                    if (puzzleOptions.get(i).getView() instanceof CompositeButton)
                        ((CompositeButton) puzzleOptions.get(i).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
                } else {
                    puzzleOptions.get(i).getView().setSelected(false);

                    if (puzzleOptions.get(i).getView() instanceof LabelView)
                        ((LabelView) puzzleOptions.get(i).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));

                    if (puzzleOptions.get(i).getView() instanceof CompositeButton)
                        ((CompositeButton) puzzleOptions.get(i).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                }
            }

            trackClick(25, "button_click");

            if (listener != null) {
                listener.onSelected(puzzleOption, true);
            }

        };

        //bind on the container
        if (puzzleOption.getView() instanceof CompositeButton) {
            // A wrap-content CompositeButton inside a LinearLayout also gets the handler on its
            // parent, so taps on the container select the option too.
            if (puzzleOption.getView().getLayoutParams().width == LinearLayout.LayoutParams.WRAP_CONTENT) {
                if (puzzleOption.getView().getParent() != null && puzzleOption.getView().getParent() instanceof LinearLayout) {
                    ((LinearLayout) puzzleOption.getView().getParent()).setOnClickListener(onClick);
                }
            }
        }


        // Setting the listener replaces the one from any earlier selectOption call, so rebinding
        // does not stack handlers.
        puzzleOption.getView().setOnClickListener(onClick);

    }

    /**
     * Deletes the save matching the same keys hasSavedGame uses; nothing happens when there is
     * none.
     */
    private void deleteSavedGame() {

        if (hasSavedGame()) {

            PuzzleOption selectedOption = getSelectedOption();
            if (selectedOption != null && puzzleItem != null) {

                String metaDataPath = selectedOption.getName();
                String puzzleUUID = puzzleItem.getUuid();
                if (puzzleUUID != null && puzzleUUID.length() > 0 && metaDataPath != null && metaDataPath.length() > 0) {
                    PuzzlePlayActivity.deleteSavedGame(getContext(), metaDataPath, rotationEnabled, puzzleUUID);
                }
            }
        }
    }

    /**
     * Destroys the rewarded and interstitial ads for a reward-eligible, available item; failures
     * are only logged.
     */
    private void releaseAds() {

        try {
            if (puzzleItem != null && puzzleItem.isRewardEligible() && puzzleItem.isAvailable()) {
                AdManager.getInstance().destroyRewarded(getOwnerActivity());
                AdManager.getInstance().destroyInterstitial(getOwnerActivity());
            }
        } catch (Exception e) {
            Utility.logException(e);
        }

    }

    /**
     * Restores the rotation choice from defaultOption ("true" or "false"), or from the stored
     * PieceRotationGroupSelectedItem when it is empty. The listener stores only user picks, sets
     * rotationEnabled by which button was chosen and swaps gold and white icons. It then refreshes
     * rewards, cut image and the Start or Continue buttons.
     */
    private void selectRotation(String defaultOption) {

        OptionSelectListener onSelected = (puzzleOption, userAction) -> {

            if (userAction)
                Prefs.getInstance(getContext()).putString("PieceRotationGroupSelectedItem", puzzleOption.getName());


            if (puzzleOption.getView() instanceof CompositeButton) {


                if (puzzleOption.getView() == rotatingPiecesButton) {
                    rotationEnabled = true;
                    rotatingPiecesButton.setImageDrawableResource( R.drawable.ic_rotating_piece_alt_gold_48dp);
                    noneRotatingPiecesButton.setImageAnimated( R.drawable.ic_none_rotating_piece_white_48dp, false);

                } else {
                    rotationEnabled = false;
                    noneRotatingPiecesButton.setImageDrawableResource( R.drawable.ic_none_rotating_piece_gold_48dp);
                    rotatingPiecesButton.setImageAnimated( R.drawable.ic_rotating_piece_alt_white_48dp, false);

                }

                updateCoinCount();
                updateStarCount();
                updatePreviewCutImage();
                //inject play button at the right time
                if (hasSavedGame())
                    showPlayButton(userAction);
                else
                    updateStartButton(userAction);
            }

        };

        if (defaultOption.length() == 0) {
            defaultOption = Prefs.getInstance(getContext()).getString("PieceRotationGroupSelectedItem", "");
        }

        selectOption(rotationOptions, onSelected, defaultOption);

    }

    /**
     * Restores the classic count. A user pick stores the option and sets
     * selectNumberOfPiecesHintCount to "100", a nonzero value that stops showHints from offering
     * the piece-count bubble again.
     */
    private void selectClassicCount(String option) {

        OptionSelectListener onSelected = (puzzleOption, userAction) -> {

            if (userAction) {
                Prefs.getInstance(getContext()).putString("ClassicPieceCountGroupSelectedItem", puzzleOption.getName());
                Prefs.getInstance(getContext()).putString("selectNumberOfPiecesHintCount", "100");
            }

            selectedClassicOption = puzzleOption;
            updateCoinCount();
            updateStarCount();
            updatePreviewCutImage();

            //inject play button at the right time
            if (hasSavedGame())
                showPlayButton(userAction);
            else
                updateStartButton(userAction);

        };

        if (option.length() == 0) {
            option = Prefs.getInstance(getContext()).getString("ClassicPieceCountGroupSelectedItem", "");
        }

        selectOption(classicCountOptions, onSelected, option);
    }

    /**
     * Shared setup for one group. It resets every view to unselected white and rebinds clicks,
     * then selects the option whose name matches defaultOption ignoring case and fires the
     * listener with userAction false. No match selects index 0, and with several matches the last
     * one wins. A null or empty list does nothing, and the listener is not fired.
     */
    private void selectOption(List<PuzzleOption> puzzleOptions, OptionSelectListener selectListener, String defaultOption) {

        if (puzzleOptions != null && puzzleOptions.size() > 0) {

            int selectIndex = 0;
            for (int i = 0; i < puzzleOptions.size(); i++) {
                puzzleOptions.get(i).getView().setSelected(false);

                if (puzzleOptions.get(i).getName().equalsIgnoreCase(defaultOption))
                    selectIndex = i;

                if (puzzleOptions.get(i).getView() instanceof LabelView)
                    ((LabelView) puzzleOptions.get(i).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));

                if (puzzleOptions.get(i).getView() instanceof CompositeButton)
                    ((CompositeButton) puzzleOptions.get(i).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));

                bindOptionClick(puzzleOptions.get(i), puzzleOptions, selectListener);

            }

            //select default option
            puzzleOptions.get(selectIndex).getView().setSelected(true);

            //mark selected
            if (puzzleOptions.get(selectIndex).getView() instanceof LabelView)
                ((LabelView) puzzleOptions.get(selectIndex).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));

            //mark selected
            if (puzzleOptions.get(selectIndex).getView() instanceof CompositeButton)
                ((CompositeButton) puzzleOptions.get(selectIndex).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));


            //fire default picked
            if (selectListener != null)
                selectListener.onSelected(puzzleOptions.get(selectIndex), false);

        }
    }

    /**
     * Same flow as the classic group, plus swapping the cow and elephant icons and the selected
     * state of each button's LinearLayout parent. Both are reset to white and unselected, then
     * only the chosen one turns gold.
     */
    private void selectFiguralCount(String option) {

        OptionSelectListener onSelected = (puzzleOption, userAction) -> {

            if (userAction) {
                Prefs.getInstance(getContext()).putString("FiguralPieceCountGroupSelectedItem", puzzleOption.getName());
                Prefs.getInstance(getContext()).putString("selectNumberOfPiecesHintCount", "100");
            }

            if (puzzleOption.getView() instanceof CompositeButton) {

                figuralButton265.setImageAnimated(R.drawable.ic_cow_white_48dp, false);
                figuralButton445.setImageAnimated(R.drawable.ic_elephant_white_48dp, false);

                ((LinearLayout) figuralButton265.getParent()).setSelected(false);
                ((LinearLayout) figuralButton445.getParent()).setSelected(false);

                if (puzzleOption.getView() == figuralButton265) {
                    figuralButton265.setImageAnimated(R.drawable.ic_cow_gold_48dp, true);
                    ((LinearLayout) figuralButton265.getParent()).setSelected(true);
                }
                if (puzzleOption.getView() == figuralButton445) {
                    figuralButton445.setImageAnimated(R.drawable.ic_elephant_gold_48dp, true);
                    ((LinearLayout) figuralButton445.getParent()).setSelected(true);
                }
            }


            selectedFiguralOption = puzzleOption;
            updateCoinCount();
            updateStarCount();
            updatePreviewCutImage();
            //inject play button at the right time
            if (hasSavedGame())
                showPlayButton(userAction);
            else
                updateStartButton(userAction);

        };

        if (option.length() == 0) {
            option = Prefs.getInstance(getContext()).getString("FiguralPieceCountGroupSelectedItem", "");
        }

        selectOption(figuralCountOptions, onSelected, option);
    }

    /**
     * Same flow as the figural group, using the two spiral buttons and their icons.
     */
    private void selectSpiralCount(String option) {

        OptionSelectListener onSelected = (puzzleOption, userAction) -> {

            if (userAction) {
                Prefs.getInstance(getContext()).putString("SpiralPieceCountGroupSelectedItem", puzzleOption.getName());
                Prefs.getInstance(getContext()).putString("selectNumberOfPiecesHintCount", "100");
            }

            if (puzzleOption.getView() instanceof CompositeButton) {
                spiralButton258.setImageAnimated(R.drawable.ic_medium_spiral_alt_white_48dp, false);
                spiralButton522.setImageAnimated(R.drawable.ic_large_spiral_white_48dp, false);

                ((LinearLayout) spiralButton258.getParent()).setSelected(false);
                ((LinearLayout) spiralButton522.getParent()).setSelected(false);

                if (puzzleOption.getView() == spiralButton258) {
                    spiralButton258.setImageAnimated(R.drawable.ic_medium_spiral_alt_gold_48dp, true);
                    ((LinearLayout) spiralButton258.getParent()).setSelected(true);
                }
                if (puzzleOption.getView() == spiralButton522) {
                    spiralButton522.setImageAnimated(R.drawable.ic_large_spiral_gold_48dp, true);
                    ((LinearLayout) spiralButton522.getParent()).setSelected(true);
                }
            }

            selectedSpiralOption = puzzleOption;
            updateCoinCount();
            updateStarCount();
            updatePreviewCutImage();
            //inject play button at the right time
            if (hasSavedGame())
                showPlayButton(userAction);
            else
                updateStartButton(userAction);

        };

        if (option.length() == 0) {
            option = Prefs.getInstance(getContext()).getString("SpiralPieceCountGroupSelectedItem", "");
        }

        selectOption(spiralCountOptions, onSelected, option);

    }

    /**
     * Restores the piece style. The listener sets puzzleStyle and shows only the matching count
     * holder with a 400 ms fade. A figural or spiral pick stores "100" under
     * tryOtherPuzzleStylesHintCount and hides the speech bubble.
     */
    private void selectPuzzleStyle(String defaultValue) {

        OptionSelectListener onSelected = (puzzleOption, userAction) -> {

            if (userAction)
                Prefs.getInstance(getContext()).putString("PuzzleStyleGroupSelectedItem", puzzleOption.getName());


            final Animation fadeIn;
            if (puzzleOption.getName().equalsIgnoreCase("classic")) {
                puzzleStyle = "classic";
                classicPieceCountHolder.setVisibility(View.VISIBLE);
                figuralPieceCountHolder.setVisibility(View.GONE);
                spiralPieceCountHolder.setVisibility(View.GONE);

                fadeIn = new AlphaAnimation(0.f, 1.f);
                fadeIn.setDuration(400);
                classicPieceCountHolder.startAnimation(fadeIn);


            } else if (puzzleOption.getName().equalsIgnoreCase("figural")) {
                puzzleStyle = "figural";
                classicPieceCountHolder.setVisibility(View.GONE);
                figuralPieceCountHolder.setVisibility(View.VISIBLE);
                spiralPieceCountHolder.setVisibility(View.GONE);

                int tryOtherPuzzleStylesHintCount = Prefs.getInstance(getContext()).getInt("tryOtherPuzzleStylesHintCount", 0);

                fadeIn = new AlphaAnimation(0.f, 1.f);
                fadeIn.setDuration(400);
                figuralPieceCountHolder.startAnimation(fadeIn);

                // The pref is read before it is written below, so the piece-count bubble, shown
                // 100 ms after the fade ends, comes only on a user switch that finds the pref not
                // yet at 100.
                if (tryOtherPuzzleStylesHintCount != 100 && userAction) {
                    fadeIn.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            showPieceCountHint(100);

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            // do nothing
                        }
                    });
                }
                Prefs.getInstance(getContext()).putString("tryOtherPuzzleStylesHintCount", "100");
                if (speechBubble != null)
                    speechBubble.hide(false, false);


            } else {
                puzzleStyle = "spiral";
                classicPieceCountHolder.setVisibility(View.GONE);
                figuralPieceCountHolder.setVisibility(View.GONE);
                spiralPieceCountHolder.setVisibility(View.VISIBLE);


                int tryOtherPuzzleStylesHintCount = Prefs.getInstance(getContext()).getInt("tryOtherPuzzleStylesHintCount", 0);

                fadeIn = new AlphaAnimation(0.f, 1.f);
                fadeIn.setDuration(400);
                spiralPieceCountHolder.startAnimation(fadeIn);

                if (tryOtherPuzzleStylesHintCount != 100 && userAction) {
                    fadeIn.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            showPieceCountHint(100);

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            // do nothing
                        }
                    });
                }
                Prefs.getInstance(getContext()).putString("tryOtherPuzzleStylesHintCount", "100");
                if (speechBubble != null)
                    speechBubble.hide(false, false);
            }


            // Rewards and buttons refresh after puzzleStyle changes, because getSelectedOption,
            // and with it the rewards and saved-game key, depends on it.
            updateCoinCount();
            updateStarCount();
            updatePreviewCutImage();
            //inject play button at the right time
            if (hasSavedGame())
                showPlayButton(userAction);
            else
                updateStartButton(userAction);
        };

        if (defaultValue.length() == 0) {
            defaultValue = Prefs.getInstance(getContext()).getString("PuzzleStyleGroupSelectedItem", "");
        }

        selectOption(styleOptions, onSelected, defaultValue);
    }

    /**
     * Returns the selected count option of the active style, treating any style other than classic
     * or figural as spiral. Returns null when that group has no selection yet.
     */
    private PuzzleOption getSelectedOption() {

        if (puzzleStyle.equalsIgnoreCase("classic")) {
            if (selectedClassicOption != null)
                return selectedClassicOption;
        } else if (puzzleStyle.equalsIgnoreCase("figural")) {
            if (selectedFiguralOption != null) {
                return selectedFiguralOption;
            }
        } else {
            if (selectedSpiralOption != null) {
                return selectedSpiralOption;
            }
        }
        return null;
    }


    /**
     * Shows at most one hint per call, checked in order. First comes an animated Start button
     * during the first three uses. Next is the piece-count bubble while its counter is 0. Last is
     * the image-info bubble, at most three times, after the first use. Exceptions are only logged.
     */
    private void showHints() {
        try {


            int firstInstallBuildNo = Prefs.getInstance(getContext()).getInt("firstInstallBuildNo", Utility.getAppVersionCode(getContext()));
            int appUsageCounter = Prefs.getInstance(getContext()).getInt("appUsageCounter", 0);

            int tryOtherPuzzleStylesHintCount = Prefs.getInstance(getContext()).getInt("tryOtherPuzzleStylesHintCount", 0);
            int seePuzzleImageInfoHintCount = Prefs.getInstance(getContext()).getInt("seePuzzleImageInfoHintCount", 0);

            // For example, usage 2 with Start visible animates Start; with Continue showing
            // instead, this step is skipped.
            if (speechBubble != null && appUsageCounter <= 3 && startButton.getVisibility() == View.VISIBLE) {

                startButton.animateLabelAndFrame(20, 1000, 200, ContextCompat.getColor(getContext(), R.color.colorShimmer),
                        true, true, false);
                return;
            }

            // With usage 6 and the tutorial unseen, this step still runs because usage reached 5.
            // Above usage 10 it never runs.
            if (speechBubble != null && appUsageCounter <= 10 && (Prefs.getInstance(getContext()).getBoolean("isGameTutorialSeen", false) || appUsageCounter >= 5)) {

                int selectNumberOfPiecesHintCount = Prefs.getInstance(getContext()).getInt("selectNumberOfPiecesHintCount", 0);
                if (selectNumberOfPiecesHintCount == 0) {

                    // The counter is written before showing, so a later call does not show this
                    // bubble again.
                    Prefs.getInstance(getContext()).putString("selectNumberOfPiecesHintCount", String.valueOf(selectNumberOfPiecesHintCount + 1));

                    showPieceCountHint(0);
                    return;
                }
            }

            if (speechBubble != null && puzzleInfoButton != null && puzzleInfoButton.getVisibility() == View.VISIBLE && appUsageCounter > 1 && seePuzzleImageInfoHintCount < 3) {

                // Each showing bumps the counter, so the bubble stops after three; showImageInfo
                // sets it to 100 to end it early.
                Prefs.getInstance(getContext()).putString("seePuzzleImageInfoHintCount", String.valueOf(seePuzzleImageInfoHintCount + 1));

                speechBubble.showBubble(R.string.see_image_info, 110, 67, puzzleInfoButton, 8, -2, 100, 4100, true, true, R.drawable.speech_bubble_up_right);

            }

        } catch (
                Exception ex) {
            Utility.logException(ex);
        }
    }

    /**
     * Hides any bubble and shows the piece-count bubble pointing at the count holder, at once for
     * 0 or after waitForPopup ms. The delayed run rechecks that the dialog is still showing, since
     * it can fire after dismissal.
     */
    private void showPieceCountHint(long waitForPopup) {

        try {

            if (speechBubble != null && pieceCountHolder != null && isShowing()) {

                speechBubble.hide(false, false);

                if (waitForPopup == 0) { //no wait
                    speechBubble.showBubble(R.string.select_puzzle_piece_count, 135, 75, pieceCountHolder, 6, -3, 100, 4000, true, true, R.drawable.speech_bubble_up_right);
                } else {

                    handler.postDelayed(() -> {

                        try {
                            if (speechBubble != null && pieceCountHolder != null && isShowing()) {

                                speechBubble.showBubble(R.string.select_puzzle_piece_count, 135, 75, pieceCountHolder, 6, -3, 100, 4000, true, true, R.drawable.speech_bubble_up_right);
                            }
                        } catch (Exception ex) {
                            Utility.logException(ex);
                        }

                    }, waitForPopup);

                }
            }

        } catch (Exception ex) {
            Utility.logException(ex);
        }


    }

    /**
     * Hides info, zoom and the cut overlay. A new puzzle binds with these hidden, so the previous
     * item's controls do not show during loading.
     */
    private void hideInfoButtons() {
        //reset all info buttons
        puzzleInfoButton.setVisibility(View.GONE);
        puzzleZoomButton.setVisibility(View.GONE);
        cutPreviewImage.setVisibility(View.GONE);

    }

    /**
     * Shows info only when both author and info text are non-empty. Zoom and the cut overlay show
     * for every bound puzzle, with info and zoom fading in over 400 ms.
     */
    private void updateInfoButtons() {

        if (puzzleItem != null) {

            if (puzzleItem.getAuthor() != null && puzzleItem.getAuthor().length() > 0 && puzzleItem.getInfo() != null && puzzleItem.getInfo().length() > 0) {

                Animation fadeIn = new AlphaAnimation(0.f, 1.f);
                fadeIn.setDuration(400);
                puzzleInfoButton.startAnimation(fadeIn);

                puzzleInfoButton.setVisibility(View.VISIBLE);
            } else {
                puzzleInfoButton.setVisibility(View.GONE);
            }

            //show zoom for all
            Animation fadeIn = new AlphaAnimation(0.f, 1.f);
            fadeIn.setDuration(400);
            puzzleZoomButton.startAnimation(fadeIn);
            puzzleZoomButton.setVisibility(View.VISIBLE);

            //show cut view on thumbnail
            cutPreviewImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For a puzzle that is neither unlocked nor started, waits 500 ms. If the dialog is still
     * showing, it then runs showHints and shakes a visible info button.
     */
    private void scheduleInfoHint() {

        if (puzzleItem != null && !puzzleItem.isUnlocked() && puzzleItem.getProgress() == 0) {

            handler.postDelayed(() -> {
                if (isShowing()) {
                    showHints();

                    if (puzzleInfoButton != null && puzzleInfoButton.getVisibility() == View.VISIBLE)
                        puzzleInfoButton.playImageAnimation(R.anim.single_shake_anim);
                }
            }, 500);
        }
    }

    /**
     * Loads the thumbnail bitmap with Glide at high priority, with disk caching off. Both listener
     * methods return true, so Glide does not set the image on the target and this code does.
     * Errors show the error panel; success goes through showThumbnailDelayed unless
     * delayForRVBeforeThumbnail is 0 or less (default 3000 ms).
     */
    private void loadPreviewImage(PuzzleItem item) {

        try {
            // The cut overlay stays hidden until showThumbnail decides whether to show it.
            cutPreviewImage.setVisibility(View.GONE);

            Glide.with(getContext()).load(item.getThumbnailUrl(getContext(), true, false)).asBitmap().priority(Priority.HIGH).listener(new RequestListener<String, Bitmap>() {

                @Override
                public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {

                    thumbnailLoadingHolder.setVisibility(View.INVISIBLE);
                    thumbnailErrorHolder.setVisibility(View.VISIBLE);

                    pleaseWaitLabel.stopShimmer();
                    downloadingLabel.stopShimmer();

                    return true;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {

                    long waitForRVideo = Prefs.getInstance(getContext()).getLong("delayForRVBeforeThumbnail", 3000L);
                    if (waitForRVideo > 0)
                        showThumbnailDelayed(resource, waitForRVideo);
                    else
                        showThumbnail(resource);


                    return true;
                }

            }).diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate().into(previewImage);

        } catch (Exception ex) {
            Utility.logException(ex);
        }


    }

    /**
     * Shows the coin total with a 400 ms fade when it is above 0, restarting the fade on each
     * refresh; 0 hides the holder.
     */
    private void updateCoinCount() {

        int coinCount = getCoinReward();
        if (coinCount > 0) {
            rewardCoinHolder.setVisibility(View.VISIBLE);
            Animation fadeIn = new AlphaAnimation(0.f, 1.f);
            fadeIn.setDuration(400);
            rewardCoinHolder.startAnimation(fadeIn);

            coinCountLabel.setText(String.valueOf(coinCount));
        } else {
            if (rewardCoinHolder.getVisibility() == View.VISIBLE) {
                rewardCoinHolder.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Same for stars, using getStarReward.
     */
    private void updateStarCount() {

        int starCount = getStarReward();
        if (starCount > 0) {
            rewardStarHolder.setVisibility(View.VISIBLE);
            Animation fadeIn = new AlphaAnimation(0.f, 1.f);
            fadeIn.setDuration(400);
            rewardStarHolder.startAnimation(fadeIn);

            starCountLabel.setText(String.valueOf(starCount));
        } else {
            if (rewardStarHolder.getVisibility() == View.VISIBLE) {
                rewardStarHolder.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Puts the selected count's cut pattern over the thumbnail. Mystery puzzles and options with
     * icon -1 leave it unchanged.
     */
    private void updatePreviewCutImage() {

        try {

            if (puzzleItem != null && !puzzleItem.isMystery()) {
                PuzzleOption selectedOption = getSelectedOption();
                if (selectedOption != null) {
                    int iconResId = selectedOption.getIconResId();
                    if(iconResId!=-1) {
                        cutPreviewImage.setImageResource(iconResId);
                    }
                }
            }
        } catch (Exception ex) {
            Utility.logException(ex);
        }
    }

    /**
     * Writes the event to the log and sends it to analytics with the action under the "action"
     * key.
     */
    private void logEvent(String eventName, String eventAction) {

        Utility.logInfo(LOG_TAG, eventName + " -> " + eventAction);

        Bundle event = new Bundle();
        event.putString("action", eventAction);
        Utility.logAnalyticsEvent(getContext(), eventName, event);
    }

    /**
     * Lets the player place the inventory on the left or right. The dialog is built once; its
     * listener treats "Neutral" as left-handed and any other button as right-handed. It updates
     * the icon, logs the choice and stores it as a string under showLeftHandedView.
     */
    private void showAlignmentDialog() {

        if (puzzleItem != null) {

            if (alignmentDialog == null) {

                alignmentDialog = new MessageDialog(getContext(), true, new MessageDialog.MessageListener() {
                    @Override
                    public void onDismissed() {
                    }

                    @Override
                    public void onButtonClicked(String buttonLabel) {

                        if (alignmentDialog != null) {

                            String alignment = "left_handed";
                            boolean showLeftHanded = buttonLabel.equalsIgnoreCase("Neutral");

                            if (showLeftHanded) {
                                inventoryAlignmentButton.setImageAnimated(R.drawable.ic_flip_white_48dp, true);
                                alignment = "left_handed";
                                Utility.logInfo(LOG_TAG, "inventory_alignment" + " -> " + alignment);
                            } else {
                                inventoryAlignmentButton.setImageAnimated(R.drawable.ic_flip_right_white_48dp, true);
                                alignment = "right_handed";
                                Utility.logInfo(LOG_TAG, "inventory_alignment" + " -> " + alignment);
                            }

                            logEvent("inventory_alignment_config", alignment);
                            Prefs.getInstance(getContext()).putString("showLeftHandedView", String.valueOf(showLeftHanded));
                            alignmentDialog.dismiss();
                        }
                    }
                });


            }

            alignmentDialog.setContent(R.string.inventory_alignment, R.drawable.ic_help_outline_white_48dp,
                    R.string.where_would_you_like_to_have_the_inventory, R.string.right, R.drawable.ic_flip_right_white_48dp,
                    -1, -1, R.string.left, R.drawable.ic_flip_white_48dp);

            // The stored side gets the gold icon and the selected button, and the other side gets
            // the white icon.
            if (Prefs.getInstance(getContext()).getBoolean("showLeftHandedView", false)) {
                alignmentDialog.setLeftButton(R.drawable.ic_flip_gold_48dp, R.string.left);
                alignmentDialog.setRightButton(R.drawable.ic_flip_right_white_48dp, R.string.right);
                alignmentDialog.selectLeftButton();
                alignmentDialog.deselectRightButton();
            } else {
                alignmentDialog.setLeftButton(R.drawable.ic_flip_white_48dp, R.string.left);
                alignmentDialog.setRightButton(R.drawable.ic_flip_right_gold_48dp, R.string.right);
                alignmentDialog.selectRightButton();
                alignmentDialog.deselectLeftButton();
            }

            alignmentDialog.show();
        }
    }

    /**
     * Shows the image credits through the owner activity's info dialog when both author and info
     * are present, and marks the info hint as done. With another kind of owner, or missing text,
     * the info button is hidden instead.
     */
    private void showImageInfo() {
        if (puzzleItem != null) {

            if (puzzleItem.getAuthor() != null && puzzleItem.getAuthor().length() > 0 && puzzleItem.getInfo() != null && puzzleItem.getInfo().length() > 0) {

                puzzleInfoButton.setVisibility(View.VISIBLE);

                if (getOwnerActivity() instanceof PuzzleActivity) {

                    Prefs.getInstance(getContext()).putString("seePuzzleImageInfoHintCount", "100");
                    if (speechBubble != null)
                        speechBubble.hide(false, false);

                    trackClick(25, "button_click");
                    ((PuzzleActivity) getOwnerActivity()).showInfoDialog("Image information: \r\n\r\n" + puzzleItem.getInfo() + "\r\n\r\nBy: " + puzzleItem.getAuthor(), null);

                } else if (getOwnerActivity() instanceof PuzzlePlayActivity) {

                    Prefs.getInstance(getContext()).putString("seePuzzleImageInfoHintCount", "100");
                    if (speechBubble != null)
                        speechBubble.hide(false, false);

                    trackClick(25, "button_click");
                    ((PuzzlePlayActivity) getOwnerActivity()).showInfoDialog("Image information: \r\n\r\n" + puzzleItem.getInfo() + "\r\n\r\nBy: " + puzzleItem.getAuthor(), null);
                } else {
                    puzzleInfoButton.setVisibility(View.GONE);
                }

            } else {
                puzzleInfoButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the dialog only after a puzzle is bound. For a locked puzzle that is not yet unlocked,
     * PuzzleActivity or PuzzlePlayActivity shows a 5.5 s message instead; any other owner still
     * gets the dialog.
     */
    @Override
    public void show() {
        //dialog needs an idea of which puzzle is this
        if (puzzleItem != null) {

            logEvent("puzzleConfigDialog", "show");

            if (puzzleItem.isLocked()) {

                if (puzzleItem.isUnlocked()) {
                    super.show();
                } else {
                    if (getOwnerActivity() instanceof PuzzleActivity) {
                        ((PuzzleActivity) getOwnerActivity()).showMessage(R.string.to_play_bonus_puzzle_complete_others_first, 5500L);
                    } else if (getOwnerActivity() instanceof PuzzlePlayActivity) {
                        ((PuzzlePlayActivity) getOwnerActivity()).showMessage(R.string.to_play_bonus_puzzle_complete_others_first, 5500L);
                    } else {
                        super.show();
                    }
                }
            } else {
                super.show();
            }
        }
    }

    /**
     * cancel and dismiss both close the dialog, report onCancel to the StartListener and hide the
     * speech bubble. Every close path, including a cancelled rewarded video, therefore notifies
     * the caller.
     */
    @Override
    public void cancel() {
        super.dismiss();

        if (startListener != null)
            startListener.onCancel();

        if (speechBubble != null)
            speechBubble.hide(false, false);
    }

    @Override
    public void dismiss() {
        super.dismiss();

        if (startListener != null)
            startListener.onCancel();

        if (speechBubble != null)
            speechBubble.hide(false, false);
    }

    /**
     * userAction is true for taps handled by bindOptionClick and false for default picks from
     * selectOption; only true calls write the selection prefs.
     */
    public interface OptionSelectListener {
        void onSelected(PuzzleOption puzzleOption, boolean userAction);
    }

    /**
     * Called by create once the layout is inflated and the views bound. From this point
     * setPuzzleItemAndBind can be used.
     */
    public interface ConfigListener {
        void onReady(PuzzleConfigDialog dialog);
    }

    /**
     * onStart receives the Intent built in startPuzzle; onCancel is called on every dismiss and
     * cancel.
     */
    public interface StartListener {

        void onStart(Intent intent);
        void onCancel();
    }

    /**
     * One selectable choice. It holds a view, a name (a style, a rotation flag or a metadata asset
     * path), coin and star rewards with and without rotation, and a cut-pattern icon (-1 for
     * none). As a non-static inner class, each instance needs an enclosing dialog.
     */
    public class PuzzleOption {

        private View view;
        private String name;
        private int coinReward;
        private int starReward;
        private int rotatedCoinReward;
        private int rotatedStarReward;
        private int iconResId;

        PuzzleOption(View view, String name, int coinReward, int starReward, int rotatedCoinReward, int rotatedStarReward, int iconResId) {
            this.view = view;
            this.name = name;
            this.coinReward = coinReward;
            this.starReward = starReward;
            this.rotatedCoinReward = rotatedCoinReward;
            this.rotatedStarReward = rotatedStarReward;
            this.iconResId = iconResId;
        }

        int getCoinReward() {
            return coinReward;
        }

        int getRotatedCoinReward() {
            return rotatedCoinReward;
        }

        int getStarReward() {
            return starReward;
        }

        int getRotatedStarReward() {
            return rotatedStarReward;
        }

        int getIconResId() {
            return iconResId;
        }

        String getName() {
            return name;
        }

        View getView() {
            return view;
        }

    }


    /**
     * Same as create, with fling-to-dismiss enabled.
     */
    public static void launch(Context context, StartListener startListener, ConfigListener configListener) {
        create(context, startListener, true, configListener);
    }

    /**
     * Builds the dialog and inflates the base layout. bindViews(true) runs in the inflate callback
     * only when a configListener is given, so without one the views stay unbound.
     */
    public static void create(Context context, StartListener startListener, boolean enableFlingToDismiss, final ConfigListener configListener) {

        final PuzzleConfigDialog dialog = new PuzzleConfigDialog(context, startListener, enableFlingToDismiss);

        dialog.inflateLayout(R.layout.dialog_puzzle_config, new ResultCallback() {
            @Override
            public void onResult(Object data) {

                if (configListener != null) {
                    dialog.bindViews(true);

                    configListener.onReady(dialog);
                }
            }
        });
    }

}
