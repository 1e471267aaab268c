/*
 * Activity that shows a single WebView page from the app's assets or from a resource URL, with a
 * toolbar refresh item and a banner ad. onCreate configures the WebView and chooses what to load
 * from an intent extra or from saved state. PageWebViewClient routes each link by scheme: some
 * schemes go to dial, mail, map, market or video intents, others open in an outside app, and the
 * rest load in place. Its lastUrl field lets an about:blank navigation repeat the previous link.
 * PageChromeClient handles geolocation prompts by parking the WebView callback until
 * onRequestPermissionsResult answers it.
 */
package com.mivorio.dev137436.app238949;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions.Callback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage463151 extends MivorioActivity {
	
	/**
	 * Requested together under request code 1, which onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION,
	};
	
	private static NavigationHelper helper = new NavigationHelper();

	WebView webView;
	MenuItem refreshItem;
	/**
	 * -1 means the color has not been read yet; onCreate fills it from AppColors.
	 */
	int accentColor = -1;
	private int pendingFlag = -1;
	/**
	 * When true, ordinary links open in an outside app and sms links take that same path instead
	 * of launchUri.
	 */
	private boolean externalHandling = true;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load can still
	 * start the refresh animation.
	 */
	private boolean loading = false;
	/**
	 * Controls both the WebView geolocation setting and whether prompts are answered at all; while
	 * false, each prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * The callback and origin are held together from the prompt until onRequestPermissionsResult
	 * invokes the callback and clears both fields.
	 */
	private Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	/**
	 * Looks up a public no-argument WebView method by name and calls it; a missing method or a
	 * failed call does nothing, as does a null webView.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView == null) return;
		
		try {
			WebView.class.getMethod(methodName).invoke(webView);
		} catch (NoSuchMethodException e) {
			// Just ignore if the method isn't present.
		} catch (IllegalAccessException e) {
			// Ignored.
		} catch (InvocationTargetException e) {
			// Ignored.
		}
	}
	
	/**
	 * Does nothing until onCreateOptionsMenu has stored the refresh item; onPageFinished collapses
	 * the same action view.
	 */
	protected final void animateRefresh() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage463151_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (accentColor == -1) {
			accentColor = AppColors.getAccentColor(this);
		}
		
		setToolbarTitle(R.string.Custompage463151_activity_title);

		// Creates the sync manager that onResume, onPause and onPageFinished later fetch with
		// getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById( R.id.webView1 );
		webView.setWebChromeClient( new PageChromeClient() );
		
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient( new PageWebViewClient() );
		webView.getSettings().setJavaScriptEnabled( true );
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        
        // Mixed content mode and third-party cookie settings exist only from Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
        
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        // One flag drives all zoom-related settings; on-screen zoom buttons stay hidden even when
        // zoom is enabled.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Hands downloads to another app: first a view intent with the URL and MIME type, then
        // openExternal with the bare URL, and finally a toast if neither finds an app.
        webView.setDownloadListener( new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(url);
				intent.setDataAndType(uri, mimeType);

				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					try {
						IntentUtils.openExternal(webView.getContext(), url);
					} catch (ActivityNotFoundException noApp) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
        });

		String address = "";
		Intent intent = this.getIntent();
		if( intent != null ) {
			address = intent.getStringExtra( "com.mivorio.dev137436.app238949.NAVIGATION_PAGE" );
		}

		// A missing extra counts as empty, so the next check can call equals safely.
		if( address == null ) {
			address = "";
		}

		if( !address.equals( "" ) ) {
			address = "file:///android_asset/Custompage463151" + address;
			webView.loadUrl( address );
		} else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl( getString(R.string.Custompage463151_webview_content) );
			}
		}
		
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.Placement.BANNER);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// onPageStarted may fire before the menu exists, so a load already in progress starts the
		// animation here.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			animateRefresh();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.Placement.BANNER);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first and only reaches the activity when there is no
		// page to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				webView.reload();
			}
			// Consumes the refresh item even when there is no WebView to reload.
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
    protected void onPause() {
		super.onPause();
        // Pauses the WebView and stops cookie syncing; onResume undoes both in the same order.
        invokeWebViewMethod( "onPause" );
        CookieSyncManager.getInstance().stopSync();
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a result for code 1 with a parked prompt is handled here; anything else goes to the
		// superclass.
		if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		
		boolean allow = false;
		
		// Allows location only when at least one result is present and every result is granted, so
		// an empty result array denies. The last argument asks the WebView not to remember the
		// decision.
		if (grantResults.length > 0) {
			allow = true;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					allow = false;
					break;
				}
			}
		}
		
		pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}
	
	@Override
    protected void onResume() {
		super.onResume();
        invokeWebViewMethod( "onResume" );
        CookieSyncManager.getInstance().startSync();
    }	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which uses it only when no page extra was given.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
	private final class PageChromeClient extends WebChromeClient {
		
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier,
				long quota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, for example 10 MB for an estimate of 5 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
	    }

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			
			if (ContextCompat.checkSelfPermission(Custompage463151.this, Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Custompage463151.this, Manifest.permission.ACCESS_COARSE_LOCATION)
					== PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}
			
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;
			
			// Request directly unless a rationale should be shown first.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage463151.this, Manifest.permission.ACCESS_FINE_LOCATION)
					&& !ActivityCompat.shouldShowRequestPermissionRationale(Custompage463151.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				// The result arrives in onRequestPermissionsResult, which invokes or rejects the pending callback.
		        ActivityCompat.requestPermissions(Custompage463151.this, locationPermissions, 1);
		        return;
			}
			
			// Show a rationale dialog before requesting again.
			String title = Custompage463151.this.getString(R.string.location_permission_request);
			
			// Cancel denies the parked prompt; OK requests the permissions again, and the answer
			// then arrives through onRequestPermissionsResult.
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_NEGATIVE: {
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							break;
						}
						case DialogInterface.BUTTON_POSITIVE: {
					        ActivityCompat.requestPermissions(Custompage463151.this, locationPermissions, 1);
							break;
						}
					}
				}
			};
			
			AlertDialog.Builder builder = new AlertDialog.Builder(Custompage463151.this);
			builder.setTitle(title).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(
				new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					}
				}
			)
			.create().show();
		}
	}
	
	private final class PageWebViewClient extends WebViewClient {

		/**
		 * The last URL handled or launched, read back when the page navigates to about:blank.
		 */
		String lastUrl = "";

	    /**
	     * Builds the intent from the rewritten URI and its original scheme; any failure to launch
	     * shows a toast and returns false.
	     */
	    private boolean launchUri(Uri uri, String originalScheme) {
	        lastUrl = uri.toString();
	        try {
	            Intent intent = IntentUtils.buildIntent(uri, originalScheme);
	            startActivity(intent);

	        } catch (Exception e) {
	            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
	            return false;
	        }
	        return true;
	    }

		/**
		 * Returns true when the WebView should not load the URI itself, because it was handed to
		 * another component or replaced, and false to let the WebView load it.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String uriScheme = uri.getScheme();
			String uriString = uri.toString();

			// Internal links are checked before any scheme test and are always consumed, even when
			// opening them fails.
			if (UriUtils.isInternalLink(uri)) {
				if (!IntentUtils.tryOpenUri(Custompage463151.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
				return true;
			}

			if( "tel".equals(uriScheme) ) {
				launchIntentWithToast(
						Intent.ACTION_DIAL,
						IntentFactory.rewriteUri(UriUtils.toPhoneUri(uri), IntentFactory.IDENTIFIER),
						R.string.dialer_not_available
				);

				return true;
			}
			// Only reached for sms links when external handling is off; otherwise they fall
			// through to the external block.
			if (!externalHandling && ("sms".equals(uriScheme) || "smsto".equals(uriScheme))) {
				launchUri(IntentFactory.rewriteUri(uri, IntentFactory.IDENTIFIER), uriScheme);
				return true;
			}
			if( "mailto".equals(uriScheme) ) {
				launchIntentWithToast(
						Intent.ACTION_VIEW,
						IntentFactory.rewriteUri(uri, IntentFactory.ADDRESS),
						R.string.no_email_clients_configured
				);

				return true;
			}
			if ("geo".equals(uriScheme)) {
				launchIntentWithToast(
						Intent.ACTION_VIEW,
						IntentFactory.rewriteUri(uri, IntentFactory.ADDRESS),
						R.string.no_app_found_to_open_map_location
				);

				return true;
			}
			if ("market".equals(uriScheme)) {
				launchIntentWithToast(
						Intent.ACTION_VIEW,
						IntentFactory.rewriteUri(uri, IntentFactory.IDENTIFIER),
						R.string.no_app_found_to_open_market_link
				);

				return true;
			}
			if ("vnd.youtube".equals(uriScheme)) {
				launchIntentWithToast(
						Intent.ACTION_VIEW,
						IntentFactory.rewriteUri(uri, IntentFactory.VIDEO),
						R.string.no_app_found_to_open_url
				);

				return true;
			}

			// Every path in this block returns, so the code after it runs only when external
			// handling is off. Special URIs load in the WebView; everything else is normalized and
			// sent to an outside app.
			if (externalHandling) {
				String externalUrl = null;
				Uri externalUri = null;
				try {
					if (UriUtils.isSpecialUri(uri)) {
						lastUrl = uriString;
						return false;
					}
					externalUri = IntentFactory.normalizeUri(uri);
					externalUrl = externalUri.toString();

					try {
						IntentUtils.openExternal(view.getContext(), externalUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = externalUrl;
					return true;

				} catch (Exception e) {
					if (UriUtils.isSpecialUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					} else if (externalUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
						lastUrl = externalUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					}

					lastUrl = uriString;
					return true;
				}
			}

			if ("file:///android_asset/webkit/".equals(uriString)) return false;

			// Re-sends the previous link when it used one of the listed app schemes, for example a
			// lastUrl of "tel:123" opens the dialer again; otherwise the previous URL is reloaded
			// in the WebView.
			if ("about:blank".equalsIgnoreCase(uriString)) {
				Uri lastUri = Uri.parse(lastUrl);
				boolean tryOpenUri = false;
				if (lastUri != null) {
					String scheme = lastUri.getScheme();
					if( "mivorio".equals(scheme) ||
							"tel".equals(scheme) ||
							"mailto".equals(scheme) ||
							"geo".equals(scheme) ||
							"market".equals(scheme) ||
							"vnd.youtube".equals(scheme) ||
							"sms".equals(scheme) ||
							"smsto".equals(scheme) ) {

						tryOpenUri = true;
					}
				}

				if (tryOpenUri) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}

				return true;
			}

			lastUrl = uriString;
			return false;
		}
		
		/**
		 * Records the URI as lastUrl before trying to launch, so a failed launch is still
		 * remembered; a messageId of 0 suppresses the toast.
		 */
		private boolean launchIntentWithToast(String action, Uri uri, int messageId) {
			lastUrl = uri.toString();
			
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (messageId != 0)
					Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
				
				return false;
			}
		}
		
		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			loading = false;
			MenuItem item = refreshItem;
			if (item != null) {
				MenuItemCompat.collapseActionView(item);
			}
			// Pushes cookies gathered during the page load to storage.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			animateRefresh();
		}

		@Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {

	            return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Used on Nougat and later, where the request already carries a parsed Uri.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return handleUrl(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is blocked and stored as lastUrl without going through
			// handleUrl.
			if( url == null || url.equals( "" ) ) {
				lastUrl = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));
		}
	}
	
}
