/*
 * Holds the installable apps parsed from a JSON object with an "apps" array, plus helpers that
 * compare entries with what the package manager reports as installed. load() never uses the
 * network: it reads the last saved copy from internal files, falls back to the copy in the app's
 * assets, and then to an empty list. fetch() downloads the document, parses it, saves the raw text
 * for later load() calls and records whether a failure came from the clock. Entries without a
 * package or a URL are dropped while parsing.
 */
package com.kp.autostarter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The apps that can be installed from the home screen, as listed in apps.json.
 */
final class AppCatalog
{
    static final String CATALOG_URL = "https://tillpoint.example/download/apps.json";

    /**
     * The same name is used for the saved copy in the files directory and for the asset.
     */
    private static final String CACHE_FILE = "apps.json";
    private static final String TAG = "AppCatalog";

    /** True when the most recent fetch failed because of the tablet's clock. */
    static volatile boolean lastFetchClockProblem;

    /**
     * One app object from the "apps" array; missing fields fall back to the defaults below.
     */
    static final class Entry
    {
        static final String POS = "pos";
        static final String PAYMENT = "payment";
        static final String LAUNCHER = "launcher";
        static final String SUPPORT = "support";

        final String packageName;
        final String name;
        final String category;
        final String description;
        final long versionCode;
        final String versionName;
        final String url;

        Entry(JSONObject o)
        {
            // Empty when missing; parse() then drops the entry.
            this.packageName = o.optString("package");
            this.name = o.optString("name", packageName);
            // Lowercased so "POS" and "pos" match the constants; a missing category counts as pos
            // and so shows on the home screen.
            this.category = o.optString("category", POS).toLowerCase(Locale.US);
            this.description = o.optString("description", "");
            // A missing versionCode gives 0, which hasUpdate never treats as newer than an
            // installed app.
            this.versionCode = o.optLong("versionCode", 0);
            this.versionName = o.optString("versionName", "");
            this.url = o.optString("url");
        }

        boolean isPayment()
        {
            return PAYMENT.equals(category);
        }

        /**
         * Both point-of-sale and payment apps appear on the home screen.
         */
        boolean isOnHomeScreen()
        {
            return POS.equals(category) || isPayment();
        }

        boolean isLauncher()
        {
            return LAUNCHER.equals(category);
        }

        /**
         * Two category strings share the remote support label; any unknown category gets the
         * generic tool label.
         */
        String kindLabel()
        {
            switch (category)
            {
                case POS: return "Point of sale";
                case PAYMENT: return "Payment app";
                case LAUNCHER: return "Home screen";
                case "kwickdesk":
                case SUPPORT: return "Remote support";
                default: return "Tillpoint tool";
            }
        }
    }

    final List<Entry> apps;
    /** 0 for the bundled fallback, epoch millis for anything fetched. */
    final long checkedAt;

    private AppCatalog(List<Entry> apps, long checkedAt)
    {
        // The caller's list is wrapped, not copied.
        this.apps = Collections.unmodifiableList(apps);
        this.checkedAt = checkedAt;
    }

    /**
     * Linear search; with duplicate packages the first match wins, and null means not listed.
     */
    Entry find(String packageName)
    {
        for (Entry e : apps)
        {
            if (e.packageName.equals(packageName))
            {
                return e;
            }
        }
        return null;
    }

    /**
     * A new list in catalog order; changing it does not touch apps.
     */
    List<Entry> payments()
    {
        final List<Entry> out = new ArrayList<>();
        for (Entry e : apps)
        {
            if (e.isPayment())
            {
                out.add(e);
            }
        }
        return out;
    }

    /** -1 if the package is not on this tablet at all. */
    static long installedVersion(Context context, String packageName)
    {
        try
        {
            // The long version code also includes the major version bits.
            return context.getPackageManager().getPackageInfo(packageName, 0).getLongVersionCode();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return -1;
        }
    }

    static String installedVersionName(Context context, String packageName)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }

    static boolean isInstalled(Context context, String packageName)
    {
        return installedVersion(context, packageName) >= 0;
    }

    /**
     * True only when the app is installed and its versionCode is older than the
     * catalog's.
     */
    static boolean hasUpdate(Context context, Entry entry)
    {
        final long installed = installedVersion(context, entry.packageName);
        // For example, installed 41 and catalog 42 gives true; a missing app (-1) or a catalog
        // value of 0 gives false.
        return installed >= 0 && entry.versionCode > installed;
    }

    /**
     * Last catalog fetched from the server if it is on disk — otherwise the copy
     * bundled with the APK. Never touches the network.
     */
    static AppCatalog load(Context context)
    {
        final File cached = new File(context.getFilesDir(), CACHE_FILE);
        if (cached.exists())
        {
            try (InputStream in = new FileInputStream(cached))
            {
                // checkedAt is the file's modification time, so it shows when fetch() last saved
                // it.
                return new AppCatalog(parse(readAll(in)), cached.lastModified());
            }
            catch (Exception e)
            {
                // Any read or parse error falls through to the bundled copy.
                Log.w(TAG, "Saved catalog unreadable, using bundled: " + e.getMessage());
            }
        }
        try (InputStream in = context.getAssets().open(CACHE_FILE))
        {
            return new AppCatalog(parse(readAll(in)), 0);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Bundled catalog unreadable: " + e.getMessage());
            // An empty catalog keeps the screens working even when no copy can be read.
            return new AppCatalog(new ArrayList<>(), 0);
        }
    }

    /**
     * Pulls the catalog from the server and saves it for {@link #load}. Null on
     * any failure; {@link #lastFetchClockProblem} tells whether the failure was
     * the tablet's clock.
     */
    static AppCatalog fetch(Context context)
    {
        // Cleared first so a clock failure from an earlier call does not outlive a later success.
        lastFetchClockProblem = false;
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(CATALOG_URL).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setUseCaches(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                Log.d(TAG, "Catalog not available on server: HTTP " + connection.getResponseCode());
                // A non-200 reply leaves the clock flag false and keeps the saved copy.
                return null;
            }
            final String json;
            try (InputStream in = connection.getInputStream())
            {
                json = readAll(in);
            }
            // If this throws, the saved file is left as it was and load() keeps using it.
            final List<Entry> parsed = parse(json);
            // Only a catalog that parses is worth keeping.
            try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), CACHE_FILE)))
            {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            return new AppCatalog(parsed, System.currentTimeMillis());
        }
        catch (Exception e)
        {
            Log.d(TAG, "Catalog fetch failed: " + e.getMessage());
            // The same cause-chain check as the installer, so the screen can show the date
            // message.
            lastFetchClockProblem = ApkInstaller.isClockProblem(e);
            return null;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private static List<Entry> parse(String json) throws Exception
    {
        // Throws when the text is not an object or has no "apps" array, and that fails the whole
        // load or fetch.
        final JSONArray apps = new JSONObject(json).getJSONArray("apps");
        final List<Entry> out = new ArrayList<>();
        for (int i = 0; i < apps.length(); i++)
        {
            // An element that is not an object throws and rejects the whole document, not just
            // that entry.
            final Entry entry = new Entry(apps.getJSONObject(i));
            // An entry without a package or a download URL cannot be acted on.
            if (!entry.packageName.isEmpty() && !entry.url.isEmpty())
            {
                out.add(entry);
            }
        }
        return out;
    }

    private static String readAll(InputStream in) throws Exception
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
        {
            out.write(buffer, 0, n);
        }
        // The bytes are decoded only at the end, so a multi-byte character split across reads
        // stays intact.
        return out.toString("UTF-8");
    }
}
