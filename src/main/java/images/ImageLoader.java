package images;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import app.util.Utility;

import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Loads puzzle thumbnails (asset addresses as file:///android_asset/..., or files) into image
 * views through Glide and clears Glide's memory cache before navigation.
 */
public class ImageLoader
{
	private static ImageLoader instance;

	private final Context context;

	private ImageLoader(Context context)
	{
		this.context = context.getApplicationContext();
	}

	public static synchronized ImageLoader getInstance(Context context)
	{
		// The first call creates the instance, and later calls reuse it whatever context they
		// pass.
		if (instance == null)
		{
			instance = new ImageLoader(context);
		}

		return instance;
	}

	/**
	 * Loads the picture into the view; callback gets true once it is shown, false if it failed.
	 */
	public void load(ImageView view, String address, final ResultCallback callback)
	{
		// centerCrop fills the view and crops what overflows.
		Glide.with(context).load(address).asBitmap().centerCrop().listener(new RequestListener<String, Bitmap>()
		{
			@Override
			public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource)
			{
				Utility.logInfo("ImageLoader", "load failed: " + model);
				// The callback is called on both failure and success, so it must not be null.
				callback.onResult(false);
				// Returning false lets Glide go on with its own handling of the target.
				return false;
			}

			@Override
			public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource)
			{
				callback.onResult(true);
				// Returning false lets Glide still set the bitmap on the view.
				return false;
			}
		}).into(view);
	}

	public void clearMemory()
	{
		// Glide requires this to run on the main thread.
		Glide.get(context).clearMemory();
	}
}
