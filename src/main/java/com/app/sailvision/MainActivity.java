/*
 * Shows a boat's race and marina check-in state and, while either is active, records GPS fixes in
 * a local SQLite table and uploads them in batches. On creation two background threads ask the
 * server for the race status and the marina status. Their replies come back through Handlers,
 * which call createView or createMarinaView to switch buttons, texts and the map between
 * checked-in and checked-out layouts. Both layouts share one location listener, managed by
 * startLocationService and stopLocationService, and the isCheckin and isSailin flags decide
 * whether leaving one state may stop tracking the other still needs. Each stored fix can start
 * ProgressSendLocationData, which posts up to 500 stored rows and on success deletes rows up to
 * the last rowid sent, while checkouts follow the same thread, request and Handler path with a
 * retry dialog on failure.
 */
package com.app.sailvision;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Handler fields below are created while the activity is constructed on the main thread, so
 * they bind to the main Looper and every handleMessage runs where views may be touched.
 */
@SuppressLint({ "HandlerLeak", "NewApi", "SimpleDateFormat" })
public class MainActivity extends FragmentActivity implements OnMapReadyCallback {

/*
 * Global Values Section
 */

	// IsCheckin
	private Boolean isCheckin;

	// IsSailin
	private Boolean isSailin;

	// ProgressBar
	private ProgressBar progressBar;

	// Spinner for the marina status request; createMarinaView hides it as soon as a status
	// arrives.
	private ProgressBar progressBar2;

	// Button
	private Button checkin;

	// Its label and click listener are replaced by createMarinaView for each status, so the action
	// always matches the last status received.
	private Button sailin;

	// Shown only while a marina sail is active (status 1), where it offers to dial the number
	// stored by MarinaTel.
	private Button emergency;

	// Set in onCreate before it is read; while false, the marina status is requested and the
	// marina widgets stay in the layout.
	private Boolean isNoMarina;

	// TextView
	private TextView checkinText;

	// ProgressDialog
	private ProgressDialog dialog;

	// Non-cancelable spinner shown when tracking starts; the first location fix hides it.
	private ProgressDialog gpsDialog;

	// Local Location
	private LocationManager locationManager;

	// Listener currently registered with locationManager, or null when tracking is stopped;
	// stopLocationService needs this reference to unregister it.
	private LocationListener locationListener;

	// Google Map
	private GoogleMap map;

	// Shows the last fix in degrees, minutes and seconds; hidden again when neither race nor
	// marina tracking remains.
	private TextView latLonTextView;

	private TextView cogSogTextView;

	// Time of the last fix, taken from the fix itself rather than the device clock.
	private TextView getTimeTextView;

	// Device time of the last successful upload, set by SendLocationDataHandler.
	private TextView sendTimeTextView;

	// Opens the database holding location_table; a new helper is made each time tracking starts,
	// and the insert, upload and delete paths all go through it.
	private LocationDataHelper helper;

	// Its view is hidden in onCreate and shown only while a race or marina status is 1.
	private SupportMapFragment mapFragment;

	// False until the first fix this instance sees while online; that fix starts an upload at once
	// instead of waiting for the rowid threshold.
	private Boolean isFirstLocation;

	// Minimum milliseconds between GPS updates; static, so the value chosen in
	// startLocationService is shared by every instance of this activity.
	private static int updateLocationTime = 10000;

	// Minimum metres moved between GPS updates, passed with updateLocationTime to
	// requestLocationUpdates.
	private static int updateLocationDistance = 20;

	// Upload threshold compared with the rowid each insert returns; an upload starts when that
	// rowid is larger.
	private static int updateServerCount = 5;

/*
 * Global Values Section End
 */

/*
 * Override Method Section
 */

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("DEBUG", "onDestroy");
		// A new instance (after a rotation or a CLEAR_TOP return) starts its own updates.
		stopLocationService();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("DEBUG", "onPause");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d("DEBUG", "onRestart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("DEBUG", "onResume");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("DEBUG", "onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d("DEBUG", "onStop");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// マリーナ使えるかどうか
		this.isNoMarina = false;

		// GoogleMap設定
		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// getMapAsync returns at once and map stays null until onMapReady, so the location
		// listener checks map before each use.
		mapFragment.getMapAsync(this);

		// マップ非表示設定
		mapFragment.getView().setVisibility(View.INVISIBLE);

		// Check race Status.
		Thread thread = new Thread(new ProgressCheckStatus());
		// Its reply reaches handlerCheckStatus, which calls createView; it runs alongside the
		// marina request, so the two views can be built in either order.
		thread.start();

		// Debug Current Race Status.
		Log.d("DEBUG boat id", String.valueOf(BoatId.get(this.getBaseContext())));
		Log.d("DEBUG history", String.valueOf(HistoryBoatInfo.get(this.getBaseContext())));
		Log.d("DEBUG tel", MarinaTel.get(this.getBaseContext()));

		// Open race page.
		Button race = findViewById(R.id.button1);
		// Opens the race page in an external app with this install's UUID as the uuid query
		// parameter.
		race.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String urlString = getString(R.string.race_url) + "?uuid=" + AppUUID.get(getBaseContext());
				Uri uri = Uri.parse(urlString);
				Log.d("DEBUG", uri.toString());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		// Race チェックインステータス
		this.isCheckin = false;

		// Marinaチェックインステータス
		this.isSailin = false;

		// チェックインボタン設定
		this.checkin = findViewById(R.id.button2);
		// Stays hidden until a race status arrives and createView shows it with a check-in or
		// checkout action.
		this.checkin.setVisibility(View.INVISIBLE);

		// Race チェックイン/アウトバー
		this.progressBar = findViewById(R.id.progressBar1);

		// チェックインテキスト
		this.checkinText = findViewById(R.id.textView2);

		// Race 接続中ダイアログ設定
		this.dialog = new ProgressDialog(this);
		dialog.setTitle(R.string.connect);
		dialog.setMessage(getString(R.string.loading));
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// Race GPS接続中ダイアログ設定
		this.gpsDialog = new ProgressDialog(this);
		gpsDialog.setMessage(getString(R.string.loading_gps));
		gpsDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The user cannot dismiss this spinner; only a location fix hides it.
		gpsDialog.setCancelable(false);

		// Marina チェックインボタン
		this.sailin = findViewById(R.id.buttonMarina);

		// Emergencyボタン
		this.emergency = findViewById(R.id.buttonEmergency);

		// Marina チェックイン/チェックアウトバー
		this.progressBar2 = findViewById(R.id.progressBar2);

		// With a marina, its status is fetched and the button kept hidden until createMarinaView
		// shows it; without one, every marina widget is hidden.
		if (!isNoMarina) {
			// Check Marina Status.
			Thread threadMarina = new Thread(new ProgressCheckMarinaStatus());
			threadMarina.start();
			this.sailin.setVisibility(View.INVISIBLE);
		} else {
			// マリーナボタンを非表示
			TextView marina = findViewById(R.id.textViewMarina);
			marina.setVisibility(View.GONE);
			this.sailin.setVisibility(View.GONE);
			this.progressBar2.setVisibility(View.GONE);

			TextView marinaDescTextView = findViewById(R.id.marinaDescTextView);
			marinaDescTextView.setVisibility(View.GONE);
		}

		// 座標表示テキスト
		latLonTextView = findViewById(R.id.mapLatLonTextView);

		// COG/SOG表示テキスト
		cogSogTextView = findViewById(R.id.cogSogdTextView);

		// 位置情報取得時間テキスト
		getTimeTextView = findViewById(R.id.getTimeTextView);

		// 位置情報サーバ送信時間テキスト
		sendTimeTextView = findViewById(R.id.sendTimeTextView);

		// 初回GPS情報取得
		this.isFirstLocation = false;

	}

	/**
	 * Google MapのonReadyイベント
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Google Map へ読み込む
		map = googleMap;

		// 現在位置表示ボタンを有効にする
		map.setMyLocationEnabled(true);
	}

/*
 * Override Method Section End
 */

/*
 * Create View Section
 */

	/**
	 * Marinaチェックインステータスにより表示ビューを変える。
	 */
	private void createMarinaView(int status) {
		// Runs for every marina status reply: the button is shown and its spinner hidden before a
		// layout is chosen.
		this.sailin.setVisibility(View.VISIBLE);
		this.progressBar2.setVisibility(View.INVISIBLE);

		Log.d("createMarinaView: ", String.valueOf(status));
		// Only status 1 is an active sail; any other value builds the sail-in layout, whose button
		// opens MarinaActivity.
		if (status != 1) {
			this.emergency.setVisibility(View.GONE);
			this.isSailin = false;
			this.sailin.setText(R.string.sailin);
			this.sailin.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MainActivity.this, MarinaActivity.class);
					startActivity(intent);
				}
			});

			// Race and marina share one listener, so tracking stops here only when no race
			// check-in is active.
			if (this.isCheckin == false) {
				Log.d("not race checkin", "");
				stopLocationService();
				this.latLonTextView.setVisibility(View.GONE);
				this.cogSogTextView.setVisibility(View.GONE);
				this.getTimeTextView.setVisibility(View.GONE);
				this.sendTimeTextView.setVisibility(View.GONE);
				this.mapFragment.getView().setVisibility(View.GONE);
			}

			// The screen is kept on only while tracking runs.
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			TextView desc = findViewById(R.id.marinaDescTextView);
			desc.setText(R.string.marina_checkin_description);
		} else {
			this.emergency.setVisibility(View.VISIBLE);
			this.emergency.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(MainActivity.this).setTitle(R.string.confirm)
							.setMessage(R.string.emergency_description)
							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// ACTION_DIAL opens the dialer with the number filled in; the
									// user still places the call.
									startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + MarinaTel.get(getBaseContext()))));
								}
							}).setNegativeButton("No", null).show();

				}
			});

			// isSailin is set before tracking starts, so uploads go to the marina tracking URL and
			// a race checkout keeps the cached rows.
			this.isSailin = true;
			this.sailin.setText(R.string.return_to_port);
			this.sailin.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					new AlertDialog.Builder(MainActivity.this).setTitle(R.string.confirm)
							.setMessage(R.string.confirm_return_to_port)
							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									execMarinaCheckout();
								}
							}).setNegativeButton("No", null).show();

				}
			});

			// Stays up until the listener registered next receives its first fix.
			this.gpsDialog.show();
			this.mapFragment.getView().setVisibility(View.VISIBLE);
			// startLocationService first removes any listener already registered for a race
			// check-in, so one listener stays active.
			startLocationService();
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			TextView desc = findViewById(R.id.marinaDescTextView);
			desc.setText(R.string.marina_checkin_description);
		}
	}

	/**
	 * Marinaチェックアウト実行
	 */
	private void execMarinaCheckout() {
		// Dismissed by handlerMarinaCheckout when the reply arrives.
		this.dialog.show();

		// With no race check-in, unsent rows are discarded (-1 deletes all) and tracking stops
		// before the request; with one, both remain for race tracking.
		if (this.isCheckin == false) {
			deleteCacheData(-1);
			Log.d("execMarinaCheckout", "");
			stopLocationService();
		}
		// The result arrives in handlerMarinaCheckout, which rebuilds the view with status 0 on
		// success.
		Thread thread = new Thread(new ProgressMarinaCheckout());
		thread.start();
	}

	/**
	 * Raceチェックインステータスにより表示ビューを変える。
	 */
	private void createView(int status, String name) {
		// Called with the parsed race status and, for status 1, the entry name; a successful
		// checkout calls it with 0 and null.
		this.checkin.setVisibility(View.VISIBLE);
		this.progressBar.setVisibility(View.INVISIBLE);

		if (status != 1) {
			this.isCheckin = false;
			makeCheckinView();
			if (this.isSailin == false) {
				// マリーナステータスがチェックインしてない場合のみGPSを停止する。
				Log.d("marina not checkin.", "");
				stopLocationService();
				this.latLonTextView.setVisibility(View.GONE);
				this.cogSogTextView.setVisibility(View.GONE);
				this.getTimeTextView.setVisibility(View.GONE);
				this.sendTimeTextView.setVisibility(View.GONE);
				this.mapFragment.getView().setVisibility(View.GONE);
			}
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			TextView desc = findViewById(R.id.raceDescTextView);
			desc.setText(R.string.race_checkin_description);
		} else {
			// As in the marina branch, isCheckin is set before tracking starts, so a later marina
			// checkout keeps the listener and the cached rows.
			this.isCheckin = true;
			makeCheckoutView(name);
			this.gpsDialog.show();
			this.mapFragment.getView().setVisibility(View.VISIBLE);
			startLocationService();
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			TextView desc = findViewById(R.id.raceDescTextView);
			desc.setText(R.string.race_checkout_description);
		}
	}

	/**
	 * チェックイン用ボタンを作る。
	 * 
	 */
	private void makeCheckinView() {
		// Hides the entry label and makes the button open CompetitionActivity.
		this.checkinText.setVisibility(View.GONE);
		this.checkin.setText(R.string.checkin);
		this.checkin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, CompetitionActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * チェックアウト用ボタンを作る。
	 * 
	 */
	private void makeCheckoutView(String name) {
		this.checkin.setText(R.string.checkout);
		this.checkinText.setVisibility(View.VISIBLE);
		// Name comes first, then the resource text: sail number "123" and entry name "Blue" give
		// "123Blue" followed by checkin_text_name.
		String text = name + getString(R.string.checkin_text_name);
		this.checkinText.setText(text);
		// Checkout asks for confirmation first; Yes calls execCheckout.
		this.checkin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(MainActivity.this).setTitle(R.string.confirm)
						.setMessage(R.string.confirm_checkout)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								execCheckout();
							}
						}).setNegativeButton("No", null).show();
			}
		});
	}

	/**
	 * チェックアウト実行
	 * 
	 */
	private void execCheckout() {
		// Dismissed by handlerCheckout on every result.
		this.dialog.show();
		// Stored race category and class id are removed before the request is sent, whatever the
		// server replies; a retry removes them again.
		CompetitionType.delete(this.getBaseContext());
		RaceClassId.delete(this.getBaseContext());
		// Cached rows are discarded only when no marina sail is active; with one, they remain for
		// the marina upload.
		if (this.isSailin == false) {
			deleteCacheData(-1);
		}
		// The reply reaches handlerCheckout, which rebuilds the view with status 0 on success or
		// offers a retry.
		Thread thread = new Thread(new ProgressCheckout());
		thread.start();
	}

/*
 * Create View Section End
 */

/*
 * Start Services Section
 */

	/**
	 * 位置情報取得開始
	 * 
	 */
	private void startLocationService() {
		Log.d("DEBUG", "startLocationService");
		// A race check-in and a marina sail both start tracking; the listener of the first is
		// removed here, or it would stay registered and store every fix twice.
		stopLocationService();

		// LocationManager インスタンス生成
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// GPSプロバイダーの情報取得
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// The alert only offers the location settings; registration below still goes ahead
			// with GPS disabled.
			new AlertDialog.Builder(this).setTitle(R.string.gps_error) // アラームダイアログのタイトル
					.setMessage(R.string.gps_error_detail) // アラームダイアログのメッセージ
					.setPositiveButton(getString(R.string.setting), new DialogInterface.OnClickListener() {
						// 設定ボタンのクリックリスナー
						public void onClick(DialogInterface dialog, int which) {
							try {
								// GPS設定画面起動
								Intent intent = new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								// If no settings screen handles the intent, the exception is
								// swallowed and the dialog simply closes.
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								// 何もしない
							}
						}
					}).show();
		}

		// SQLite
		helper = new LocationDataHelper(this);

		// 現在のレースカテゴリを取得
		int category = CompetitionType.get(this.getBaseContext());

		// Category chooses interval, distance and upload threshold: 0 gives 10 s, 5 m, 6; 1 and
		// any unlisted value give 20 s, 10 m, 3; 2 gives 300 s, 50 m, 4.
		if (category == 0) {
			MainActivity.updateLocationTime = 10000;
			MainActivity.updateLocationDistance = 5;
			MainActivity.updateServerCount = 6;
		} else if (category == 1) {
			MainActivity.updateLocationTime = 20000;
			MainActivity.updateLocationDistance = 10;
			MainActivity.updateServerCount = 3;
		} else if (category == 2) {
			MainActivity.updateLocationTime = 300000;
			MainActivity.updateLocationDistance = 50;
			MainActivity.updateServerCount = 4;
		} else {
			MainActivity.updateLocationTime = 20000;
			MainActivity.updateLocationDistance = 10;
			MainActivity.updateServerCount = 3;
		}

		// マリーナチェックイン中の場合は更新間隔を長く設定しなおす。
		if (SailLogId.get(this.getBaseContext()) > 0) {
			// A stored SailLogId above 0 overrides the race category with 300 s, 50 m and a
			// threshold of 4.
			MainActivity.updateLocationTime = 300000;
			MainActivity.updateLocationDistance = 50;
			MainActivity.updateServerCount = 4;
		}

		Log.d("updateLocationTime", String.valueOf(MainActivity.updateLocationTime));
		Log.d("updateLocationDistance", String.valueOf(MainActivity.updateLocationDistance));
		Log.d("updateServerCount", String.valueOf(MainActivity.updateServerCount));

		// LocationListener インスタンス生成
		locationListener = new LocationListener() {

			// 位置情報が更新された時
			@Override
			public void onLocationChanged(Location location) {
				Log.d("DEBUG", "onLocationChanged");

				// Each fix is shown as text and a marker, stored in location_table, and may start
				// an upload.
				LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
				String text = getString(R.string.lat) + getSexagesimal(location.getLatitude())
						+ getString(R.string.lon) + getSexagesimal(location.getLongitude());
				displayToast(text);

				// 現在位置に移動 (the map may not have arrived yet)
				if (MainActivity.this.map != null) {
					// Every fix recentres the camera, so the view follows the latest position.
					MainActivity.this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
				}

				// 座標テキスト
				MainActivity.this.latLonTextView.setVisibility(View.VISIBLE);
				MainActivity.this.latLonTextView.setText(text);

				MainActivity.this.cogSogTextView.setVisibility(View.GONE);

				// Bearing is truncated to whole degrees for the marker snippet, e.g. 187.9 becomes
				// 187.
				int cog = (int) location.getBearing();
				// Speed from the fix is multiplied by 19.438 / 10; a speed of 5 gives 9.719.
				float sog = (float) (location.getSpeed() * 19.438 / 10 * 100 / 100);

				// Pin
				if (MainActivity.this.map != null) {
					// The map is cleared so only the newest marker remains.
					MainActivity.this.map.clear();
					MainActivity.this.map.addMarker(new MarkerOptions().position(latLng)
							.snippet("COG:" + String.valueOf(cog) + "  SOG:" + String.valueOf(sog))
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_dummy))
							.title(getString(R.string.current_location)));
				}

				// GetTime
				MainActivity.this.getTimeTextView.setVisibility(View.VISIBLE);
				long time = location.getTime();
				Date date = new Date(time);
				// This label uses the device time zone, unlike the UTC timestamp stored below.
				SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
				String dateFormatted = formatter.format(date);
				MainActivity.this.getTimeTextView.setText(getString(R.string.get_time) + dateFormatted);

				// SQLIteにデータを挿入する
				SQLiteDatabase db = null;
				// id stays 0 if the insert throws, and SQLiteDatabase.insert returns -1 on
				// failure; either way the threshold upload below does not start.
				long id = 0;
				// The first fix hides the GPS spinner even if storing it fails.
				MainActivity.this.gpsDialog.hide();
				try {
					db = helper.getReadableDatabase();

					// 挿入する値
					ContentValues values = new ContentValues();
					values.put("latitude", String.valueOf(location.getLatitude()));
					values.put("longitude", String.valueOf(location.getLongitude()));
					values.put("horizontalAccuracy", String.valueOf(location.getAccuracy()));
					values.put("altitude", String.valueOf(location.getAltitude()));
					values.put("verticalAccuracy", String.valueOf(location.getAccuracy()));
					values.put("speed", String.valueOf(location.getSpeed()));
					values.put("course", String.valueOf(location.getBearing()));
					// Stored as UTC text, so the uploaded timestamps do not depend on the device
					// time zone.
					values.put("timeStamp", convertUnixtimeToUTC(location.getTime()));

					// データを挿入する
					id = db.insert("location_table", null, values);
					displayToast(String.valueOf(id));

				} catch (Exception e) {
					System.out.println(e.getMessage());
				} finally {
					// The database is closed after each fix and reopened by the helper on the next
					// one.
					if (db != null)
						db.close();
				}

				Log.d("----------", "----------");
				Log.d("Latitude", String.valueOf(location.getLatitude()));
				Log.d("Longitude", String.valueOf(location.getLongitude()));
				Log.d("Accuracy", String.valueOf(location.getAccuracy()));
				Log.d("Altitude", String.valueOf(location.getAltitude()));
				Log.d("Time", String.valueOf(convertUnixtimeToUTC(location.getTime())));
				Log.d("Speed", String.valueOf(location.getSpeed()));
				Log.d("Bearing", String.valueOf(location.getBearing()));
				Log.d("DEBUG", "######### id = " + id + "########");
				Log.d("updateServerCount use", String.valueOf(MainActivity.updateServerCount));

				// The first online fix uploads at once and sets the flag, so this branch runs once
				// per activity instance.
				if (MainActivity.this.isOnline() && !MainActivity.this.isFirstLocation) {
					// サーバに送信
					MainActivity.this.isFirstLocation = true;
					Thread thread = new Thread(new ProgressSendLocationData());
					thread.start();
					Log.d("DEBUG", "######### Access Server First ########");
				}

				// With updateServerCount 6, a rowid of 7 or more starts an upload, and each later
				// fix starts one while rowids stay above 6; each thread reads its own batch.
				if (MainActivity.this.isOnline() && id > MainActivity.updateServerCount) {
					// サーバに送信
					Thread thread = new Thread(new ProgressSendLocationData());
					thread.start();
					Log.d("DEBUG", "######### Access Server ########");
				}
			}

			// 位置情報プロバイダーが無効になった時
			@Override
			public void onProviderDisabled(String provider) {
			}

			// 位置情報プロバイダーが有効になった時
			@Override
			public void onProviderEnabled(String provider) {
			}

			// GPSの状態
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				// Provider status changes are only logged; tracking continues unchanged.
				Log.d("DEBUG", "onStatusChanged");

				switch (status) {
				case LocationProvider.AVAILABLE:
					Log.v("Status", "AVAILABLE");
					break;
				case LocationProvider.OUT_OF_SERVICE:
					Log.v("Status", "OUT_OF_SERVICE");
					break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					Log.v("Status", "TEMPORARILY_UNAVAILABLE");
					break;
				}
			}
		};

		/* gps */
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MainActivity.updateLocationTime,
				MainActivity.updateLocationDistance, locationListener);
	}

/*
 * Start Services Section End
 */

/*
 * Stop Services Section
 */

	/**
	 * 位置情報取得停止
	 * 
	 */
	private void stopLocationService() {
		// Both references are nulled after unregistering, so a second call does nothing.
		displayToast("Stop locationService.");

		if (locationManager != null) {
			displayToast("Stop locationService.1");
			if (locationListener != null) {
				displayToast("Stop locationService.2");
				locationManager.removeUpdates(locationListener);
				locationListener = null;
			}
			locationManager = null;
		}
	}

/*
 * Stop Services Section End
 */

/*
 * Utility Section
 */

	/**
	 * 送信用パラメータ取得
	 * 
	 */
	private ReturnCreateTrackingSendParams createTrackingSendParams() {
		// id stays 0 when the table is empty, so the later deleteCacheData(0) removes nothing.
		Cursor c = null;
		long id = 0;

		ArrayList<String> latitude = new ArrayList<String>();
		ArrayList<String> longitude = new ArrayList<String>();
		ArrayList<String> horizontalAccuracy = new ArrayList<String>();
		ArrayList<String> altitude = new ArrayList<String>();
		ArrayList<String> verticalAccuracy = new ArrayList<String>();
		ArrayList<String> speed = new ArrayList<String>();
		ArrayList<String> course = new ArrayList<String>();
		ArrayList<String> timeStamp = new ArrayList<String>();

		SQLiteDatabase db = helper.getReadableDatabase();
		RequestParams params = new RequestParams();

		try {
			// レコードを取得と読み込み
			c = db.rawQuery("select rowid, * from location_table limit 500", null);
			// 先頭に移動
			c.moveToFirst();
			// Columns are read by position: 0 is rowid and 1 to 8 must follow location_table's
			// order from latitude to timeStamp. At most 500 rows go per upload, and id ends as the
			// rowid of the last row read.
			for (int i = 0; i < c.getCount(); i++) {
				id = c.getLong(0);
				latitude.add(c.getString(1));
				longitude.add(c.getString(2));
				horizontalAccuracy.add(c.getString(3));
				altitude.add(c.getString(4));
				verticalAccuracy.add(c.getString(5));
				speed.add(c.getString(6));
				course.add(c.getString(7));
				timeStamp.add(c.getString(8));
				c.moveToNext();
			}

			Log.d("DEBUG RaceClassId", RaceClassId.get(this.getBaseContext()).toString());
			Log.d("DEBUG SailLogId", SailLogId.get(this.getBaseContext()).toString());
			Log.d("DEBUG BoatId", BoatId.get(this.getBaseContext()).toString());

			// Marina and race identifiers are all sent on every upload, whichever of them are
			// stored.
			params.put("boat_id", BoatId.get(this.getBaseContext()).toString()); // Marinaチェックイン用boatId
			params.put("sail_log_id", SailLogId.get(this.getBaseContext()).toString()); // Marinaチェックイン用SailLogId
			params.put("race_class_id", RaceClassId.get(this.getBaseContext()).toString()); // レースチェックイン用レースクラスid。
			// Each list becomes one comma-separated string, so position i in every field describes
			// the same fix.
			params.put("timeStamp", ArrayListToString(timeStamp));
			params.put("latitude", ArrayListToString(latitude));
			params.put("longitude", ArrayListToString(longitude));
			params.put("horizontalAccuracy", ArrayListToString(horizontalAccuracy));
			params.put("altitude", ArrayListToString(altitude));
			params.put("verticalAccuracy", ArrayListToString(verticalAccuracy));
			params.put("speed", ArrayListToString(speed));
			params.put("course", ArrayListToString(course));

		} catch (Exception e) {
			// An exception leaves params filled as far as reading got and id at the last rowid
			// read; the request is still sent.
			System.out.println(e.getMessage());
		} finally {
			if (c != null)
				c.close();
		}
		ReturnCreateTrackingSendParams value = new ReturnCreateTrackingSendParams();
		value.id = id;
		value.params = params;
		return value;
	}

	/**
	 * サーバ送信後の不要な位置情報データ削除
	 * 
	 * @param id 削除する位置情報のrowid（-1で全件削除、0で何もしない）
	 */
	private boolean deleteCacheData(int id) {
		// 0 does nothing and returns true; -1 empties the table; a positive value deletes rows
		// whose rowid is at most that value, keeping fixes stored during the upload.
		if (id != 0) {
			SQLiteDatabase db = helper.getReadableDatabase();
			try {
				if (id == -1) {
					// 全件削除
					System.out.println("rowid <= '" + String.valueOf(id) + "'");
					db.delete("location_table", null, null);
				} else {
					// 指定したID以下を削除
					System.out.println("rowid <= '" + String.valueOf(id) + "'");
					db.delete("location_table", "rowid <= '" + String.valueOf(id) + "'", null);
				}

			} catch (Exception e) {
				System.out.println(e.getMessage());

				// Failure returns false; the finally block still closes the database.
				return false;
			} finally {
				if (db != null)
					db.close();
			}
		}

		return true;
	}

	/**
	 * 配列処理
	 * 
	 * @param list サーバに送信する位置情報配列
	 */
	private String ArrayListToString(ArrayList<String> list) {
		// Joins with commas and no trailing comma: ["1.5","2.5","3.5"] gives "1.5,2.5,3.5", and an
		// empty list gives an empty string.
		String str = "";
		int count = 1;
		for (String record : list) {
			str += record;
			if (count < list.size()) {
				str += ",";
			}
			count++;
		}

		return str;
	}

	/**
	 * UnixTimeをUTC+0に変換
	 * 
	 * @param unixtime
	 * @return utctime
	 */
	private String convertUnixtimeToUTC(long unixtime) {
		Date date = new Date(unixtime);
		// The Calendar only supplies the UTC zone, so the ZZZ field always prints +0000 and the
		// clock fields are UTC.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZ");
		sdf.setTimeZone(cal.getTimeZone());

		return sdf.format(date);
	}

	/**
	 * トースト表示（現在は何も表示しない）
	 * 
	 * @param message
	 * 
	 */
	private void displayToast(String message) {
	}

	/**
	 * オンライン判定
	 * 
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// True while the active network is connected or still connecting; no active network gives
		// false.
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	/**
	 * 10進表示を60進へ変換
	 * 
	 * @param decimal lat or lon 10進少数点
	 * @return 60進 "度分秒"
	 */
	public String getSexagesimal(double decimal) {
		// 35.6812 is 128452320 thousandths of a second: 35 degrees, 40 minutes and 52.320 seconds give
		// "35°40′52.320"". South and west put the minus sign before the absolute amount; rounding to the
		// thousandth carries 60 seconds into the minute and 60 minutes into the degree.
		long millis = Math.round(Math.abs(decimal) * 3600000);
		int degree = (int) (millis / 3600000);
		Log.d("DBUG", String.valueOf(degree));
		int minute = (int) (millis / 60000 % 60);
		float second = (float) (millis % 60000 / 1000.0);

		// String.format uses the default locale, so the decimal separator in the seconds can
		// differ between devices.
		return String.format("%s%d°%d′%.3f\"", decimal < 0 ? "-" : "", degree, minute, second);
	}

/*
 * Utility Section End
 */

/*
 * Threads
 */

	/**
	 * Raceチェックアウト結果
	 */
	private Handler handlerCheckout = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The dialog is dismissed before the result is checked, on every path.
			MainActivity.this.dialog.dismiss();
			Boolean error = false;
			String error_message = getString(R.string.server_error);
			// arg1 is 1 only for messages built in onSuccess; sendEmptyMessage(0) leaves arg1 at
			// 0.
			if (msg.arg1 != 1) {
				// 例外発生
				error = true;
			} else {
				// 成功
				try {
					JSONObject rootObj = new JSONObject((String) msg.obj);
					String code = rootObj.getString("code");
					Log.d("DEBUG", code);
					// Only code "0000" is success; any other code shows logout_error, while
					// unreadable JSON shows server_error.
					if (code.equals("0000")) {
						// チェックアウト成功
						createView(0, null); // 第一引数 0 = checkout
					} else {
						error = true;
						error_message = getString(R.string.logout_error);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					error = true;
				}
			}

			// Yes reruns execCheckout, which shows the dialog, deletes the stored race values
			// again and sends a new request.
			if (error == true) {
				new AlertDialog.Builder(MainActivity.this).setTitle(R.string.error).setMessage(error_message)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								execCheckout();
							}
						}).setNegativeButton("No", null).show();
			}
		}
	};

	/**
	 * Marinaチェックアウト結果
	 */
	private Handler handlerMarinaCheckout = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MainActivity.this.dialog.dismiss();
			Boolean error = false;
			String error_message = getString(R.string.server_error);
			if (msg.arg1 != 1) {
				// 例外発生
				error = true;
			} else {
				// 成功
				try {
					JSONObject rootObj = new JSONObject((String) msg.obj);
					String message = rootObj.getString("message");
					Log.d("DEBUG", message);
					// The marina checkout reply signals success with message "success" rather than
					// a code.
					if (message.equals("success")) {
						// チェックアウト成功
						createMarinaView(0); // 第一引数 0 = checkout
					} else {
						error = true;
						error_message = getString(R.string.logout_error);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					error = true;
				}
			}

			// Yes reruns execMarinaCheckout, including its cache and tracking handling.
			if (error == true) {
				new AlertDialog.Builder(MainActivity.this).setTitle(R.string.error).setMessage(error_message)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								execMarinaCheckout();
							}
						}).setNegativeButton("No", null).show();
			}
		}
	};

	/**
	 * Raceチェックインステータス取得結果
	 */
	private Handler handlerCheckStatus = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// A failed request offers a retry that starts a new status thread; No leaves the race
			// button hidden.
			if (msg.arg1 != 1) {
				// 例外発生
				new AlertDialog.Builder(MainActivity.this).setTitle(R.string.error).setMessage(R.string.server_error)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Thread thread = new Thread(new ProgressCheckStatus());
								thread.start();
							}
						}).setNegativeButton("No", null).show();
			} else {
				// 成功以下で処理
				try {
					JSONObject rootObj = new JSONObject((String) msg.obj);
					String status = rootObj.getString("status");

					// Stays empty unless status is 1; only the checked-in layout shows a name.
					String name = "";
					// Status値によってviewが違うため、statusが0か1のどちらか確認
					if (Integer.parseInt(status) == 1) {
						name = rootObj.getString("current_entry_sail_number") + rootObj.getString("current_entry_name");
					}

					// createView treats every value other than 1 as checked out.
					MainActivity.this.createView(Integer.parseInt(status), name);
				} catch (JSONException e) {
					e.printStackTrace();
					// A reply that can't be read is treated like a failed request: the retry is
					// offered.
					sendEmptyMessage(0);
				}
			}

		}
	};

	/**
	 * マリーナチェックインステータス取得結果
	 */
	private Handler handlerCheckMarinaStatus = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 != 1) {
				// 例外発生
				new AlertDialog.Builder(MainActivity.this).setTitle(R.string.error).setMessage(R.string.server_error)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Thread thread = new Thread(new ProgressCheckMarinaStatus());
								thread.start();
							}
						}).setNegativeButton("No", null).show();
			} else {
				// 成功以下で処理
				try {
					JSONObject rootObj = new JSONObject((String) msg.obj);
					// Status arrives as text, e.g. "1", and is parsed before createMarinaView
					// compares it with 1.
					Integer status = Integer.valueOf(rootObj.getString("status"));
					Log.d("marina status", String.valueOf(status));

					MainActivity.this.createMarinaView(status);
				} catch (JSONException e) {
					e.printStackTrace();
					sendEmptyMessage(0);
				}
			}
		}
	};

	/**
	 * 位置情報サーバ送信結果
	 */
	private Handler SendLocationDataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A failed upload deletes nothing, so the same rows are sent again with the next
			// upload.
			if (msg.arg1 != 1) {
				// 例外発生
				displayToast("Error send locaion data.");
			} else {
				// 成功以下で処理
				displayToast("Success send locaion data.");

				// SendTime
				DateFormat df = new SimpleDateFormat("HH:mm:ss");
				java.util.Date date = new Date(System.currentTimeMillis());
				MainActivity.this.sendTimeTextView.setVisibility(View.VISIBLE);
				MainActivity.this.sendTimeTextView.setText(getString(R.string.send_time) + df.format(date));

				// サーバ送信成功したためキャッシュデータを削除する。
				boolean result = deleteCacheData(msg.arg2);
				if (result == false) {
					System.out.println("Error delete cachedata.");
				}
			}
		}
	};

/*
 * Threads End
 */

/*
 * AsyncTasks Section
 */

	/**
	 * サーバにRaceチェックアウトを送信する。
	 */
	private class ProgressCheckout implements Runnable {

		@Override
		public void run() {

			// API URL
			String url = getString(R.string.base_url) + AppUUID.get(MainActivity.this.getBaseContext())
					+ getString(R.string.checkout_url);

			Log.d("DEBUG", url);

			// リクエスト作成.
			AsyncHttpClient client = new AsyncHttpClient();

			// リクエスト送信
			client.get(url, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(String response) {
					// 結果を取得
					Message msg = new Message();
					msg.obj = response;
					msg.arg1 = 1;
					// obj carries the body for handleMessage to parse, and arg1 1 marks it as a
					// success.
					MainActivity.this.handlerCheckout.sendMessage(msg);
				}

				@Override
				public void onFailure(Throwable error, String response) {
					// 結果を送信
					MainActivity.this.handlerCheckout.sendEmptyMessage(0);
				}
			});
		}
	}

	/**
	 * サーバからRaceチェックインステータスを取得する。
	 */
	private class ProgressCheckStatus implements Runnable {

		@Override
		public void run() {

			// API URL
			String url = getString(R.string.base_url) + AppUUID.get(MainActivity.this.getBaseContext())
					+ getString(R.string.status_url);
			Log.d("DEBUG", url);

			// リクエスト作成
			AsyncHttpClient client = new AsyncHttpClient();

			// リクエスト送信
			client.get(url, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(String response) {
					// 成功
					Log.d("DEBUG_SUCCESS", response);
					Message msg = new Message();
					msg.obj = response;
					msg.arg1 = 1;
					MainActivity.this.handlerCheckStatus.sendMessage(msg);
				}

				@Override
				public void onFailure(Throwable error, String response) {
					// 失敗
					Log.d("DEBUG_ERROR", String.valueOf(response));
					MainActivity.this.handlerCheckStatus.sendEmptyMessage(0);
				}
			});

		}
	}

	/**
	 * サーバにGPS情報を送信する。
	 */
	private class ProgressSendLocationData implements Runnable {

		/**
		 * Last rowid in this batch, kept so the success callback can pass it on as arg2.
		 */
		private int id;

		@Override
		public void run() {
			// API URL
			String url;
			// isSailin is read when the thread runs: true chooses the marina tracking URL with the
			// boat id, false the race tracking URL with the UUID.
			if (MainActivity.this.isSailin == true) {
				url = getString(R.string.sailin_api_url) + BoatId.get(MainActivity.this.getBaseContext())
						+ getString(R.string.marina_tracking_url);
			} else {
				url = getString(R.string.base_url) + AppUUID.get(MainActivity.this.getBaseContext())
						+ getString(R.string.traking_url);
			}

			Log.d("DEBUG", url);
			// リクエスト作成
			AsyncHttpClient client = new AsyncHttpClient();

			// 送信パラメータと送信済みとなる最終rowidを取得
			ReturnCreateTrackingSendParams value = createTrackingSendParams();
			RequestParams params = value.params;
			// Narrowed to int because Message.arg2 is an int.
			id = (int) value.id;

			// リクエスト送信
			client.post(url, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(String response) {
					// 結果を取得
					Message msg = new Message();
					msg.obj = response;
					msg.arg1 = 1;
					msg.arg2 = ProgressSendLocationData.this.id;
					MainActivity.this.SendLocationDataHandler.sendMessage(msg);
				}

				@Override
				public void onFailure(Throwable error, String response) {
					// 結果を送信
					MainActivity.this.SendLocationDataHandler.sendEmptyMessage(0);
					System.out.println(error);
					System.out.println(response);
				}
			});
		}
	}

	/**
	 * サーバにMarinaチェックアウト(帰港)を送信する。
	 */
	private class ProgressMarinaCheckout implements Runnable {

		@Override
		public void run() {

			// API URL
			String url = getString(R.string.sailin_api_url) + BoatId.get(MainActivity.this.getBaseContext())
					+ getString(R.string.return_to_port_url);

			Log.d("DEBUG", url);

			// リクエスト作成.
			AsyncHttpClient client = new AsyncHttpClient();

			// リクエスト送信
			client.post(url, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(String response) {
					// 結果を取得
					Message msg = new Message();
					msg.obj = response;
					msg.arg1 = 1;
					// Stored boat id, marina phone and sail log id are removed only on success;
					// after a failure they remain for the retry's URL.
					MainActivity.this.handlerMarinaCheckout.sendMessage(msg);

					// 保存値を削除
					BoatId.delete(MainActivity.this.getBaseContext());
					MarinaTel.delete(MainActivity.this.getBaseContext());
					SailLogId.delete(MainActivity.this.getBaseContext());
				}

				@Override
				public void onFailure(Throwable error, String response) {
					// 結果を送信
					MainActivity.this.handlerMarinaCheckout.sendEmptyMessage(0);
				}
			});
		}
	}

	/**
	 * サーバからマリーナチェックインステータスを取得する。
	 */
	private class ProgressCheckMarinaStatus implements Runnable {

		@Override
		public void run() {

			// API URL
			String url = getString(R.string.marina_url) + getString(R.string.marina_status_url)
					+ AppUUID.get(MainActivity.this.getBaseContext());
			// Here the UUID goes at the end of the URL, while the race URLs put it between the
			// base and the path.
			Log.d("DEBUG marina status", url);

			// リクエスト作成
			AsyncHttpClient client = new AsyncHttpClient();

			// リクエスト送信
			client.get(url, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(String response) {
					// 成功
					Log.d("DEBUG_SUCCESS", response);
					Message msg = new Message();
					msg.obj = response;
					msg.arg1 = 1;
					MainActivity.this.handlerCheckMarinaStatus.sendMessage(msg);
				}

				@Override
				public void onFailure(Throwable error, String response) {
					// 失敗
					Log.d("DEBUG_ERROR", String.valueOf(response));
					MainActivity.this.handlerCheckMarinaStatus.sendEmptyMessage(0);
				}
			});

		}
	}

	/**
	 * 送信パラメータ受渡し用
	 */
	public class ReturnCreateTrackingSendParams {

		/**
		 * Pairs the upload parameters with the last rowid they contain, so the caller can delete
		 * exactly those rows after a successful send.
		 */
		public RequestParams params;
		public long id;

	}
}
