/*
 * Builds a store link from the Market41967_sublink string resource and opens it through
 * IntentUtils.openLink, choosing Amazon, an alternate store or Google Play by device checks, each
 * call taking an app-scheme link and a second web link.
 */
package com.mivorio.dev137436.app238949;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market41967 {

    public void runIntent(Context context) {
        Resources resources = context.getApplicationContext().getResources();
        String link = resources.getString(R.string.Market41967_sublink);

        String navLink;
        if (IntentUtils.isAmazonDevice()) {
            String appId = IntentUtils.getAmazonAppId(link);
            // An empty app id leaves nothing to open, so the user gets a toast instead.
            if (appId.length() > 0) {
                String linkAndroid = "amzn://apps/"+appId;
                String linkAlt = "http://www.amazon.com/gp/mas/dl/"+appId;
                IntentUtils.openLink(context, linkAndroid, linkAlt);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (IntentUtils.isAlternateStore()) {
            String altStoreLink = IntentUtils.getAlternateStoreLink(context, link);
            // A null or empty result opens nothing and shows no message.
            if (altStoreLink != null && !altStoreLink.equals("")) {
                IntentUtils.openLink(context, altStoreLink, altStoreLink);
            }
        } else {
            String linkAndroid = "market://"+link;

            if (link.startsWith("details?") || link.startsWith("developer?")) {
                navLink = "http://play.google.com/store/apps/" + link;
            } else if (link.startsWith("dev?")) {
                navLink = "https://play.google.com/store/apps/" + link;
            } else {
                navLink = "http://play.google.com/store/" + link;
            }

            IntentUtils.openLink(context, linkAndroid, navLink);
        }
    }
}
