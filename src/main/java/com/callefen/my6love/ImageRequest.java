/*
 * Downloads one image in the background and shows it either as an ImageView's drawable or as a
 * CardView's background, depending on which constructor built the task. The URL is the first
 * execute() argument. onPreExecute cancels the task when My6love reports no network. onPostExecute
 * stores a non-null result in the LRU cache before applying it.
 */
package com.callefen.my6love;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.support.v7.widget.CardView;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageRequest extends AsyncTask<String, Void, BitmapDrawable> {
    private ImageView imageView;

    private CardView cardView;
    private LruCache<String, BitmapDrawable> cache;

    private String url;


    public ImageRequest(ImageView imageView) {
        this.imageView = imageView;
    }

    public ImageRequest(CardView cardView) {
        this.cardView = cardView;
    }

    @Override
    protected BitmapDrawable doInBackground(String... urls) {
        cache = new LruCache<>(1024 * 1024 * 4);
        url = urls[0];

        BitmapDrawable image = cache.get(url);
        if (image != null) return image;

        InputStream in = null;
        try {
            in = (InputStream) new URL(url).getContent();
            // A stream that fails to decode gives null, and onPostExecute ignores a null result.
            image = (BitmapDrawable) BitmapDrawable.createFromStream(in, "");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return image;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A cancelled AsyncTask never reaches onPostExecute, so no view is touched when offline.
        if (!My6love.isNetworkAvailable())
            cancel(true);
    }

    @Override
    protected void onPostExecute(BitmapDrawable image) {
        super.onPostExecute(image);
        if (image == null) return;
        cache.put(url, image);
        // A set cardView means the CardView constructor was used.
        if (cardView == null)
            imageView.setImageDrawable(image);
        else cardView.setBackground(image);
    }
}
