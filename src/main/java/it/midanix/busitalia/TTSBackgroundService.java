package it.midanix.busitalia;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import it.midanix.busitalia.singletons.DatabaseManager;
import it.midanix.busitalia.singletons.SettingsManager;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Speaks the nearest stop of a route group whenever it changes, driven by location updates.
 */
public class TTSBackgroundService extends Service implements LocationListener, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
	private TextToSpeech ttobj;
	private List<String> busStops;
	
	private LocationClient mLocationClient;
	private int posSelected;
	
	private LocationRequest mLocationRequest;
	private HashMap<String, String> busStopsSpeechConversionDict;
	
	/**
	 * Every start reloads the stops and creates a new TextToSpeech and LocationClient, after
	 * releasing those of the previous start. The intent must carry "routingGroup".
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (ttobj != null) {
			release();
		}
		Bundle bundle = intent.getExtras();
		String routingGroupStr = bundle.getString("routingGroup");
		
		DatabaseManager dm = DatabaseManager.getInstance(this);
		busStops = dm.getRouteTripForRouteGroup(routingGroupStr);
		// -1 means nothing has been announced yet, so the first fix always speaks.
		posSelected = -1;

		/* Volume max */
		AudioManager am = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
		int amStreamMusicMaxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, amStreamMusicMaxVol, 12);

		ttobj = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status != TextToSpeech.ERROR) {
					ttobj.setLanguage(Locale.ITALY);
				}
			}
		});
		
		// Conversione tra descrizioni di fermata vocalizzato e descrizione reale
		busStopsSpeechConversionDict = new HashMap<String, String>();
		// Keys must equal stop_name exactly; names not listed here are spoken as stored.
		busStopsSpeechConversionDict.put("MAD. CAMP. SATTI", "Madonna di Campagna, Satti");
		busStopsSpeechConversionDict.put("MAD. CAMP. GTT", "Madonna di Campagna, GTT");
		busStopsSpeechConversionDict.put("V CIRCOSCRIZIONE", "Quinta circoscrizione");

		// Initialize the location request for updating location info.
		mLocationRequest = LocationRequest.create();
		// Asks for a fix every 1000 ms at balanced accuracy.
		mLocationRequest.setInterval(1000);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		/* I dati della posizione verranno ricevuti al massimo
		 * ogni 700 ms
		 */
		mLocationRequest.setFastestInterval(700);

		// Create a new location client for updating location info.
		mLocationClient = new LocationClient(this, this, this);

		// Connect to the location client to begin updates.
		mLocationClient.connect();
		
		// START_NOT_STICKY: il servizio non viene ricreato se terminato dal sistema
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started only, never bound.
		return null;
	}

	/**
	 * Verify that Google Play services is available before making a request.
	 *
	 * @return true if Google Play services is available, otherwise false
	 */
	private boolean servicesConnected() {
		// Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

		// Se Google Playservices è disponibile
		if (resultCode == ConnectionResult.SUCCESS) {
			// Log the status
			Log.d(Common.TAG, "Google services available");

			return true;

		} else {
			return false;
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// prendo l'ultima posizione conosciuta, anche se vecchia
		Location location = mLocationClient.getLastLocation();
		if (location != null) {
			// The last known fix may be old, but it gives an immediate announcement before
			// periodic updates arrive.
			locationChanged(location);
		}

		// avvio gli aggiornamenti periodici della posizione
		startPeriodicUpdates();
	}

	@Override
	public void onDisconnected() {
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		release();
	}

	/** Shuts down the text-to-speech engine and ends the location client's updates. */
	private void release() {
		ttobj.shutdown();
		
		// Se collegato al location client
		if (mLocationClient.isConnected()) {
			stopPeriodicUpdates();
		}

		// After disconnect() is called, the client is considered "dead".
		mLocationClient.disconnect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	@Override
	public void onLocationChanged(Location location) {
		locationChanged(location);
	}

	/*
	 * In response to a request to start updates, send a request
	 * to Location Services
	 */
	private void startPeriodicUpdates() {
		mLocationClient.requestLocationUpdates(mLocationRequest, this);
	}

	/*
	 * In response to a request to stop updates, send a request to
	 * Location Services
	 */
	private void stopPeriodicUpdates() {
		mLocationClient.removeLocationUpdates(this);
	}
	
	private void locationChanged(Location location) {
		/* Cerco la fermata più vicina tra quelle del percorso */
		int minPos = -1;
		
		// 1e9 m is larger than any distance on Earth, so with a non-empty list the first stop
		// always replaces it.
		float min = 1000000000;
		DatabaseManager dm = DatabaseManager.getInstance(this);
		for (int i = 0; i < busStops.size(); i++) {
			BusStop bs = dm.getStopWithStopId(busStops.get(i));
			
			Location curr_location = new Location("current");
			curr_location.setLatitude(bs.stop_lat);
			curr_location.setLongitude(bs.stop_lon);
			
			float val = location.distanceTo(curr_location);
			if (val < min) {
				min = val;
				minPos = i;
			}
		}
		
		SettingsManager sm = SettingsManager.getInstance(this);
		// Speaks only when the nearest stop changes. QUEUE_FLUSH cuts off any announcement still
		// playing.
		if (minPos != posSelected) {
			BusStop bs = dm.getStopWithStopId(busStops.get(minPos));
			String stringBusStopToRead = busStopsSpeechConversionDict.get(bs.stop_name);
			if (stringBusStopToRead == null) {
				stringBusStopToRead = bs.stop_name;
			}
			// An engine that is not ready yet answers ERROR; posSelected then stays, so a later fix
			// speaks this stop.
			if (ttobj.speak(this.getString(R.string.speak_next_stop) + " " + stringBusStopToRead, TextToSpeech.QUEUE_FLUSH, null) == TextToSpeech.ERROR) {
				return;
			}
		}
		
		posSelected = minPos;
	}
	
}
