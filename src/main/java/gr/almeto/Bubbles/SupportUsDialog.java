/*
 * Shows a support prompt as a web page in a dialog, built from query arguments the caller passes
 * in. showSupportUsDialog stores the activity and arguments in static fields, then
 * showDonateDialog builds the views on the UI thread. The dialog appears only after the page
 * finishes loading. If showing it fails, the prompt is handed back to UpdateCheck's timer so it is
 * offered again later.
 */
package gr.almeto.Bubbles;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Shows the dialog to support this project
 *
 */
public class SupportUsDialog {
	static Activity activity;
	/**
	 * Reused across calls while the activity stays the same; its content view is replaced on every
	 * call.
	 */
	static Dialog dialogDonate;
	static String urlArguments;

	public static void showSupportUsDialog( Activity act, String arguments) {
		// A dialog kept from an earlier activity can't show in this one.
		if (act!=activity) dialogDonate = null;
		activity=act;
		// Null arguments become empty, so the query appended to the page address never reads
		// "null".
		if (arguments==null) urlArguments = ""; else urlArguments=arguments;
		showDonateDialog();
	}

	/**
	 * Shows the Donate Dialog 
	 */
	private final static void showDonateDialog() {
		activity.runOnUiThread(new Runnable() {
            public void run() {
            	if( dialogDonate == null)
            		dialogDonate = new Dialog( activity );
           	
            	LinearLayout linear = new LinearLayout( activity );
            	
            	ScrollView scrollview = new ScrollView( activity );
            	 
           	    WebView webView = new WebView( activity);
    	 		
    	        scrollview.addView(webView);
    	        linear.addView(scrollview);    
    	 		
           	    // The WebView sits inside a ScrollView inside a LinearLayout that fills the
           	    // dialog, so a long page can scroll.
           	    dialogDonate.setContentView(linear, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                dialogDonate.setTitle( activity.getString(R.string.app_name) );

                
    	 		webView.loadUrl("http://apps.example/applications.php?"+urlArguments);
    	 		webView.getSettings().setJavaScriptEnabled(true);
    	 		webView.setMinimumHeight(900);
		        webView.setMinimumWidth(900);  
    	 		// The dialog is only shown once the page has loaded
    	 		webView.setWebViewClient( new WebViewClient()  {
    	 			@Override
    	 		    public void onPageFinished(WebView view, String url) {
    	 		        if( dialogDonate != null) {
    	 		        	try {
    	 		        		dialogDonate.show();
    	 		        	} catch (Exception e) {
    	 		        		// Resetting the donate timer makes the next UpdateCheck run offer
    	 		        		// this dialog again instead of waiting another five days.
    	 		        		UpdateCheck.resetDonateTimer();
    	 		        		e.printStackTrace();
    	 		        	}
    	 		        }
    	 		    }
    	 		} );
    	 		  
            }
        });
	}
}
