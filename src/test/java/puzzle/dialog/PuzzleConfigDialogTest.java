/*
 * Drives PuzzleConfigDialog inside a plain Robolectric activity. It covers piece-count and
 * rotation choices, the rewards shown for them, the intent handed to the start listener, a saved
 * game's Continue and Remove buttons, and fetching a missing picture over HTTP. setUp opens the
 * dialog through launch, whose callback stores it, and each test binds a PuzzleItem and shows it
 * through open. The looper only advances in idle, so waitFor alternates real sleeps, which let
 * worker threads progress, with 50 ms looper steps. Downloads come from a local HttpServer on a
 * free port, which tearDown stops.
 */
package puzzle.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.util.PuzzleMeta;
import app.util.Utility;
import data.PuzzleItem;
import tek.games.net.jigsawpuzzle.R;

@RunWith(RobolectricTestRunner.class)
public class PuzzleConfigDialogTest {

    private Activity activity;
    private PuzzleConfigDialog dialog;
    /**
     * Holds the intent passed to onStart; it stays null until Start is pressed.
     */
    private Intent started;
    /**
     * Set only by tests that call serve.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // frames only as the clock moves on: the loading shimmer repeats endlessly
        ShadowChoreographer.setPaused(true);
        // setup() takes the activity through its lifecycle to resumed, so the dialog has a live
        // window to attach to.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // opened as PuzzleListActivity opens it
        PuzzleConfigDialog.launch(activity, new PuzzleConfigDialog.StartListener() {
            @Override
            public void onStart(Intent intent) {
                started = intent;
            }

            @Override
            public void onCancel() {
            }
        }, d -> dialog = d);
        idle();
    }

    @After
    public void tearDown() {
        // Tests without a download never create a server.
        if (server != null)
            server.stop(0);
    }

    private byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 70x50 bitmap compressed as a quality-90 JPEG gives a small, valid picture for
        // both the cache file and the HTTP body.
        Bitmap.createBitmap(70, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private PuzzleItem item(String uuid, String downloadUrl) throws Exception {
        return new PuzzleItem(new JSONObject().put("uuid", uuid).put("downloadUrl", downloadUrl));
    }

    private PuzzleItem cachedItem(String uuid) throws Exception {
        // Writes <uuid>.jpg into the images folder, creating the folder on first use, so the
        // picture is already on disk. The empty downloadUrl below leaves nothing to fetch.
        File file = new File(Utility.getPuzzleImagesFilesPath(activity), uuid + ".jpg");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(jpeg());
        }
        return item(uuid, "");
    }

    private void open(PuzzleItem item) {
        dialog.setPuzzleItemAndBind(item);
        dialog.show();
        idle();
    }

    private void idle() {
        // Advances the Robolectric clock 50 ms and runs whatever falls due. With the choreographer
        // paused, frames also arrive only through this step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 300 rounds of a 20 ms sleep plus a 50 ms clock step. On timeout it returns
        // quietly, and the assertion after it reports the failure.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    private View view(int id) {
        return dialog.findViewById(id);
    }

    private String coins() {
        return ((TextView) view(R.id.txtPuzzleRewardCoinCount)).getText().toString();
    }

    private void serve(String path, int status, byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            // A length of -1 tells HttpServer that no body follows, as for the empty 404;
            // otherwise the exact byte count is sent.
            exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void choiceChangesRewardsIsRememberedAndStartHandsTheIntent() throws Exception {
        open(cachedItem("first"));
        // The footer becomes visible once the picture is ready.
        waitFor(() -> view(R.id.footerHolder).getVisibility() == View.VISIBLE);

        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, view(R.id.footerHolder).getVisibility());
        // The shown coins are compared with index 0 of the meta values for the default 7x5 layout.
        // After rotation is switched on, indexes 2 and 3 give the coins and stars.
        assertEquals(String.valueOf(PuzzleMeta.getMetaValues(activity, "7x5")[0]), coins());

        view(R.id.btnPieceCount70).performClick();
        assertEquals(String.valueOf(PuzzleMeta.getMetaValues(activity, "10x7")[0]), coins());
        view(R.id.btnRotatingPieces).performClick();
        int[] rotated = PuzzleMeta.getMetaValues(activity, "10x7");
        assertEquals(String.valueOf(rotated[2]), coins());
        assertEquals(String.valueOf(rotated[3]), ((TextView) view(R.id.txtPuzzleRewardStarCount)).getText().toString());

        // the next puzzle opens with the same choice
        PuzzleItem next = cachedItem("second");
        open(next);
        // Nothing is toggled between the two opens, so the rotated 10x7 coins here must come from
        // the remembered choice.
        assertEquals(String.valueOf(rotated[2]), coins());

        view(R.id.btnStartNow).performClick();
        assertNotNull(started);
        // The extras carry the chosen layout path, the item's uuid, its image path, the rotation
        // flag and both rewards.
        assertEquals("assets/metaData/10x7.json", started.getStringExtra("metaDataPath"));
        assertEquals("second", started.getStringExtra("puzzleUUID"));
        assertEquals(next.getImagePath(activity, true), started.getStringExtra("puzzleImagePath"));
        assertTrue(started.getBooleanExtra("rotationEnabled", false));
        assertEquals(rotated[2], started.getIntExtra("puzzleCoinAward", 0));
        assertEquals(rotated[3], started.getIntExtra("puzzleStarAward", 0));
    }

    @Test
    public void savedGameShowsContinueAndDeleteRemovesIt() throws Exception {
        // The meta path assets/metaData/7x5.json becomes the folder assets_metaData_7x5_json.
        // Below it come noneRotating and the uuid saved, matching the default 7x5 non-rotating
        // choice for this item.
        File board = new File(Utility.getPuzzleHistoryFilesPath(activity) + "/assets_metaData_7x5_json/noneRotating/saved/puzzleBoard.tmp");
        board.getParentFile().mkdirs();
        Utility.writeFileContent(board.getPath(), "{\"itemCount\":3}");

        open(cachedItem("saved"));
        // With a saved board present, Continue and Remove show in place of Start.
        assertEquals(View.VISIBLE, view(R.id.btnContinueGame).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btnRemoveGame).getVisibility());
        assertEquals(View.GONE, view(R.id.btnStartNow).getVisibility());

        // another count and straight back, before the buttons' 400 ms fade-out ends: Continue stays
        waitFor(() -> view(R.id.footerHolder).getVisibility() == View.VISIBLE);
        view(R.id.btnPieceCount70).performClick();
        view(R.id.btnPieceCount35).performClick();
        Animation fadeOut = view(R.id.btnContinueGame).getAnimation();
        // Steps the fade-out by hand from 0 to 500 ms, past its 400 ms length, so its end takes
        // effect without waiting for frames.
        fadeOut.getTransformation(0, new Transformation());
        fadeOut.getTransformation(500, new Transformation());
        assertEquals(View.VISIBLE, view(R.id.btnContinueGame).getVisibility());
        assertEquals(View.GONE, view(R.id.btnStartNow).getVisibility());

        view(R.id.btnRemoveGame).performClick();
        idle();
        // The confirmation is the latest dialog, and its positive button deletes the board file
        // checked below.
        ShadowDialog.getLatestDialog().findViewById(R.id.messagePositiveButton).performClick();
        idle();

        assertFalse(board.exists());
    }

    @Test
    public void missingPictureIsDownloadedToTheImagesFolder() throws Exception {
        // The context matches every path under /pictures/ and answers 200 with the JPEG.
        serve("/pictures/", 200, jpeg());
        open(item("remote", url("/pictures/remote.jpg")));
        File picture = new File(Utility.getPuzzleImagesFilesPath(activity), "remote.jpg");
        waitFor(() -> view(R.id.footerHolder).getVisibility() == View.VISIBLE);

        assertTrue(picture.exists());
        assertEquals(View.VISIBLE, view(R.id.footerHolder).getVisibility());
    }

    @Test
    public void failedDownloadShowsTheRetryPanel() throws Exception {
        // Answers 404 with an empty body.
        serve("/pictures/", 404, new byte[0]);
        open(item("gone", url("/pictures/gone.jpg")));
        waitFor(() -> view(R.id.thumbnailErrorHolder).getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, view(R.id.thumbnailErrorHolder).getVisibility());
        // The failed download must leave no file behind.
        assertFalse(new File(Utility.getPuzzleImagesFilesPath(activity), "gone.jpg").exists());
    }
}
