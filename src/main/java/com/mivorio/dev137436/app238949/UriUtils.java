package com.mivorio.dev137436.app238949;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Classifies and formats the links a page follows.
 */
public final class UriUtils {

    private static final String INTERNAL_SCHEME = "mivorio";
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private UriUtils() {
    }

    /** True for links to an in-app page ({@code mivorio://...}). */
    public static boolean isInternalLink(Uri uri) {
        return INTERNAL_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /** The link as a person reads it (percent-decoded). */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Shortens a display url of an asset page to its path inside the assets. */
    public static String formatDisplayUrl(String url) {
        return url.startsWith(ASSET_PREFIX) ? url.substring(ASSET_PREFIX.length()) : url;
    }

    /** True for URIs that stay in the WebView: asset pages, about:blank and javascript:. */
    public static boolean isSpecialUri(Uri uri) {
        String url = uri.toString();
        return url.startsWith(ASSET_PREFIX) || "about:blank".equalsIgnoreCase(url)
                || "javascript".equalsIgnoreCase(uri.getScheme());
    }

    /** tel: Uri of the link's number without visual separators (spaces, dashes, dots, brackets). */
    public static Uri toPhoneUri(Uri uri) {
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }
}
