/*
 * Static helpers and process-wide state shared by the app's screens. Size getters scale the static
 * screenHeight by ratios that applyThemeRatios may change. Preference helpers read and write the
 * private "saprefs" file and encrypt string values once initEncryption has created the encryptor.
 * Intent builders start screens by action name with the app package as a category.
 * setupApplication, usually reached through initializeApp, must run before any helper that reads
 * appContext, density or encrypted preferences, and it sets DataProvider.launchState, which
 * restartLoginIfKilled checks. Contact requests start at showContactOptions, whose bottom sheet
 * dispatches to the email, call, text and chat helpers, while handleDeepLink turns link parameters
 * into server requests, stored tokens or screen launches.
 */
package com.lorranix.android.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorranix.android.AppActivity;
import com.lorranix.android.BaseActivity2;
import com.lorranix.android.Logger;
import com.lorranix.android.model.AppConfig2;
import com.lorranix.android.model.DataProvider;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.model.SupportCallTracker;
import com.lorranix.android.crypto.CryptUtil;
import com.lorranix.android.listing.DetailedListing;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.ListingFactory;
import com.lorranix.android.listing.SimpleListing;
import com.lorranix.android.resources.AppBuildConfig;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.resources.AppResources.Ids;
import com.lorranix.android.resources.AppResources.LayoutIds;
import com.lorranix.android.resources.AppResources.Strings;
import com.lorranix.android.results.HeaderListener;
import com.lorranix.android.results.MapViewActivity;
import com.lorranix.android.results.PhotoView;
import com.lorranix.android.results.PropertyDetailActivity;
import com.lorranix.android.search.SearchBase;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.AgentPhoto;
import com.lorranix.android.xml.AppConfig;
import com.lorranix.android.xml.Authenticate;
import com.lorranix.android.xml.AuthenticationAction;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.ContactInfo;
import com.lorranix.android.xml.HomeBrandInfo;
import com.lorranix.android.xml.MainMenu;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.Message;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.SMSMessage;
import com.lorranix.android.json.SavedSearch;
import com.lorranix.android.xml.SortOption;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import okhttp3.MediaType;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class ProjectUtil {
    /**
     * Default fraction of screenHeight used for the map width; applyThemeRatios can overwrite
     * mapRatio, the mutable copy, before any width is read.
     */
    private static final double DEFAULT_MAP_RATIO = 0.15;
    /**
     * Default fraction of screenHeight used for the list width, copied into the mutable listRatio.
     */
    private static final double DEFAULT_LIST_RATIO = 0.20;
    /**
     * Default lower bound in pixels for getMapWidth, copied into the mutable minMapWidth.
     */
    private static final int MIN_MAP_WIDTH = 80;
    /**
     * File name inside the ".realestate/<package>" folder on external storage; getNetworkCacheFile
     * only builds its path.
     */
    private static final String NETWORK_CACHE_FILE = "cache.network";
    /**
     * File name of the saved device guid in the same external folder, shared by saveGuidToFile,
     * readGuidFromFile and deleteGuidFile.
     */
    private static final String GUID_CACHE_FILE = "data.important";
    /**
     * Boolean key stored in the same preferences file; once encryptStoredPrefs sets it,
     * getPrefString decrypts every string it reads.
     */
    private static final String ENCRYPTED_PREFERENCES = "ENCRYPTED";
    /**
     * Name of the private SharedPreferences file behind every preference helper in this class.
     */
    private static final String PREFERENCES = "saprefs";

    /**
     * Read by getMapWidth; applyThemeRatios changes it for templates "0" and "3".
     */
    public static double mapRatio = DEFAULT_MAP_RATIO;
    /**
     * Read by getListWidth; applyThemeRatios changes it for templates "0" and "3".
     */
    public static double listRatio = DEFAULT_LIST_RATIO;
    /**
     * Floor returned by getMapWidth; applyThemeRatios lowers it to 60 for templates "0" and "3".
     */
    public static int minMapWidth = MIN_MAP_WIDTH;
    /**
     * Base of every size getter below; this class never assigns it, so while it is 0 each getter
     * returns its floor value.
     */
    public static int screenHeight;
    public static int screenWidth;
    /**
     * Current area search code: 0 to 4 from setSearchTypeFromName, matching the option indexes in
     * showAreaDialog, or -1 for an unknown name.
     */
    public static int searchType;
    public static double screenDiagonalInches;
    /**
     * Shared address the area dialog and saveSearchAddress work from; its toURLString output is
     * appended to the pictures and wiki page URLs.
     */
    public static Address searchAddress = new Address();
    /**
     * Map of saved search lists; keys and contents are filled outside this class.
     */
    public static Map<String, List<? extends SavedSearch>> savedSearches = new HashMap<String, List<? extends SavedSearch>>();
    /**
     * Placeholder bitmaps decoded once in setupApplication from drawable resources.
     */
    public static Bitmap downloadingBitmap;
    public static Bitmap noPhotoBitmap;
    public static boolean ratingPromptChecked = false;
    public static Message pendingMessage = null;
    /**
     * Replaced in setupApplication by the schema string resource.
     */
    public static String urlSchema = "1.17";
    /**
     * Zero means not loaded yet; getSignatureAppId calls loadSignatureAppId while it stays 0.
     */
    public static int signatureAppId = 0;
    /**
     * Display density set in setupApplication; until then scaleToDensity treats pixels and dp as
     * equal.
     */
    public static float density = 1.0f;
    public static boolean initialized = false;
    /**
     * Application context stored by setupApplication; openInBrowserChooser, openUrlDirect,
     * replacePlaceholders and the deep-link handlers read preferences through it, so they need
     * setup to have run.
     */
    public static Context appContext = null;
    /**
     * Configuration consulted for the AGENT_CONTACT_CHAT and DETAIL_SCREEN_TEMPLATE values; it
     * starts as an empty AppConfig.
     */
    public static AppConfig appConfig = new AppConfig();
    /**
     * Process cache of the device guid, filled lazily by getGuid and overwritten by
     * readGuidFromFile.
     */
    private static String cachedGuid = null;
    /**
     * Process cache of the "suid" preference, filled lazily by getSuid.
     */
    private static String cachedSuid = null;
    /**
     * Set by initEncryption; while it is null putStringPref stores plain text and getPrefString
     * returns stored text unchanged.
     */
    private static CryptUtil encryptor;
    /**
     * Media type for JSON request bodies with a UTF-8 charset.
     */
    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    /**
     * Loaded from the URL_LOG_PARAM preference in setupApplication; when true, opened URLs are
     * written to the "URL" log tag.
     */
    public static Boolean urlLogEnabled = false;
    public static Boolean urlLogFallback = false;
    /**
     * Set only by setLocale; getLocaleTag dereferences it, so setLocale must run first.
     */
    public static Locale appLocale = null;
    public static final List<String> pendingTokens = new ArrayList<>();

    /**
     * Row model for the contact and option lists: toString returns the label, which ArrayAdapter
     * shows as the row text, actionType picks the handler in showContactOptions (0 email, 1 call,
     * 2 text, 4 chat) and an iconResId above 0 shows an icon.
     */
    public static class ContactOption {
        public final String label;
        public final int actionType;
        public final int iconResId;

        /**
         * The Integer arguments are unboxed into int fields, so passing null for either throws
         * NullPointerException.
         */
        public ContactOption(String label, Integer iconResId, Integer actionType) {
            this.label = label;
            this.actionType = actionType;
            this.iconResId = iconResId;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Measures the distance from point to the infinite line through lineStart and lineEnd as
     * |pointVector| times the sine of the angle between the two vectors. Example: start (0,0), end
     * (10,0), point (5,3) gives magnitudes 10 and about 5.83, dot product 50, cosine about 0.857
     * and a sine of about 0.514, so about 3. When point equals lineStart, or the line has zero
     * length, the division gives NaN.
     */
    private static double perpendicularDistance(Point point, Point lineStart, Point lineEnd) {
        Point lineVector = new Point(lineEnd.x - lineStart.x, lineEnd.y - lineStart.y);
        Point pointVector = new Point(point.x - lineStart.x, point.y - lineStart.y);

        // get magnitude of lineVector
        double lineMagnitude = Math.sqrt(Math.pow(lineVector.x, 2) + Math.pow(lineVector.y, 2));

        // get magnitude of pointVector
        double pointMagnitude = Math.sqrt(Math.pow(pointVector.x, 2) + Math.pow(pointVector.y, 2));

        // get dot product of the two vectors
        double dotProduct = (lineVector.x * pointVector.x) + (lineVector.y * pointVector.y);

        // get cosine from dot product
        double cosine = dotProduct / (lineMagnitude * pointMagnitude);

        // get angle
        double angle = Math.acos(cosine);

        // get the distance to the point
        return pointMagnitude * Math.sin(angle);
    }

    public static int getSearchType() {
        return searchType;
    }

    /**
     * Truncates screenHeight times mapRatio and raises it to minMapWidth. Example: 1920 times 0.15
     * gives 288; 400 times 0.15 gives 60, which returns the floor of 80.
     */
    public static int getMapWidth() {
        int mapWidth = (int) (screenHeight * mapRatio);
        return (mapWidth <= minMapWidth) ? minMapWidth : mapWidth;
    }

    /**
     * List width is listRatio of screenHeight with a floor of 40; 1920 times 0.20 gives 384.
     */
    public static int getListWidth() {
        int width = (int) (screenHeight * listRatio);
        return (width <= 40) ? 40 : width;
    }

    /**
     * Icon width is 2.8% of screenHeight with a floor of 22; 1920 gives 53.
     */
    public static int getIconWidth() {
        int iconWidth = (int) (screenHeight * 0.028);
        return (iconWidth <= 22) ? 22 : iconWidth;
    }

    /**
     * Small icon width is 2.7% of screenHeight with a floor of 18; 1920 gives 51.
     */
    public static int getSmallIconWidth() {
        int iconWidth = (int) (screenHeight * 0.027);
        return (iconWidth <= 18) ? 18 : iconWidth;
    }

    /**
     * Badge size is 2% of screenHeight with a floor of 12; 1920 gives 38.
     */
    public static int getBadgeSize() {
        int badgeSize = (int) (screenHeight * 0.020);
        return (badgeSize <= 12) ? 12 : badgeSize;
    }

    /**
     * Query fragment for badge image requests; with screenHeight 1920 it is "&height=38".
     */
    public static String getHeightParam() {
        return "&height=" + getBadgeSize();
    }

    /**
     * Photo width is 17% of screenHeight with a floor of 85; 1920 gives 326.
     */
    public static int getPhotoWidth() {
        int photoWidth = (int) (screenHeight * 0.17);
        return (photoWidth <= 85) ? 85 : photoWidth;
    }

    /**
     * Converts dp to pixels with rounding; 80 at density 2.75 gives 220.
     */
    public static int scaleToDensity(float pixels) {
        return Math.round(pixels * density);
    }

    /**
     * Multiplies the color's existing alpha by percentAlpha and rounds while keeping the RGB
     * channels. Example: alpha 255 and 0.5 give 127.5, rounded to 128.
     */
    public static int applyAlpha(int colorValue, float percentAlpha) {
        int alphaValue = (Math.round(Color.alpha(colorValue) * percentAlpha));
        int retVal = Color.argb(alphaValue, Color.red(colorValue), Color.green(colorValue), Color.blue(colorValue));
        return retVal;
    }

    /**
     * Returns 0 when the key is absent; int preferences are not encrypted.
     */
    public static int getPrefInt(Context context, String name) {
        return getPrefInt(context, name, 0);
    }

    public static int getPrefInt(Context context, String name, int defValue) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getInt(name, defValue);
    }

    /**
     * Returns the first account of the type given to getAccountsByType, or null when the device
     * has none.
     */
    private static Account findGoogleAccount(AccountManager accountManager) {
        final Account accounts[] = accountManager.getAccountsByType("com.google");
        if (accounts.length > 0) {
            return accounts[0];
        }
        return null;
    }

    /**
     * Same as the four-argument form with no flags.
     */
    public static Intent createIntent(Activity activity, String action, Map<String, Object> extras) {
        return createIntent(activity, action, extras, null);
    }

    /**
     * Builds an intent whose action is the screen name and whose category is the app package, so
     * the target activity's intent filter must declare both. Extras are copied by runtime type,
     * values of any other type (including null values) are dropped, and each flag is OR-ed in.
     */
    public static Intent createIntent(Activity activity, String action, Map<String, Object> extras, Set<Integer> flags) {
        Intent in = new Intent(action);
        String category = activity.getPackageName();
        in.addCategory(category);

        // Add extras if any
        if (extras != null) {
            for (Map.Entry<String, Object> anExtra : extras.entrySet()) {
                String extrasKey = anExtra.getKey();
                Object extraValue = anExtra.getValue();

                // Checks run in order; a value goes to the first branch it matches.
                if (extraValue instanceof Integer) {
                    in.putExtra(extrasKey, ((Integer) extraValue).intValue());
                } else if (extraValue instanceof String) {
                    in.putExtra(extrasKey, ((String) extraValue));
                } else if (extraValue instanceof Boolean) {
                    in.putExtra(extrasKey, ((Boolean) extraValue).booleanValue());
                } else if (extraValue instanceof Float) {
                    in.putExtra(extrasKey, ((Float) extraValue).floatValue());
                } else if (extraValue instanceof String[]) {
                    in.putExtra(extrasKey, ((String[]) extraValue));
                } else if (extraValue instanceof Serializable) {
                    in.putExtra(extrasKey, (Serializable) extraValue);
                } else if (extraValue instanceof Parcelable) {
                    in.putExtra(extrasKey, (Parcelable) extraValue);
                }
            }
        }

        // Add Flags if any
        if (flags != null && flags.size() > 0) {
            for (Integer flag : flags) {
                in.addFlags(flag);
            }
        }
        return in;
    }

    /**
     * Both gradient stops are bgColor, which gives a solid fill with a 1 px stroke and 5 px
     * rounded corners.
     */
    public static Drawable createOutlinedDrawable(int strokeColor, int bgColor) {
        GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{bgColor, bgColor});
        grad.setStroke(1, strokeColor);
        grad.setShape(GradientDrawable.RECTANGLE);
        grad.setCornerRadius(5);
        return grad;
    }

    /** Same as scaleBitmapDrawable. */
    public static Drawable getScaledIcon(Context context, int resId, int newWidth, int newHeight) {
        return scaleBitmapDrawable(context, resId, newWidth, newHeight);
    }

    /**
     * Decodes the resource and scales width and height by separate factors, so the aspect ratio
     * can change. Example: a 48x48 icon scaled to 24x36 uses factors 0.5 and 0.75.
     * BitmapFactory.decodeResource returns null for a resource it cannot decode, and the next line
     * then throws.
     */
    public static Drawable scaleBitmapDrawable(Context context, int resId, int newWidth, int newHeight) {
        Bitmap orgImage = BitmapFactory.decodeResource(context.getResources(), resId);
        int width = orgImage.getWidth();
        int height = orgImage.getHeight();
        // calculate the scale
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(orgImage, 0, 0, width, height, matrix, true);
        Drawable bitmapDrawable = new BitmapDrawable(context.getResources(), resizedBitmap);
        return bitmapDrawable;
    }

    /** Same as createListingDrawable. */
    public static Drawable getButtonBackground(AppConfig2 brandingInfo) {
        return createListingDrawable(brandingInfo);
    }

    /**
     * Returns null without branding; otherwise fills bottom-to-top from the header color with
     * alpha factors 17 and 85 passed to applyAlpha, and outlines it with the highlighted color of
     * the global app config. Color.parseColor throws IllegalArgumentException on an unparseable
     * color string.
     */
    public static Drawable createListingDrawable(AppConfig2 brandingInfo) {
        if (brandingInfo == null) {
            return null;
        }

        int fromColor = brandingInfo.getHeaderColor();
        int strokeColor = Color.parseColor(SearchApi.getAppConfig().getBrandingInfo().getHighlightedColor());

        GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{applyAlpha(fromColor, 17.0f),
                applyAlpha(fromColor, 85.0f)});
        grad.setStroke(1, strokeColor);
        grad.setShape(GradientDrawable.RECTANGLE);
        grad.setCornerRadius(5);

        return grad;
    }

    /**
     * Walks up the parent chain and returns the nearest SimpleListing ancestor, not the listing
     * itself even when it is one; null when no ancestor is a SimpleListing. Example: a detailed
     * listing whose parent is a detailed listing under a SimpleListing returns that SimpleListing.
     */
    public static SimpleListing findRootListing(Listing listing) {
        if (listing == null) {
            return null;
        }

        Listing parent = listing.parent;
        if (parent != null) {
            if (parent instanceof SimpleListing) {
                return (SimpleListing) parent;
            }
            return findRootListing(parent);
        }
        return null;
    }

    /**
     * Inverse of setSearchTypeFromName for codes 0 to 4; any other code yields "".
     */
    public static String getSearchTypeName(int searchCode) {
        switch (searchCode) {
            case 0:
                return "FOR_SALE";
            case 1:
                return "FOR_RENT";
            case 2:
                return "PANORAMIO";
            case 3:
                return "WIKI";
            case 4:
                return "STATS";
        }
        return "";
    }

    /** Same as getCountryCode2. */
    public static String getCountryCode(Context context, Location location) {
        return getCountryCode2(context, location);
    }

    /**
     * Reverse-geocodes one address and returns its country code; null for a null argument, no
     * result or an IOException. Geocoder.getFromLocation blocks while it looks the location up, so
     * this belongs off the main thread.
     */
    public static String getCountryCode2(Context context, Location location) {
        if (context == null || location == null) {
            return null;
        }

        Geocoder gcd = new Geocoder(context);
        List<android.location.Address> addresses;
        try {
            addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && addresses.size() > 0) {
                return addresses.get(0).getCountryCode();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String getEmptyLabel(Context context) {
        return "";
    }

    public static String getLocationLabel(Context context) {
        return "";
    }

    /**
     * True when the GPS location provider is enabled in system settings.
     */
    public static boolean isGpsEnabled(Context context) {
        LocationManager manager = (LocationManager) (context.getSystemService(Context.LOCATION_SERVICE));
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Trims leading and trailing whitespace and writes the trimmed text back into the field, so
     * the user sees what is returned; setText also moves the cursor and fires text watchers. A
     * null field gives "".
     */
    public static String getTrimmedText(EditText addrText) {
        if (addrText == null) {
            return "";
        }
        Editable editable = addrText.getText();
        int len = editable.length();

        char[] chars = new char[len];
        editable.getChars(0, len, chars, 0);
        String trimmedStr = new String(chars);

        trimmedStr = trimmedStr.trim();
        addrText.setText(trimmedStr);
        return trimmedStr;
    }

    /**
     * Builds a comma-separated summary of the search filters from the SearchApi params, and
     * returns "" when there are no params. Each part ends with ", ", so the text can end with a
     * separator unless the sort label follows. Example: beds "3", baths "2", minPrice "200000",
     * maxPrice "500000" give "3Bed(s), 2Bath(s), $200k - $500k, " in a US-dollar locale.
     */
    public static String buildFilterSummary(SearchApi searchApi, boolean forMap) {
        String bedStr = null;
        String bathStr = null;
        String minPriceStr = null;
        String maxPriceStr = null;
        String distStr = null;
        String openHouses = null;
        String reduced = null;
        String newListings = null;

        Map<String, String> params = (searchApi != null) ? searchApi.getParams() : null;
        if (params != null) {
            bedStr = params.get("beds");
            bathStr = params.get("propertyType");
            bathStr = params.get("baths");
            minPriceStr = params.get("minPrice");
            maxPriceStr = params.get("maxPrice");
            distStr = params.get("distance");
            openHouses = params.get("openHouses");
            newListings = params.get("newListings");
            reduced = params.get("priceChanges");
        }

        StringBuilder sb = new StringBuilder();
        if (params != null) {
            // "A" in openHouses, "D" in priceChanges and a "true" newListings each add a
            // restriction label.
            if ("A".equalsIgnoreCase(openHouses)) {
                sb.append("Open Houses only");
                sb.append(", ");
            }

            if ("D".equalsIgnoreCase(reduced)) {
                sb.append("Price Reductions only");
                sb.append(", ");
            }

            if (Boolean.parseBoolean(newListings)) {
                sb.append("New Listings only");
                sb.append(", ");
            }

            // The sort label is appended last, and only when forMap is false.
            SortOption sortOption = searchApi != null ? searchApi.getSelectedSort() : null;
            // A bed or bath value of "0" means no filter and is left out.
            if (bedStr != null && bedStr.length() > 0 && !"0".equals(bedStr)) {
                sb.append(bedStr);
                sb.append("Bed(s), ");
            }

            if (bathStr != null && bathStr.length() > 0 && !"0".equals(bathStr)) {
                sb.append(bathStr);
                sb.append("Bath(s), ");
            }

            // "99999999" as maxPrice means no upper bound. With a real maximum the minimum ends in
            // " - " so the maximum follows it; otherwise it reads "From $X". A minimum of "0" adds
            // nothing.
            String min = "";
            if (minPriceStr != null && minPriceStr.length() > 0) {
                if (!"0".equals(minPriceStr)) {
                    min = (maxPriceStr != null && !"99999999".equals(maxPriceStr)) ? formatPrice(minPriceStr) + " - " : "From " + formatPrice(minPriceStr);
                }

                sb.append(min);
            }

            // With no real minimum the maximum reads "Up to $X". Example: min "0", max "300000"
            // give "Up to $300k, ". The no-bound value gives an empty part, but ", " is still
            // appended.
            if (maxPriceStr != null && maxPriceStr.length() > 0) {
                if (!"99999999".equals(maxPriceStr)) {
                    maxPriceStr = ((minPriceStr == null || "0".equals(minPriceStr)) ? "Up to " : "") + formatPrice(maxPriceStr);
                } else {
                    maxPriceStr = "";
                }

                sb.append(maxPriceStr);
                sb.append(", ");
            }

            // Distance is shown in miles; "0" means no distance filter.
            if (distStr != null && distStr.length() > 0 && !"0".equals(distStr)) {
                sb.append("with in ");
                sb.append(distStr + " mi, ");
            }

            if (sortOption != null && !forMap) {
                sb.append(" Sorted By ");
                sb.append(sortOption.getLabel());
            }
        }
        return sb.toString();
    }

    /**
     * Joins the elements with '#'. A null element becomes an empty segment, and a single element
     * is returned as is, even when null. Example: ["a", null, "b"] gives "a##b". splitAndDecode
     * drops the empty segment when reading it back, giving ["a", "b"].
     */
    public static String joinWithHash(Collection<String> collection) {
        int len = (collection != null) ? collection.size() : 0;
        if (len <= 0) {
            return "";
        }

        Iterator<String> iter = collection.iterator();
        if (!iter.hasNext()) {
            return "";
        }

        String first = iter.next();
        if (!iter.hasNext()) {
            return first;
        }

        StringBuilder sb = new StringBuilder(256);
        if (first != null) {
            sb.append(first);
        }

        while (iter.hasNext()) {
            sb.append("#");
            Object obj = iter.next();
            if (obj != null) {
                sb.append(obj);
            }
        }
        return sb.toString();
    }

    /**
     * Joins entries as key=value pairs separated by '&', in map iteration order. Only values are
     * URL-encoded, and a null value makes URLEncoder.encode throw. A null map gives null and an
     * empty map gives "".
     */
    public static String toQueryString(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return null;
        }

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }

            sb.append(entry.getKey());
            sb.append('=');
            sb.append(URLEncoder.encode(entry.getValue()));
        }
        return sb.toString();
    }

    /**
     * Falls back to appContext when no context is given; returns "0" when there is still no
     * context or the package lookup fails.
     */
    public static String getAppVersion(Context context) {
        if (context == null) {
            context = ProjectUtil.appContext;
        }

        if (context != null) {
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("ProjectUtil", e.getMessage(), e);
            }
        }
        return "0";
    }

    /**
     * Writes each byte as two lowercase hex digits; for a Byte argument %02x adds 256 to
     * negatives, so -1 prints "ff". A 32-byte SHA-256 digest gives 64 characters.
     */
    public static String toHexString(byte[] rawDigest) {
        StringBuilder hashBuilder = new StringBuilder();
        for (byte b : rawDigest) {
            hashBuilder.append(String.format("%02x", b));
        }
        return hashBuilder.toString();
    }

    /**
     * Ramer-Douglas-Peucker reduction: the interior point farthest from the chord between the ends
     * is found, and if it lies beyond threshold both halves are simplified recursively, otherwise
     * only the two end points are kept. Lists with fewer than three points come back as the same
     * instance. Example: (0,0), (5,1), (10,0) with threshold 2 give [(0,0), (10,0)]; with
     * threshold 0.5 all three points stay.
     */
    public static List<Point> simplifyPolyline(List<Point> points, double threshold) {
        int size = points != null ? points.size() : 0;
        if (size < 3) { // cannot reduce if there are less than 3 points
            return points;
        }

        // Find the point with the maximum distance
        double dmax = 0;
        int index = 0;
        for (int i = 1; i < (size - 1); i++) {
            double d = perpendicularDistance(points.get(i), points.get(0), points.get(size - 1));
            // A NaN distance fails this comparison, so such a point is never chosen as the split
            // point.
            if (d > dmax) {
                index = i;
                dmax = d;
            }
        }

        // If max distance is greater than the threshold, recursively simplify
        ArrayList<Point> newList = null;
        if (dmax > threshold) {
            // Recursive call
            List<Point> partial1 = simplifyPolyline(points.subList(0, index + 1), threshold);
            List<Point> partial2 = simplifyPolyline(points.subList(index, size), threshold);

            // Build the result list
            newList = new ArrayList<Point>(partial1.subList(0, partial1.size() - 1));
            newList.addAll(partial2);
        } else {
            newList = new ArrayList<Point>();
            newList.add(points.get(0));
            newList.add(points.get(size - 1));
        }
        return newList;
    }

    /**
     * Hashes lower(uname) + ":" + password + ":" + upper(uname); for user "Ann" the input starts
     * "ann:" and ends ":ANN". The case changes use the default locale, so a locale with special
     * casing rules, such as Turkish dotted i, gives a different hash. A null uname throws
     * NullPointerException.
     */
    public static String hashCredentials(String uname, String password) throws NoSuchAlgorithmException {
        StringBuilder hashCode = new StringBuilder();
        hashCode.append(uname.toLowerCase());
        hashCode.append(":");
        hashCode.append(password);
        hashCode.append(":");
        hashCode.append(uname.toUpperCase());

        String rawHash = hashCode.toString();
        return sha256Hex(rawHash);
    }

    /**
     * getBytes uses the platform default charset, which is UTF-8 on Android; the result is 64
     * lowercase hex characters.
     */
    public static String sha256Hex(String rawHash) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(rawHash.getBytes());
        byte[] rawDigest = md.digest();
        String hashStr = toHexString(rawDigest);
        return hashStr;
    }

    /**
     * Date.toString has one-second resolution, so two calls within the same second return the same
     * hash.
     */
    public static String getTimestampHash() throws NoSuchAlgorithmException {
        String now = new Date().toString();
        return sha256Hex(now);
    }

    /**
     * Returns false when the key is absent.
     */
    public static boolean getPrefBoolean(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return settings.getBoolean(key, false);
    }

    /**
     * The dialog cannot be dismissed with Back; "yes" opens the location source settings screen
     * and cancel only closes it.
     */
    public static void showGpsDialog(final Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(activity.getResources().getString(Strings.no_gps)).setCancelable(false)
                .setPositiveButton(activity.getString(Strings.dialog_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        Intent in = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                        activity.startActivity(in);
                    }
                });
        builder.setNegativeButton(Strings.cancel_str, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * place is appended to the maps query URL as given, not URL-encoded. The intent is started
     * only when some activity resolves it, and a toast is shown otherwise or when the start still
     * throws ActivityNotFoundException.
     */
    public static void openMapsQuery(Activity activity, final double latitude, final double longitude, String place) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://maps.google.com/maps?q=");
        sb.append(place);
        String mapsUrl = sb.toString();
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapsUrl));
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        intent.setData(Uri.parse(mapsUrl));

        try {

            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            } else {
                Toast.makeText(activity, "Google Navigation is Not Available", Toast.LENGTH_LONG).show();
            }

        } catch (ActivityNotFoundException e) {
            Log.e("ResultDetail", "Turn by Turn Navigation Launching failed", e);
            Toast.makeText(activity, Strings.navigation_not_available, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when some installed activity resolves a VIEW of a maps query URL; any exception is
     * logged and gives false.
     */
    public static boolean canOpenMaps(Activity activity) {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=loc:"));
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            intent.setData(Uri.parse("http://maps.google.com/maps?q=loc:"));

            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                return true;
            }
        } catch (Exception e) {
            Log.e("ResultDetail", "Turn by Turn Navigation Acquisition failed", e);
        }

        return false;
    }

    /** Same as showAreaDialog. */
    public static void openStatsSearch(Activity activity, int selection, int requestCode) {
        showAreaDialog(activity, selection, requestCode);
    }

    public static void showAreaDialog(final Activity activity, final int selection, final int requestCode) {
        // The option order is the searchType code order of setSearchTypeFromName: 0 sale, 1 rent,
        // 2 pictures, 3 wiki, 4 stats.
        final String options[] = new String[]{"Homes For Sale", "Rentals", "Pictures", "Wikipedia", "Stats"};
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCancelable(false);
        builder.setTitle("Area Overview");
        builder.setIcon(AppResources.Drawables.area);
        builder.setInverseBackgroundForced(true);
        builder.setNegativeButton("Cancel", null);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int item) {
                dialog.cancel();

                // Choosing the search type already active only closes the dialog, and no analytics
                // event is logged.
                if (ProjectUtil.searchType == item) {
                    return;
                }
                Intent intent;
                final String serverUrl = DataProvider.getBaseUrl();
                StringBuilder url = new StringBuilder();
                SearchApi searchInstance;
                String searchTypeName;

                switch (item) {
                    case 0:
                        // Sale and rent copy searchAddress into the SearchApi params, record the
                        // lead, set the type, and then start an address search with service 0,
                        // search type 11 and requestCode as the defaultView argument.
                        searchInstance = SearchApi.peekInstance();
                        ProjectUtil.saveSearchAddress(activity);
                        searchTypeName = "FOR_SALE";
                        if (searchInstance != null) {
                            searchInstance.trackLead(searchTypeName);
                        }
                        ProjectUtil.setSearchTypeFromName(searchTypeName);
                        ProjectUtil.startSearch(activity, 0, 11, requestCode);
                        break;
                    case 1:
                        searchInstance = SearchApi.peekInstance();
                        ProjectUtil.saveSearchAddress(activity);
                        searchTypeName = "FOR_RENT";
                        if (searchInstance != null) {
                            searchInstance.trackLead(searchTypeName);
                        }
                        ProjectUtil.setSearchTypeFromName(searchTypeName);
                        ProjectUtil.startSearch(activity, 0, 11, requestCode);
                        break;
                    case 2:
                        ProjectUtil.setSearchTypeFromName("PANORAMIO");
                        // The page URL is base URL, page name, ";jsessionid=" plus the session id,
                        // then the address parameters and the screen size, escaped with escapeUrl
                        // before it is opened in the web view screen.
                        url.append(serverUrl);
                        url.append("Panoramio.jsp;jsessionid=");
                        url.append(DataProvider.sessionId);
                        url.append("?");
                        url.append(searchAddress.toURLString());
                        url.append("&width=");
                        url.append(ProjectUtil.screenWidth);
                        url.append("&height=");
                        url.append(ProjectUtil.screenHeight);
                        intent = new Intent();
                        intent.setClassName(activity, ProjectUtil.getSearchWebViewClass());
                        intent.putExtra("url", ProjectUtil.escapeUrl(url.toString()));
                        intent.putExtra("popup", "true");
                        intent.putExtra("area", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                        break;
                    case 3:
                        ProjectUtil.setSearchTypeFromName("WIKI");
                        url.append(serverUrl);
                        url.append("Wiki.jsp;jsessionid=");
                        url.append(DataProvider.sessionId);
                        url.append("?");
                        url.append(searchAddress.toURLString());
                        url.append("&width=");
                        url.append(ProjectUtil.screenWidth);
                        url.append("&height=");
                        url.append(ProjectUtil.screenHeight);
                        intent = new Intent();
                        intent.setClassName(activity, ProjectUtil.getSearchWebViewClass());
                        intent.putExtra("url", ProjectUtil.escapeUrl(url.toString()));
                        intent.putExtra("popup", "true");
                        intent.putExtra("area", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                        break;
                    case 4:
                        // Stats opens the GroupMenu screen by class name instead of a web page.
                        ProjectUtil.setSearchTypeFromName("STATS");
                        intent = new Intent();

                        intent.setClassName(activity, "com.lorranix.android.results.GroupMenu");
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                        break;
                    default:
                        break;
                }

                // Logs the label of the chosen option; item indexes options, so it must stay in 0
                // to 4.
                Analytics.logEvent("01-Area", "Selected", options[item]);
            }


        };

        // selection marks the initially checked row; the listener runs on a tap, without a
        // separate confirm button.
        builder.setSingleChoiceItems(options, selection, listener);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * -1 as resultsPerPage is passed on unchanged.
     */
    public static void startSearch(Activity activity, int service, int searchType, int defaultView) {
        startSearch(activity, service, searchType, defaultView, -1);
    }

    public static void startSearch(Activity activity, int service, int searchType, int defaultView, int resultsPerPage) {
        startAddressSearch(activity, service, searchType, defaultView, resultsPerPage, null);
    }

    /** Same as startSearch. */
    public static void startSearchWithView(Activity activity, int service, int searchType, int defaultView, int resultsPerPage) {
        startSearch(activity, service, searchType, defaultView, resultsPerPage);
    }

    /**
     * Packs the search settings into extras and opens the "AddressValidateAndSearch" action.
     * savedAddress is added only when present, and createIntent drops it unless it is Serializable
     * or Parcelable.
     */
    public static void startAddressSearch(Activity activity, int service, int searchType, int defaultView, int resultsPerPage,
            com.lorranix.android.retro.dao.suggester.Address savedAddress) {
        Map<String, Object> extras = new HashMap<>();
        extras.put("searchtype", searchType);
        extras.put("defaultView", defaultView);
        extras.put("resultsPerPage", resultsPerPage);
        extras.put("apiType", service);
        if (savedAddress != null) {
            extras.put("addressSuggestion", savedAddress);
        }
        startActivityWithMap(activity, "AddressValidateAndSearch", extras, false);
    }

    /**
     * Uses a numbering of its own, not the area dialog's: FOR_SALE 2, FOR_RENT 1, RECENTLY_SOLD 3,
     * SHOWCASE 4, ALL 5, and 6 for anything else, including null.
     */
    public static int searchTypeToCode(String searchType) {
        if ("FOR_SALE".equals(searchType)) {
            return 2;
        } else if ("FOR_RENT".equals(searchType)) {
            return 1;
        }

        if ("RECENTLY_SOLD".equals(searchType)) {
            return 3;
        } else if ("SHOWCASE".equals(searchType)) {
            return 4;
        } else if ("ALL".equals(searchType)) {
            return 5;
        } else {
            return 6;
        }
    }

    /**
     * With exactly one matching activity the intent is made explicit and started directly. With
     * several, the custom chooser dialog takes over and this method returns before finishing,
     * because the dialog finishes the screen itself. With none, the start is still tried and a
     * toast reports ActivityNotFoundException.
     */
    public static void startWithChooser(Activity context, String title, Intent intent, boolean shouldFinish) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolved = packageManager.queryIntentActivities(intent, PackageManager.GET_SIGNATURES | PackageManager.MATCH_DEFAULT_ONLY);
        int size = (resolved != null) ? resolved.size() : 0;
        if (size == 1) {
            String packageName = resolved.get(0).activityInfo.packageName;
            String className = resolved.get(0).activityInfo.name;
            // The non-short-circuit & evaluates both null checks; when either name is null nothing
            // starts, but the screen still finishes below.
            if ((packageName != null) & (className != null)) {
                intent.setClassName(packageName, className);
                context.startActivity(intent);
            }
        } else if (size > 1) {
            ResolveInfo[] chooserArray = new ResolveInfo[size];
            resolved.toArray(chooserArray);
            showAppChooser(context, title, intent, chooserArray, packageManager, shouldFinish);
            return;
        } else {
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, Strings.problem_performing_action, Toast.LENGTH_LONG).show();
            }
        }

        if (shouldFinish) {
            context.finish();
        }
    }

    /**
     * This Method presents the App Chooser
     */
    private static void showAppChooser(final Activity context, final String title, final Intent intent, final ResolveInfo chooser[], final PackageManager pm, final boolean shouldFinish) {
        // The dialog cannot be dismissed with Back, so its cancel button and a row tap are the
        // only exits, and each finishes the screen when shouldFinish is set.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context).setCancelable(false);
        builder.setTitle(title);
        builder.setInverseBackgroundForced(true);

        final ArrayAdapter<ResolveInfo> adapter = new ArrayAdapter<ResolveInfo>(context, LayoutIds.simple_image_text_item, Ids.textView1, chooser) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Each row shows the handling app's label on one ellipsized line and its icon, and
                // carries its ResolveInfo as the view tag.
                View renderer = super.getView(position, convertView, parent);
                TextView txtView = (TextView) renderer.findViewById(Ids.textView1);
                txtView.setText(chooser[position].activityInfo.applicationInfo.loadLabel(pm));
                txtView.setSingleLine();
                txtView.setEllipsize(TextUtils.TruncateAt.END);
                Drawable icon = chooser[position].activityInfo.applicationInfo.loadIcon(pm);
                if (icon != null) {
                    ImageView imgView = (ImageView) renderer.findViewById(Ids.imageView1);
                    imgView.setImageDrawable(icon);
                }
                renderer.setTag(chooser[position]);
                return renderer;
            }
        };

        builder.setNegativeButton(Strings.cancel_str, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if (shouldFinish) {
                    context.finish();
                }
            }
        });

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int item) {
                dialog.dismiss();

                // The tapped index maps straight into chooser, and the stored intent is made
                // explicit for that app before it starts.
                ResolveInfo info = chooser[item];
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                context.startActivity(intent);

                if (shouldFinish) {
                    context.finish();
                }
            }
        };

        builder.setAdapter(adapter, listener);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public static void showContactOptions(Activity activity, AppConfig2 brandingInfo, Listing currentListing, String origin) {
        showContactOptions(activity, brandingInfo, currentListing, null, origin);
    }

    /** Same as showContactOptions. */
    public static void contactAgent(Activity activity, AppConfig2 brandingInfo, Listing currentListing, String origin) {
        showContactOptions(activity, brandingInfo, currentListing, origin);
    }

    /** Same as showContactOptions. */
    public static void openBrandingLink(Activity activity, AppConfig2 brandingInfo, Listing currentListing, String origin) {
        showContactOptions(activity, brandingInfo, currentListing, origin);
    }

    /** Same as showContactOptions. */
    public static void showContactDialog(Activity activity, AppConfig2 brandingInfo, Listing currentListing, String reqType, String origin) {
        showContactOptions(activity, brandingInfo, currentListing, reqType, origin);
    }

    public static void showContactOptions(final Activity activity, final AppConfig2 brandingInfo, final Listing currentListing,
            final String reqType, final String origin) {
        // Builds the contact bottom sheet: a header with the agent photo, name and company, or a
        // single message line, then one row for each contact channel available in the branding.
        List<ContactOption> options = new ArrayList<>();
        ContactInfo contactInfo = (brandingInfo != null) ? brandingInfo.getContactInfo() : null;
        Response response = SearchApi.peekInstance().getResponse();

        // Professional users are offered the listing agent variants of the options
        boolean isProfessional = false;
        // Any authentication action marked professional switches the labels to the listing-agent
        // wording; screens that are AppActivity instances keep the consumer wording.
        if (response != null && !(activity instanceof AppActivity)) {
            Authenticate auth = response.getAuthenticate();
            List<AuthenticationAction> actions = (auth != null) ? auth.getAuthenticationActionList() : null;
            if (actions != null) {
                for (AuthenticationAction action : actions) {
                    if (action.isProfessional()) {
                        isProfessional = true;
                        break;
                    }
                }
            }
        }

        // The agent's own phone and email come from the contact info only for agent type 4; the
        // phone falls back to the branding phone below.
        String phone = null;
        String agentEmail = null;
        if (brandingInfo.getAgentType() == 4) {
            phone = (contactInfo != null) ? contactInfo.getPhone() : null;
            agentEmail = (contactInfo != null) ? contactInfo.getEmail() : null;
        }
        // The recipient is the branding email; when that is null and broker info exists, it is the
        // broker email, replaced by the agent email when that is non-empty.
        String toEmail = (brandingInfo != null) ? brandingInfo.getEmail() : null;
        if (phone == null) {
            phone = (brandingInfo != null) ? brandingInfo.getPhone() : null;
        }
        String brandName = (brandingInfo != null) ? brandingInfo.getBrandName() : null;
        if (toEmail == null && brandingInfo != null && brandingInfo.getBrokerInfo() != null) {
            toEmail = brandingInfo.getBrokerInfo().getEmail();
            if (agentEmail != null && agentEmail.length() > 0) {
                toEmail = agentEmail;
            }
        }
        // "0" stands for no property when the listing is not a DetailedListing.
        String propertyId = (currentListing != null && currentListing instanceof DetailedListing)
                ? ((DetailedListing) currentListing).getPropertyId() : "0";

        // Rows are added in the order call, email, text, chat. Text needs a phone and agent type
        // 4, and chat also needs a non-professional user and AGENT_CONTACT_CHAT set to "true".
        if (phone != null && phone.length() > 0) {
            options.add(new ContactOption(activity.getString(isProfessional ? Strings.call_listing_agent_str : Strings.call_to_see_str),
                    AppResources.Drawables.call_broker_v2, 1));
        }
        if (toEmail != null && toEmail.length() > 0) {
            options.add(new ContactOption(activity.getString(isProfessional ? Strings.email_listing_agent_str : Strings.email_for_info),
                    AppResources.Drawables.email_broker_v2, 0));
        }
        if (phone != null && phone.length() > 0 && brandingInfo.getAgentType() == 4) {
            options.add(new ContactOption(activity.getString(isProfessional ? Strings.text_listing_agent : Strings.text_for_info),
                    AppResources.Drawables.text_broker_v2, 2));
            if (!isProfessional && "true".equalsIgnoreCase(appConfig.getValue("AGENT_CONTACT_CHAT"))) {
                options.add(new ContactOption(activity.getString(Strings.chat_with_agent),
                        AppResources.Drawables.text_broker_v2, 4));
            }
        }

        // With no rows the sheet shows only an explanatory message; a message in the contact info
        // replaces it, even when rows exist, which also hides the name and photo.
        String message = (options.size() < 1)
                ? activity.getString(isProfessional ? Strings.no_listing_agent_contact : Strings.no_contact_info) : null;
        final ContactOption[] optionArray = new ContactOption[options.size()];
        options.toArray(optionArray);
        final BottomSheetDialog dialog = new BottomSheetDialog(activity);

        String imageUrl;
        String name;
        String companyName;
        if (contactInfo != null) {
            AgentPhoto agentPhoto = contactInfo.getAgentPhoto();
            imageUrl = (agentPhoto != null) ? agentPhoto.getImageURL() : null;
            if (imageUrl != null) {
                // Appending the photo's last-modified time changes the URL whenever the photo
                // changes, so a loader that caches by URL fetches the new image.
                imageUrl = imageUrl + (imageUrl.contains("?") ? "&" : "?") + "timestamp=" + agentPhoto.getLastModifed();
            }
            name = contactInfo.getName();
            if (contactInfo.getMessage() != null) {
                message = contactInfo.getMessage();
            }
            companyName = contactInfo.getCompanyName();
        } else {
            companyName = brandingInfo.getBrandName();
            imageUrl = null;
            name = null;
        }
        if (name == null) {
            name = brandName;
        }

        View contentView = View.inflate(activity, LayoutIds.contact_title_view_v2, null);
        View headerView = View.inflate(activity, LayoutIds.contact_popup_header, null);
        TextView nameView = (TextView) headerView.findViewById(Ids.agentName);
        TextView subTextView = (TextView) headerView.findViewById(Ids.subText);
        ImageView photoView = (ImageView) headerView.findViewById(Ids.agentPhoto);
        if (message == null) {
            if (imageUrl != null) {
                // Asks the server for an 80 dp square photo sized in pixels for this density.
                String photoUrl = imageUrl + (imageUrl.contains("?") ? "&" : "?") + "height=" + scaleToDensity(80.0f)
                        + "&width=" + scaleToDensity(80.0f);
                if (urlLogEnabled) {
                    Log.i("URL", photoUrl);
                }
                Glide.with(activity).load(photoUrl).into(photoView);
            } else {
                // Without a photo URL, agent type 4 shows the no-agent-photo drawable and other
                // types show the app icon.
                photoView.setImageResource(brandingInfo.getAgentType() == 4 ? AppResources.Drawables.no_agent_photo
                        : AppResources.Drawables.icon);
            }
        }
        nameView.setText(name);
        if (message != null) {
            subTextView.setText(message);
            subTextView.setVisibility(View.VISIBLE);
            nameView.setVisibility(View.GONE);
            photoView.setVisibility(View.GONE);
        } else {
            if (companyName != null) {
                subTextView.setText(companyName);
                subTextView.setVisibility(View.VISIBLE);
            } else {
                subTextView.setVisibility(View.GONE);
            }
            nameView.setVisibility(View.VISIBLE);
            photoView.setVisibility(View.VISIBLE);
        }

        ListView optionsList = (ListView) contentView.findViewById(Ids.contactOptions);
        // The header becomes list position 0, which is why the click handler below subtracts one.
        optionsList.addHeaderView(headerView);
        optionsList.setAdapter(new ArrayAdapter<ContactOption>(activity, LayoutIds.simple_image_text_item, Ids.textView1, optionArray) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                TextView textView = (TextView) row.findViewById(Ids.textView1);
                textView.setSingleLine();
                textView.setEllipsize(TextUtils.TruncateAt.END);
                int iconResId = optionArray[position].iconResId;
                ImageView iconView = (ImageView) row.findViewById(Ids.imageView1);
                if (iconResId > 0) {
                    iconView.setImageResource(iconResId);
                    iconView.setVisibility(View.VISIBLE);
                } else {
                    iconView.setVisibility(View.GONE);
                }
                ((LinearLayout.LayoutParams) iconView.getLayoutParams()).setMargins(ProjectUtil.screenWidth / 4, 0, 0, 0);
                return row;
            }
        });

        final String contactPhone = phone;
        final String contactPropertyId = propertyId;
        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the header view
                if (position < 1) {
                    return;
                }
                // Subtracting one turns the list position into an optionArray index.
                ContactOption option = optionArray[position - 1];
                dialog.cancel();
                int actionType = option.actionType;
                if (actionType == 0) {
                    // The recipient is computed again here as the branding email, or the broker
                    // email when that is null; the agent email override used for the row label is
                    // not applied.
                    String email = (brandingInfo != null) ? brandingInfo.getEmail() : null;
                    String recipient = (email == null && brandingInfo.getBrokerInfo() != null)
                            ? brandingInfo.getBrokerInfo().getEmail() : email;
                    ProjectUtil.sendContactEmail(activity, currentListing, reqType, recipient, contactPropertyId, brandingInfo, origin);
                } else if (actionType == 1) {
                    // Calls go through showCallDialog, which logs, records the call and dials.
                    // Action 2 goes through handleCallRequest, which asks the server for the SMS
                    // text.
                    ProjectUtil.showCallDialog(contactPhone, contactPropertyId, activity, brandingInfo, origin);
                } else if (actionType == 2) {
                    ProjectUtil.handleCallRequest(contactPropertyId, activity, brandingInfo, origin);
                } else if (actionType == 4) {
                    ProjectUtil.openAgentChat(activity, currentListing, brandingInfo);
                    Log.d("ProjectUtil", "onItemClick: inAppChat");
                }
            }
        });
        optionsList.setFooterDividersEnabled(true);
        contentView.findViewById(Ids.cancelContact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.setContentView(contentView);
        // contentView has a parent only after setContentView, so this must follow it; a 2000 px
        // peek height lets the sheet open at full height for typical content.
        BottomSheetBehavior.from((View) contentView.getParent()).setPeekHeight(2000);
        dialog.show();
    }

    /**
     * Joins the non-null address parts with '+', so street S, city C, state T and zip Z give
     * "S+C+T+Z"; spaces inside a part are kept, since openMapsQuery does not encode the string.
     */
    public static void openListingInMaps(Activity activity, Listing listing) {
        double latitude = listing.getLatitude();
        double longitude = listing.getLongitude();
        String street = listing.getStreet();
        String city = listing.getCity();
        String state = listing.getState();
        String zip = listing.getZip();
        String place = (street != null ? street + "+" : "") + (city != null ? city + "+" : "")
                + (state != null ? state + "+" : "") + (zip == null ? "" : zip);
        openMapsQuery(activity, latitude, longitude, place);
    }

    /** Same as openListingInMaps. */
    public static void openListingMap(Activity activity, Listing listing) {
        openListingInMaps(activity, listing);
    }

    /**
     * The listing, or the branding when there is no listing, is put in ValueStore under "details"
     * or "branding", and only that key travels in the intent as the "chacheParam" extra.
     */
    public static void openAgentChat(Activity activity, Listing currentListing, AppConfig2 brandingInfo) {
        Map<String, Object> extras = new HashMap<>();

        String cacheParam = "";
        if (currentListing != null) {
            cacheParam = "details";
            ValueStore.getInstance().put(cacheParam, currentListing);
        } else {
            cacheParam = "branding";
            ValueStore.getInstance().put(cacheParam, brandingInfo);
        }

        extras.put("chacheParam", cacheParam);
        startActivityWithMap(activity, "ChatActivity", extras, false);
    }

    /**
     * Opens the SendEmail screen by class name. The property id is attached only for a listing and
     * only when it is longer than two characters, which leaves out the "0" placeholder.
     */
    private static void sendEmailFallback(Activity activity, Listing currentListing, String reqType, String toEmail, String address, String brandName) {
        logEmailRequest(activity, brandName);

        Intent intent = new Intent();
        intent.setClassName(activity, "com.lorranix.android.util.SendEmail");
        intent.putExtra("to", toEmail);
        intent.putExtra("requestType", reqType);
        if (currentListing != null) {
            if (address.length() > 2) {
                intent.putExtra("propid", address);
            }
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Opens the "ContactForm" action with the lead form type as an extra category, so only an
     * activity declaring that category handles it. Any exception, including no matching activity,
     * falls back to the SendEmail screen, and lead analytics are logged only after a successful
     * start.
     */
    public static void sendContactEmail(Activity activity, Listing currentListing, String reqType, String toEmail, String address, AppConfig2 brandingInfo, String title) {
        String brandName = (brandingInfo != null) ? brandingInfo.getBrandName() : null;
        Intent intent = createIntent(activity, "ContactForm", null);
        Logger.logAction("Email Realtor");

        try {

            Response response = SearchApi.peekInstance().getResponse();
            // This local appConfig comes from the current SearchApi response and hides the static
            // field of the same name.
            AppConfig appConfig = (response != null) ? response.getAppConfig() : null;
            ContactInfo contactInfo = (brandingInfo != null) ? brandingInfo.getContactInfo() : null;
            // Agent type 4 with contact info uses the agent's lead form type; otherwise
            // LEAD_FORM_TYPE from the response config is used, or "0" when there is no response
            // config.
            String leader_form_type = (brandingInfo.getAgentType() == 4 && contactInfo != null) ? contactInfo.getLeadFormType() : null;
            if (leader_form_type == null || leader_form_type.length() < 1) {
                leader_form_type = (appConfig != null) ? appConfig.getValue("LEAD_FORM_TYPE") : "0";
            }

            intent.addCategory(leader_form_type);
            String category = activity.getPackageName();

            intent.addCategory(category);
            intent.putExtra("to", toEmail);
            // The caller's title is sent under the "origin" extra.
            intent.putExtra("origin", title);
            intent.putExtra("brandCode", brandingInfo.getBrandCode());
            intent.putExtra("requestType", reqType);
            if (address != null) {
                intent.putExtra("propid", address);
            }
            activity.startActivity(intent);

            logLeadRequest(activity, brandName);
        } catch (Exception ex) {
            sendEmailFallback(activity, currentListing, reqType, toEmail, address, brandName);
        }
    }

    /**
     * Sends the four lead-form analytics events, but only from a screen that getLogScreenName
     * recognises.
     */
    private static void logLeadRequest(Activity activity, String brandName) {
        String screenName = getLogScreenName(activity);
        if (screenName != null) {
            Analytics.logEvent(screenName, "Contact Request Sent", "Agent/Broker Lead form");
            Analytics.logEvent("01-Contact By Screen", "Agent/Broker Lead form", screenName);
            Analytics.logEvent("01 - Contact summary Linked/Brand Apps", "Agent/Broker Lead form", brandName);
            Analytics.logEvent("01-Contact By Screen", "Summary", "Agent/Broker Lead form");
        }
    }

    /**
     * Sends the same four events as logLeadRequest with "Email" as the channel.
     */
    private static void logEmailRequest(Activity activity, String brandName) {
        String screenName = getLogScreenName(activity);
        if (screenName != null) {
            Analytics.logEvent(screenName, "Contact Request Sent", "Email");
            Analytics.logEvent("01-Contact By Screen", "Email", screenName);
            Analytics.logEvent("01 - Contact summary Linked/Brand Apps", "Email", brandName);
            Analytics.logEvent("01-Contact By Screen", "Summary", "Email");
        }
    }

    /**
     * Returns the analytics screen name for the first matching activity type in this order, or
     * null for any other screen, which turns the contact events off.
     */
    private static String getLogScreenName(Activity activity) {
        String screenName = null;

        if (activity instanceof HeaderListener) {
            screenName = "01-Search Results List View";
        } else if (activity instanceof PropertyDetailActivity) {
            screenName = "01-Property Details";
        } else if (activity instanceof PhotoView) {
            screenName = "01-Search results Photo/Gallery View";
        } else if (activity instanceof MapViewActivity) {
            screenName = "01-Search Results Map View";
        }
        return screenName;
    }

    public static void openListingDetail(Activity activity, SimpleListing listing, int position) {
        openListingDetail(activity, listing, position, -1);
    }

    /**
     * Stores the listing in ValueStore under "searchresults" and passes that key, then opens
     * "ResultDetail" with the DETAIL_SCREEN_TEMPLATE value ("1" when unset) as a category, so the
     * template picks the detail screen. The unit position is added only when it is 0 or more.
     */
    public static void openListingDetail(Activity activity, SimpleListing listing, int position, int unitPosition) {
        ValueStore.getInstance().put("searchresults", listing);
        String template = appConfig.getValue("DETAIL_SCREEN_TEMPLATE");
        if (template == null) {
            template = "1";
        }
        Map<String, Object> extras = new HashMap<>();
        extras.put("searchpos", position);
        if (unitPosition >= 0) {
            extras.put("unitpos", unitPosition);
        }
        List<String> categories = new ArrayList<>();
        categories.add(activity.getPackageName());
        categories.add(template);
        extras.put("chacheParam", "searchresults");
        startActivityWithCategories(activity, "ResultDetail", extras, null, categories, false);
    }

    /**
     * Runs only when a SearchApi instance exists. performLoad asks the server for an SMS body for
     * the property and brand, logging the call events when a response arrives. performSearch then
     * opens the SMS app to the agent phone, and the smsMessage field carries the result from one
     * step to the next.
     */
    public static void requestTextMessage(final Activity activity, final String propertyId, final AppConfig2 brandingInfo, final String origin) {
        final String brandName = (brandingInfo != null) ? brandingInfo.getBrandName() : null;
        ContactInfo contactInfo = (brandingInfo != null) ? brandingInfo.getContactInfo() : null;
        final String phone = (contactInfo != null) ? contactInfo.getPhone() : null;
        Logger.logAction("Text Realtor");
        final SearchApi searchApi = SearchApi.peekInstance();
        if (searchApi != null) {
            new SearchBase(activity) {
                SMSMessage smsMessage = null;

                @Override
                protected void performLoad() {
                    // An empty property id is sent as null.
                    String requestPropertyId = (propertyId != null && propertyId.length() > 0) ? propertyId : null;
                    Response response = searchApi.getTextBroker(requestPropertyId, brandingInfo.getBrandCode(), phone, origin);
                    if (response != null) {
                        smsMessage = response.getSmsMessage();
                        ProjectUtil.logCallRequestCopy(activity, brandName);
                    }
                }

                @Override
                protected void performSearch() {
                    ProjectUtil.sendSms(activity, smsMessage != null ? smsMessage.getBody() : null, phone);
                }
            }.start2();
        }
    }

    /**
     * extras alternate key and value. A pair whose key is not a String is skipped, values of
     * unlisted types are dropped, and an odd count ending in a String key throws
     * ArrayIndexOutOfBoundsException when its value is read.
     */
    public static void startActivityWithExtras(Context context, String clazzName, Object... extras) {
        Intent intent = new Intent();
        intent.setClassName(context, clazzName);
        for (int i = 0; i < extras.length; i = i + 2) {
            if (!(extras[i] instanceof String)) {
                continue;
            }

            String extraKey = (String) extras[i];
            if (extras[i + 1] instanceof Integer) {
                intent.putExtra(extraKey, ((Integer) extras[i + 1]).intValue());
            }

            if (extras[i + 1] instanceof String) {
                intent.putExtra(extraKey, ((String) extras[i + 1]));
            }

            if (extras[i + 1] instanceof Boolean) {
                intent.putExtra(extraKey, ((Boolean) extras[i + 1]).booleanValue());
            }

            if (extras[i + 1] instanceof Float) {
                intent.putExtra(extraKey, ((Float) extras[i + 1]).floatValue());
            }

            if (extras[i + 1] instanceof String[]) {
                intent.putExtra(extraKey, ((String[]) extras[i + 1]));
            }
        }
        context.startActivity(intent);
    }

    /** Same as startActivityWithCategories. */
    public static void startScreenWithTemplates(Activity context, String activityName, Map<String, Object> extras, Set<Integer> flags, List<String> categories, boolean shouldFinish) {
        startActivityWithCategories(context, activityName, extras, flags, categories, shouldFinish);
    }

    /**
     * Helper method to add categories
     */
    public static void startActivityWithCategories(Activity context, String activityName, Map<String, Object> extras, Set<Integer> flags, List<String> categories, boolean shouldFinish) {
        // createIntent already adds the package category; the caller's categories are added on
        // top, and the screen finishes only after the new one has started.
        Intent intent = createIntent(context, activityName, extras, flags);
        if (categories != null) {
            for (String c : categories) {
                intent.addCategory(c);
            }
        }
        context.startActivity(intent);
        if (shouldFinish) {
            context.finish();
        }
    }

    /**
     * Builds the intent through createIntent, starts it and then finishes the caller when asked.
     */
    public static void startActivityWithFlags(Activity context, String activityName, Map<String, Object> extras, Set<Integer> flags, boolean shouldFinish) {
        Intent intent = createIntent(context, activityName, extras, flags);
        context.startActivity(intent);
        if (shouldFinish) {
            context.finish();
        }
    }

    public static void startActivityWithMap(Activity context, String activityName, Map<String, Object> extras, boolean shouldFinish) {
        startActivityWithFlags(context, activityName, extras, null, shouldFinish);
    }

    /** Same as startActivityWithMap. */
    public static void startScreen(Activity context, String activityName, Map<String, Object> extras, boolean shouldFinish) {
        startActivityWithMap(context, activityName, extras, shouldFinish);
    }

    /**
     * Opens the in-app web view screen by class name. "popup" is passed as the string "true" while
     * "area" and "header" are booleans, so the receiver must read them with those types.
     */
    public static void openWebView(Activity activity, String url, boolean shouldFinish, boolean showHeader) {
        Intent intent = new Intent();
        intent.setClassName(activity, getSearchWebViewClass());
        intent.putExtra("url", url);
        intent.putExtra("popup", "true");
        intent.putExtra("area", false);
        intent.putExtra("header", showHeader);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        if (shouldFinish) {
            activity.finish();
        }
    }

    public static void openInBrowserChooser(Activity activity, String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        url = replacePlaceholders(url);
        Intent in = new Intent(Intent.ACTION_VIEW);
        in.setData(Uri.parse(url));

        String suid = getPrefString(appContext, "suid");
        if (suid != null) {
            Bundle headers = new Bundle();
            headers.putString("USID", suid);
            in.putExtra("com.android.browser.headers", headers);
        }

        if (urlLogEnabled) {
            Log.i("URL", url);
        }
        startWithChooser(activity, activity.getString(Strings.chose_browser_title), in, false);
    }

    /**
     * The message is URL-encoded into the text parameter of a share URL; a null message does
     * nothing.
     */
    public static void shareOnTwitter(Activity activity, String message) {
        if (message != null) {
            String url = "https://twitter.com/intent/tweet?text=" + URLEncoder.encode(message);
            openInBrowserChooser(activity, url);
        }
    }

    /**
     * Runs only for a non-empty message. Without a share URL the query begins with "&t=".
     */
    public static void shareOnFacebook(Activity activity, String message, String shareUrl) {
        StringBuilder url = new StringBuilder();
        url.append("http://m.facebook.com/sharer.php?");
        if (message != null && message.length() > 0) {
            if (shareUrl != null && shareUrl.length() > 0) {
                url.append("u=" + URLEncoder.encode(shareUrl));
            } else {
                url.append("");
            }
            url.append("&t=" + URLEncoder.encode(message));
            openInBrowserChooser(activity, url.toString());
        }
    }

    /**
     * commit writes synchronously on the calling thread.
     */
    public static void putIntPref(Context context, String name, int value) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(name, value);
        editor.commit();
    }

    public static void putBooleanPref(Context context, String name, Boolean value) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(name, value);
        editor.commit();
    }

    /**
     * Strings are stored as Base64 ciphertext when the encryptor exists. A null value skips
     * encryption, and putString with null removes the key.
     */
    public static void putStringPref(Context context, String name, String value) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (value != null && encryptor != null) {
            value = encryptor.encryptToBase64(value);
        }
        editor.putString(name, value);
        editor.commit();
    }

    /**
     * Returns the device's system locale, not the locale set by setLocale.
     */
    public static Locale getSystemLocale() {
        return Resources.getSystem().getConfiguration().locale;
    }

    /**
     * True only when the first FAVORITES item found in the main menu requires authentication.
     */
    public static boolean hasAuthenticatedFavorites(Response response) {
        MainMenu mainMenu = (response != null) ? response.getMainMenu() : null;
        Menu menu = (mainMenu != null) ? mainMenu.getMenu() : null;
        if (menu != null) {
            MenuItem favoritesItem = findFavoritesItem(menu);
            return (favoritesItem != null) ? favoritesItem.isAuthenticate() : false;
        }
        return false;
    }

    /**
     * Depth-first search: items are checked in list order, and each item's submenu is searched
     * before its next sibling.
     */
    private static MenuItem findFavoritesItem(Menu menu) {
        List<MenuItem> menuItems = (menu != null) ? menu.getMenuItems() : null;
        if (menuItems != null && menuItems.size() > 0) {
            for (MenuItem item : menuItems) {
                String menuType = item.getMenuType();
                Menu subMenu = item.getMenu();
                if ("FAVORITES".equalsIgnoreCase(menuType)) {
                    return item;
                } else {
                    if (subMenu != null) {
                        MenuItem foundItem = findFavoritesItem(subMenu);
                        if (foundItem != null) {
                            return foundItem;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gets the guid (unique guid for the device), reading it from the preferences the first time.
     */
    public static String getGuid(Context context) {
        if (cachedGuid == null) {
            // A missing preference leaves the cache null, so later calls read the preference
            // again.
            cachedGuid = getPrefString(context.getApplicationContext(), "guid");
        }
        return cachedGuid;
    }

    /**
     * Same lazy caching as getGuid for the "suid" preference.
     */
    public static String getSuid(Context context) {
        if (cachedSuid == null) {
            cachedSuid = getPrefString(context.getApplicationContext(), "suid");
        }
        return cachedSuid;
    }

    /**
     * Decrypts only when the encryptor exists and the encrypted flag is set, so encryptStoredPrefs
     * has to set the flag before values written encrypted by putStringPref are read back as plain
     * text.
     */
    public static String getPrefString(Context context, String name) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String retVal = settings.getString(name, null);
        if (retVal != null && encryptor != null && settings.getBoolean(ENCRYPTED_PREFERENCES, false)) {
            retVal = encryptor.decryptFromBase64(retVal);
        }
        return retVal;
    }

    public static void removePref(Context context, String name) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(name);
        editor.commit();
    }

    /**
     * Removes the key named like the file and three others; every other key, including the guid
     * and tokens, stays.
     */
    public static void clearPreferences(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(PREFERENCES);
        editor.remove("sausernum");
        editor.remove("ratingdone");
        editor.remove("logincount");
        editor.commit();
    }

    public static void markRated(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("ratingdone", true);
        editor.commit();
    }

    /**
     * Writes to ".realestate/<package>" on external storage and does nothing when storage is not
     * mounted or the folder cannot be made. The encrypted form is two lines, the Base64 ciphertext
     * and then the marker "1", which readGuidFromFile checks; the plain form is only the guid
     * line.
     */
    public static void saveGuidToFile(Context context, String guid, boolean encrypted) {
        String packageName = context.getPackageName();
        File root = Environment.getExternalStorageDirectory();
        File govtDir = new File(root, ".realestate/" + packageName);

        if (isExternalStorageMounted()) {
            govtDir.getPath();
            if (govtDir.exists() || govtDir.mkdirs()) {
                File file = new File(govtDir, GUID_CACHE_FILE);
                FileOutputStream outputStream;
                try {
                    outputStream = new FileOutputStream(file);
                    PrintWriter writer = new PrintWriter(outputStream);
                    if (encrypted) {
                        // encrypted guid followed by the marker "1"
                        guid = encryptor.encryptToBase64(guid);
                        writer.println(guid);
                        guid = "1";
                    }
                    writer.println(guid);
                    writer.flush();
                    writer.close();
                    outputStream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Log.e("ProjectUtil", "******* File not found.");
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("ProjectUtil", "******* This was an IOException.");
                }
            }
        }
    }

    public static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            return true;
        }
        return false;
    }

    /**
     * Reads the guid saved in the external storage file. A guid still stored unencrypted is saved again encrypted.
     */
    public static String readGuidFromFile(Context context) {
        // The second line decides the format: "1" means the first line is encrypted. A missing
        // file clears cachedGuid, and an empty file reads a null guid.
        String packageName = context.getApplicationContext().getPackageName();
        File root = Environment.getExternalStorageDirectory();
        File govtDir = new File(root, ".realestate/" + packageName);
        File f = new File(govtDir, GUID_CACHE_FILE);

        govtDir.getPath();
        f.getPath();
        InputStream inputStream = null;
        InputStreamReader inputReader = null;
        BufferedReader bufferedInputReader = null;
        String encrypted = null;
        try {
            inputStream = new FileInputStream(f);
            inputReader = new InputStreamReader(inputStream);
            bufferedInputReader = new BufferedReader(inputReader, 8 * 1024);
            cachedGuid = bufferedInputReader.readLine();
            encrypted = bufferedInputReader.readLine();
            if ("1".equals(encrypted)) {
                cachedGuid = encryptor.decryptFromBase64(cachedGuid);
            }

            Log.i("ProjectUtil", "Found an old guid:" + cachedGuid + " At :" + f);

            inputReader.close();
            inputStream.close();
            bufferedInputReader.close();
        } catch (FileNotFoundException e) {
            Log.d("ProjectUtil", e.getMessage());
            cachedGuid = null;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A guid read without the marker is written back in the encrypted form.
            if (cachedGuid != null && !"1".equals(encrypted)) {
                //  File is still unencrypted
                saveGuidToFile(context, cachedGuid, true);
            }
        }
        return cachedGuid;
    }

    /**
     * Copies searchAddress into the SearchApi params, using "" for empty fields so values from an
     * earlier search are overwritten.
     */
    public static void saveSearchAddress(Context context) {
        SearchApi searchInstance = SearchApi.peekInstance();
        String strVal = searchAddress.getState();
        if (strVal != null && strVal.length() > 0) {
            searchInstance.putParam("state", strVal);
        } else {
            searchInstance.putParam("state", "");
        }

        strVal = searchAddress.getCity();
        if (strVal != null && strVal.length() > 0) {
            searchInstance.putParam("city", strVal);
        } else {
            searchInstance.putParam("city", "");
        }

        strVal = searchAddress.getStreet();
        // A leading all-digit token becomes "number" and is cut from the street, leaving a leading
        // space; otherwise number is "0". Example: "123 Main St" gives number "123" and street "
        // Main St"; "Main St" gives "0" and "Main St".
        if (strVal != null && strVal.trim().length() > 0) {
            String[] streetParts = (strVal != null && strVal.trim().length() > 0) ? strVal.split(" ") : null;
            String numberText = "";
            if (streetParts != null && streetParts.length > 0) {
                numberText = streetParts[0].matches("^\\d+$") ? streetParts[0] : "0";
                if (streetParts[0].matches("^\\d+$")) {
                    strVal = strVal.replaceFirst(streetParts[0], "");
                }
            } else {
                strVal = "";
            }

            searchInstance.putParam("number", numberText);
            searchInstance.putParam("street", strVal);
        } else {
            searchInstance.putParam("street", "");
            searchInstance.putParam("number", "");
        }

        strVal = searchAddress.getZip();
        if (strVal != null && strVal.trim().length() > 0) {
            searchInstance.putParam("zip", strVal);
        } else {
            searchInstance.putParam("zip", "");
        }
    }

    /**
     * Blanks the fields with "" rather than null, so later string checks see empty text.
     */
    public static void clearSearchAddress() {
        searchAddress.setLat("");
        searchAddress.setLon("");
        searchAddress.setCity("");
        searchAddress.setStreet("");
        searchAddress.setCity("");
        searchAddress.setState("");
        searchAddress.setZip("");
        searchAddress.setDisplayAddress("");
    }

    /**
     * Unlike openInBrowserChooser, this adds no scheme, fills no placeholders and shows no
     * chooser; ActivityNotFoundException reaches the caller.
     */
    public static void openUrlDirect(Activity activity, String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        String suid = getPrefString(appContext, "suid");
        if (suid != null) {
            Bundle headers = new Bundle();
            headers.putString("USID", suid);
            intent.putExtra("com.android.browser.headers", headers);
        }
        activity.startActivity(intent);
    }

    /**
     * Hides the soft keyboard for the window that holds view.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    public static void showKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInputFromInputMethod(view.getApplicationWindowToken(), 0);
    }

    public static void saveVersionCode(Context context, int versionCode) {
        putIntPref(context, "versioncode", versionCode);
    }

    /**
     * Escapes only space, brackets, newline and '#'; "a b#c" becomes "a%20b%23c". '%' is left
     * alone, so text already encoded is not encoded twice.
     */
    public static String escapeUrl(String url) {
        return (url == null) ? null : url.replace(" ", "%20").replace("[", "%5B").replace("]", "%5D").replace("\n", "%0A").replace("#", "%23");
    }

    /**
     * A leading "1" is stripped from the line-1 number, so "15551234567" gives "5551234567".
     * getLine1Number throws SecurityException without phone-state permission, and null comes back
     * when the number is unknown.
     */
    public static String getPhoneNumber(final Context context) {
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String telNumStr = (mTelephonyMgr != null) ? mTelephonyMgr.getLine1Number() : null;

        if (telNumStr != null && telNumStr.startsWith("1")) {
            telNumStr = telNumStr.substring(1);
        }
        return telNumStr;
    }

    /** Same as hasSpeechRecognizer. */
    public static boolean isVoiceRecognitionAvailable(Context context) {
        return hasSpeechRecognizer(context);
    }

    /**
     * True when at least one activity handles the speech recognition action.
     */
    public static boolean hasSpeechRecognizer(Context context) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(
                new Intent("android.speech.action.RECOGNIZE_SPEECH"), 0);
        if (activities.size() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    public static int getCurrentVersionCode(Context context) {
        int currentVersionNumber = 0;
        try {
            String pkg = context.getPackageName();
            currentVersionNumber = context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // version code stays 0
        }
        return currentVersionNumber;
    }

    public static int getSavedVersionCode(Context context) {
        return getPrefInt(context, "versioncode");
    }

    public static void saveCurrentVersionCode(Context context) {
        saveVersionCode(context, getCurrentVersionCode(context));
    }

    /**
     * A version code never saved reads as 0, so a first run with a positive version code counts as
     * an upgrade.
     */
    public static boolean isVersionUpgraded(Context context) {
        int savedVersionCode = getSavedVersionCode(context);
        int currentVersionCode = getCurrentVersionCode(context);
        return (savedVersionCode < currentVersionCode) ? true : false;
    }

    /**
     * Only builds the path; the file and folder may not exist.
     */
    public static File getNetworkCacheFile(Context context) {
        String packageName = context.getApplicationContext().getPackageName();
        File root = Environment.getExternalStorageDirectory();
        File govtDir = new File(root, ".realestate/" + packageName);
        return new File(govtDir, NETWORK_CACHE_FILE);
    }

    /**
     * Converts with the searchTypeToCode numbering, not the searchType field's.
     */
    public static int getCurrentSearchCode() {
        SearchApi searchInstance = SearchApi.peekInstance();
        String searchType = searchInstance.getApplicationType();
        return searchTypeToCode(searchType);
    }

    public static int getVersionCode(Context context) {
        int currentVersionNumber = 0;
        try {
            currentVersionNumber = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ProjectUtil", e.getMessage(), e);
        }
        return currentVersionNumber;
    }

    public static boolean isAppNotInitialized() {
        // launchState is null until initializeApp or setupApplication runs in this process.
        return (DataProvider.launchState == null);
    }

    /**
     * When the app was restarted without the launch sequence (its process was killed and a screen
     * restored), opens the login screen, finishes this screen and returns true.
     */
    public static boolean restartLoginIfKilled(Activity context) {
        // Setting launchState to "KILLED" makes later isAppNotInitialized checks false, so only
        // the first restored screen redirects to login.
        if (isAppNotInitialized()) {
            Intent loginIntent = new Intent();
            loginIntent.setClassName(context.getApplicationContext(), getLoginClassName(context.getApplicationContext()));
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            DataProvider.launchState = "KILLED";
            context.startActivity(loginIntent);
            context.finish();
            return true;
        }
        return false;
    }

    /** Same as restartLoginIfKilled. */
    public static boolean isRelaunchRequired(Activity context) {
        return restartLoginIfKilled(context);
    }

    /**
     * Replaces a static Typeface field by name, such as "DEFAULT", with a font built from an
     * asset. createFromAsset throws when the asset is missing; an unknown field name is only
     * logged.
     */
    public static void overrideTypeface(Context context, String defaultFontNameToOverride, String assetFileName) {
        final Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(), assetFileName);
        setTypefaceField(defaultFontNameToOverride, customFontTypeface);
    }

    protected static void setTypefaceField(String defaultFontNameToOverride, Typeface customFontTypeface) {
        try {
            final Field defaultTypeface = Typeface.class.getDeclaredField(defaultFontNameToOverride);
            defaultTypeface.setAccessible(true);
            defaultTypeface.set(null, customFontTypeface);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /** Same as setupBrandBar. */
    public static void bindAgentBar(View view, Activity activity, AppConfig2 brandingInfo, View.OnClickListener listener) {
        setupBrandBar(view, activity, brandingInfo, listener);
    }

    /**
     * Agent types 2 and 3 show the "My Broker:" bar, type 4 shows "My Agent:", and other types
     * hide it; null branding counts as type 1 and hides it. The display name falls back to the
     * brand name.
     */
    public static void setupBrandBar(View view, Activity activity, AppConfig2 brandingInfo, View.OnClickListener listener) {
        int agentType = (brandingInfo != null) ? brandingInfo.getAgentType() : 1;
        if (view != null) {
            TextView labelView = (TextView) view.findViewById(Ids.label);
            TextView nameView = (TextView) view.findViewById(Ids.name);
            View callView = view.findViewById(Ids.TopBarCall);
            String name = (brandingInfo != null) ? brandingInfo.getDisplayName() : null;
            if (name == null || name.length() < 1) {
                name = (brandingInfo != null) ? brandingInfo.getBrandName() : "";
            }
            if (agentType == 2 || agentType == 3) {
                view.setVisibility(View.VISIBLE);
                labelView.setText("My Broker:");
                nameView.setText(name);
                callView.setOnClickListener(listener);
                return;
            }
            if (agentType == 4) {
                view.setVisibility(View.VISIBLE);
                labelView.setText("My Agent:");
                nameView.setText(name);
                callView.setOnClickListener(listener);
                return;
            }
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Images in the HTML load asynchronously through UrlDrawableGetter, and LinkMovementMethod
     * makes the links tappable.
     */
    public static void setHtmlText(TextView view, String html, Context context) {
        Spanned spanned = Html.fromHtml(html, new UrlDrawableGetter(view, context), null);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setLinksClickable(true);
        view.setText(spanned);
    }

    public static void showOptionsDialog(String title, final int selected, final Activity activity, final ContactOption[] options,
            DialogInterface.OnClickListener listener) {
        // The selected row is drawn bold, with its icon on the left and 5 dp of padding; the
        // listener receives the row index.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCancelable(false);
        builder.setTitle(title);
        builder.setInverseBackgroundForced(true);
        builder.setNegativeButton(Strings.cancel_str, null);
        builder.setAdapter(new ArrayAdapter<ContactOption>(activity, android.R.layout.select_dialog_item, android.R.id.text1, options) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                TextView textView = (TextView) row.findViewById(android.R.id.text1);
                textView.setTypeface(position == selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                textView.setCompoundDrawablesWithIntrinsicBounds(options[position].iconResId, 0, 0, 0);
                textView.setCompoundDrawablePadding((int) (activity.getResources().getDisplayMetrics().density * 5.0f + 0.5f));
                return row;
            }
        }, listener);
        builder.create().show();
    }

    public static void showOptionsDialog(String title, int selected, Activity activity, String[] labels, int[] icons,
            DialogInterface.OnClickListener listener) {
        // labels and icons are parallel arrays; fewer icons than labels throws
        // ArrayIndexOutOfBoundsException. Each option gets action type 0.
        ContactOption[] options = new ContactOption[labels.length];
        for (int i = 0; i < labels.length; i++) {
            options[i] = new ContactOption(labels[i], icons[i], 0);
        }
        showOptionsDialog(title, selected, activity, options, listener);
    }

    public static void showCallBlockedDialog(String phone, Activity activity) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCancelable(false);
        String text = activity.getString(Strings.call_block_text);
        // Every '#' in the blocked-call text is replaced by the phone number.
        builder.setMessage(text != null && phone != null ? text.replace("#", phone) : text);
        builder.setTitle(Strings.make_call_str);
        builder.setNeutralButton(Strings.btn_ok, listener);
        builder.create().show();
    }

    public static void showErrorDialog(String message, Activity activity, DialogInterface.OnClickListener listener) {
        String title = activity.getString(Strings.error_title);
        showAlert(message, title, activity, listener);
    }

    public static void showErrorDialog(String message, Activity activity, final boolean finished) {
        String title = activity.getString(Strings.error_title);
        showAlert(message, title, activity, finished);
    }

    /** Same as showErrorDialog. */
    public static void showError(String message, Activity activity, boolean finished) {
        showErrorDialog(message, activity, finished);
    }

    /** Same as showErrorDialog. */
    public static void openShareFallback(String message, Activity activity, boolean finished) {
        showErrorDialog(message, activity, finished);
    }

    /** Same as showErrorDialog. */
    public static void showAlertWithAction(String message, Activity activity, DialogInterface.OnClickListener listener) {
        showErrorDialog(message, activity, listener);
    }

    /**
     * Logs the call analytics events and then requests the SMS text through requestTextMessage.
     */
    public static void handleCallRequest(String propertyId, Activity activity, AppConfig2 brandingInfo, String title) {
        String brandName = (brandingInfo != null) ? brandingInfo.getBrandName() : "";
        logCallRequestCopy(activity, brandName);
        sendTextRequest(propertyId, activity, brandingInfo, title);
    }

    public static void sendTextRequest(String propertyId, Activity activity, AppConfig2 brandingInfo, String title) {
        requestTextMessage(activity, propertyId, brandingInfo, title);
    }

    /**
     * On OK the dialog closes, and the screen finishes when finished is true.
     */
    public static void showAlert(String msg, String title, final Activity context, final boolean finished) {
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if (finished) {
                    context.finish();
                }
            }
        };
        showAlert(msg, title, context, listener);
    }

    /** Same as showAlert, without a title. */
    public static void showAlert(String msg, Activity context, DialogInterface.OnClickListener listener) {
        showAlert(msg, null, context, listener);
    }

    public static void showAlert(String msg, String title, Activity context, DialogInterface.OnClickListener listener) {
        // The dialog cannot be dismissed with Back; its only button is the neutral OK.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context).setCancelable(false);
        builder.setIcon(AppResources.Drawables.icon);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setNeutralButton(Strings.btn_ok, listener);
        builder.setCancelable(false);
        builder.create().show();

        Log.i("App Status", "Alert showed");
    }

    public static void showConfirmAlert(String msg, String title, Activity context, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        // OK sits on the neutral button and cancel on the negative one; Back does not dismiss it.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context).setCancelable(false);
        builder.setIcon(AppResources.Drawables.icon);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setNeutralButton(Strings.btn_ok, okListener);
        builder.setNegativeButton(Strings.cancel_str, cancelListener);
        builder.setCancelable(false);
        builder.create().show();

        Log.i("App Status", "Alert showed");
    }

    /**
     * Logs the call, builds the button label from the brand name, and marks the request "P" on
     * property detail screens or "L" elsewhere before recording and dialing.
     */
    public static void showCallDialog(final String phone, final String address, final Activity activity, AppConfig2 brandingInfo, String title) {
        String brandName = (brandingInfo != null) ? brandingInfo.getBrandName() : "";
        logCallRequest(activity, brandName);
        String calloutText = activity.getString(Strings.callout_text);
        String buttonText = (brandingInfo != null) ? activity.getString(Strings.call_str) + brandingInfo.getBrandName() + "?" : "Call";
        String type = (activity instanceof PropertyDetailActivity) ? "P" : "L";//Property or Listing
        sendContactRequest(phone, address, activity, brandingInfo, calloutText, buttonText, type, title);
    }

    private static void logCallRequest(Activity activity, String brandName) {
        String screenName = getLogScreenName(activity);
        Logger.logAction("Call Realtor");
        if (screenName != null) {
            Analytics.logEvent(screenName, "Contact Request Sent", "Phone");
            Analytics.logEvent("01-Contact By Screen", "Call", screenName);
            Analytics.logEvent("01 - Contact summary Linked/Brand Apps", "Call", brandName);
            Analytics.logEvent("01-Contact By Screen", "Summary", "Call");
        }
    }

    private static void logCallRequestCopy(Activity activity, String brandName) {
        String screenName = getLogScreenName(activity);
        Logger.logAction("Call Realtor");
        if (screenName != null) {
            Analytics.logEvent(screenName, "Contact Request Sent", "Phone");
            Analytics.logEvent("01-Contact By Screen", "Call", screenName);
            Analytics.logEvent("01 - Contact summary Linked/Brand Apps", "Call", brandName);
            Analytics.logEvent("01-Contact By Screen", "Summary", "Call");
        }
    }

    /**
     * The tracker records the call on a background thread, using the detailed form when a property
     * id is given, while dialing starts at once on the caller's thread, so the two run without a
     * fixed order.
     */
    public static void sendContactRequest(final String phone, final String address, Activity activity, final AppConfig2 brandingInfo, String calloutText, String callLabel, final String type, final String title) {
        final SupportCallTracker tracker = new SupportCallTracker(activity.getApplicationContext());
        Thread contactThread = new Thread() {
            @Override
            public void run() {
                if (address == null) {
                    tracker.trackSupportCall(phone, brandingInfo.getBrandCode(), title);
                } else {
                    tracker.trackSupportCallDetailed(phone, address, type, brandingInfo.getBrandCode(), title);
                }

            }
        };
        if (!contactThread.isAlive()) {
            contactThread.start();

            boolean isConnected = isNetworkAvailable(activity.getApplicationContext());
            if (isConnected) {
                Analytics.logEvent("01-Contact By Screen", "Call", "Call Accepted");
                dialPhone(phone, activity);
            } else {
                showCallBlockedDialog(phone, activity);
            }
        }
    }

    /**
     * With CALL_PHONE granted the call is placed directly; otherwise the dialer opens with the
     * number filled in.
     */
    public static void dialPhone(String num, Context context) {
        Uri uriDial = Uri.parse("tel:" + num);
        final Intent intent = PermissionHelper.hasPermission(context, "android.permission.CALL_PHONE") ? new Intent(Intent.ACTION_CALL) : new Intent(Intent.ACTION_DIAL);
        intent.setData(uriDial);
        context.startActivity(intent);
    }

    /** Same as reorganizeMenu. */
    public static void saveMainMenu(Menu menu) {
        reorganizeMenu(menu);
    }

    /**
     * Flattens one level of a menu of type 1: each parent item is followed by its children and
     * loses its submenu. Example: [A{a1, a2}, B] becomes [A, a1, a2, B]. Children keep their own
     * submenus, and the done flag keeps a second call from running again.
     */
    public static void reorganizeMenu(Menu menu) {
        List<MenuItem> newMenuItems = new ArrayList<>();
        if (menu.getMenuType() == 1 && !menu.isReorganizeDone()) {
            List<MenuItem> parentItems = menu.getMenuItems();
            for (MenuItem item : parentItems) {
                Menu subMenu = item.getMenu();
                Iterator<MenuItem> childItems = null;
                item.setMenu(null);
                newMenuItems.add(item);
                List<MenuItem> subMenuItem = (subMenu != null) ? subMenu.getMenuItems() : null;
                childItems = (subMenuItem != null) ? subMenuItem.iterator() : null;
                if (childItems != null) {
                    while (childItems.hasNext()) {
                        MenuItem child = childItems.next();
                        newMenuItems.add(child);
                    }
                }
            }

            if (newMenuItems.size() > 0) {
                menu.setMenuItems(newMenuItems);
            }
            menu.setReorganizeDone(true);
        }
    }

    /**
     * Codes match the option indexes of showAreaDialog and getSearchTypeName; any other name gives
     * -1.
     */
    public static void setSearchTypeFromName(String searchTypeName) {
        searchType = "FOR_SALE".equals(searchTypeName) ? 0
                : "FOR_RENT".equals(searchTypeName) ? 1
                : "PANORAMIO".equals(searchTypeName) ? 2
                : "WIKI".equals(searchTypeName) ? 3
                : "STATS".equals(searchTypeName) ? 4 : -1;
    }

    /**
     * Splits on '#' and URL-decodes each part, where '+' becomes a space. StringTokenizer skips
     * empty parts, so "a%20b##c" gives ["a b", "c"]. Text without '#' becomes a one-element list,
     * and null gives null.
     */
    public static List<String> splitAndDecode(String savedSearchStr) {
        List<String> retList = null;
        if (savedSearchStr != null) {
            retList = new ArrayList<>();
            if (savedSearchStr.contains("#")) {
                StringTokenizer tokenizer = new StringTokenizer(savedSearchStr, "#");
                while (tokenizer.hasMoreElements()) {
                    String attr = (String) tokenizer.nextElement();
                    if (attr != null && attr.length() > 0) {
                        attr = URLDecoder.decode(attr);
                    }
                    retList.add(attr);
                }
            } else {
                if (savedSearchStr != null && savedSearchStr.length() > 0) {
                    savedSearchStr = URLDecoder.decode(savedSearchStr);
                }
                retList.add(savedSearchStr);
            }
        }
        return retList;
    }

    /**
     * Reads the text after the first '?', splits pairs on '&' and then on '='. Pairs without a
     * value are skipped, only values are decoded, and a later duplicate key wins. Example:
     * "x?a=1&b=&c=2%203" gives {a=1, c=2 3}. An empty query gives null.
     */
    public static Map<String, String> parseQueryString(String url) {
        Map<String, String> paramMap = null;
        if (url == null)
            return null;
        if (url.contains("?")) {
            url = url.substring(url.indexOf("?") + 1);
        }
        String[] paramsArr = (url != null && url.length() > 0) ? url.split("&") : null;
        if (paramsArr != null) {
            paramMap = new HashMap<>();
            for (String param : paramsArr) {
                String[] paramParts = param.split("=");
                if (paramParts.length > 1) {
                    paramMap.put(paramParts[0], URLDecoder.decode(paramParts[1]));
                }
            }
        }
        return paramMap;
    }

    /**
     * Expects an object whose values are all objects; any other top-level value or invalid JSON
     * makes the whole result null. Inner values are read with getString.
     */
    public static Map<String, Map<String, String>> parseNestedJson(String json) {
        try {
            Map<String, Map<String, String>> jsonMap = new HashMap<>();
            JSONObject subjects = new JSONObject(json);
            Iterator mapKeys = subjects.keys();
            while (mapKeys.hasNext()) {
                String key = (String) mapKeys.next();
                JSONObject value = subjects.getJSONObject(key);
                Iterator subKeys = value.keys();
                Map<String, String> mapValue = new HashMap<>();
                while (subKeys.hasNext()) {
                    String subKey = (String) subKeys.next();
                    mapValue.put(subKey, (String) value.getString(subKey));
                }
                jsonMap.put(key, mapValue);
            }

            return jsonMap;
        } catch (JSONException e) {
            Log.i("ProjectUtil", "Exception parsing to Map", e);
            return null;
        }
    }

    /**
     * Returns the name of the first account found by findGoogleAccount, or null when there is
     * none.
     */
    public static String getAccountEmail(Context context) {
        final AccountManager accountManager = AccountManager.get(context);
        final Account account = findGoogleAccount(accountManager);
        if (account == null) {
            return null;
        }
        return account.name;
    }

    /**
     * From API 19 it sends to the default SMS app when one is set; otherwise any app handling
     * "sms:" can be chosen. The body and recipient also go in the "sms_body" and "address" extras.
     * An empty number produces "sms:" with no recipient.
     */
    public static void sendSms(Activity activity, String smsMessage, String number) {
        Uri smsUri = Uri.parse("sms:" + number);

        Intent smsIntent = new Intent();
        smsIntent.setData(smsUri);
        smsIntent.putExtra("sms_body", smsMessage);
        smsIntent.putExtra("address", number);
        if (Build.VERSION.SDK_INT >= 19) {
            smsIntent.setAction(Intent.ACTION_SENDTO);
            String myPackage = Telephony.Sms.getDefaultSmsPackage(activity);

            // Can be null in case that there is no default, then the user would be able to choose
            // any app that support this intent.
            if (myPackage != null) {
                smsIntent.setPackage(myPackage);
            }
        } else {
            smsIntent.setAction(Intent.ACTION_VIEW);
            smsIntent.setType("vnd.android-dir/mms-sms");
        }


        try {
            activity.startActivity(smsIntent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            Toast.makeText(activity, Strings.error_sending_sms, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the SMS app with the message and no recipient.
     */
    public static void sendEmptySms(Activity activity, String message) {
        sendSms(activity, message, "");
    }

    /**
     * Opens the SMS app with the message, for the user to pick the recipient.
     */
    public static void shareViaText(Activity activity, String message) {
        sendSms(activity, message, "");
    }

    /**
     * Whether an app on the device can send text messages.
     */
    public static boolean canSendText(Context context) {
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
        return smsIntent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * The user's phone number read at launch, or "" when it is not known.
     */
    public static String getSenderInfo(Context context) {
        String phone = getPrefString(context, "phone");
        return (phone != null) ? phone : "";
    }

    /**
     * Uses the choose-email-app title for the chooser.
     */
    public static void startEmailChooser(Activity activity, Intent in, boolean shouldFinish) {
        startWithChooser(activity, activity.getString(Strings.choose_email_app), in, shouldFinish);
    }

    /** Same as startEmailChooser. */
    public static void startIntent(Activity activity, Intent in, boolean shouldFinish) {
        startEmailChooser(activity, in, shouldFinish);
    }

    public static void launchHome(Activity activity, Uri data) {
        openDeepLink(activity, false, data);

    }

    /**
     * Starts the "Home" action with the home template and the package as categories and passes the
     * link's encoded query and full URL. NEW_TASK is added only when this screen was itself opened
     * by a VIEW intent, and the current screen then finishes.
     */
    public static void openDeepLink(Activity activity, boolean termsFlag, Uri data) {
        Intent in = new Intent("Home");
        if (data != null) {
            in.putExtra("deeplinkparams", data.getEncodedQuery());
            in.putExtra("url", data.toString());
        }
        in.addCategory(activity.getString(Strings.home_template));

        String category = activity.getPackageName();
        in.addCategory(category);
        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


        final String launchAction = activity.getIntent().getAction();
        if (Intent.ACTION_VIEW.equalsIgnoreCase(launchAction)) {
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        in.putExtra("termsflag", termsFlag);
        activity.startActivity(in);
        activity.finish();
    }

    /**
     * Same launch as openDeepLink with no link data and no terms flag.
     */
    public static void launchHome(Activity activity) {
        Intent in = new Intent("Home");
        in.addCategory(activity.getString(Strings.home_template));

        String category = activity.getPackageName();
        in.addCategory(category);
        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


        final String launchAction = activity.getIntent().getAction();
        if (Intent.ACTION_VIEW.equalsIgnoreCase(launchAction)) {
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        activity.startActivity(in);
        activity.finish();
    }

    /**
     * Dispatches a deep link in one of three ways: an action containing "Authenticate" sends a
     * server request; otherwise each comma-separated "type" value is handled in order; otherwise
     * an action containing "TGT" only stores the tokens. Null params do nothing.
     */
    public static void handleDeepLink(final String action, final Map<String, String> params, final BaseActivity2 activity) {
        if (params == null)
            return;

        String[] actionsArr = null;

        {
            String type = params.get("type");
            actionsArr = (type != null) ? type.split(",") : null;
        }
        String requestAction = (params != null) ? params.get("action") : null;

        Set<String> keys = (params != null) ? params.keySet() : null;

        final String extraParams;
        {// Build the query string from all parameters
            StringBuilder queryParams = new StringBuilder();
            if (keys != null && keys.size() > 0) {
                for (String pName : keys) {
                    queryParams.append(pName);
                    queryParams.append("=");
                    queryParams.append(Uri.encode(params.get(pName)));
                    queryParams.append("&");
                }
            }
            extraParams = (queryParams.length() > 0) ? queryParams.substring(0, queryParams.length() - 1) : "";
        }


        // True when action is non-null and contains "Authenticate".
        if (!(action == null || !action.contains("Authenticate"))) {//Authentication
            final String fAction = requestAction;
            final String fParams = extraParams;
            new SearchBase(activity, 1) {

                Response response = null;
                boolean restart = false;

                @Override
                protected void performSearch() {
                    // A restart request set in performLoad skips the dialogs and runs setup again
                    // before opening login.
                    if (restart) {
                        ProjectUtil.initAndLaunchLogin(activity);
                        return;
                    }

                    com.lorranix.android.xml.Error error = (response != null) ? response.getError() : null;
                    String msg = (response != null) ? response.getMessage() : null;

                    // No response at all shows the connection error and closes the screen.
                    if (response == null) {
                        String connectionError = activity.getString(Strings.connection_error);
                        ProjectUtil.showErrorDialog(connectionError, activity, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                activity.finish();
                            }
                        });
                        return;
                    }

                    // Success marks the session as authenticated and shows the server message, or
                    // the default success text; OK applies the login response and finishes.
                    if (error == null) {
                        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                ProjectUtil.applyLoginResponse(response, activity);
                                activity.finish();
                            }
                        };
                        DataProvider.authenticatedSession = DataProvider.sessionId;
                        Analytics.logEvent("01- Account Login", "Authentication Response", msg != null ? msg : "");
                        String text = (msg == null) ? activity.getString(Strings.successful_login) : msg;
                        ProjectUtil.showErrorDialog(text, activity, listener);
                        return;
                    }

                    // A server error clears the authenticated session and shows the server's error
                    // text.
                    if (error != null) {
                        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                activity.finish();
                            }
                        };

                        DataProvider.authenticatedSession = null;
                        Analytics.logEvent("01- Account Login", "Authentication Response", error.getErrorMessage());
                        ProjectUtil.showErrorDialog(error.getErrorMessage(), activity, listener);
                    }
                }

                @Override
                protected void performLoad() {
                    //Set Params if we have TGT
                    if (action.contains("TGT")) {
                        String tgt = params.get("tgt");
                        String st = params.get("st");
                        String locale = params.get("locale");
                        String unit = params.get("units");
                        String currency = params.get("currency");
                        restart = Boolean.parseBoolean(params.get("restart"));

                        if (locale != null) {
                            ProjectUtil.putStringPref(activity.getApplicationContext(), "applicationLocale", locale);
                            ProjectUtil.setLocale(locale, activity.getApplicationContext());
                        }

                        if (unit != null) {
                            ProjectUtil.putStringPref(activity.getApplicationContext(), "unitofmeasure", unit);
                        }
                        if (currency != null) {
                            ProjectUtil.putStringPref(activity.getApplicationContext(), "currency", currency);
                        }
                        if (tgt != null) {
                            ProjectUtil.putStringPref(appContext, "tgt", tgt);
                        }
                        if (st != null) {
                            ProjectUtil.putStringPref(appContext, "st", st);
                        }
                    }
                    // Sends the link's "action" param as the path, with every link param as the
                    // query.
                    response = SearchApi.peekInstance().requestPath(fAction, fParams);

                }
            }.start2();
        } else if (actionsArr != null && actionsArr.length > 0) {

            for (int i = 0; i < actionsArr.length; i++) {
                String type = actionsArr[i];
                if ("LOGIN".equalsIgnoreCase(type)) {
                    // Saves every param as a query string in DataProvider, then opens the
                    // authentication screen marked as coming from deep linking.
                    DataProvider.extraParams = toQueryString(params);
                    Map<String, Object> loginExtras = new HashMap<>();
                    loginExtras.put("from", "Deep Linking");
                    Intent intent = createIntent(activity, "ProAuthenticate", loginExtras);
                    activity.startActivity(intent);
                } else if ("REGISTER".equalsIgnoreCase(type)) {
                    DataProvider.extraParams = toQueryString(params);
                    Map<String, Object> loginExtras = new HashMap<>();
                    loginExtras.put("from", "Deep Linking");
                    // The same as LOGIN, plus "opento" 1.
                    loginExtras.put("opento", 1);
                    Intent intent = createIntent(activity, "ProAuthenticate", loginExtras);
                    activity.startActivity(intent);
                } else if ("LISTING_DETAILS".equalsIgnoreCase(type)) {
                    // A listing link needs "propertyid"; without one this type is skipped.
                    String propId = params.get("propertyid");
                    if (propId == null || propId.length() <= 0) {
                        continue;
                    }

                    final DetailedListing tgtListing = new DetailedListing(false);
                    tgtListing.setListingUrl(propId);

                    String queryString = "";

                    // LeadBrand comes first, then only one of AgentId, CompanyId or OfficeId in
                    // that priority. LeadBrand=7 with CompanyId=3 gives "LeadBrand=7&CompanyId=3";
                    // LeadBrand alone leaves a trailing '&'.
                    String brandId = params.get("LeadBrand");
                    if (brandId != null) {
                        queryString = queryString + "LeadBrand=" + brandId + "&";
                    }

                    String agentId = params.get("AgentId");
                    String companyId = params.get("CompanyId");
                    String officeId = params.get("OfficeId");

                    if (agentId != null) {
                        queryString = queryString + "AgentId=" + agentId;
                    } else if (companyId != null) {
                        queryString = queryString + "CompanyId=" + companyId;
                    } else if (officeId != null) {
                        queryString = queryString + "OfficeId=" + officeId;
                    }

                    if (!queryString.isEmpty()) {
                        tgtListing.setQueryString(queryString);
                    }

                    SearchBase search = new SearchBase(activity, 1, activity.getString(Strings.fetch_property)) {

                        SimpleListing result = null;

                        @Override
                        protected void performSearch() {
                            if (result != null) {
                                ProjectUtil.openListingDetail(activity, result, 0);
                            }
                        }

                        @Override
                        protected void performLoad() {
                            // Loads the full listing, then wraps it as the only child of a new
                            // SimpleListing so openListingDetail can open it as result position 0.
                            tgtListing.loadChildren();

                            result = new SimpleListing();
                            result.configure(1, 1, 7, 1);
                            result.setLastCount(1);

                            int photoCount = tgtListing.getPhotoCount();
                            tgtListing.setImageUrl((photoCount > 0) ? tgtListing.getPhoto(0) : null);
                            result.setSource(tgtListing.getSource());

                            result.addChild(tgtListing);
                        }
                    };
                    search.start2();

                } else if ("SEARCH_OFFICE_AGENT".equalsIgnoreCase(type)) {

                    // Fetches the office and agent search settings with the guid and signature app
                    // id. An error response still opens the search screen, just without the cached
                    // response key; a null response shows the server-issue dialog.
                    SearchBase search = new SearchBase(activity, 1, activity.getString(Strings.retreving_search_settings), false) {


                        Response response = null;
                        final Map<String, Object> extras = new HashMap<String, Object>();

                        @Override
                        protected void performSearch() {
                            if (response != null) {
                                com.lorranix.android.xml.Error error = response.getError();
                                if (error == null) {
                                    ValueStore.getInstance().put("officeagentScreenXML", response);
                                    extras.put("chacheParam", "officeagentScreenXML");
                                }

                                ProjectUtil.startActivityWithMap(activity, "OfficeAgentSearch", extras, false);
                            } else {
                                ProjectUtil.showErrorDialog(activity.getString(Strings.temp_server_issue), activity, false);
                            }


                        }

                        @Override
                        protected void performLoad() {
                            final String guid = ProjectUtil.getGuid(activity);
                            int appSigId = ProjectUtil.getSignatureAppId(activity);
                            SearchApi searchApi = SearchApi.peekInstance();

                            response = searchApi.refineOfficeAgent(guid, appSigId);
                        }
                    };

                    search.start2();

                } else if ("".equalsIgnoreCase(type)) {
                    continue;
                } else if ("LOGOUT".equalsIgnoreCase(type)) {
                    // Invalidates the tokens on the server; return stops any later types in the
                    // list from running.
                    SearchBase searchBase = new SearchBase(activity, 1, activity.getString(Strings.logout)) {

                        Response response = null;

                        @Override
                        protected void performSearch() {
                            if (response != null) {
                                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface inter, int arg1) {
                                        inter.cancel();
                                        DataProvider.authenticatedSession = null;

                                        ProjectUtil.removePref(appContext, "tgt");
                                        ProjectUtil.removePref(appContext, "st");
                                        ProjectUtil.removePref(appContext, "applicationLocale");
                                        ProjectUtil.removePref(appContext, "unitofmeasure");
                                        ProjectUtil.removePref(appContext, "currency");

                                        ProjectUtil.setLocale(ProjectUtil.getSystemLocale().toString(), appContext);
                                        ProjectUtil.initAndLaunchLogin(activity);

                                    }
                                };
                                ProjectUtil.showErrorDialog(response.getMessage(), activity, listener);
                            } else {
                                String errorMessage = DataProvider.getErrorMessage();
                                if (errorMessage != null && errorMessage.length() > 0) {
                                    ProjectUtil.showErrorDialog(errorMessage, activity, false);
                                }
                            }
                        }

                        @Override
                        protected void performLoad() {
                            response = SearchApi.peekInstance().invalidateTgt();
                        }
                    };
                    searchBase.start2();
                    return;
                } else if ("".equalsIgnoreCase(type)) {
                    continue;
                } else if ("UPDATE_PROFILE".equalsIgnoreCase(type)) {
                    // Stores both tokens, where a missing one removes the stored key, marks the
                    // session as authenticated and saves the profile values; the locale is applied
                    // and login reopened only when restart is "true".
                    String locale = params.get("locale");
                    String unit = params.get("units");
                    String currency = params.get("currency");
                    final boolean restart = Boolean.parseBoolean(params.get("restart"));

                    String tgt = params.get("tgt");
                    String st = params.get("st");
                    putStringPref(activity, "tgt", tgt);
                    putStringPref(activity, "st", st);
                    DataProvider.authenticatedSession = DataProvider.sessionId;

                    if (locale != null) {
                        ProjectUtil.putStringPref(activity.getApplicationContext(), "applicationLocale", locale);
                    }

                    if (unit != null) {
                        ProjectUtil.putStringPref(activity.getApplicationContext(), "unitofmeasure", unit);
                    }
                    if (currency != null) {
                        ProjectUtil.putStringPref(activity.getApplicationContext(), "currency", currency);
                    }
                    if (restart) {
                        if (locale != null) {
                            ProjectUtil.setLocale(locale, activity.getApplicationContext());
                        }
                        ProjectUtil.initAndLaunchLogin(activity);
                    }
                }

            }

        } else if (action != null && action.contains("TGT")) {
            // Stores the tokens and marks the session as authenticated without any request.
            String tgt = params.get("tgt");
            String st = params.get("st");
            putStringPref(activity, "tgt", tgt);
            putStringPref(activity, "st", st);
            DataProvider.authenticatedSession = DataProvider.sessionId;

        }
    }

    /**
     * The login screen's class name comes from a string resource; CLEAR_TOP clears the screens
     * above it, and the caller finishes.
     */
    public static void launchLoginActivity(Activity activity) {
        Intent in = new Intent();
        in.setClassName(activity.getApplicationContext(), getLoginClassName(activity.getApplicationContext()));
        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(in);
        activity.finish();
    }

    /**
     * Setup must run before login opens so launchState, encryption and appContext are ready.
     */
    public static void initAndLaunchLogin(BaseActivity2 activity) {
        initializeApp(activity);
        launchLoginActivity(activity);
    }

    /**
     * Returns false for a null response or one without a main menu; the splash color is saved
     * first in either case. On success it installs the response's branding, or the app config
     * branding when absent, copies the menu, authentication and branding into the current
     * response, and finishes the screen.
     */
    public static boolean applyLoginResponse(Response response, final BaseActivity2 activity) {
        if (response == null) {
            return false;
        }

        BrandingInfo brinfo = (response != null) ? response.getBrinfo() : null;
        String splashColor = (brinfo != null) ? brinfo.getSplashBackgroundColor() : null;
        if (splashColor != null) {
            putStringPref(activity, "splashbg", splashColor);
        }

        MainMenu mainMenu = (response != null) ? response.getMainMenu() : null;
        if (mainMenu == null) {
            return false;
        }

        markMenuGroups(response);
        BrandingInfo menuBrand = response.getBrinfo();

        if (menuBrand == null) {
            menuBrand = SearchApi.getAppConfig().getBrandingInfo();
        }

        AppConfig2 appInfo = new AppConfig2(menuBrand);
        SearchApi.peekInstance();
        SearchApi.setBranding(appInfo);
        Response appConfigXml = SearchApi.peekInstance().getResponse();

        appConfigXml.setMainMenu(mainMenu);
        appConfigXml.setAuthenticate(response.getAuthenticate());
        appConfigXml.setBrinfo((HomeBrandInfo) menuBrand);

        activity.finish();
        return true;
    }

    public static void markMenuGroups(Response response) {
        if (response == null) {
            return;
        }

        MainMenu mainMenu = response.getMainMenu();
        Menu menu = (mainMenu != null) ? mainMenu.getMenu() : null;
        if (menu == null) {
            return;
        }

        markMenuGroups(menu);
    }

    /**
     * Works bottom-up: submenus are marked first, and a menu holding a MENU_GROUP item becomes
     * type 1, the type reorganizeMenu flattens. The break stops at the first group item, so
     * submenus of later siblings are not visited.
     */
    public static void markMenuGroups(Menu menu) {
        if (menu == null) {
            return;
        }

        List<MenuItem> items = menu.getMenuItems();
        if (items != null) {
            for (MenuItem item : items) {
                Menu subMenu = item.getMenu();
                markMenuGroups(subMenu);

                if ("MENU_GROUP".equalsIgnoreCase(item.getMenuType())) {
                    menu.setMenuType(1);
                    break;
                }
            }
        }
    }

    /** Same as parseResponse. */
    public static Response parseResponseXml(String xml) {
        return parseResponse(xml);
    }

    /**
     * Parses the XML with Simple XML and marks menu groups; any parse failure is logged and gives
     * null, while a null string throws before the try.
     */
    public static Response parseResponse(String xml) {
        ByteArrayInputStream stream = new ByteArrayInputStream(xml.getBytes());
        Serializer serializer = new Persister();
        try {
            Response response = serializer.read(Response.class, stream);
            markMenuGroups(response);
            return response;
        } catch (Exception e) {
            Log.e("ProjectUtil", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Shortens a price to k, m, b or t in the default locale's currency. Ranges are split on '-'
     * and formatted piece by piece, and every character except digits and '.' is stripped. Up to
     * two decimals are shown, but none once the scaled value passes 100. In a US-dollar locale
     * "950" gives "$950", "1500" gives "$1.5k" and "1250000" gives "$1.25m". Text with no digits
     * left throws NumberFormatException.
     */
    public static String formatPrice(String price) {
        if (price == null || price.length() < 1) {
            return price;
        }

        // indexOf above 0 leaves a leading minus untouched; it is then stripped below, so "-5"
        // gives "$5".
        if (price.indexOf("-") > 0) {
            String[] parts = price.split("-");
            StringBuilder text = new StringBuilder(formatPrice(parts[0]));
            for (int i = 1; i < parts.length; i++) {
                text.append("-");
                text.append(formatPrice(parts[i]));
            }
            return text.toString();
        }

        price = price.replaceAll("[^\\d.]", "");
        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();
        currencyFormatter.setMaximumFractionDigits(2);
        currencyFormatter.setMinimumFractionDigits(0);
        double p = Double.parseDouble(price);
        String formattedValue = "";
        if (p < 1000) {
            formattedValue = currencyFormatter.format(p);
        } else if (p < 1000000) {
            double i = p / 1000;
            if (i > 100) {
                currencyFormatter.setMaximumFractionDigits(0);
            }
            formattedValue = currencyFormatter.format(i) + "k";
        } else if (p < 1000000000) {
            double i = p / (1000 * 1000);
            if (i > 100) {
                currencyFormatter.setMaximumFractionDigits(0);
            }
            formattedValue = currencyFormatter.format(i) + "m";
        } else if (p < 1000000000000L) {
            double i = p / (1000 * 1000000);
            if (i > 100) {
                currencyFormatter.setMaximumFractionDigits(0);
            }
            formattedValue = currencyFormatter.format(i) + "b";
        } else {
            double i = p / 1000000000000L;
            if (i > 100) {
                currencyFormatter.setMaximumFractionDigits(0);
            }
            formattedValue = currencyFormatter.format(i) + "t";
        }
        return formattedValue;
    }

    /**
     * Formats whole currency units with the locale's grouping and removes the currency symbol;
     * "1234567.8" gives "1,234,568" in a US locale. Non-numeric text throws NumberFormatException.
     */
    public static String formatCurrency(String price) {
        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();
        currencyFormatter.setMaximumFractionDigits(0);
        double p = Double.parseDouble(price);
        String text = currencyFormatter.format(p);
        text = text.replace(currencyFormatter.getCurrency().getSymbol(), "");

        return text;
    }

    /**
     * setupApplication sets launchState to "RUNNING", and this overwrites it with "INITIALIZED"
     * afterwards.
     */
    public static void initializeApp(BaseActivity2 activity) {
        initCrashReporting(activity);
        setupApplication(activity);
        DataProvider.launchState = "INITIALIZED";
    }

    public static void initCrashReporting(BaseActivity2 activity) {
        try {
            // Crash collection follows the build flag; any failure is only logged.
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(AppBuildConfig.CRASHLYTICS_ENABLED);
        } catch (Exception e) {
            Log.e("AppLauncher", e.getMessage(), e);
        }
    }

    public static void setupApplication(BaseActivity2 activity) {
        // Encryption has to exist before encryptStoredPrefs and before preferences such as
        // "agentid" are read.
        ProjectUtil.initEncryption(activity);
        applyThemeRatios(activity.getString(Strings.home_template));
        ProjectUtil.loadSignatureAppId(activity);
        Context context = activity.getApplicationContext();
        Resources resources = activity.getResources();

        SearchApi api = SearchApi.getInstance(context);
        ProjectUtil.initEncryption(activity);
        ProjectUtil.encryptStoredPrefs(context);
        ListingFactory.setProvider(api);
        ValueStore.initialize();
        // replacePlaceholders swaps "{protocol}" in URLs for the package name.
        DataProvider.sessionParams.put("{protocol}", context.getPackageName());
        ServerConnector.clearCache();
        ProjectUtil.urlSchema = activity.getString(Strings.schema);

        urlLogEnabled = ProjectUtil.getPrefBoolean(activity.getApplication(), "URL_LOG_PARAM");
        Log.i("URL", urlLogEnabled ? "Logs will follow" : "No Logs");

        ProjectUtil.appContext = context;
        ProjectUtil.density = resources.getDisplayMetrics().density;
        int downloadingRes = AppResources.Drawables.downloading_new;
        int noPhotoRes = AppResources.Drawables.no_photo;
        ProjectUtil.downloadingBitmap = BitmapFactory.decodeResource(resources, downloadingRes);
        noPhotoBitmap = BitmapFactory.decodeResource(resources, noPhotoRes);

        AppActivity.refineSettings = null;

        // Remember the current version code after an upgrade
        if (ProjectUtil.isVersionUpgraded(context)) {
            ProjectUtil.saveCurrentVersionCode(activity);
        }

        //Set Default view Value
        {
            // -1 means no default view has been stored yet, so the string resource value is saved
            // once; a non-numeric resource throws NumberFormatException.
            int currentDefaultView = ProjectUtil.getPrefInt(activity, "default_view_new", -1);
            if (currentDefaultView == -1) {
                String defViewStr = activity.getString(Strings.default_view);
                ProjectUtil.putIntPref(activity, "default_view_new", Integer.parseInt(defViewStr));
            }
        }

        DataProvider.launchState = "RUNNING";

        // A stored agent id fills the "{AGENTID}" placeholder in later URLs.
        final String fAgentId = ProjectUtil.getPrefString(activity, "agentid");
        if (fAgentId != null) {
            DataProvider.sessionParams.put("{AGENTID}", fAgentId);
        }
        ProjectUtil.setupUncaughtHandler(activity);
    }

    /**
     * Reads the stored id first and falls back to the string resource, saving it so later launches
     * read the preference; a resource value of 0 is read again on every call.
     */
    public static void loadSignatureAppId(Context context) {
        signatureAppId = getPrefInt(context, "sig_appid");
        if (signatureAppId == 0) {
            String strVal = context.getString(Strings.signature_app_id);
            if (strVal != null) {
                signatureAppId = Integer.parseInt(strVal);
                putIntPref(context, "sig_appid", signatureAppId);
            }
        }
    }

    /**
     * Loads lazily while the id is 0 and a context is available.
     */
    public static int getSignatureAppId(Context context) {
        if (signatureAppId == 0 && context != null) {
            ProjectUtil.loadSignatureAppId(context);
        }
        return signatureAppId;
    }

    /**
     * The previous default handler and the connectivity manager are passed to Logger, which
     * becomes the process-wide handler.
     */
    protected static void setupUncaughtHandler(BaseActivity2 activity) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Thread.setDefaultUncaughtExceptionHandler(new Logger(Thread.getDefaultUncaughtExceptionHandler(), manager, activity.getApplicationContext()));
    }

    /**
     * Failures to delete are only logged.
     */
    public static void deleteGuidFile(BaseActivity2 activity) {
        try {
            String packageName = activity.getApplicationContext().getPackageName();
            File root = Environment.getExternalStorageDirectory();
            File govtDir = new File(root, ".realestate/" + packageName);
            File file = new File(govtDir, GUID_CACHE_FILE);
            Log.i("ProjectUtil", "Deleting GUID file:" + file.getAbsolutePath());
            boolean deleted = file.delete();
            Log.i("ProjectUtil", "Deleting GUID " + (deleted ? "Successfully" : "Failed"));
        } catch (Exception e) {
            Log.e("ProjectUtil", "Error removing the GUID ", e);
        }
    }

    public static boolean isNullOrEmpty(String value) {
        return TextUtils.isEmpty(value);
    }

    /**
     * Requires the whole value to match, not just a substring; null input gives false.
     */
    public static boolean matchesRegex(String value, String regex) {
        if (value == null || regex == null)
            return false;

        Pattern pattern = Pattern.compile(regex);
        return pattern.matcher(value).matches();
    }

    public static boolean isValidEmail(String email) {
        return matchesRegex(email, ".+@.+\\.[a-z]+");
    }

    public static boolean isAcceptable(String password) {
        return true;
    }

    /**
     * Two runs of 2 to 20 letters or whitespace separated by at least one space; "Ann Lee" passes,
     * while "Ann" and "Jo-Ann Lee" fail.
     */
    public static boolean isValidName(String name) {
        return matchesRegex(name, "^([a-zA-Z\\s]{2,20}) ?[ ]? ([a-zA-Z\\s]{2,20})$");
    }

    /**
     * Optional "(" and one leading digit, three digits, optional ")", then 3 and 4 digits with
     * optional '-' or space separators; "(555) 123-4567" and "15551234567" pass, "+1 555 123 4567"
     * fails.
     */
    public static boolean isValidPhone(String phone) {
        return matchesRegex(phone, "^\\(?\\d{0,1}\\(?(\\d{3})\\)?[- ]?(\\d{3})[- ]?(\\d{4})$");
    }

    public static boolean isNetworkAvailable(Context context) {
        return true;
    }

    /**
     * Reads the login class name from a string resource; a null context gives "".
     */
    public static String getLoginClassName(Context context) {
        String loginClassName = "";
        if (context != null) {
            loginClassName = context.getString(Strings.app_login_class);
        }

        return loginClassName;
    }

    /**
     * Class name of the in-app web view screen used by openWebView and the area dialog.
     */
    public static String getSearchWebViewClass() {
        String webViewClass = "com.lorranix.android.search.SAWebView";
        return webViewClass;
    }

    public static String getAppIdentifier(Context context) {
        String id = DataProvider.apiBaseUrl;
        return id;
    }

    /**
     * Returns the first non-loopback address from the interface enumeration, IPv4 or IPv6,
     * whichever comes first; null when there is none or a SocketException occurs.
     */
    public static String getLocalIp() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    final InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ip = inetAddress.getHostAddress();
                        Log.i("ProjectUtil", "***** IP=" + ip);
                        return ip;
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("ProjectUtil", ex.toString());
        }
        return null;
    }

    /**
     * Each sessionParams key, braces included, is replaced literally. Location placeholders stay
     * as they are when no last location is known, and "{tgt}" and "{st}" become "" when the
     * preference is missing. Null or empty URLs come back unchanged.
     */
    public static String replacePlaceholders(String url) {
        if (url != null && url.length() > 0) {
            for (String key : DataProvider.sessionParams.keySet()) {
                url = url.replace(key, DataProvider.sessionParams.get(key));
            }

            if (url.contains("{latitude}") && GpsManager.lastLocation != null) {
                url = url.replace("{latitude}", GpsManager.lastLocation.getLatitude() + "");
            }

            if (url.contains("{longitude}") && GpsManager.lastLocation != null) {
                url = url.replace("{longitude}", GpsManager.lastLocation.getLongitude() + "");
            }

            if (url.contains("{tgt}")) {
                String tgt = getPrefString(appContext, "tgt");
                url = url.replace("{tgt}", (tgt != null) ? tgt : "");
            }

            if (url.contains("{st}")) {
                String st = getPrefString(appContext, "st");
                url = url.replace("{st}", (st != null) ? st : "");
            }
        }
        return url;
    }

    /**
     * Builds a support email body from app, device and profile details and opens an email chooser
     * addressed to the comma-separated support addresses.
     */
    public static void sendSupportEmail(Activity activity, AppConfig2 brandingInfo) {
        SearchApi instance = SearchApi.peekInstance();
        Response appConfigXml = instance.getResponse();
        Authenticate auth = (appConfigXml != null) ? appConfigXml.getAuthenticate() : null;
        List<AuthenticationAction> actions = (auth != null) ? auth.getAuthenticationActionList() : null;
        int len = actions != null ? actions.size() : 0;
        AuthenticationAction action = (len > 0) ? actions.get(0) : null;
        // The first authentication action decides the agent line: professional and authenticated
        // gives "Yes", not professional gives "No", professional but not authenticated gives
        // "Logged Out", and without an action the line is "No".
        boolean user_type = (action != null) ? action.isProfessional() : false;
        boolean isAuth = (action != null) ? action.isAuthenticated() : false;
        String lang = null;
        if (user_type && isAuth) {
            lang = "Yes";
        } else if (!user_type) {
            lang = "No";
        } else if (user_type && !isAuth) {
            lang = "Logged Out";
        }

        Context context = activity.getApplicationContext();
        String guid = getGuid(context);
        String num = getPrefString(context, "phone");
        String email = getPrefString(context, "email");
        String userId = getPrefString(context, "sausernum");
        String appLang = getPrefString(context, "applicationLocale");
        String currency = getPrefString(context, "currency");
        String unitofmeasure = getPrefString(context, "unitofmeasure");
        Locale locale = Resources.getSystem().getConfiguration().locale;
        String ip = getLocalIp();

        StringBuilder sb = new StringBuilder();
        sb.append("\n\n *** Technical Details ***");
        sb.append("\n\n App Version: " + getAppVersion(context));
        // Lines for values that are null are left out.
        if (guid != null)
            sb.append("\n GUID: " + guid);
        if (locale != null) {
            sb.append("\n Device Language: " + locale.getLanguage() + "-" + locale.getCountry());
        }
        if (appLang != null) {
            sb.append("\n Profile Language: " + appLang);
        }
        if (currency != null) {
            sb.append("\n Profile Currency: " + currency);
        }
        if (unitofmeasure != null) {
            sb.append("\n Profile Unit of Measure: " + unitofmeasure);
        }
        if (num != null) {
            sb.append("\n Phone: " + num);
        }
        if (email != null) {
            sb.append("\n Email: " + email);
        }
        if (userId != null) {
            sb.append("\n User Id: " + userId);
        }
        if (ip != null) {
            sb.append("\n IP: " + ip);
        }

        sb.append("\n Signature App Id: " + getSignatureAppId(context));
        sb.append("\n Title: " + activity.getString(Strings.app_name));
        sb.append("\n Build: " + activity.getString(Strings.build));
        sb.append("\n Brand Name: " + ((brandingInfo != null) ? brandingInfo.getBrandName() : ""));
        sb.append((lang != null) ? ("\n Authenticated as Agent: " + lang) : "");
        sb.append("\n Model: " + android.os.Build.MODEL);
        sb.append("\n Phone Brand :" + android.os.Build.BRAND);
        sb.append("\n");
        sb.append("\n Carrier :" + SearchApi.peekInstance().getCarrierName());
        sb.append("\n");
        sb.append("\n SDK Version: " + android.os.Build.VERSION.SDK);
        sb.append("\n Android Version: " + android.os.Build.VERSION.RELEASE);
        sb.append("\n Screen Height: " + ProjectUtil.screenHeight);
        sb.append("\n Screen Width: " + ProjectUtil.screenWidth);

        Intent in = new Intent(Intent.ACTION_SEND);
        in.setType("application/octet-stream");
        String emailStr = activity.getString(Strings.support_email);
        String[] emails = null;
        if (emailStr.contains(",")) {
            emails = emailStr.split(",");
        } else {
            emails = new String[]{emailStr};
        }

        in.putExtra(Intent.EXTRA_EMAIL, emails);
        in.putExtra(Intent.EXTRA_TEXT, sb.toString());
        in.putExtra(Intent.EXTRA_SUBJECT, activity.getString(Strings.support_email_subject));

        startEmailChooser(activity, in, false);
    }

    /** Same as createAnchoredCrop. */
    public static ImageLoadOptions createImageOptions(Context context, String position) {
        return createAnchoredCrop(context, position);
    }

    /**
     * Maps the position name to an index and the index to a gravity value: TOP_RIGHT 2, TOP_LEFT
     * 0, NONE 8, BOTTOM_RIGHT 4, BOTTOM_LEFT 6, and 8 for null or any other name.
     */
    public static ImageLoadOptions createAnchoredCrop(Context context, String position) {

        int layoutResource = 0;
        int gravity = 8;
        if (position != null) {
            {
                switch (position) {
                    case "TOP_RIGHT":
                        layoutResource = 4;
                        break;
                    case "TOP_LEFT":
                        layoutResource = 3;
                        break;
                    case "NONE":
                        layoutResource = 0;
                        break;
                    case "BOTTOM_RIGHT":
                        layoutResource = 2;
                        break;
                    case "BOTTOM_LEFT":
                        layoutResource = 1;
                        break;
                    default:
                        layoutResource = -1;
                        break;
                }
            }

            switch (layoutResource) {
                case 0:
                    gravity = 8;
                    break;
                case 1:
                    gravity = 6;
                    break;
                case 2:
                    gravity = 4;
                    break;
                case 3:
                    gravity = 0;
                    break;
                case 4:
                    gravity = 2;
                    break;
                default:
                    gravity = 8;
                    break;
            }
        }

        return new ImageLoadOptions(context, gravity);
    }

    /**
     * Reads the system status bar height resource; 0 when the resource does not exist.
     */
    public static int getStatusBarHeight(Context context) {
        int height = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            height = context.getResources().getDimensionPixelSize(resourceId);
        }
        return height;
    }

    /**
     * Form-encodes in UTF-8, so spaces become '+'; UTF-8 is a required charset, so the "" fallback
     * does not trigger, but a null value throws.
     */
    public static String encodeUtf8(String value) {
        String text = "";
        try {
            text = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("ProjectUtil", "encodeUTF8 failed: " + value, e);
        }
        return text;
    }

    /**
     * The key comes from a string resource; when construction fails, the previous encryptor, null
     * on first use, stays in place.
     */
    public static void initEncryption(Context context) {
        try {
            encryptor = new CryptUtil(context.getString(Strings.enc_key));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * One-time migration: every String value is encrypted in place and the flag is set so it does
     * not run again. It does nothing when already flagged or without an encryptor, leaves
     * non-String values as they are, and keeps values whose encryption returns null in plain text.
     */
    private static void encryptStoredPrefs(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        Boolean isEncrypted = settings.getBoolean(ENCRYPTED_PREFERENCES, false);
        if (isEncrypted || encryptor == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        Map<String, ?> prefKeys = settings.getAll();
        for (String key : prefKeys.keySet()) {
            Object val = prefKeys.get(key);
            if (val == null || !(val instanceof String)) {
                continue;
            }
            String encValue = encryptor.encryptToBase64((String) val);
            if (encValue == null) {
                continue;
            }
            editor.putString(key, encValue);
        }
        editor.putBoolean(ENCRYPTED_PREFERENCES, true);
        editor.commit();
    }

    public static class DelegatingDrawable extends BitmapDrawable {
        protected Drawable delegate;

        @Override
        public void draw(Canvas canvas) {
            if (delegate != null) {
                delegate.draw(canvas);
            }
        }
    }

    /**
     * Html image getter that returns an empty placeholder at once and loads the real image in an
     * AsyncTask; when it arrives, the placeholder takes its bounds and delegate and the view is
     * invalidated.
     */
    public static class UrlDrawableGetter implements Html.ImageGetter {
        View view;
        Context context;

        public UrlDrawableGetter(View description, Context cont) {
            context = cont;
            view = description;
        }

        @Override
        public Drawable getDrawable(String source) {
            DelegatingDrawable holder = new DelegatingDrawable();
            new ImageFetchTask(holder).execute(source);
            return holder;
        }

        public class ImageFetchTask extends AsyncTask<String, Void, Drawable> {

            DelegatingDrawable holder;

            public ImageFetchTask(DelegatingDrawable delegatingDrawable) {
                holder = delegatingDrawable;
            }

            /**
             * Sends a GET with the Apache HTTP client and returns the response body stream.
             */
            private InputStream openStream(String url) throws IOException {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                return httpClient.execute(new HttpGet(url)).getEntity().getContent();
            }

            /**
             * Any failure, including a body that does not decode to a drawable, gives null; the
             * stream is closed in every case.
             */
            public Drawable fetchDrawable(String urlString) {
                InputStream is = null;
                try {
                    is = openStream(urlString);
                    Drawable d = Drawable.createFromStream(is, "src");
                    d.setBounds(0, 0, 0 + d.getIntrinsicWidth(), 0 + d.getIntrinsicHeight());
                    return d;
                } catch (Exception e) {
                    return null;
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
            }

            @Override
            protected Drawable doInBackground(String... params) {
                return fetchDrawable(params[0]);
            }

            /**
             * Runs on the main thread through onPostExecute; a null drawable leaves the
             * placeholder empty.
             */
            protected void setDrawable(Drawable drawable) {
                // the download failed
                if (drawable == null) {
                    return;
                }
                holder.setBounds(0, 0, 0 + drawable.getIntrinsicWidth(), 0 + drawable.getIntrinsicHeight());
                holder.delegate = drawable;
                view.invalidate();
            }

            @Override
            protected void onPostExecute(Drawable result) {
                setDrawable(result);
            }
        }
    }

    /**
     * Lowercases the locale and swaps '_' for '-': "en_US" gives "en-us".
     */
    public static String getLocaleTag() {
        String language = appLocale.toString().toLowerCase().replace('_', '-');
        return language;
    }

    /**
     * Splits on '-': "en-US" gives language en, country US, and "fr" gives language only. The
     * change applies to the application resources and to appLocale.
     */
    public static void setLocale(String locale, Context applicationContext) {
        String localeParts[] = locale.split("-");
        Locale newLocale = (localeParts.length > 1) ? new Locale(localeParts[0], localeParts[1]) : new Locale(localeParts[0]);

        final Resources resources = applicationContext.getResources();
        final Configuration config = resources.getConfiguration();
        if (Build.VERSION.SDK_INT >= 17) {
            config.setLocale(newLocale);
        } else {
            config.locale = newLocale;
        }
        appLocale = newLocale;
        resources.updateConfiguration(config, null);
    }

    /**
     * Weights the channels 0.299, 0.587 and 0.114 and calls the color dark below half brightness.
     * Pure blue scores 0.114 and is dark, yellow scores 0.886, and mid gray 128 scores about 0.502
     * and is not dark.
     */
    public static boolean isDarkColor(int brandColor) {
        final float redColor = (Color.red(brandColor) * 0.299f);
        final float greenColor = (Color.green(brandColor) * 0.587f);
        final double blueColor = (Color.blue(brandColor) * 0.114);

        double fontColorPct = (redColor / 255) + (greenColor / 255) + (blueColor / 255);
        return fontColorPct < 0.5;
    }

    /**
     * Template "0" uses map 0.15, list 0.07 and minimum 60; template "3" uses map 0.10, list 0.16
     * and minimum 60. Other templates keep the current values.
     */
    public static void applyThemeRatios(String appTemplate) {
        {
            if ("0".equals(appTemplate)) {
                ProjectUtil.mapRatio = 0.15;
                ProjectUtil.listRatio = 0.07;
                ProjectUtil.minMapWidth = 60;
            } else if ("3".equals(appTemplate)) {
                ProjectUtil.mapRatio = 0.10;
                ProjectUtil.listRatio = 0.16;
                ProjectUtil.minMapWidth = 60;
            }
        }
    }
}
