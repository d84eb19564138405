/*
 * Hosts a WebView page inside the activity and sends each navigation through
 * PageWebViewClient.routeUrl. routeUrl keeps web pages inside the WebView and passes other schemes
 * to outside apps as intents. The activity and its two inner clients share mutable state: the
 * currentUrl and loading fields drive the refresh spinner, the refresh button and the retry
 * dialog. The geoCallback and geoOrigin fields carry a pending geolocation prompt from
 * PageChromeClient across to onRequestPermissionsResult. onCreate must configure the WebView and
 * create the CookieSyncManager before any page event or lifecycle callback uses them.
 */
package com.mivorio.dev711371.app852507;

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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage720927 extends MivorioActivity
{
  /**
   * Set to null by onRenderProcessGone, so every later use checks it for null first.
   */
  WebView              webView;
  MenuItem             refreshItem;

  /**
   * -1 means no config id has been assigned yet, and onCreate then fills it from ActivityConfig.
   */
  int                  configId = -1;
  private int          pendingCode = -1;
  /**
   * The last page URL started other than about:blank; refresh and the retry dialog reload it, and
   * error handling compares failing URLs against it.
   */
  private String       currentUrl;
  private boolean      resumed;        //Whether or not the activity currently is resumed (in the foreground)
  /**
   * True by default, which sends every non-web URL through UriRewriter.toExternalUri and makes the
   * asset and about:blank handling at the end of routeUrl reachable only when false.
   */
  private boolean      handleExternalUrls = true;
  /**
   * Raised by onPageStarted and cleared by onPageFinished, so a menu created mid-load can still
   * show the spinner.
   */
  private boolean      loading = false;
  /**
   * While false, every geolocation prompt is denied and the WebView's geolocation setting stays
   * off.
   */
  private boolean      geolocationEnabled = false;
  private boolean      zoomEnabled = true;
  /**
   * Holds the WebView's pending geolocation prompt between the permission request and
   * onRequestPermissionsResult, which clears both fields.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String       geoOrigin = null;

  /**
   * Calls a public no-argument WebView method by name through reflection, skips the call when the
   * WebView is gone, and ignores any lookup or invocation failure.
   */
  private void invokeWebViewMethod( String methodName )
  {
    if ( webView != null )
    {
      try
      {
        WebView.class.getMethod( methodName ).invoke( webView );
      }
      catch ( NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored )
      {}
    }
  }

  /**
   * lastLoadedUrl records the last URL that routeUrl handled, so a later about:blank navigation
   * can replay it.
   */
  final class PageWebViewClient extends WebViewClient
  {
    String lastLoadedUrl = "";
    public boolean shouldOverrideUrlLoading( WebView view, String url )
    {
      // Empty or null URLs are swallowed; returning true stops the WebView from loading them.
      if ( url == null || url.equals( "" ) )
      {
        lastLoadedUrl = url;
        return true;
      }

      return routeUrl( view, Uri.parse( url ) );
    }

    /**
     * Starts an outside app for the URI and returns false on any exception, showing a toast unless
     * the message id is 0; routeUrl ignores the result and always reports the URL as handled.
     */
    private boolean startIntentOrToast( String action, Uri uri, int errorMessageStringId )
    {
      lastLoadedUrl = uri.toString();
      try
      {
        Intent intent = new Intent( action, uri );
        startActivity( intent );
      }
      catch ( Exception e )
      {
        if ( errorMessageStringId != 0 )
        {
          Toast.makeText( getApplicationContext(), errorMessageStringId, Toast.LENGTH_SHORT ).show();
        }

        return false;
      }

      return true;
    }

    private boolean startSmsIntentOrToast( Uri uri, String scheme )
    {
      lastLoadedUrl = uri.toString();
      try
      {
        // LinkHandler builds the intent from both the URI and its scheme, so "sms" and "smsto" can
        // produce different intents.
        Intent intent = LinkHandler.createSmsIntent( uri, scheme );
        startActivity( intent );
      }
      catch ( Exception e )
      {
        Toast.makeText( getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT ).show();

        return false;
      }

      return true;
    }

    /**
     * Returns true when the URL was handled or swallowed and false when the WebView should load it
     * itself. Tests run in a fixed order: app links, then tel, then sms/smsto (only with
     * handleExternalUrls off), then mailto, geo, market and vnd.youtube, then the external-URL
     * block, and last the asset and about:blank cases.
     */
    private boolean routeUrl( WebView view, Uri uri )
    {
      String scheme = uri.getScheme();
      String urlString = uri.toString();

      if ( UriHelper.isMivorioLink( uri ) )
      {
        if ( !LinkHandler.openMivorioLink( Custompage720927.this, uri ) )
        {
          Toast.makeText( getApplicationContext(), getString( R.string.failed_to_open_url, UriHelper.toDisplayString( uri ) ), Toast.LENGTH_SHORT).show();
        }

        lastLoadedUrl = uri.toString();
        return true;
      }

      if ( "tel".equals( scheme ) )
      {
        // Returns true even when no dialer exists, so a tel link never loads inside the WebView.
        startIntentOrToast( Intent.ACTION_DIAL, UriRewriter.rewrite( UriHelper.toDialUri( uri ), 5432 ), R.string.dialer_not_available );
        return true;
      }

      // With handleExternalUrls on, sms and smsto links skip this branch and reach the
      // external-URL block.
      if ( !handleExternalUrls && ( "sms".equals( scheme ) || "smsto".equals( scheme ) ) )
      {
        startSmsIntentOrToast( UriRewriter.rewrite( uri, 5432 ), scheme );
        return true;
      }
      else if ( "mailto".equals( scheme ) )
      {
        startIntentOrToast( Intent.ACTION_VIEW, UriRewriter.rewrite( uri, 5418 ), R.string.no_email_clients_configured );
        return true;
      }
      else if ( "geo".equals( scheme ) )
      {
        startIntentOrToast( Intent.ACTION_VIEW, UriRewriter.rewrite( uri, 5418 ), R.string.no_app_found_to_open_map_location );
        return true;
      }
      else if ( "market".equals( scheme ) )
      {
        startIntentOrToast( Intent.ACTION_VIEW, UriRewriter.rewrite( uri, 5432 ), R.string.no_app_found_to_open_market_link );
        return true;
      }
      else if ( "vnd.youtube".equals( scheme ) )
      {
        startIntentOrToast( Intent.ACTION_VIEW, UriRewriter.rewrite( uri, 5383 ), R.string.no_app_found_to_open_url );
        return true;
      }

      // Every path through this block returns, so the code after it runs only when
      // handleExternalUrls is false.
      if ( handleExternalUrls )
      {
        boolean parsed = false;
        String externalUri = null;
        Uri parsedExternalUri = null;
        try
        {
          // Returning false lets the WebView load the URL itself
          if ( UriHelper.isWebUrl( uri ) )
          {
            lastLoadedUrl = urlString;
            return false;
          }

          // Any exception while checking or converting leaves parsed false, and the code falls
          // through to the failure toasts.
          parsedExternalUri = UriRewriter.toExternalUri( uri );
          externalUri = parsedExternalUri.toString();
          parsed = true;
        }
        catch ( Exception ignored )
        {
        }

        if ( parsed )
        {
          try
          {
            try
            {
              // A missing handler app only shows a toast and still counts as handled; any other
              // exception from openUrl skips the return and falls through to the failure toasts.
              LinkHandler.openUrl( view.getContext(), externalUri );
            }
            catch ( ActivityNotFoundException e )
            {
              Toast.makeText( getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            lastLoadedUrl = externalUri;
            return true;
          }
          catch ( Exception ignored )
          {
          }
        }

        // Picks the most useful text for the failure toast: the formatted web address, the
        // converted URI, or the raw URI; every branch ends with the URL marked as handled.
        if ( UriHelper.isWebUrl( uri ) )
        {
          Toast.makeText( getApplicationContext(), getString( R.string.failed_to_open_url, UriHelper.formatDisplayString( UriHelper.toDisplayString( uri ) ) ), Toast.LENGTH_SHORT ).show();
        }
        else if ( parsedExternalUri != null )
        {
          Toast.makeText( getApplicationContext(), getString( R.string.failed_to_open_url, UriHelper.toDisplayString( parsedExternalUri ) ), Toast.LENGTH_SHORT ).show();
          lastLoadedUrl = externalUri;
          return true;
        }
        else
        {
          Toast.makeText( getApplicationContext(), getString( R.string.failed_to_open_url, UriHelper.toDisplayString( uri ) ), Toast.LENGTH_SHORT ).show();
        }

        lastLoadedUrl = urlString;
        return true;
      }

      // The WebView's own asset page is allowed to load untouched.
      if ( "file:///android_asset/webkit/".equals( urlString ) )
      {
        return false;
      }
      else if ( "about:blank".equalsIgnoreCase( urlString ) )
      {
        // A blank navigation replays the last routed URL. For example, after a mailto link,
        // lastLoadedUrl holds the rewritten mailto URI, its scheme is in the list, and the mail
        // intent is sent again. An http URL is instead reloaded in the WebView. Either way
        // about:blank itself is never loaded here.
        Uri lastUri = Uri.parse( lastLoadedUrl );

        boolean routeAgain = false;
        if ( lastUri != null )
        {
          String uriScheme = lastUri.getScheme();
          if ( "mivorio".equals( uriScheme ) || "tel".equals( uriScheme ) || "mailto".equals( uriScheme ) || "geo".equals( uriScheme ) ||
              "market".equals( uriScheme ) || "vnd.youtube".equals( uriScheme ) || "sms".equals( uriScheme ) || "smsto".equals( uriScheme ) )
          {
            routeAgain = true;
          }
          else
          {
            routeAgain = false;
          }
        }
        if ( routeAgain )
        {
          routeUrl( view, lastUri );
        }
        else
        {
          view.loadUrl( lastLoadedUrl );
        }
        return true;
      }

      // Any other URL loads in the WebView and is recorded.
      lastLoadedUrl = urlString;
      return false;
    }

    public WebResourceResponse shouldInterceptRequest( WebView view, String url )
    {
      return super.shouldInterceptRequest( view, url );
    }

    /**
     * On Android N and above the request-based callback is used, and it feeds the same routeUrl
     * logic.
     */
    @TargetApi( Build.VERSION_CODES.N )
    public boolean shouldOverrideUrlLoading( WebView view, WebResourceRequest request )
    {
      return routeUrl( view, request.getUrl() );
    }

    public void onPageStarted( WebView view, String url, Bitmap favicon )
    {
      // about:blank is left out so the blank page shown after an error does not replace the URL
      // that refresh and retry reload.
      if ( !url.equals( "about:blank" ) )
      {
        currentUrl = url;
      }

      loading = true;
      startRefreshing();
    }

    public void onPageFinished( WebView view, String url )
    {
      loading = false;
      if ( refreshItem != null )
      {
        android.support.v4.view.MenuItemCompat.setActionView( refreshItem, (android.view.View) null );
      }

      // Pushes cookies from memory to storage after every finished page.
      CookieSyncManager.getInstance().sync();

      if ( url.equals( "about:blank" ) )
      {
        // Clearing history at the blank error page means the back key exits the activity instead
        // of returning to the failed or blank pages.
        view.clearHistory();
      }
    }

    /**
     * Destroys the crashed WebView and returns true, telling the system the app has dealt with the
     * lost renderer; the null checks elsewhere then skip the WebView.
     */
    public boolean onRenderProcessGone  ( WebView view, RenderProcessGoneDetail detail )
    {
      if ( webView != null )
      {
        webView.destroy();
        webView = null;
      }

      return true;
    }

    private void showLoadErrorDialog( WebView view, String failingUrl )
    {
      // Only failures of the main page being shown get the dialog; a failing sub-resource URL
      // never matches currentUrl.
      if ( currentUrl == null || !currentUrl.equals( failingUrl ) )
      {
        return;
      }

      view.loadUrl( "about:blank" );
      // The dialog is only shown while the activity is in the foreground and not finishing; the
      // blank page is loaded either way.
      if ( resumed && !isFinishing() )
      {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( Custompage720927.this );
        builder.setTitle( "No Internet connection" );
        builder.setMessage( "Please check your connection and try again." );
        builder.setPositiveButton( "Retry", new DialogInterface.OnClickListener()
        {
          public void onClick( DialogInterface dialog, int which )
          {
            if ( currentUrl != null )
            {
              // Retry reloads currentUrl, which still holds the failed page because onPageStarted
              // skipped about:blank.
              view.loadUrl( currentUrl );
            }
          }
        } );
        builder.setNegativeButton( "Cancel", new DialogInterface.OnClickListener()
        {
          public void onClick( DialogInterface dialog, int which )
          {
            dialog.dismiss();
          }
        } );
        builder.create().show();
      }
    }

    public void onReceivedError( WebView view, int errorCode, String description, String failingUrl )
    {
      showLoadErrorDialog( view, failingUrl );
    }

    /**
     * Same handling as the older callback, using the request's URL as the failing URL.
     */
    @TargetApi( Build.VERSION_CODES.N )
    public void onReceivedError( WebView view, WebResourceRequest request, WebResourceError error )
    {
        error.getErrorCode();
        showLoadErrorDialog( view, request.getUrl().toString() );
    }

    public void onLoadResource( WebView view, String url )
    {
    }
  }

  final class PageChromeClient extends WebChromeClient
  {
    // Override to raise the database quota.
    public void onExceededDatabaseQuota( String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater )
    {
      // Grants double the estimated size; for example an estimate of 5 MB is answered with a 10 MB
      // quota.
      quotaUpdater.updateQuota( estimatedSize * 2 );
    }

    /**
     * Grants access at once, without remembering the choice, when both location permissions are
     * held. Otherwise it stores the callback and asks for the permissions, first showing a
     * rationale dialog when the system suggests one. Answering OK requests the permissions;
     * Cancel, or dismissing the dialog, denies the prompt.
     */
    public void onGeolocationPermissionsShowPrompt( String origin, GeolocationPermissions.Callback callback)
    {
      if ( geolocationEnabled )
      {
        if ( ContextCompat.checkSelfPermission( Custompage720927.this, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission( Custompage720927.this, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED )
        {
          callback.invoke( origin, true, false );
        }
        else
        {
          geoCallback = callback;
          geoOrigin = origin;

          if ( ActivityCompat.shouldShowRequestPermissionRationale( Custompage720927.this, Manifest.permission.ACCESS_FINE_LOCATION ) ||
              ActivityCompat.shouldShowRequestPermissionRationale( Custompage720927.this, Manifest.permission.ACCESS_COARSE_LOCATION ) )
          {
            String permissionRationale = getString( R.string.location_permission_request );
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick( DialogInterface dialog, int which )
              {
                switch ( which )
                {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Request code 1 is the code onRequestPermissionsResult matches to resolve the
                    // stored callback.
                    ActivityCompat.requestPermissions( Custompage720927.this, locationPermissions, 1 );
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                    geoCallback.invoke( geoOrigin, false, false );
                    break;
                }
              }
            };

            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel( DialogInterface dialogInterface )
              {
                geoCallback.invoke( geoOrigin, false, false );
              }
            };

            android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder( Custompage720927.this );
            alertDialogBuilder
                .setMessage( permissionRationale )
                .setPositiveButton( android.R.string.ok, dialogClickListener )
                .setNegativeButton( android.R.string.cancel, dialogClickListener )
                .setOnCancelListener( onCancelListener )
                .create()
                .show();
          }
          else
          {
            ActivityCompat.requestPermissions( Custompage720927.this, locationPermissions, 1 );
          }
        }
      }
      else
      {
        callback.invoke( origin, false, false );
      }
    }
  }

  /**
   * Swaps the refresh item for a progress view; before the menu exists it does nothing, and
   * onCreateOptionsMenu calls it again if a load is under way.
   */
  protected final void startRefreshing()
  {
    if ( refreshItem != null )
    {
      android.support.v4.view.MenuItemCompat.setActionView( refreshItem, R.layout.refresh_progress );
    }
  }

  @Override
  public void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    if ( configId == -1 )
    {
      configId = com.mivorio.dev711371.app852507.ActivityConfig.getConfigId( this );
    }
    setToolbarTitle( R.string.Custompage720927_activity_title );

    // The sync manager must exist before onPageFinished, onResume and onPause call getInstance.
    CookieSyncManager.createInstance( this );

    webView = (WebView) findViewById( R.id.webView1 );
    webView.setWebChromeClient( new PageChromeClient() );
    if ( geolocationEnabled )
    {
      webView.getSettings().setGeolocationEnabled( true );
    }
    webView.setWebViewClient( new PageWebViewClient() );
    webView.getSettings().setJavaScriptEnabled( true );
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically( true );
    webView.getSettings().setLightTouchEnabled( true );
    webView.getSettings().setDatabaseEnabled( true );
    webView.getSettings().setDatabasePath( "/data/data/" + getPackageName() + "/databases/" );
    webView.getSettings().setDomStorageEnabled( true );
    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
    {
      webView.getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE );
      CookieManager.getInstance().setAcceptThirdPartyCookies( webView, true );
    }

    if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 )
    {
      webView.getSettings().setPluginState( WebSettings.PluginState.ON );
    }

    webView.getSettings().setBuiltInZoomControls( zoomEnabled );
    webView.getSettings().setDisplayZoomControls( false );
    webView.getSettings().setSupportZoom( zoomEnabled );
    webView.getSettings().setLoadWithOverviewMode( zoomEnabled );
    webView.getSettings().setUseWideViewPort( zoomEnabled );

    // Downloads are handed to an app that can view the MIME type; if none exists, the URL goes to
    // LinkHandler.openUrl instead.
    webView.setDownloadListener(
        new DownloadListener()
        {
          public void onDownloadStart( String url, String userAgent, String contentDisposition, String mimetype, long contentLength )
          {
            Intent intent = new Intent( Intent.ACTION_VIEW );
            intent.setDataAndType( Uri.parse( url ), mimetype );
            try
            {
              startActivity( intent );
            }
            catch ( ActivityNotFoundException e )
            {
              LinkHandler.openUrl( webView.getContext(), url );
            }
          }
        }
    );

    String url = "";
    Intent intent = getIntent();
    if ( intent != null )
    {
      url = intent.getStringExtra( "com.mivorio.dev711371.app852507.NAVIGATION_PAGE" );
    }

    if ( url != null && !url.equals( "" ) )
    {
      url = "file:///android_asset/Custompage720927" + url;
      webView.loadUrl( url );
    }
    else
    {
      // Saved WebView state is restored only when no page extra was passed; otherwise the page
      // named by the resource string loads.
      if ( savedInstanceState != null )
      {
        webView.restoreState( savedInstanceState );
      }
      else
      {
        webView.loadUrl( getString( R.string.Custompage720927_webview_content ) );
      }
    }

    AdHelper.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ), AdConfig.Placement.CONTENT );
  }

  protected boolean isToolbarEnabled()
  {
    return true;
  }

  protected void setContentView()
  {
    setContentView( R.layout.webview_main );
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString( R.string.Custompage720927_activity_title );
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Custom Page";
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }


  /**
   * Both permissions are requested together, and both must be granted before a geolocation prompt
   * is allowed.
   */
  private static  String             []locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

  @Override
  public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
  {
    // Access is granted only if every result is granted; for example {GRANTED, DENIED} stops at
    // the second entry with false, and an empty result array, such as from a cancelled request,
    // also denies.
    if ( requestCode == 1 && geoCallback != null && geoOrigin != null )
    {
      boolean granted = false;
      if ( grantResults.length > 0 )
      {
        for ( int result : grantResults )
        {
          if ( result != PackageManager.PERMISSION_GRANTED )
          {
            granted = false;
            break;
          }

          granted = true;
        }
      }

      // The callback is cleared after use, so results that arrive later go to the superclass.
      geoCallback.invoke( geoOrigin, granted, false );
      geoCallback = null;
      geoOrigin = null;
    }
    else
    {
      super.onRequestPermissionsResult( requestCode, permissions, grantResults );
    }
  }

  @Override
  public void onStart()
  {
    super.onStart();
  }

  @Override
	public void onStop()
  {
    super.onStop();
	}

  @Override
  public void onResume()
  {
    super.onResume();
    // Resumes the WebView and cookie syncing; resumed gates the error dialog.
    invokeWebViewMethod( "onResume" );
    CookieSyncManager.getInstance().startSync();
    resumed = true;
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Pauses the WebView and stops cookie syncing while the activity is in the background.
    invokeWebViewMethod( "onPause" );
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

	@Override
  public void onDestroy()
  {
    super.onDestroy();
  }

	@Override
  public boolean onCreateOptionsMenu( Menu menu )
  {
    getMenuInflater().inflate( R.menu.webview_options_menu, menu );

    // The item is kept so page events can switch it between the spinner and the normal icon.
    refreshItem = menu.findItem( R.id.refresh );
    if ( loading )
    {
      startRefreshing();
    }

		return super.onCreateOptionsMenu(menu);
	}

  @Override
  public boolean onOptionsItemSelected( MenuItem item )
  {
    switch ( item.getItemId() )
    {
      case R.id.refresh:
        if ( webView != null )
        {
          if ( currentUrl != null )
          {
            // Loads currentUrl instead of calling reload, so after an error the failed page is
            // requested again rather than the blank one; reload is used only before any page has
            // started.
            webView.loadUrl( currentUrl );
          }
          else
          {
            webView.reload();
          }
        }
        return true;

      default:
        return super.onOptionsItemSelected( item );
    }
  }

  public boolean onKeyDown( int keyCode, KeyEvent event )
  {
    // Back first walks the WebView's history and only leaves the activity once there is no earlier
    // page.
    if ( ( keyCode == KeyEvent.KEYCODE_BACK ) && webView != null && webView.canGoBack() )
    {
      webView.goBack();
      return true;
    }

    return super.onKeyDown( keyCode, event );
  }

  @Override
  public void onSaveInstanceState( Bundle outState )
  {
    super.onSaveInstanceState( outState );
    if ( webView != null )
    {
      // The state saved here is what onCreate restores when no page extra is given.
      webView.saveState( outState );
    }
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    // Loads the content ad again when the delayed ad load fires.
    AdHelper.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ), AdConfig.Placement.CONTENT );
  }

  @Override
  protected boolean isParentReachable()
  {
    // Reports whether the parent screen can be reached, using the shared static checker with the
    // "material" key.
    return materialChecker.isReachable( this, "material" );
  }

  private static MivorioActivity.MaterialParentChecker materialChecker = new MivorioActivity.MaterialParentChecker();

  @Override
  public String[] getParentClassNamesArray()
  {
    // The parent screen's class names come from a resource array.
    return getResources().getStringArray( R.array.activity_000_classes );
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
}
