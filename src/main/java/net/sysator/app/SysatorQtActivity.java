/*
 * Extends the Qt activity with platform services for native code: status bar colour, soft input
 * mode, opening files and other apps, encrypted per-account credentials, postal code lookup and
 * network tracking. onStart and onResume register two network requests, and onPause and onStop
 * release them. onResume also forwards the current intent's extras to native code as one flattened
 * string. The static color and init fields keep the status bar colour across activity instances.
 * The mobile callback maintains the volatile mobileDataEnabled flag, and the Wi-Fi callback binds
 * the process to Wi-Fi.
 */
package net.sysator.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.qtproject.qt5.android.QtNative;
import org.qtproject.qt5.android.bindings.QtActivity;

public class SysatorQtActivity extends QtActivity
{
    private static final String TAG = "SysatorQtActivity";
    /**
     * Stays true until the first onStart in the process reads the colour resource; because it is
     * static, later activity instances see it as false.
     */
    private static boolean init = true;
    /**
     * Holds the last status bar colour set, and is -1 until the first set. It is shared by all
     * instances and reapplied on each later onStart.
     */
    private static int color = -1;
    /**
     * Written from ConnectivityManager callback threads and read by isMobileDataEnabled on the
     * caller's thread, hence volatile.
     */
    private static volatile boolean mobileDataEnabled = false;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This must run before onStart, because the request and unrequest methods and the Wi-Fi
        // callback use this field.
        connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    protected void onNewIntent (Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so the next onResume forwards the new intent's extras rather
        // than those of the launch intent.
        setIntent(intent);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Networks are requested here and again in onResume, where the callbacks registered here
        // are kept, and released in both onPause and onStop.
        requestMobileNetwork();
        requestWifiNetwork();

        setStatusBarTranslucent(true);

            // The colour resource is read only on the first start in the process. Afterwards the
            // cached colour is reapplied, which keeps any colour set at runtime through
            // setStatusBarColor.
            if (init) {
            initStatusBarColor();
            init = false;
        } else {
            setStatusBarColor(color);
        }
    }

    @Override
    protected void onStop() {
        // When onPause has already run, these calls find nothing registered, and the resulting
        // exceptions are caught.
        unrequestMobileNetwork();
        unrequestWifiNetwork();
        super.onStop();
    }

    @Override
    protected void onPause() {
        unrequestMobileNetwork();
        unrequestWifiNetwork();
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The extras come from the launch intent or from the one stored by onNewIntent. Nothing
        // clears them, so they are forwarded on every resume, not only the first.
        Bundle launchIntentExtras=getIntent().getExtras();
        if (launchIntentExtras != null) {
            // forward intent extras to native code
            forwardIntentExtras(bundle2string(launchIntentExtras));
        }
        // On the first resume the callbacks are still registered from onStart; after onPause they
        // are registered again here.
        requestMobileNetwork();
        requestWifiNetwork();
    }

    /**
     * Flattens a Bundle into key:value; pairs using each value's toString, in the bundle's key
     * order. For example, {id=7, from=push} gives "id:7;from:push;". Colons and semicolons inside
     * keys or values are not escaped. An empty bundle gives an empty string, and null gives null.
     */
    public static String bundle2string(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        String pairs = "";
        for (String key : bundle.keySet()) {
            pairs += key + ":" + bundle.get(key) + ";";
        }
        return pairs;
    }






    // -------------------------------------------------------
    // --- Qt Native -----------------------------------------
    // -------------------------------------------------------

    public native void forwardIntentExtras(String extras);

    /**
     * Init status bar color.
     */
    protected void initStatusBarColor() {
        Resources resources = this.getResources();
        String packageName = this.getPackageName();
        // getIdentifier returns 0 if no colour named statusbar_color exists, and getColor then
        // throws Resources.NotFoundException.
        int resourceId = resources.getIdentifier("statusbar_color", "color", packageName);
        int statusbarColor = ResourcesCompat.getColor(resources, resourceId, null);

        setStatusBarColor(statusbarColor);
        // Caches the colour in the static field so later onStart calls can reapply it.
        this.color = statusbarColor;
    }

    protected void setStatusBarTranslucent(boolean translate) {
        Window window = this.getWindow();

        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the window paint the status bar itself, which
        // setStatusBarColor depends on. Passing false leaves the flags unchanged rather than
        // clearing this one.
        if (translate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
    }

    /**
     * Returns status bar color.
     *
     * @return The currently set color of view system UI.
     */
    public int getStatusBarColor() {
        Window window = this.getWindow();

        // Below Lollipop the window has no status bar colour API, so white is reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return window.getStatusBarColor();
        } else {
            return Color.WHITE;
        }
    }

    /**
     * Set status bar color.
     */
    public void setStatusBarColor(int color) {
        Window window = this.getWindow();

        // Below API 23 nothing is drawn, but the colour is still cached and reapplied later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.setStatusBarColor(color);
        }

        this.color = color;
    }

    /**
     * if mobile data network is enabled and connected.
     * This may no reflex the network settings capabilities.
     *
     * @return
     *     true if mobile data network is enabled and connected, false else.
     */
    public boolean isMobileDataEnabled() {
        return mobileDataEnabled;
    }

    /**
     * Set window soft input mode.
     */
    public void setWindowSoftInputModeAdjustResize(boolean windowSoftInputModeAdjustResize) {
        Window window = this.getWindow();

        // ADJUST_RESIZE shrinks the window to make room for the keyboard; ADJUST_PAN keeps the
        // window size and pans the content so the focused field stays visible.
        if (windowSoftInputModeAdjustResize) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    public void openFileWithAppChooser(String filePath, String fileProviderAuthority, String mimeType, String chooserTitle) {
        // FileProvider turns the path into a content URI; getUriForFile throws
        // IllegalArgumentException if the path lies outside the roots configured for that
        // authority.
        Uri uri = FileProvider.getUriForFile(this, fileProviderAuthority, new File(filePath));
        Intent shareIntent = new Intent(Intent.ACTION_VIEW);
        shareIntent.setDataAndType(uri, mimeType);
        // The read grant lets the chosen app open the content URI without storage access of its
        // own.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser appears every time, even if the user has set a default viewer.
        Intent chooser = Intent.createChooser(shareIntent, chooserTitle);
        this.startActivity(chooser);
    }

    /**
     * Launch specifc application package name.
     */
    public boolean launchExternalApp(String packageName) {
        // The intent is null when the package is not found or has no launcher activity.
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        this.startActivity(intent);
        return true;
    }

    private boolean isAppInstalled(String packageName) {
        PackageManager packageManager = this.getPackageManager();

        try {
            // Only whether the lookup succeeds matters; NameNotFoundException is treated as not
            // installed.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Get the postal code for a latitude / longitude location
     *
     * @return the postal code based on the location,
     * an empty string if not can not be identified
     */
    private String getPostalCodeFromLocation(double latitude, double longitude) {
        Geocoder geocoder = new Geocoder(this);
        // NaN coordinates or a device without a geocoder backend skip the lookup and lead to the
        // empty result.
        if (Geocoder.isPresent() && !Double.isNaN(latitude) && !Double.isNaN(longitude)) {
            // Api >= 33
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The API 33 listener delivers its result asynchronously, so the calling thread
                // polls every 200 ms until onGeocode or onError clears the flag. This turns the
                // call into a blocking one. Interruptions are ignored and polling continues.
                final AtomicBoolean spinLock = new AtomicBoolean(true);
                // Starts empty, so an error, no address or an address without a postal code all
                // return an empty string.
                final AtomicReference<String> postalCodeExt = new AtomicReference<>("");
                // Only one result, the best match, is requested.
                geocoder.getFromLocation(latitude, longitude, 1, new Geocoder.GeocodeListener() {
                    @Override
                    public void onGeocode(@NonNull List<Address> addresses) {
                        if (!addresses.isEmpty()) {
                            String postalCode = addresses.get(0).getPostalCode();
                            if (postalCode != null && postalCode != "") {
                                postalCodeExt.set(postalCode);
                            }
                        }
                        spinLock.set(false);
                    }

                    @Override
                    public void onError(@Nullable String errorMessage) {
                        Log.e(TAG, String.format("Error while trying to get postal code form location: %s%n", errorMessage));
                        spinLock.set(false);
                    }
                });
                // busy waiting for Geocoder Result
                while (spinLock.get()) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                }
                return postalCodeExt.get();
            }
            // Api < 33
            else {
                try {
                    // The older call blocks inside itself and may throw IOException on network or
                    // service failure; that is logged and falls through to the empty result.
                    List<Address> addressesOldApi = geocoder.getFromLocation(latitude, longitude, 1);

                    if (!addressesOldApi.isEmpty()) {
                        String postalCode = addressesOldApi.get(0).getPostalCode();
                        if (postalCode != null && postalCode != "") {
                            return postalCode;
                        }
                    }
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
        }
        return "";
    }

    private SharedPreferences getCredentialsSharedPreferences(String accountName, String projectName) {
        try {
            Context appContext = QtNative.getContext();

            // MasterKey keeps the key in the Android Keystore under the library's default alias,
            // so every account and project file shares one key.
            MasterKey masterKey = new MasterKey.Builder(appContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();

            // There is one preferences file per account and project: account acct with project
            // proj gives the file acct_proj. Pairs whose joined names are equal, such as a_b with
            // c and a with b_c, share a file.
            String prefsname = accountName + "_" + projectName;
            // Key names are encrypted deterministically with AES256-SIV so lookup by key still
            // works; values use AES256-GCM.
            return EncryptedSharedPreferences.create(appContext, prefsname, masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
            // A null result stands for any key or file failure; every caller checks for it and
            // returns false, an invalid result or nothing.
            return null;
        }
    }

    public boolean createOrUpdateCredentials(String username, String password, String accountName, String projectName) {
        SharedPreferences sharedPreferences = getCredentialsSharedPreferences(accountName, projectName);
        if (sharedPreferences == null) {
            return false;
        }

        // apply writes asynchronously, so true means the edit was queued, not that it has reached
        // disk.
        sharedPreferences.edit()
            .putString("username", username)
            .putString("password", password)
            .apply();

        return true;
    }

    public PersistedCredentials getCredentials(String accountName, String projectName) {
        PersistedCredentials persistedCredentials = new PersistedCredentials();
        // valid stays false on every early return, so callers must test it before using the
        // fields.
        persistedCredentials.valid = false;

        SharedPreferences sharedPreferences = getCredentialsSharedPreferences(accountName, projectName);
        if (sharedPreferences == null) {
            return persistedCredentials;
        }

        // The result is invalid only when both keys are missing; if one is present, the other
        // comes back as an empty string.
        if (!sharedPreferences.contains("username") && !sharedPreferences.contains("password")) {
            return persistedCredentials;
        }

        persistedCredentials.valid = true;
        persistedCredentials.username = sharedPreferences.getString("username", "");
        persistedCredentials.password = sharedPreferences.getString("password", "");

        return persistedCredentials;
    }

    public void deleteCredentials(String accountName, String projectName) {
        SharedPreferences sharedPreferences = getCredentialsSharedPreferences(accountName, projectName);
        if (sharedPreferences == null) {
            return;
        }

        // Only the two keys are removed; the encrypted file and the master key remain.
        sharedPreferences.edit()
            .remove("username")
            .remove("password")
            .apply();
    }

    // -------------------------------------------------------
    // --- Network functionality
    // -------------------------------------------------------
    protected ConnectivityManager connectivityManager;

    /**
     * The field initializer runs before onCreate, so the callback already exists before any
     * request. The flag turns true only for networks that carry cellular transport.
     */
    protected ConnectivityManager.NetworkCallback mobileNetworkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            Context context = QtNative.getContext();
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(CONNECTIVITY_SERVICE);
            NetworkCapabilities netCap =  connectivityManager.getNetworkCapabilities(network);
            if( netCap != null && netCap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                mobileDataEnabled=true;
            }
        }
        @Override
        public void onLost(Network network) {
            // Called for the network this request matched, so the flag stays false until a
            // cellular network becomes available again.
            mobileDataEnabled=false;
        }
    };

    /**
     * Binding the whole process to the Wi-Fi network routes all its sockets over Wi-Fi even when
     * another network is the default. onLost and unrequestWifiNetwork undo this by binding to
     * null.
     */
    protected ConnectivityManager.NetworkCallback wifiNetworkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // bindProcessToNetwork exists only from API 23; older devices keep default
                // routing.
                connectivityManager.bindProcessToNetwork(network);
            }
        }
        @Override
        public void onLost(Network network) {
            super.onLost(network);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                connectivityManager.bindProcessToNetwork(null);
            }
        }
    };

    public void requestMobileNetwork() {
        try {
            // A SecurityException from a missing permission is swallowed; no callback is
            // registered and mobileDataEnabled keeps its last value. An IllegalArgumentException
            // for a callback registered already leaves that registration in place.
            NetworkRequest.Builder request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            // requestNetwork, unlike registerNetworkCallback, asks the system to bring up a
            // matching cellular network and keep it while the request stands.
            connectivityManager.requestNetwork(request.build(), mobileNetworkCallback);
        } catch (java.lang.SecurityException | IllegalArgumentException se) {
            // do nothing if permission is missing or the callback is registered already
        }
    }

    public void unrequestMobileNetwork() {
        // connectivityManager is null until onCreate, so this check lets the method be called
        // earlier without a NullPointerException.
        if (mobileNetworkCallback != null && connectivityManager != null) {
            try {
                // Unregistering also ends the request, so the system may drop the cellular network
                // if nothing else needs it.
                connectivityManager.unregisterNetworkCallback(mobileNetworkCallback);
            } catch (Exception e) {
                // do nothing if callback was never assigned or already unregistered
            }
        }
    }

    public void requestWifiNetwork() {
        try {
            // No INTERNET capability is required here, unlike in the mobile request, so any Wi-Fi
            // network matches, including one without internet access.
            NetworkRequest.Builder request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            connectivityManager.requestNetwork(request.build(), wifiNetworkCallback);
        } catch (java.lang.SecurityException | IllegalArgumentException se) {
            // do nothing if permission is missing or the callback is registered already
        }
    }

    public void unrequestWifiNetwork() {
        if (wifiNetworkCallback != null && connectivityManager != null) {
            // reset network interface binding
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Unbinding comes first because the process would otherwise stay bound to Wi-Fi
                // after this callback stops receiving events.
                connectivityManager.bindProcessToNetwork(null);
            }
            try {
                // unregister callback
                connectivityManager.unregisterNetworkCallback(wifiNetworkCallback);
            } catch (Exception e) {
                // do nothing if callback was never assigned or already unregistered
            }
        }
    }

}
