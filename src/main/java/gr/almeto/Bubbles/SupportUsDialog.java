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
	static Activity act1;
	static Dialog dialogDonate;
	static String urlArguments;

	public static void showSupportUsDialog( Activity act0, String urlSArguments) {
		// A dialog kept from an earlier activity can't show in this one.
		if (act0!=act1) dialogDonate = null;
		act1=act0;
		if (urlSArguments==null) urlArguments = ""; else urlArguments=urlSArguments;
		showDonateDialog();
	}

	/**
	 * Shows the Donate Dialog 
	 */
	private final static void showDonateDialog() {
		act1.runOnUiThread(new Runnable() {
            public void run() {
            	if( dialogDonate == null)
            		dialogDonate = new Dialog( act1 );
           	
            	LinearLayout linear = new LinearLayout( act1 );
            	
            	ScrollView scrollview = new ScrollView( act1 );
            	 
           	    WebView webView = new WebView( act1);
    	 		
    	        scrollview.addView(webView);
    	        linear.addView(scrollview);    
    	 		
           	    dialogDonate.setContentView(linear, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                dialogDonate.setTitle( act1.getString(R.string.app_name) );

                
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
