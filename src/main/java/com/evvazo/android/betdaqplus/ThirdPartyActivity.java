package com.evvazo.android.betdaqplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pribelix.android.sdk.OlAndroidLibrary;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows an external site in a web view, sending links back to MainActivity when they point to the
 * main site, and allowing only one page load at a time.
 */
public class ThirdPartyActivity extends Activity 
{	
	private String referer;						// the referer of the source web site 
	
	// web view components
	private VideoEnabledWebView webView;
	private VideoEnabledWebChromeClient webChromeClient;
	private boolean pageLoading;				// flag used to indicate if a web page is currently loading
	private final Object loadUrlLock = new Object();

	// used to signal when we want to load a url back into the main activity
	public static String THIRD_PARTY_REDIRECT_URL_EXTRA = "THIRD_PARTY_REDIRECT_URL";
		
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
		// Called directly so the launch intent is registered for analytics like any later intent.
		onNewIntent(getIntent());					// analytics stuff    
        
        // Set up the main view
        setContentView(R.layout.third_party);
        
    	// Initialise the web view
		webView = (VideoEnabledWebView)findViewById(R.id.webView);
        View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = (ViewGroup)findViewById(R.id.videoLayout);
        webView.setWebViewClient(new ThirdPartyWebViewClient());
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, null, webView);
		webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() 
		{
            @SuppressLint("InlinedApi")
			@Override
            public void toggledFullscreen(boolean fullscreen) 
            {
            	if (fullscreen) 
            	{
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
                    {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                } 
            	else 
            	{
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
                    {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }
            }
        });
        webView.setWebChromeClient(webChromeClient);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true); 
        webSettings.setPluginState(WebSettings.PluginState.ON);
        
        // Disable password saving
        webSettings.setSavePassword(false);
        
        // On API 21+ allow mixed content and third party cookies
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
        {
        	webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	CookieManager cookieManager = CookieManager.getInstance();
        	cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        
        // store the referer which will be passed to the third party site on load 
    	referer = getIntent().getStringExtra("REFERER_URL");
    	
    	// get the third party url (mandatory)
    	String url = getIntent().getStringExtra("THIRD_PARTY_URL");
    	// A missing THIRD_PARTY_URL closes the activity at once.
    	if(url == null)
    	{
    		// if no url exists then don't bother loading
      		finish();
    	}
    	else
    	{
        	// load the url into the web view
    		LoadUrlTask loadPageTask = new LoadUrlTask();
    		// Runs on the thread pool because doInBackground may block waiting for a previous load
    		// to finish.
    		loadPageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url,referer});
    	}
    }
	
	@Override
	public void onNewIntent(Intent intent) 
	{			            			
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			// Register for analytics
		    OlAndroidLibrary.getInstance(getApplicationContext()).registerIntent(intent);		    
		}
	}
	
	/**
	 * True only for http or https URLs whose host is the referer's host or one of the two listed
	 * hosts.
	 */
	private boolean isMainActivityUrl(String url)
	{
		boolean result = false;
		
		Uri uri = Uri.parse(url);
		// A URL without a scheme gives a null scheme here, so this throws.
		if(uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https"))
		{
			if(isSiteHost(uri.getHost(), getBaseUrlHost()))
				result = true;
		}
		
		return result;
	}
	
	/**
	 * True when the host is siteHost or one of the two listed hosts; MainActivity keeps links to
	 * these hosts in its own web view.
	 */
	static boolean isSiteHost(String host, String siteHost)
	{
		return host != null && (host.equalsIgnoreCase(siteHost) ||
		   host.equalsIgnoreCase("mobile03.exchange.example") ||
		   host.equalsIgnoreCase("mobile03.exchange-uk.example"));
	}
	
	private String getBaseUrlHost()
	{
    	// Depends on referer being a non-null URL with a host; otherwise this throws.
    	Uri uri = Uri.parse(referer);
		return uri.getHost().toLowerCase();
	}
	
	@Override
    public void onBackPressed() 
	{
        // The chrome client gets the back press first so it can leave fullscreen video.
        if (!webChromeClient.onBackPressed()) 
        {
            if (webView.canGoBack()) 
            {
            	// if a page is currently loading then ignore the back press
            	if(pageLoading == false)
            	{
            		webView.goBack();            		
            	}
            } 
            else 
            {
            	// if there is no back history then exit
            	finish();
            }
        }
    }  
	
	@Override 
	protected void onDestroy() 
	{
	   super.onDestroy();   
	   destroyWebView();
	}
	
	public void destroyWebView() 
	{	
	   if (webView != null) 
	   {
		   // Loading about:blank stops any running page content before the view is removed and destroyed.
		   webView.clearHistory();
	       webView.loadUrl("about:blank");
	       ((ViewGroup) webView.getParent()).removeView(webView);
	       webView.destroy();
	       webView = null;
	   }

	}
	
	// shows the connect error message and exits when ok clicked
	private void showConnectionErrorMessage()
	{
        LayoutInflater factory = LayoutInflater.from(this);
        final View connectionErrorView = factory.inflate(R.layout.connectionerror, null);
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        // Not cancelable, so the only way out is OK, which closes the activity.
        builder.setView(connectionErrorView)
               .setTitle(R.string.alertTitle)
               .setIcon(R.drawable.icon)
               .setCancelable(false)
               .setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() 
               		{
            	   		public void onClick(DialogInterface dialog, int whichButton)
            	   		{
            	   			finish();
            	   		}
               		}
               );
        AlertDialog alert= builder.create();
        alert.show();			
	}

	// task used to ensure only one page is loading at a time    
	private class LoadUrlTask extends AsyncTask<String, Void, Void>
	{
		String url;
		String referer;
		
		@Override
		protected Void doInBackground(String... params) 
		{
			// get the url to execute
			url = params[0];
			referer = params[1];
			
			// Waits while another load is in progress, checking again at least every second, then
			// claims the slot by setting pageLoading. The flag is only cleared in onPageFinished
			// or onReceivedError.
			synchronized (loadUrlLock) 
			{
				if(pageLoading)
				{
					try 
					{
						while (pageLoading)
							loadUrlLock.wait(1000);
					}
					catch (InterruptedException e) 
					{
						// If the wait is interrupted, the URL is dropped so the page never loads
						// and pageLoading stays as it was.
						url = null;			// clear any pending url
					}
				}

				if (url != null) 
				{
					pageLoading = true;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			// load the page
			if (url != null)
			{
				// The referer is sent as a header even when it is null.
				Map<String, String> additionalHttpHeaders = new HashMap<String, String>();
				additionalHttpHeaders.put("Referer", referer);				
				webView.loadUrl(url,additionalHttpHeaders);
			}
		}
	}    
	
	private class ThirdPartyWebViewClient extends WebViewClient
	{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) 
        {
        	// if this matches the base site then exit this activity and send it back to the main activity
        	if(isMainActivityUrl(url))
        	{
       			// Hands the URL to MainActivity and closes this one; returning true means the web
       			// view never loads it itself.
       			Intent callIntent = new Intent(getBaseContext(), MainActivity.class);
       			callIntent.putExtra(THIRD_PARTY_REDIRECT_URL_EXTRA,url);
       			startActivity(callIntent);
       			finish();
            }
        	else
        	{
	        	// otherwise load the url into the webbrowser
	        	view.loadUrl(url);
        	}
        	
            return true;
        }
        
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) 
        {
        	// Any certificate error stops the load instead of continuing.
        	handler.cancel();		// reject pages with SSL errors
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
    		// For unsupported-scheme errors on tel:, mailto: and wtai call links, the web view steps
    		// back off the failed page and the link goes to the system dialer or mail app instead.
    		if(errorCode == ERROR_UNSUPPORTED_SCHEME && failingUrl.startsWith("tel:"))
    		{
    			webView.goBack();
    			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(failingUrl)));    			
    		}
    		else if(errorCode == ERROR_UNSUPPORTED_SCHEME && failingUrl.startsWith("mailto:"))
    		{
    			webView.goBack();
    			startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(failingUrl)));    			
    		}
    		else if(errorCode == ERROR_UNSUPPORTED_SCHEME && failingUrl.startsWith("wtai://wp/mc;"))
    		{
    			webView.goBack();
    			String phoneNumber = failingUrl.substring(failingUrl.indexOf(";")+1);
    			Uri phoneUri = Uri.parse("tel:" + phoneNumber);
    			
    			startActivity(new Intent(Intent.ACTION_DIAL, phoneUri));    			
    		}
    		else
    		{
    			// hide the webview and show an error
    			view.setVisibility(View.GONE);
    			showConnectionErrorMessage();
    		}
    		
			// Every error path releases the loading slot so waiting LoadUrlTasks can go on.
			synchronized (loadUrlLock) 
			{
				pageLoading = false;
				loadUrlLock.notifyAll();		// signal any waiting threads
			}
        }

        @Override
        public void onPageFinished(WebView view, String url) 
        {
        	super.onPageFinished(view, url);
		    
		    // unlock the orientation
		    if(url != null)
		    {
		    	// Lets the device choose the screen orientation again once a page has finished.
		    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		    }
		    
			synchronized (loadUrlLock) 
			{
				pageLoading = false;
				loadUrlLock.notifyAll();		// signal any waiting threads
			}
        }
	}	
}
