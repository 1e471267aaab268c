package com.mivorio.dev137436.app238949;

import android.net.Uri;

import java.util.Locale;

/**
 * Rewrites links before they are handed to another app.
 */
public final class IntentFactory {

    /** Link to an identifier (tel:, sms:, market:): whitespace is removed. */
    static final int IDENTIFIER = 5432;
    /** Link to an address or place (mailto:, geo:): kept as written. */
    static final int ADDRESS = 5418;
    /** Link to a video (vnd.youtube:): written in the opaque form {@code vnd.youtube:<id>}. */
    static final int VIDEO = 5383;

    private IntentFactory() {
    }

    /**
     * Uri to launch for a link of the given kind (IDENTIFIER, ADDRESS or VIDEO): scheme plus the
     * normalised scheme-specific part, without fragment. Other codes return the uri unchanged.
     */
    public static Uri rewriteUri(Uri uri, int code) {
        String part = uri.getEncodedSchemeSpecificPart();
        switch (code) {
            case IDENTIFIER:
                part = part.replaceAll("\\s|%20", "");
                break;
            case ADDRESS:
                break;
            case VIDEO:
                part = part.replaceFirst("^//", "");
                break;
            default:
                return uri;
        }
        return Uri.parse(uri.getScheme() + ":" + part);
    }

    /** The uri with scheme and host in lower case, for links that leave the app. */
    public static Uri normalizeUri(Uri uri) {
        Uri normal = uri.normalizeScheme();
        String authority = normal.getEncodedAuthority();
        if (authority == null) return normal;
        int hostStart = authority.lastIndexOf('@') + 1;
        return normal.buildUpon().encodedAuthority(authority.substring(0, hostStart)
                + authority.substring(hostStart).toLowerCase(Locale.US)).build();
    }
}
