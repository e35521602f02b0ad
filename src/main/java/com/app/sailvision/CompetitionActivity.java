/*
 * Loads the list of competitions when the screen opens and lets the user pick one. onCreate shows
 * a spinner and starts Progress on a new thread, which sends an asynchronous GET and forwards the
 * result to handler as a Message: arg1 1 with the response body, or an empty message on failure.
 * handler dismisses the spinner, then either offers a retry dialog or parses the "competitions"
 * array into Competition objects shown in the list. A tap opens EntryActivity with the chosen id,
 * name and type.
 */
package com.app.sailvision;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class CompetitionActivity extends Activity {
	private ProgressDialog dialog;

	/**
	 * Holds one competition from the response; toString returns the name, which ArrayAdapter shows
	 * as the row text and the click handler reads back as competition_name.
	 */
	public class Competition {
		private String id;
		private String name;
		private int type;

		public Competition() {
		}

		public Competition(String id,String name,int type) {
			this.id = id;
			this.name = name;
			this.type = type;
		}

		public String getId(){
			return id;
		}

		public int getType(){
			return type;
		}


		@Override
		public String toString() {
			return name;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_competition);

		setTitle(R.string.sail_competition);

		// ProgressDialog
		dialog = new ProgressDialog(CompetitionActivity.this);
		dialog.setTitle(R.string.connect);
		dialog.setMessage(getString(R.string.loading));
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.show();
		Thread thread = new Thread(new Progress());
		thread.start();
	}

	private class Progress implements Runnable {
		public void run() {
			String url = getString(R.string.base_url) + AppUUID.get(getBaseContext()) + getString(R.string.competition_url);
			Log.d("DEBUG",url);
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

			if (msg.arg1 != 1) {
				new AlertDialog.Builder(CompetitionActivity.this)
				.setTitle(R.string.error)
				.setMessage(R.string.server_error)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Yes retries with a fresh Progress thread, whose result arrives in this
						// same handler; No just closes the dialog.
						Thread thread = new Thread(new Progress());
						thread.start();
					}
				})
				.setNegativeButton("No", null)
				.show();	
			} else {		
				try {
					
					ArrayList<Competition> list = new ArrayList<Competition>();
					JSONObject rootObj = new JSONObject((String)msg.obj);
					JSONArray competitionObj = rootObj.getJSONArray("competitions");
					Log.d("DEBUG", competitionObj.toString());
					// Each element must carry competition_id, competition_name and
					// competition_type; one missing key throws, skips the adapter setup and leaves
					// the list unset.
					for (int i = 0; i < competitionObj.length(); i++) {
						JSONObject jsonObject = competitionObj.getJSONObject(i);
						String id = jsonObject.getString("competition_id");
						String name = jsonObject.getString("competition_name");
						int type = jsonObject.getInt("competition_type");
						Log.d("DEBUG", id + " " + name);
						list.add(new Competition(id,name,type));
					}
					ArrayAdapter<Competition> adapter = new ArrayAdapter<Competition>(
							CompetitionActivity.this, R.layout.list_layout, list);
					
					ListView listView = findViewById(R.id.listView1);
					listView.setAdapter(adapter);
					// Rows are clickable only when the first competition's id is not "0"; with an
					// empty array getJSONObject(0) throws after the adapter is set, so the empty
					// list shows with no listener.
					if (!competitionObj.getJSONObject(0).getString("competition_id").equals("0")) {
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// getItemAtPosition returns the Competition from the adapter's
								// list, so the id and type sent on are the ones parsed from this
								// response.
								CompetitionActivity.Competition obj = (CompetitionActivity.Competition)parent.getItemAtPosition(position);
								String competition_id = obj.getId();
								String competition_name = obj.toString();
								int competition_type = obj.getType();
								Intent intent = new Intent(CompetitionActivity.this, EntryActivity.class);
								intent.putExtra("competition_id", competition_id);
								intent.putExtra("competition_name", competition_name);
								intent.putExtra("competition_type", competition_type);
								startActivity(intent);
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
}
