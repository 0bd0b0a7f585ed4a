/*
 * Shows an image fetched by URL, with a full-size ImageView under a small centred progress spinner
 * inside a FrameLayout. loadImage clears the current picture, cancels the previous load and starts
 * an AsyncTask. The task's background step reads the bitmap from the file cache or the network,
 * and then, on the UI thread, it hides the spinner and shows the result. The loadTask field is
 * shared between the view and its task, so only the most recent request is tracked and cancelled.
 */
package com.elvalin.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.net.URL;

public class AsyncImageView extends FrameLayout
{
  private final ImageView imageView;
  private final ProgressBar progressBar;
  /**
   * The running load: set by loadImage and cleared in showResult when a load finishes, so a later
   * call cancels only an unfinished task.
   */
  private ImageLoadTask loadTask;


  public AsyncImageView(Context context)
  {
    super(context);

    imageView = new ImageView(context);
    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    imageView.setAdjustViewBounds(false);
    LayoutParams iparams = new FrameLayout.LayoutParams(
        LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    imageView.setLayoutParams(iparams);
    addView(imageView);

    progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
    progressBar.setIndeterminate(true);
    LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    layoutParams.gravity = Gravity.CENTER;
    progressBar.setLayoutParams(layoutParams);
    progressBar.setVisibility(View.GONE);
    addView(progressBar);
  }


  /**
   * Blanking the image first keeps a stale picture from showing while the new URL loads. A
   * cancelled AsyncTask does not reach onPostExecute, so an older task cannot overwrite the newer
   * result.
   */
  public void loadImage(String url)
  {
    imageView.setImageBitmap(null);
    if (loadTask != null)
    {
      loadTask.cancel(true);
    }
    loadTask = new ImageLoadTask();
    loadTask.execute(url);
  }

  class ImageLoadTask extends AsyncTask<String, Void, Bitmap>
  {

    @Override
    protected void onPreExecute()
    {
      progressBar.setVisibility(View.VISIBLE);
    }

    protected void showResult(Bitmap result)
    {
      loadTask = null;
      progressBar.setVisibility(View.GONE);

      imageView.setImageBitmap(result);
    }

    /**
     * Tries the cache first, downloading into it on a miss. It falls back to reading the URL
     * directly when no cached stream opens or the cached bytes decode to null; in that case the
     * bad entry is closed and removed first. Any exception returns null, which leaves the image
     * empty.
     */
    protected Bitmap decodeBitmap(String... params)
    {
      InputStream ins = null;
      try
      {
        FileCache cache = FileCache.getInstance();
        ins = cache.openStream(params[0]);
        if (ins == null)
        {
          cache.downloadAndCache(params[0]);
          ins = cache.openStream(params[0]);
        }
        if (ins != null)
        {
          Bitmap bitmap = BitmapFactory.decodeStream(ins);
          if (bitmap != null)
          {
            return bitmap;
          }
          else
          {
            ins.close();
            cache.removeEntry(params[0]);
          }
        }

        // Reached when the cache gave no stream or its bytes were not a decodable image.
        ins = new URL(params[0]).openStream();
        return BitmapFactory.decodeStream(ins);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        return null;
      }
      finally
      {
        // Closes whichever stream ins holds last, on every path; errors while closing are ignored.
        try
        {
          if (ins != null)
              ins.close();
        }
        catch (Exception e) {}
      }
    }

    @Override
    protected void onPostExecute(Bitmap result)
    {
      showResult(result);
    }

    @Override
    protected Bitmap doInBackground(String... params)
    {
      return decodeBitmap(params);
    }
  }
}
