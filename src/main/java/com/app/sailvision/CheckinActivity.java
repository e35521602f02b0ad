/*
 * Checks a chosen entrant into a competition with a pass code typed by the user. A button click
 * shows a spinner and starts a thread running Progress, which builds the request URL and issues an
 * asynchronous GET. The result becomes a Message for handler: arg1 1 with the response body, or an
 * empty message on failure. handler dismisses the spinner and parses the reply; on code "0000" it
 * saves the competition type and race class id to preferences and opens MainActivity, and on any
 * other outcome it shows an error dialog.
 */
package com.app.sailvision;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class CheckinActivity extends Activity {
	private ProgressDialog dialog;
	/**
	 * Read from the intent with 0 as default and used only when a check-in succeeds, where it is
	 * saved through CompetitionType.
	 */
	private int competition_type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkin);

		Intent intent = getIntent();
		final String competition_id = intent.getStringExtra("competition_id");
		final String competition_name = intent.getStringExtra("competition_name");
		final String sail_id = intent.getStringExtra("sail_id");
		final String sail_name = intent.getStringExtra("sail_name");
		competition_type = intent.getIntExtra("competition_type", 0);
		
		setTitle(competition_name);

		TextView sail = findViewById(R.id.textView1);
		sail.setText(sail_name);
		
		// ProgressDialog
		dialog = new ProgressDialog(CheckinActivity.this);
		dialog.setTitle(R.string.connect);
		dialog.setMessage(getString(R.string.loading));
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		Button race = findViewById(R.id.button2);
		race.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.show();

				// The pass code is read at click time, so each tap sends whatever is typed at that
				// moment.
				TextView textView = findViewById(R.id.editText1);
				String pass_code = textView.getText().toString();

				Thread thread = new Thread(new Progress(competition_id,sail_id,pass_code));
				thread.start();
			}
		});
	}

	private class Progress implements Runnable {
		private String competition_id;
		private String sail_id;
		private String pass_code;

		Progress(String competition_id,String sail_id,String pass_code) {
			this.competition_id = competition_id;
			this.sail_id = sail_id;
			this.pass_code = pass_code;
		}

		public void run() {
			// pass_code must stay the last parameter, because the log line below cuts the URL at
			// "&pass_code=" and drops everything after it. It is encoded, so a '&', '#' or '+' in it
			// reaches the server as typed.
			String url = getString(R.string.base_url) + AppUUID.get(getBaseContext()) + getString(R.string.checkin_url) +  "?competition_id=" +competition_id +  "&entry_number=" +sail_id + "&pass_code=" + Uri.encode(pass_code);
			// the pass code is left out of the log
			Log.d("DEBUG",url.substring(0, url.indexOf("&pass_code=")));
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(url, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					Message msg = new Message();
					msg.obj = response; 
					msg.arg1 = 1;
					handler.sendMessage(msg);
				}

				@Override
				public void onFailure(Throwable error, String message) {
					handler.sendEmptyMessage(0);
				}
			});
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			dialog.dismiss();

			// error_message starts as the server error and changes to the login error only when
			// the server answers with a code other than "0000"; a failed request or an unparseable
			// body keeps the server error.
			Boolean error = false;
			String error_message = getString(R.string.server_error);

			if (msg.arg1 != 1) {
				error = true;
			} else {
				try {
					JSONObject rootObj = new JSONObject((String)msg.obj);
					String code = rootObj.getString("code");
					Log.d("DEBUG", code);
					if (code.equals("0000")) {
						// Only a check-in needs race_class_id, so a refusal without it still shows the
						// login error.
						int race_class_id = rootObj.getInt("race_class_id");
						Intent intent = new Intent(CheckinActivity.this, MainActivity.class);
						// FLAG_ACTIVITY_CLEAR_TOP closes the activities above MainActivity if it
						// is already in the back stack.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// Both values are stored only after race_class_id was read, so a "0000"
						// reply lacking it throws first, saves nothing and shows the server error.
						CompetitionType.put(getBaseContext(),competition_type);
						RaceClassId.put(getBaseContext(),race_class_id);
						startActivity(intent);
					} else {
						error = true;
						error_message = getString(R.string.login_error);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					error = true;
				}
			}
			// error
			if (error) {
				new AlertDialog.Builder(CheckinActivity.this)
				.setTitle(R.string.error)
				.setMessage(error_message)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
				
			}
		}
	};
}
