package com.callefen.my6love;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.LruCache;
import android.util.Patterns;
import android.widget.EditText;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

/**
 * Process-wide holder of the context, database and image loader. The statics are set by the first
 * getInstance call. getContext, getDb and getImageLoader return null before that call.
 */
public class My6love {
    private static Context context;
    private static SQLiteDatabase db;
    private static My6love  instance;
    private static ImageLoader imageLoader;

    /**
     *
     * @param context parent context
     */
    private My6love(Context context) {
        this.context = context;
        // getReadableDatabase returns a writable database unless it can only be opened read-only.
        // addMessage inserts through this handle.
        db = new My6OpenHelper(this.context).getReadableDatabase();
        imageLoader = new ImageLoader(Volley.newRequestQueue(this.context),
                new ImageLoader.ImageCache() {
                    // Sized in bytes: 4 MiB of bitmaps.
                    private LruCache<String, Bitmap> lruCache = new LruCache<String, Bitmap>(1024*1024*4) {
                        @Override
                        protected int sizeOf(String url, Bitmap bitmap) {
                            return bitmap.getByteCount();
                        }
                    };

                    @Override
                    public Bitmap getBitmap(String url) {
                        return lruCache.get(url);
                    }

                    @Override
                    public void putBitmap(String url, Bitmap bitmap) {
                        lruCache.put(url, bitmap);
                    }
                });
    }

    /**
     * <p><b>I only want one instance of this class. That is all it takes!</b>
     * private constructor. The getInstance() method is now the only way to get the class
     * @param context context whose application context is kept
     * @return the single instance of the class
     */
    public static My6love getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is used. Keeping the application context means the
            // static field never holds an activity.
            instance = new My6love(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * <p>getContext</p>
     */
    public static Context getContext() {
        return context;
    }

    /**
     * <p>getDb</p>
     * @return my6love Database
     */
    public static SQLiteDatabase getDb() {
        return db;
    }

    static String getPrettyTime(long seconds) {
        // The input is in seconds and is scaled to milliseconds. For example, 1500000000 becomes
        // 1500000000000.
        String date = DateUtils.getRelativeTimeSpanString(seconds*1000).toString();
        return date;
    }

    /**
     * <h1>Get EditText String</h1>
     * This simply uses chaining to get the string and trim it
     * @param editText EditText Widget
     * @return String
     */
    public static String getText(EditText editText) {
        return editText.getText().toString().trim();
    }

    /**
     * <h1>Get user info</h1>
     * Retrieve the logged in user from the database<br/>
     * @return ArrayList with uid, name and sid, empty if there is no user
     */
    ArrayList<String> getUser() {
        ArrayList<String> user = new ArrayList<>();
        String[] column = {"uid","name","sid"};
        Cursor cursor = getDb().query("t_user",column,null,null,null,null,null);
        // Only the first row is read. The list order is uid, name, sid, and NetworkRequest takes
        // uid from index 0 and sid from index 2.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            user.add(cursor.getString(cursor.getColumnIndex("uid")));
            user.add(cursor.getString(cursor.getColumnIndex("name")));
            user.add(cursor.getString(cursor.getColumnIndex("sid")));
        }
        cursor.close();
        return user;
    }

    /**
     * Checks to see if we are connected to the internet
     * @return network is connected or not
     */
    static boolean isNetworkAvailable() {
        // Uses the stored context, so getInstance must have been called first.
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null
        // otherwise check if we are connected
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * <h1>Show location</h1>
     * split the address at the commas and keep the first part<br/>
     * "null" becomes an empty string
     * @param location location details
     * @return first part of the location
     */
    public static String showLocation(String location) {
        String[] arr;
        // "Lagos, Nigeria" gives "Lagos". The literal text "null" gives "". A null argument
        // throws.
        if (location.contains(",")) {
            arr = TextUtils.split(location,",");
            location = arr[0];
        } else if (location.equals("null")) {
            location = "";
        }
        return location;
    }
    /**
     * return instance of Image Loader used by all the classes in the app
     * @return imageLocader of class
     */
    public static ImageLoader getImageLoader() {
        return imageLoader;
    }

    public static boolean isNameValid(@NonNull String name) {
        // Needs more than 4 characters including a space. "Ann B" passes and "Ann" fails.
        return (name.length() > 4) && name.contains(" ");
    }

    public static boolean isPhoneValid(@NonNull String number) {
        // The length counts separators, so "+234 80 1" (9 chars) fails even if the pattern
        // matches.
        return Patterns.PHONE.matcher(number).matches() && number.length() > 9;
    }

    public static boolean isEmailValid(@NonNull String email) {
        // An empty email is accepted, so the field is optional.
        return email.isEmpty() || Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isPasswordValid(@NonNull String password) {
        // At least 5 characters.
        return password.length() > 4;
    }

    public static boolean passwordMatch(@NonNull String password1, @NonNull String password2) {
        return password1.equals(password2);
    }
}
