/*
 * Main screen with a navigation drawer. onCreate loads the signed-in user from My6love, asks for
 * location and storage permission, and requests GPS updates every 30 minutes that are delivered by
 * broadcast to DopeReceiver. It then fills the drawer header and picks the first fragment from the
 * launch intent: home, a profile or search results. Drawer items either swap fragments into
 * mainContent on the back stack or start other activities. The user list and the Spectrum instance
 * are static fields set in onCreate and read later by click handlers and by
 * UpdateStatusFragment.transcodeFile, so that fragment relies on this activity having been created
 * first.
 */
package com.callefen.my6love;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.facebook.spectrum.DefaultPlugins;
import com.facebook.spectrum.EncodedImageSink;
import com.facebook.spectrum.EncodedImageSource;
import com.facebook.spectrum.Spectrum;
import com.facebook.spectrum.SpectrumException;
import com.facebook.spectrum.SpectrumSoLoader;
import com.facebook.spectrum.image.EncodedImageFormat;
import com.facebook.spectrum.logging.SpectrumLogcatLogger;
import com.facebook.spectrum.options.TranscodeOptions;
import com.facebook.spectrum.requirements.EncodeRequirement;
import com.facebook.spectrum.requirements.ResizeRequirement;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.callefen.my6love.fragments.NotificationsFragment;
import com.callefen.my6love.fragments.ProfileFragment;
import com.callefen.my6love.fragments.UpdatesFragment;
import com.callefen.my6love.fragments.UserListFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class My6Activity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private DrawerLayout drawer;

    /**
     * Set in onCreate. The static transcodeFile uses it, so it depends on onCreate having run in
     * this process.
     */
    private static Spectrum spectrum;

    /**
     * Read by index: element 0 is used as the uid in the picture URL, and element 1 is used as the
     * display name and the profile path.
     */
    public static ArrayList<String> user;

    /**
     * Public and static; the no-internet receiver sets it to GONE.
     */
    public static ProgressBar loadingBar;

    private BroadcastReceiver noInternetReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialises Spectrum's native loader, which has to happen before Spectrum.make further
        // down.
        SpectrumSoLoader.init(this);
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        setContentView(R.layout.activity_my6);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Each launch builds an equal PendingIntent with the same request code, 6, and
        // FLAG_UPDATE_CURRENT keeps the existing one and refreshes its extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                My6Activity.this,
                6,
                new Intent(My6Activity.this, DopeReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        // On API 23 and up, fine location and storage are requested together only when fine
        // location is not granted and no rationale is due.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, 1);
            }

        // Runs right after the asynchronous permission request. Until the permission is granted, a
        // SecurityException is thrown and only logged, so updates start on a later onCreate.
        try {
            // 1000 * 60 * 30 ms gives a 30-minute minimum interval, with a minimum distance of 0
            // m.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000 * 60 * 30, 0, pendingIntent);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this,
                drawer,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );
        drawer.addDrawerListener(toggle);
        // Matches the toolbar icon to the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        Intent inIntent = getIntent();
        // The home, profile and search fragments are added only on a fresh start; restored state
        // already holds the fragments.
        if (savedInstanceState == null)
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.mainContent, new UpdatesFragment())
                    .commit();
        // The profile fragment receives the launch extras unchanged. It replaces UpdatesFragment
        // with a back-stack entry, so Back returns to home.
        if (savedInstanceState == null && Constants.ACTION_PROFILE.equals(inIntent.getAction())) {
            ProfileFragment fragment = new ProfileFragment();
            fragment.setArguments(inIntent.getExtras());
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.mainContent, fragment)
                    .addToBackStack(null)
                    .commit();
        } else if (savedInstanceState == null && Intent.ACTION_SEARCH.equals(inIntent.getAction())) {
            UserListFragment fragment = new UserListFragment();
            Bundle bundle = new Bundle();
            // The query is URI-encoded, so a search for "a b" becomes search.php?q=a%20b.
            bundle.putString("url", Constants.ADDRESS + "search.php?q="
                    + Uri.encode(inIntent.getStringExtra(SearchManager.QUERY)));
            fragment.setArguments(bundle);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.mainContent, fragment)
                    .addToBackStack(null)
                    .commit();
        }

        loadingBar = findViewById(R.id.loadingBar);
        user = My6love.getInstance(this).getUser();
        spectrum = Spectrum.make(new SpectrumLogcatLogger(Log.INFO), DefaultPlugins.get());

        View navHeader = navigationView.getHeaderView(0);
        TextView userName = navHeader.findViewById(R.id.personName);
        userName.setText(user.get(1));
        NetworkImageView personImage = navHeader.findViewById(R.id.profilePicture);
        // Requests a 96 by 96 picture for the drawer header through the shared image loader.
        personImage.setImageUrl(Constants.ADDRESS + "im.php?uid=" + user.get(0) + "&height=96&width=96",
                My6love.getImageLoader());
        personImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openProfile = new Intent(My6Activity.this, ProfileActivity.class);
                // Addresses the profile by the name at index 1, appended to the base address.
                openProfile.setData(Uri.parse(Constants.ADDRESS + user.get(1)));
                startActivity(openProfile);
            }
        });
        // With a count of 3, for example, the messages item title becomes nav_message_count
        // formatted with 3. At 0 the default title stays.
        int count = My6Messaging.getMessageCount();
        if (count > 0) {
            MenuItem messageItem = navigationView.getMenu().findItem(R.id.nav_messages);
            messageItem.setTitle(String.format(
                    getString(R.string.nav_message_count),
                    count
            ));
        }

        // Any component can send a local Constants.NO_INTERNET broadcast to show the error and
        // hide the loading bar. Unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(noInternetReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Snackbar.make(findViewById(R.id.mainContent),
                                getString(R.string.error_network),
                                Snackbar.LENGTH_LONG).show();
                        loadingBar.setVisibility(View.GONE);
                    }
                }, new IntentFilter(Constants.NO_INTERNET));

        AdView banner = findViewById(R.id.bannerView);
        AdRequest adRequest = new AdRequest.Builder().build();
        banner.loadAd(adRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; without it, the broadcast manager would keep a
        // reference to the destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(noInternetReceiver);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer consumes Back; only a closed drawer lets the back stack or the activity
        // finish handle it.
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        getMenuInflater().inflate(R.menu.my6, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Logout deletes every row of the user and message tables before it opens SplashActivity
        // and finishes this activity.
        if (id == R.id.action_logout) {
            My6love.getDb().delete(My6Contract.TABLE_USER, null, null);
            My6love.getDb().delete(My6Contract.TABLE_MESSAGES, null, null);
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        } else if (id == R.id.action_search)
            onSearchRequested();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Each case sets either a fragment or an intent, never both. Items not listed leave both
        // null and only close the drawer.
        Fragment fragment = null;
        Intent intent = null;
        Bundle bundle = new Bundle();
        // Built before the switch but committed only when a fragment is chosen; otherwise it is
        // dropped uncommitted.
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

        switch (item.getItemId()) {
            case R.id.nav_home:
                fragment = new UpdatesFragment();
                break;
            case R.id.nav_notifications:
                fragment = new NotificationsFragment();
                break;
            case R.id.nav_profile:
                intent = new Intent(this, ProfileActivity.class);
                intent.setData(Uri.parse(Constants.ADDRESS + user.get(1)));
                break;
            case R.id.nav_following:
                fragment = new UserListFragment();
                // Uses the same "url" argument key that the search branch in onCreate passes.
                bundle.putString("url", Constants.ADDRESS + "favorites.php");
                break;
            case R.id.nav_messages:
                intent = new Intent(this, MessagesActivity.class);
                break;
            case R.id.nav_suggestions:
                fragment = new UserListFragment();
                bundle.putString("url", Constants.ADDRESS + "menu/suggestions");
                break;
            // Offers the share text to any app that accepts plain-text ACTION_SEND.
            case R.id.nav_share:
                intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
                intent.setType("text/plain");
                break;
            case R.id.nav_help:
                intent = new Intent(this, ProfileActivity.class);
                intent.setData(Uri.parse(Constants.ADDRESS + "helpdesk"));
                break;
        }

        if (fragment != null) {
            // The title changes only for fragment items; started activities and the share sheet
            // leave it as it is.
            setTitle(item.getTitle());
            fragment.setArguments(bundle);
            ft.replace(R.id.mainContent, fragment)
                    .addToBackStack(null)
                    .commit();
        } else if (intent != null)
            startActivity(intent);

        // The drawer closes after every selection, and returning true marks the item as selected.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Slides in UpdateStatusFragment on the back stack; sendMessage pops that entry after posting.
     */
    @SuppressWarnings("unused")
    public void updateStatus(View v) {
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.mainContent, new UpdateStatusFragment())
                .addToBackStack(null)
                .commit();
    }

    /**
     * Status composer: picked images are transcoded to Base64 JPEG strings and appended to
     * imageData, and sending posts the message with any images.
     */
    public static class UpdateStatusFragment extends Fragment implements View.OnClickListener {
        private EditText messageField;

        /**
         * One Base64 string per picked image, or null where transcoding failed. It is created once
         * in onCreate, so picks accumulate until the fragment is destroyed.
         */
        private JSONArray imageData;

        private TextView fileCount;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            imageData = new JSONArray();
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_write_status, container, false);
            messageField = v.findViewById(R.id.messageView);
            fileCount = v.findViewById(R.id.fileCount);

            // This fragment listens to both buttons, and onClick tells them apart by view id.
            v.findViewById(R.id.addPhoto).setOnClickListener(this);
            v.findViewById(R.id.sendMessage).setOnClickListener(this);
            return v;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.addPhoto:
                    // Without storage permission the picker waits, and onRequestPermissionsResult
                    // opens it once a grant arrives.
                    if (canReadStorage())
                        openUploadDialog();
                    break;
                case R.id.sendMessage:
                    String message = My6love.getText(messageField);
                    // An empty message sends nothing, even when images are attached.
                    if (!message.isEmpty()) {
                        try {
                            JSONObject parameters = new JSONObject();
                            parameters.put("message", message);
                            // Posts with images go through the BackgroundSync service, with the
                            // JSON as the "data" extra and the URL as the intent data. Text-only
                            // posts use a NetworkRequest directly.
                            if (imageData.length() > 0) {
                                parameters.put("image", imageData);
                                Intent sync = new Intent(getContext(), BackgroundSync.class);
                                sync.putExtra("data", parameters.toString());
                                sync.setData(Uri.parse(Constants.ADDRESS_POST + "status.php"));
                                getActivity().startService(sync);
                            } else {
                                NetworkRequest request = new NetworkRequest(parameters);
                                request.execute(Constants.ADDRESS_POST + "status.php");
                            }
                            // The confirmation appears before the post completes, and popping the
                            // back stack returns to the previous screen.
                            Snackbar.make(getView(), "Posting update", Snackbar.LENGTH_LONG).show();
                            getFragmentManager().popBackStackImmediate();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }

        /**
         * Opens a chooser for image content with request code 9, which onActivityResult checks.
         * Multiple selection is allowed on API 18 and up.
         */
        private void openUploadDialog() {
            Intent getFile = new Intent(Intent.ACTION_GET_CONTENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                getFile.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            getFile.setType("image/*");
            startActivityForResult(Intent.createChooser(getFile, "Choose files"), 9);
        }

        /**
         * Returns true below API 23 or when storage is granted. Otherwise it asks for the
         * permission only if no rationale is due, and returns false either way so the caller waits
         * for the result.
         */
        private boolean canReadStorage() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                if (getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE))
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                    return false;
                }
            return true;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // A single pick arrives as data.getData() with no ClipData, while multiple picks
            // arrive as ClipData items. Each image is transcoded with 1024 as the resize target.
            if (requestCode == 9 && resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    ClipData clipData = data.getClipData();
                    if (clipData == null) {
                        // imageData accumulates across picks, and the count shows them all.
                        fileCount.setText(String.format(getString(R.string.file_count), imageData.length() + 1));
                        imageData.put(transcodeFile(data.getData(), 1024));
                        return;
                    }
                    // Example: with 2 images already held and 3 picked, the label shows 5 before
                    // the three are transcoded and appended.
                    fileCount.setText(String.format(getString(R.string.file_count), imageData.length() + clipData.getItemCount()));
                    for (int i = 0; i < clipData.getItemCount(); i++)
                        imageData.put(transcodeFile(clipData.getItemAt(i).getUri(), 1024));
                }
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // Only the first result is checked; a grant opens the picker the user originally asked
            // for.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                openUploadDialog();
        }

        /**
         * Re-encodes the image at uri to JPEG quality 75, resized to at most size, and returns the
         * bytes as Base64 with DEFAULT line wrapping. It returns null when transcoding reports
         * failure or an exception is caught.
         */
        public static String transcodeFile(Uri uri, int size) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                TranscodeOptions options = TranscodeOptions.Builder(new EncodeRequirement(EncodedImageFormat.JPEG, 75))
                        .resize(new ResizeRequirement(ResizeRequirement.Mode.EXACT_OR_SMALLER, size))
                        .build();

                // Try-with-resources closes the stream whatever the outcome, and the application
                // context lets this static method work without a fragment. A null stream or an
                // unset spectrum surfaces as a caught NullPointerException, which yields null.
                try (InputStream iStream = My6love.getContext().getContentResolver().openInputStream(uri)) {
                    if (spectrum.transcode(
                            EncodedImageSource.from(iStream),
                            EncodedImageSink.from(baos),
                            options,
                            "com.callefen.my6love"
                    ).isSuccessful())
                        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SpectrumException | NullPointerException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
