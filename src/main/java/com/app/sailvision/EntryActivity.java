/*
 * Shows the entrants of one competition and sends a tapped entrant on to CheckinActivity. onCreate
 * takes the competition id, name and type from the intent, shows a spinner and runs Progress on a
 * new thread, which fetches the entry list with an asynchronous GET and hands the outcome to
 * handler as a Message. handler either offers a retry or parses the "entries" array into Entry
 * objects and shows them through EntriesAdapter, where checked-in entrants carry a mark and cannot
 * be tapped.
 */
package com.app.sailvision;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class EntryActivity extends Activity {
	private ProgressDialog dialog;
	/**
	 * Taken from the intent with -1 as default and passed on unchanged to CheckinActivity.
	 */
	private int competition_type;

	/**
	 * One entrant as parsed from the response; the competition id and name are copied into each
	 * Entry so the click handler can forward them without other state.
	 */
	private class Entry {
		private String competition_id;
		private String competition_name;
		private String id; //entry id
		private String number; //entry sail number
		private String name; 
		private String entry_class;
		/**
		 * Compared with "1" as a string; any other value, including "0", counts as not checked in.
		 */
		private String checkin;

		public Entry(
				String competition_id,
				String competition_name,
				String id,
				String number,
				String name,
				String entry_class,
				String checkin
				) {
			this.competition_id = competition_id;
			this.competition_name = competition_name;
			this.id = id;
			this.number = number;
			this.name = name;
			this.entry_class = entry_class;
			this.checkin = checkin;
		}

		public String getCompetitionId(){
			return competition_id;
		}

		public String getCompetitionName(){
			return competition_name;
		}

		public String getId(){
			return id;
		}

		/**
		 * The same text is the row label and the sail_name sent to CheckinActivity; for example,
		 * number "123" and name "Wind" give "123 Wind".
		 */
		@Override
		public String toString() {
			return number + " " + name;
		}
	}

	/**
	 * Adapter over the parsed list that renders each Entry with list_entry_layout and disables
	 * checked-in rows.
	 */
	public class EntriesAdapter extends BaseAdapter {
		private ArrayList<Entry> list;
		private LayoutInflater inflater;

		public EntriesAdapter(Context context,ArrayList<Entry> list) {
			this.list = list;
			inflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows use their position as id; the entry id is a string and is not used here.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			Entry entry = (Entry)getItem(position);

			if (view == null) {
				// Only new rows are inflated; recycled views passed in convertView are reused and
				// refilled below.
				view = inflater.inflate(R.layout.list_entry_layout, null);
			}

			TextView textView = view.findViewById(R.id.textView10);
			String text = entry.toString();

			// A reused row may carry the mark of another entrant, so it is set either way.
			ImageView imageView = view.findViewById(R.id.imageView10);
			imageView.setVisibility(entry.checkin.equals("1") ? View.VISIBLE : View.GONE);
			textView.setText(text);
			return view;
		}

		@Override
		public boolean isEnabled(int position){
			Entry entry = (Entry)getItem(position);
			return !entry.checkin.equals("1");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_entry);

		Intent intent = getIntent();
		final String competition_id = intent.getStringExtra("competition_id");
		String competition_name = intent.getStringExtra("competition_name");
		competition_type = intent.getIntExtra("competition_type", -1);
		setTitle(competition_name);

		// ProgressDialog
		dialog = new ProgressDialog(EntryActivity.this);
		dialog.setTitle(R.string.connect);
		dialog.setMessage(getString(R.string.loading));
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.show();
		Thread thread = new Thread(new Progress(competition_id));
		thread.start();
	}

	private class Progress implements Runnable {
		private String competition_id;

		Progress(String competition_id) {
			this.competition_id = competition_id;
		}

		public void run() {
			// The path is base_url, this install's UUID, "/", the competition id and entry_url,
			// joined with no other separator.
			String url = getString(R.string.base_url) + AppUUID.get(getBaseContext()) +"/" +competition_id+ getString(R.string.entry_url);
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
				new AlertDialog.Builder(EntryActivity.this)
				.setTitle(R.string.error)
				.setMessage(R.string.server_error)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Retry reads the id from the intent again, since the onCreate local is
						// not reachable here; No just closes the dialog.
						String competition_id = getIntent().getStringExtra("competition_id");
						Thread thread = new Thread(new Progress(competition_id));
						thread.start();
					}
				})
				.setNegativeButton("No", null)
				.show();	
			} else {
				try {
					ArrayList<Entry> list = new ArrayList<Entry>();
					String competition_id;
					String competition_name;
					
					JSONObject rootObj = new JSONObject((String)msg.obj);
					// The competition id and name come from the response root, not the intent, and
					// apply to every entry below.
					competition_id = rootObj.getString("competition_id");
					competition_name = rootObj.getString("competition_name");
					JSONArray entryObj = rootObj.getJSONArray("entries");
					
					for (int i = 0; i < entryObj.length(); i++) {
						JSONObject jsonObject = entryObj.getJSONObject(i);
						// entry_number becomes the Entry id, later sent as sail_id and back to the
						// server as entry_number by CheckinActivity; entry_sail_number is only
						// shown.
						String id = jsonObject.getString("entry_number");
						String number	= jsonObject.getString("entry_sail_number");
						String entry_class = jsonObject.getString("entry_class");
						String name = jsonObject.getString("entry_name"); 
						String checkin = jsonObject.getString("checkin");
						
						list.add(new Entry(competition_id,competition_name,id,number,name,entry_class,checkin));

					}
					
					// Any missing key above throws JSONException before this point, so the list
					// stays without an adapter and only a stack trace is printed.
					EntriesAdapter adapter = new EntriesAdapter(EntryActivity.this, list);
					ListView listView = findViewById(R.id.listView1);
					listView.setAdapter(adapter);
					
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							Entry obj = (Entry)parent.getItemAtPosition(position);
							String competition_id = obj.getCompetitionId();
							String competition_name = obj.getCompetitionName();
							String sail_id = obj.getId(); 
							String sail_name = obj.toString(); 

							Intent intent = new Intent(EntryActivity.this, CheckinActivity.class);
							intent.putExtra("competition_id", competition_id);
							intent.putExtra("competition_name", competition_name);
							intent.putExtra("competition_type", competition_type);
							intent.putExtra("sail_id", sail_id);
							intent.putExtra("sail_name", sail_name);
							startActivity(intent);
						}
					});
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
}
