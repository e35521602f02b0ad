package com.app.sailvision;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class MarinaActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marina);
        setTitle(R.string.marina_sailin);


        webView=findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new MyWebViewClient(this));

        webView.evaluateJavascript("uuid='"+AppUUID.get(this.getBaseContext())+"'",null);
        String url ;
        Map<String, String> hbi=HistoryBoatInfo.get(getBaseContext());
        // A missing boat_id means no check-in is saved, so the sign-in page loads and no dialog is
        // shown.
        if (hbi.get("boat_id")==null)
        {
            url = getString(R.string.marina_url) + getString(R.string.sailin_url);
        }else {
            // Example: with boat_id "12" the URL is marina_url + "sp/boat/checkin/12?uuid=" + the
            // app's UUID.
            url = getString(R.string.marina_url) + "sp/boat/checkin/" + hbi.get("boat_id") + "?uuid=" + AppUUID.get(this.getBaseContext());
            String desc=null;
            try {

               // URL-decoding turns "+" or "%20" in the stored names back into spaces. If decoding
               // throws, desc stays null and the dialog shows no message.
               desc=getString(R.string.checkin_history_desc)+getString(R.string.checkin_history_desc_marina)+ URLDecoder.decode(hbi.get("marina_name"),"utf-8")+ getString(R.string.checkin_history_desc_owner)+URLDecoder.decode(hbi.get("boat_owner"),"utf-8")+getString(R.string.checkin_history_desc_name)+URLDecoder.decode(hbi.get("boat_name"),"utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            new AlertDialog.Builder(MarinaActivity.this)
                    .setTitle(R.string.checkin_history_info).setMessage(desc)
                    .setPositiveButton("Yes", null).show();
        }
        webView.loadUrl(url);






    }
   public class MyWebViewClient extends WebViewClient{

        private ProgressDialog dialog;
        public MyWebViewClient(Context c)
        {
            dialog=new ProgressDialog(c);
            dialog.setTitle(R.string.connect);
            dialog.setMessage(getString(R.string.loading));
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            dialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Log.d("DEBUG",url);
            // The page hands check-in data back through a native://js?key=value&... URL
            if (url.indexOf("native://js")!=-1){
                // A link from a page off the marina origin, or from before any page has loaded, is
                // swallowed by returning true, so nothing is stored and no navigation happens.
                if (!isMarinaPage(view)) {
                    return true;
                }
                // With no '?', indexOf returns -1 and start_point becomes 0, so the whole URL is
                // split as the query.
                int start_point=url.indexOf('?')+1;
                String query=url.substring(start_point);
                HashMap<String,String> boat_info=new HashMap<String, String>();
                String emergency_number="";
                // Example: "boat_id=12&sail_log_id=7&emergency_number=0123" gives boat_info
                // {boat_id=12, sail_log_id=7} and emergency_number "0123". A repeated key keeps
                // its last value.
                String[] pairs=query.split("&",0);
                for(String pair:pairs)
                {
                    // A pair with no '=' leaves key_value with one element and throws; an empty value
                    // such as "emergency_number=" is kept as "". Any text after a second '=' is
                    // dropped.
                    String[] key_value=pair.split("=",-1);

                    if (key_value[0].equals("emergency_number")){
                        emergency_number=key_value[1];
                    }else {
                        boat_info.put(key_value[0],key_value[1]);
                    }
                }
                Log.d("BOAT_INFO",String.valueOf(boat_info));
                Log.d("EMERGENCEY TEL",emergency_number);
                // boat_id and sail_log_id must be present and numeric. Otherwise parseInt throws
                // NumberFormatException at that point, and none of the writes after it happen.
                BoatId.put(MarinaActivity.this.getBaseContext(), Integer.parseInt(boat_info.get("boat_id")));
                HistoryBoatInfo.put(MarinaActivity.this.getBaseContext(),boat_info);
                MarinaTel.put(MarinaActivity.this.getBaseContext(),emergency_number);
                SailLogId.put(MarinaActivity.this.getBaseContext(),Integer.parseInt(boat_info.get("sail_log_id")));
                Intent intent=new Intent(MarinaActivity.this,MainActivity.class);
                // If MainActivity is already in the task, every activity above it, this one
                // included, is finished.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                MarinaActivity.this.startActivity(intent);


            }else {

                // Returning false lets the WebView load any other URL itself.
                return false;
            }

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            dialog.dismiss();
        }

        private boolean isMarinaPage(WebView view) {
            String current = view.getUrl();
            if (current == null) {
                return false;
            }
            Uri page = Uri.parse(current);
            Uri marina = Uri.parse(getString(R.string.marina_url));
            return marina.getScheme() != null && marina.getScheme().equalsIgnoreCase(page.getScheme())
                    && marina.getHost() != null && marina.getHost().equalsIgnoreCase(page.getHost())
                    && marina.getPort() == page.getPort();
        }
    }
}
