package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

import app.util.Utility;

import data.GameStats;
import data.PuzzleItem;

import tek.games.net.jigsawpuzzle.R;

/**
 * A puzzle from the player's own picture (extras imageSource cameraCrop or galleryCrop, imageUUID,
 * actionPrice): the picture comes from the camera or the gallery by intent, is cropped to the
 * puzzle aspect ratio and saved in the player's data folder under imageUUID; the price is taken in
 * coins once the picture is read, and the new puzzle is added to GameStats and opened in the
 * configuration dialog.
 */
public class CropImageActivity_ND extends PuzzleSectionActivity_ND
{
	/**
	 * The system picker and the camera hand the picture over without a storage permission.
	 */
	public static final boolean requiresStoragePermission = false;

	private static final int PICK_IMAGE_REQUEST = 13447;

	private final ArrayList<PuzzleItem> ownPuzzles = new ArrayList<>();

	private boolean fromCamera()
	{
		return "cameraCrop".equalsIgnoreCase(getIntent().getStringExtra("imageSource"));
	}

	private Uri getCameraUri()
	{
		// Opening the camera and reading its result both build this path from the imageUUID extra,
		// so both must see the same extra.
		File file = new File(getCacheDir(), "camera/" + getIntent().getStringExtra("imageUUID") + ".jpg");
		file.getParentFile().mkdirs();

		return FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Launched only on a fresh start. A recreated activity waits for the pending result
		// instead of opening a second picker. Nothing is launched while GameStats is not loaded.
		if (GameStats.isLoaded() && (savedInstanceState == null))
		{
			Intent intent;

			if (fromCamera())
			{
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, getCameraUri());
				// Lets the camera app write to the provider URI.
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
			else
			{
				intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
			}

			startActivityForResult(intent, PICK_IMAGE_REQUEST);
		}
	}

	@Override
	protected void setTitle()
	{
		setHeaderTitle(R.string.own_puzzle);
	}

	@Override
	protected String getSectionUUID()
	{
		return "";
	}

	@Override
	protected ArrayList<PuzzleItem> loadPuzzles()
	{
		return ownPuzzles;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled pick, or any other request code, closes the activity.
		if ((requestCode != PICK_IMAGE_REQUEST) || (resultCode != RESULT_OK))
		{
			finish();
			return;
		}

		String imageUUID = getIntent().getStringExtra("imageUUID");

		try
		{
			// A camera result carries no data URI; the picture is in the file that was passed as
			// EXTRA_OUTPUT.
			Uri uri = fromCamera() ? getCameraUri() : data.getData();

			// decoded at most at the large image size, then cut to the puzzle aspect ratio
			int[] sampleSize = Utility.getImageSize(this, uri, 2140, 1440);
			Bitmap bitmap = Utility.decodeSampledBitmapFromFile(this, uri, sampleSize[0], Bitmap.Config.ARGB_8888);
			float ratio = getResources().getDimension(R.dimen.puzzle_images_aspect_ratio);
			// Width is limited so that width times ratio fits the height. With a ratio of 0.5, a
			// 2000×1200 bitmap gives width min(2000, 2400) = 2000 and height 1000.
			int width = Math.min(bitmap.getWidth(), Math.round(bitmap.getHeight() / ratio));
			bitmap = Utility.centerCropBitmap(bitmap, width, Math.round(width * ratio));

			// Coins are taken only after the picture is decoded and cropped, so an unreadable
			// picture costs nothing. With too few coins nothing is saved or added, and the
			// activity stays open.
			if (!GameStats.getInstance().spendCoins(getIntent().getIntExtra("actionPrice", 0)))
			{
				showMessageRes(R.string.not_enough_coins, 3000L);
				return;
			}

			updatePurchaseState(true);

			Utility.saveBitmapToFile(bitmap, Utility.getPuzzleUserDataFilesPath(this) + "/" + imageUUID + ".jpg", 500);

			PuzzleItem puzzle = GameStats.getInstance().addOwnPuzzle(imageUUID, getString(R.string.own_puzzle));

			ownPuzzles.add(puzzle);
			refreshPuzzles();
			showPuzzleDialog(puzzle);
		}
		catch (Exception ex)
		{
			// Any exception, from reading, cropping or saving, shows not_a_picture and leaves the
			// activity open.
			Utility.logException(ex);
			showMessageRes(R.string.not_a_picture, 3000L);
		}
	}
}
