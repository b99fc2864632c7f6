/*
 * Runs a background load behind a loading screen, then hands the result back through a Handler. A
 * subclass supplies performLoad, which runs on a worker thread, and performSearch, which runs on
 * the thread that called start2. start2 shows a progress dialog (mode 1) or a splash screen with
 * an ad (mode 0), arms a 60-second timeout, then starts the worker. The worker cancels the timer
 * when the load ends; otherwise the timer reports an error. The static flags are shared by every
 * instance, so deactivate() or a new instance affects any search in the process.
 */
package com.lorranix.android.search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lorranix.android.Logger;
import com.lorranix.android.model.AdManager;
import com.lorranix.android.model.DataProvider;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ServerConnector;

import java.util.Timer;
import java.util.TimerTask;

public abstract class SearchBase implements View.OnClickListener
{
	/**
	 * Runs on the Handler's thread after the load, and only if searchActive is still true and no
	 * session error was seen; an exception here is caught and routed to onError.
	 */
	protected abstract void performSearch();
	/**
	 * Runs on the worker thread; an exception here is logged and sets hasError, but the flow still
	 * goes on to the status check and may call performSearch.
	 */
	protected abstract void performLoad();
	
	private final Activity activity;
	private ProgressDialog progressDialog;
	private Handler handler;

	public static boolean searchRunning = false;
	private static boolean searchActive=false;
	private static boolean searchDone = false;
	
	/**
	 * Returned by isRunning; the worker sets it at start and clears it just before posting
	 * performSearch or on a failed session retry.
	 */
	public boolean searchInProgress=false;
	
	/**
	 * 1 shows a progress dialog; 0 shows the splash and enforces a minimum display time; 2
	 * suppresses the timeout error screen. Any other value shows no loading UI.
	 */
	private int loadingMode = 0;
	public String loadingMessage;
	private boolean cancelable=false;
	private String splashText;
	private AdManager adManager=AdManager.getInstance();
	/**
	 * Created only in start2, so onError and onClick, which cancel it, need start2 to have run
	 * first.
	 */
	private Timer timeoutTimer;
	private boolean finishOnError=true;
	private boolean hasError = false;



	/**
	 * Defaults to mode 1 with the standard loading string and finishOnError true.
	 */
	public SearchBase(final Activity activity2)
	{
		this( activity2,1, activity2.getString(AppResources.Strings.loading),true );
	}


	public SearchBase(final Activity activity2,int loadingMode)
	{
		this(activity2, loadingMode, activity2.getString(AppResources.Strings.loading),true);
	}

	public SearchBase(final Activity activity2,int loadingMode,String loadingMessage)
	{
		this(activity2, loadingMode, loadingMessage,true);
	}
	
	public SearchBase(final Activity activity2,int loadingMode,String loadingMessage,boolean finishOnError)
	{
		activity = activity2;
		// Constructing any instance sets the shared flag again, undoing an earlier deactivate().
		searchActive= true;
		this.loadingMode=loadingMode;
		this.loadingMessage=loadingMessage;
		this.finishOnError = finishOnError;

	}


	public static void deactivate()
	{
		searchActive= false;
	}

	private void loadSplashAd()
	{
		final String imageUrl = ProjectUtil.getPrefString(activity, "splashimg");
		final String imageUrl2;
		if( imageUrl!=null )
		{
			// A 1080x1920 screen appends "&height=1845&width=1080". With no stored preference,
			// imageUrl2 stays null and only the placeholder drawable applies.
			imageUrl2 =imageUrl+"&height="+(ProjectUtil.screenHeight-75)+"&width="+ProjectUtil.screenWidth;
		}else
		{
			imageUrl2=imageUrl;
		}
		
        ImageView splashImageView = (ImageView)activity.findViewById(AppResources.Ids.SplashView);    
        Glide.with((Activity)activity)
	    .load(imageUrl2)
		.placeholder(AppResources.Drawables.splash)
	    .into(splashImageView);
        
        splashImageView.setOnClickListener(this);

		// Without an available ad, a request with id 0 is sent on its own thread. Otherwise the ad
		// is marked as not shown.
		if (adManager==null || adManager.isAdAvailable()==false ) {
			// call show ad just for tracking impressions
			new Thread() {
				public void run() {
					SearchApi.peekInstance().postDocument(0,
							"TrackAdvertisementView.action;jsessionid=",
							DataProvider.sessionId,"?id=0");
				}
			}.start();
		} else {
			adManager.setShown(false);
		}
	}

	private void loadSplashWebView()
	{
		final WebView webView;
		final AdManager adManager2 = adManager;
		// Any window focus change after a touch marks the ad clicked, including focus coming back.
		webView = new WebView(activity){
            private boolean touched = false;
            @Override
            public boolean onTouchEvent(MotionEvent event) {

                touched = true;
                return super.onTouchEvent(event);
            }

            @Override
            public void onWindowFocusChanged(boolean hasWindowFocus) {
                super.onWindowFocusChanged(hasWindowFocus);
                if(touched && adManager2!=null)
                    adManager2.setClicked(true);
            }
        };
		
	    ImageView splashImageView = (ImageView)activity.findViewById(AppResources.Ids.SplashView);
		splashImageView.setBackgroundDrawable( new BitmapDrawable(activity.getResources(), adManager2!=null ? adManager2.getSplashBitmap(activity) : null));
					

		

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		webView.setLayoutParams(params);
		webView.setWebViewClient(new WebViewClient() {

			// tel: opens the dialer and mailto: a view intent, both handled here. http/https URLs
			// are loaded into the same WebView. Other schemes return false and are left to the
			// WebView.
			public boolean shouldOverrideUrlLoading(WebView wev, String url) {
				Intent intent=null;
				
				if( url.startsWith("tel:") )
				{
					intent = new Intent(Intent.ACTION_DIAL,Uri.parse(url));
				}else
				if( url.startsWith("mailto:") )
				{
					intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				}
				else {
					if (url.startsWith("http:") || url.startsWith("https:")) {
						wev.loadUrl(url);
					}
					return false;
				}
				activity.startActivity(intent);
				return true;
			}
		});	    
		
		final RelativeLayout splashLayout = (RelativeLayout) activity.findViewById(AppResources.Ids.SplashLayout);
		splashLayout.addView(webView);
		if( adManager2!=null ) adManager2.setShown(true);
		
	    
		// Inline HTML content takes priority; the ad's URL is loaded only when there is no
		// content.
		activity.runOnUiThread(new Runnable(){
			public void run()
			{
				 
				if( adManager2!=null ) {
					if ( adManager2.getWebContent()==null )
						webView.loadUrl(adManager2.getWebUrl());
					else webView.loadData(adManager2.getWebContent(),"text/html","UTF8");
				}
			}
		});	   
	}
	
	/**
	 * Replaces the activity's whole content with the splash layout, so mode 0 discards whatever
	 * the activity was showing.
	 */
	protected void showSplash()
	{

		activity.setContentView(AppResources.LayoutIds.splash);

		if( adManager!=null && adManager.isWebViewAd() )
		{
			loadSplashWebView();
		}else
		{
			loadSplashAd();
		}

		if( splashText!=null ) {
			TextView t = (TextView)activity.findViewById(AppResources.Ids.SplashText);
			t.setText(splashText);
		}
	}
	
	public void setSplashText(String splashText)
	{
		this.splashText=splashText;
	}
		
	/**
	 * Cancels the timeout and opens ErrorAction with the message. When name is given, it is passed
	 * as "next".
	 */
	protected void onError(String message, String name) {
		hasError = true;
		timeoutTimer.cancel();
		Log.d("AppActivity", "Error in Search Runnable");
		Intent intent = new Intent();
		intent.setClass(activity, ErrorAction.class);
		intent.putExtra("message", message);
		if (name != null)
			intent.putExtra("next", name);
		activity.startActivity(intent);
	}

	public void setCancelable(boolean cancelable)
	{
		this.cancelable=cancelable;
	}
	
	public boolean isRunning()
	{
	  return searchInProgress;
	}
	
	/**
	 * The order matters. The Handler is created on the calling thread, so performSearch and
	 * timeout handling run there. The timer is armed before the worker starts, so a hung load
	 * still ends in the timeout path.
	 */
	public void start2()
	{

		// loading mode 1 shows a progress dialog, 0 the splash screen
		if (loadingMode == 1) {
			progressDialog = ProgressDialog.show(activity, "", loadingMessage,
					true,cancelable);
			progressDialog.setOnKeyListener( new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
						return true;
					}					
					return false;
				}
			});
		} else if( loadingMode == 0) {
			showSplash();
		}
		hasError = false;
		searchDone = false;
		handler = new Handler();
		
		timeoutTimer = new Timer();
		// 60 * 1000 = 60000 ms before TimeoutTask fires.
		timeoutTimer.schedule(new TimeoutTask(), 60*1000);

		final Thread searchThread = new SearchThread();
		if( loadingMode ==1)
			progressDialog.show();
		searchThread.start();

	}

	/**
	 * Same as start2.
	 */
	public void start()
	{
		start2();
	}

	/**
	 * Fires on the Timer's own thread and posts its work to the Handler. Clearing searchActive
	 * means a load that finishes later skips performSearch.
	 */
	private class TimeoutTask extends TimerTask {
		@Override
		public void run() {
			Runnable r = new Runnable() {					
				@Override
				public void run() {
					if (loadingMode != 2) {
						String errorMsg = activity.getString(AppResources.Strings.timeout_error);
						onError(errorMsg, null);
					}
					// dismiss the dialog
					if (progressDialog != null)
						progressDialog.dismiss();
					
					searchActive = false;
					if( finishOnError )
					  activity.finish();
				}
			};	
			Logger.log("time out in search thread" );
			handler.post(r);
		}
	};

	private class SearchThread extends Thread
	{
		public void run()
		{
		
			try {
	
				searchRunning=true;
				searchInProgress=true;			
				// 3000 ms is the minimum splash time unless the ad manager supplies its own delay.
				long delayMillis = 3000L;
				if( adManager!=null ) {
					delayMillis = adManager.getDelayMillis();
				}
				long estartTime = SystemClock.elapsedRealtime();			
				performLoad();	
				long estopTime = SystemClock.elapsedRealtime();			
				long elapsedTime = estopTime - estartTime;
				// With a 3000 ms delay and a 1200 ms load, mode 0 sleeps another 1800 ms; other
				// modes never sleep.
				if( elapsedTime < delayMillis && loadingMode == 0)
				{
					sleep(delayMillis-elapsedTime);
				}
			} catch (Exception e) {
				hasError = true;
				Log.e("Search Runnable"," Exception",e);
			} finally {
				// disable the timer			
				timeoutTimer.cancel();
				searchDone = true;
			}
	
			String statusCode = DataProvider.getStatusCode();
			
			// session error: retry if the session can be restored
			if( statusCode!=null && statusCode.equals("02001"))
            {
				// Re-executes the cached "Login" response. On success, run() repeats the whole
				// load on this same thread. Otherwise it reports a session error and names the
				// login class as the next screen.
				SearchApi searchApi = SearchApi.peekInstance();
				if( searchApi.reexecuteRequest(ServerConnector.getCachedResponse("Login")) )
				{
				  run();
				}else
				{
				  searchRunning=false;	
				  searchInProgress=false;	
				  onError(activity.getString(AppResources.Strings.session_error),ProjectUtil.getLoginClassName(activity.getApplicationContext()));
				}
       	    }else
			if( searchActive ) // activity still running?
			{   
				
				// Built here but posted to the Handler, so the subclass's UI work happens off the
				// worker thread.
				final Runnable runner = new Runnable(){
					public void run() {
						
						try {
							performSearch();			
						} catch (Exception e) {
							if (finishOnError)
							  activity.finish();
							Log.d("AppActivity", e.toString());
							e.printStackTrace();
							String msg = Logger.describe(e);
							Logger.log( "Exception in Search Runnable "+msg );
	       	    	        msg = DataProvider.getErrorMessage();
	       	    	        // The message comes from the server error if one is present, else the
	       	    	        // generic exception string.
	       	    	        if( msg==null || msg.length()<1) msg = activity.getString(AppResources.Strings.general_exception_error);
							
							onError(msg, null);
						}
					}
				};
				searchRunning=false;
				searchInProgress=false;			
				handler.post(runner);			
			}
			// In mode 1 the dialog is dismissed from the worker thread once every branch above has
			// been taken.
			if( loadingMode==1 )
			  progressDialog.dismiss();
		}
	}


	/**
	 * Acts only when an ad with a click URL is available. It stops the search and timer,
	 * optionally finishes the activity, then opens the ad URL.
	 */
	@Override
	public void onClick(View v) {

		if(adManager!=null && adManager.isAdAvailable() && adManager.getClickUrl()!=null )
		{
			adManager.setClicked(false);
			searchActive = false;	
			timeoutTimer.cancel();
			if( finishOnError )
			  activity.finish();
			String url = adManager.getClickUrl();
			
        	 Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
			 activity.startActivity(intent);
		}
	}
}
