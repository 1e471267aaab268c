package com.mivorio.dev137436.app238949;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens links: in-app pages named by internal links, and links that leave the app (store, web, sms).
 */
public final class IntentUtils {

    private static final String PAGE_PACKAGE = "com.mivorio.dev137436.app238949.";
    private static final String NAVIGATION_PAGE = "com.mivorio.dev137436.app238949.NAVIGATION_PAGE";

    private IntentUtils() {
    }

    /**
     * Intent that hands the uri to another app; sms links are sent with ACTION_SENDTO.
     * The scheme is the one the link had before it was rewritten.
     */
    public static Intent buildIntent(Uri uri, String originalScheme) {
        boolean sms = "sms".equals(originalScheme) || "smsto".equals(originalScheme);
        return new Intent(sms ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens the url with ACTION_VIEW in another app.
     *
     * @throws ActivityNotFoundException when no app takes it
     */
    public static void openExternal(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens primary, or fallback when no app takes primary; shows a toast when neither opens.
     */
    public static void openLink(Context context, String primary, String fallback) {
        boolean resolves = new Intent(Intent.ACTION_VIEW, Uri.parse(primary))
                .resolveActivity(context.getPackageManager()) != null;
        if (!(resolves && tryOpenExternal(context, primary)) && !tryOpenExternal(context, fallback)) {
            Toast.makeText(context, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the page an internal link {@code mivorio://<PageClassSimpleName>[/<path>]} names: an Activity
     * is started (the path goes into the NAVIGATION_PAGE extra), any other page class is created and its
     * public {@code runIntent(Context)} is called. Returns false when the page is unknown or cannot open.
     */
    public static boolean tryOpenUri(Context context, Uri uri) {
        String page = uri.getHost();
        if (page == null || page.length() == 0) return false;
        try {
            Class<?> pageClass = Class.forName(PAGE_PACKAGE + page);
            if (Activity.class.isAssignableFrom(pageClass)) {
                Intent intent = new Intent(context, pageClass);
                String path = uri.getEncodedPath();
                if (path != null && path.length() > 1) {
                    intent.putExtra(NAVIGATION_PAGE, path);
                }
                start(context, intent);
            } else {
                Object instance = pageClass.getConstructor().newInstance();
                pageClass.getMethod("runIntent", Context.class).invoke(instance, context);
            }
            return true;
        } catch (ReflectiveOperationException e) {
            return false;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Amazon Appstore id ({@code android?p=<package>}) of a {@code details?id=<package>} link, "" otherwise.
     */
    public static String getAmazonAppId(String link) {
        String pkg = getPackage(link);
        return pkg.length() == 0 ? "" : "android?p=" + pkg;
    }

    /**
     * True on devices whose maker ships its own store instead of Google Play (Huawei, AppGallery).
     */
    public static boolean isAlternateStore() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * AppGallery details link for the package a {@code details?id=<package>} link names, "" otherwise.
     */
    public static String getAlternateStoreLink(Context context, String link) {
        String pkg = getPackage(link);
        return pkg.length() == 0 ? "" : "appmarket://details?id=" + pkg;
    }

    /** Package named by a store sublink such as {@code details?id=<package>}, "" for other links. */
    private static String getPackage(String link) {
        Uri uri = Uri.parse("market://" + link);
        String pkg = "details".equals(uri.getHost()) ? uri.getQueryParameter("id") : null;
        return pkg == null ? "" : pkg;
    }

    private static boolean tryOpenExternal(Context context, String url) {
        try {
            openExternal(context, url);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Starts the intent, in a new task when the context is no Activity. */
    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
