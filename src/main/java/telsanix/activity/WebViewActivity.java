/*
 * Full-screen web view for the driver portal. The base address comes from the server setting and
 * the firm id, and query parameters identify the driver, the app and the device. App store,
 * messenger, payment and APK links go to other apps through view intents, and all other links stay
 * in the web view. Back walks the page history before it closes the screen.
 */
package telsanix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLEncoder;

import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;

public class WebViewActivity extends Activity {

	public OsmandApplication app;
	public WebView webView;
	public String selectedOption = "";

    /**
     * With firm id 1 the server address is used as it is, over http; any other firm gets its own
     * https host, keyed by the firm id.
     */
    public final String getBaseUrl()
    {
    	String result = "";
    	
    	String hostPort = app.serverAddress;
    		
		result = "http://";
		result += hostPort;
		
		if (!app.firmId.equals("1"))
		{
			String[] parts = hostPort.split(":");
			
			// Pads the id on the left to four characters, so firm id 27 gives 0027; an id longer
			// than four characters makes substring throw.
			String firmId = "0000".substring(app.firmId.length())+app.firmId;
			
			if (parts.length == 2) //если указан порт
			{
				String port = parts[1];

				// A four-character port keeps its last two digits after 44, so server:8081 maps to
				// port 4481; other ports use the default https port.
				if (port.length() == 4)
					result = "https://"+firmId+".driver-portal.example:44"+port.substring(2);
				else
					result = "https://"+firmId+".driver-portal.example";
			}
			else
			{
				result = "https://"+firmId+".driver-portal.example";
			}
		}
		
		return result;
    }
    
    @SuppressWarnings("deprecation")
	public void loadPage(String host) {
		final String rating = app.getResString(R.string.rating);
		final String blig = app.getResString(R.string.blig);
		
		selectedOption = rating;

		// The stored bort_option1 value picks the page mode: b when it equals the blig string, r
		// in every other case.
		if (app.getSetting("bort_option1").equals(blig))
    		selectedOption = blig;
    	else 
    		selectedOption = rating;
		
		String mode = "r"; //роздача рейтингов
		if (selectedOption.equals(blig))
			 mode="b";
		
		String id = getIntent().getStringExtra("id");
		String action = getIntent().getStringExtra("action");

		// The single-argument URL encoder used here is deprecated, which the method's suppression
		// covers.
		String params = "?regim="+mode+"&id_bort="+URLEncoder.encode(app.bortId)+
				        "&id="+ id +"&poz="+URLEncoder.encode(app.callsign)+
				        "&phone="+URLEncoder.encode(app.phone)+
				        "&language="+URLEncoder.encode(app.getSetting("language"))+
				        "&fbtoken="+URLEncoder.encode(app.getFirebaseToken())+
				        "&firmId="+app.firmId+
				        "&ver="+URLEncoder.encode(app.getAppVersion())+
				        "&os=android";
		
		// An id extra opens one news item, and an action extra opens the page of that name; with
		// neither, the portal index opens. If both are set, id wins.
		if (id!=null && !id.equals(""))
		{
			webView.loadUrl(host+"/driverService2/driver/onenews.php"+params);
		}
		else if (action!=null && !action.equals(""))
		{
			webView.loadUrl(host+"/driverService2/driver/"+action+".php"+params);
		}
		else
		{
			webView.loadUrl(host+"/driverService2/index.php"+params);
		}
    }
    
    @SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);
    		
    		requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.webview);
            
    		app = (OsmandApplication) getApplication();
    		
    		try
    		{
				webView = findViewById(R.id.webview);      
				WebSettings webSettings = webView.getSettings();
		    	
		    	webSettings.setDomStorageEnabled(true);
	
		    	webSettings.setLoadWithOverviewMode(true);
				webSettings.setBuiltInZoomControls(true);
				webSettings.setDisplayZoomControls(false); 
				webSettings.setSupportZoom(true);
				webSettings.setDefaultTextEncodingName("utf-8");
				webSettings.setJavaScriptEnabled(true);
				
				webView.setWebViewClient(new WebViewClient(){
	
		            @Override
		            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		            	// The default handling cancels the load, so a certificate error only adds
		            	// a log entry and the page does not open.
		            	super.onReceivedSslError(view, handler, error);

		            	app.log(error.toString());
		            }
	
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {	
						Intent intent = null;
						
						// Returning true after starting the intent keeps the web view from loading
						// these URLs itself.
						if (url.contains("play.google.com/store/apps/details?id="))
						{
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						}
						else if (url.contains("tg:resolve?domain="))
						{
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						}
						else if (url.contains("money.yandex.ru/quickpay/shop-widget"))
						{
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						}
						else if (url.contains("qiwi.com/payment/form/"))
						{
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						}
						else if (url.endsWith(".apk"))
						{
							// APK links start an external viewer but still return false, so the
							// web view goes on with the URL as well.
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							return false;
						}
						else
						{
							return false;
						}
	
						startActivity(intent);
						return true;
					}
			    	
		        });
				
				loadPage(getBaseUrl());
    		}
    		catch(Exception e)
    		{
    			app.logError(e);
    		}
	}
    
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event)   {  
            // Back steps through web history first; only when there is none does it fall through
            // to normal key handling.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {  
            	webView.goBack();
                return true;  
            }  
            return super.onKeyDown(keyCode, event);  
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
	public void onBackPressed() {
		super.onBackPressed();

		// Tells the application the screen is closing once the base back handling has run.
		app.onScreenClosed();
	}
}
