/*
 * Takes GPS updates and turns each fix into screen text, shared string values in map, and the
 * global flags hasGPS, hasFix and hasAccuracy on Constants that other screens read. For each fix,
 * onLocationChanged first shows and stores the coordinates, then checkAccuracy enables or disables
 * the form fragments through habilitar. When asked, it then lists nearby points from the database
 * and refreshes distance and bearing rows from AM and the single target in Constants. The
 * getDistance methods read the current fix back from map, so the map must be filled before they
 * run. Provider callbacks clear the views through noGPS and report the GPS state in txtInfo.
 */
package ixvilor.movil.muestreo2;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class MyLocationListener implements LocationListener
{
	float accuracy = 10000;
	static ToneGenerator tg;
    TextView txtLat, txtLon, txtPrec, txtDist, txtInfo;
    /**
     * Uses the default locale and is only for display, so its decimal separator can differ from
     * the map values below.
     */
    DecimalFormat format = new DecimalFormat("#.#####");
    SimpleDateFormat formatFecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss "); 
    boolean buscar = false;
    DecimalFormat format3 = new DecimalFormat("#,###,###.##");
    /**
     * These three use English symbols so the strings put in map always have a '.' decimal point,
     * which Double.valueOf in getDistance can parse; RoundingMode.DOWN, set in the constructors,
     * truncates, e.g. an accuracy of 12.34567 becomes "12.3456" with formatter2.
     */
    DecimalFormat formatter = new DecimalFormat("#.##############",DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    DecimalFormat formatter2 = new DecimalFormat("#.####",DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    DecimalFormat formatter3 = new DecimalFormat("#.###",DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    ListView mList;
    /**
     * Together with mLastLocation, lets onStatusChanged measure the time since the last fix.
     */
    long mLastLocationMillis;
    Location mLastLocation;
    String[][] arr;
    String[][][] arr2;
    Method fn;
    Context cntxt;
    FuncionesGenerales func;
    DBHelper dbH;
    Map<String, String> map;
    /**
     * Rows to track, keyed by id; each value map holds "tv_id", "latitud" and "longitud", and may
     * hold "is_closed".
     */
    ArrayMap<Integer, Map<String,String>> AM = null;

	/**
	 * Takes no row map, so AM stays null and the per-row distance loop is skipped until setAM is
	 * called; txtDist and mList may be null, but the other text views are used without checks.
	 */
	public MyLocationListener(Context cntxt2, TextView txtLat, TextView txtLon, TextView txtPrec, TextView txtDist, ListView mList, boolean buscar, Map<String, String> map,TextView txtInfo) 
	{
		this.cntxt = cntxt2;
		this.func = new FuncionesGenerales(this.cntxt);
		dbH = new DBHelper(this.cntxt,Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
		AM = null;
		this.txtLat = txtLat;
		this.txtLon = txtLon;
		this.txtPrec = txtPrec;
		this.txtDist = txtDist;
		this.txtInfo = txtInfo;
		this.buscar = buscar;
		this.map = map;
		this.mList = mList;
		formatter.setRoundingMode(RoundingMode.DOWN);
		formatter2.setRoundingMode(RoundingMode.DOWN);
		formatter3.setRoundingMode(RoundingMode.DOWN);
		// Starts with empty views, cleared flags and the waiting message until the first fix
		// arrives.
		noGPS(this.cntxt.getString(R.string.msg_esperando_posicion));
	}

	/**
	 * Same as the first constructor, but also tracks the rows in AM from the first fix.
	 */
	public MyLocationListener(Context cntxt2, TextView txtLat, TextView txtLon, TextView txtPrec, TextView txtDist, ListView mList, boolean buscar, Map<String, String> map,TextView txtInfo, ArrayMap<Integer, Map<String, String>> AM) 
	{
		this.cntxt = cntxt2;
		this.func = new FuncionesGenerales(this.cntxt);
		dbH = new DBHelper(this.cntxt,Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
		this.txtLat = txtLat;
		this.txtLon = txtLon;
		this.txtPrec = txtPrec;
		this.txtDist = txtDist;
		this.txtInfo = txtInfo;
		this.buscar = buscar;
		this.map = map;
		this.mList = mList;
		this.AM = AM;
		formatter.setRoundingMode(RoundingMode.DOWN);
		formatter2.setRoundingMode(RoundingMode.DOWN);
		formatter3.setRoundingMode(RoundingMode.DOWN);
		noGPS(this.cntxt.getString(R.string.msg_esperando_posicion));
	}
	
	@Override
	public void onLocationChanged(Location mLoc) 
	{
		try
		{
			// A null update changes nothing, not even the flags.
			if (mLoc == null) return; 
			Constants.hasGPS = true;
			Constants.hasFix = true;
			mLastLocationMillis = SystemClock.elapsedRealtime();
			mLastLocation = mLoc;
			
			txtLat.setText(String.valueOf(format.format(mLoc.getLatitude())));
    		txtLon.setText(String.valueOf(format.format(mLoc.getLongitude())));
    		txtPrec.setText(String.valueOf(format.format(mLoc.getAccuracy())));
    		// accuracy must be stored before checkAccuracy, which reads the field rather than the
    		// location.
    		accuracy = mLoc.getAccuracy();
    		checkAccuracy();
    		
    		Date fecha = new Date(mLoc.getTime());
    		// Location.getTime is in UTC milliseconds, so the satellite time is written in GMT
    		// rather than the device zone.
    		formatFecha.setTimeZone(TimeZone.getTimeZone("GMT"));	    	
    		// These keys are read back by both getDistance methods, so they must be written before
    		// those calls below.
    		map.put("latitud", formatter.format(mLoc.getLatitude()));
    		map.put("longitud", formatter.format(mLoc.getLongitude()));	    	
    		map.put("accuracy", formatter2.format(mLoc.getAccuracy()));	    	
	    	map.put(Constants.nomHoraSat, String.valueOf(formatFecha.format(fecha)));
	    	Cursor cursor = null;
	    	
	    	if(buscar && mList != null)
			{
				try
				{
					cursor = dbH.getNearlyPoints(mLoc.getLatitude(),mLoc.getLongitude());						
					try
					{
					    // Only a non-empty result replaces arr and the click listener; the click
					    // reads arr when it fires, so it always uses the newest list.
					    if (cursor.moveToFirst()) 							
				    	{		
					    		arr = func.fillList(cursor,mList,mLoc.getLongitude(),mLoc.getLatitude());
					    		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
				    			{					    			
			    					@Override
			    					public void onItemClick(AdapterView<?> parent, View arg1, int pos, long arg3) 
			    					{
			    						try
			    						{
			    							// The first column of the clicked row is parsed as the
			    							// point id; a non-numeric value throws and is caught,
			    							// leaving the selection unchanged.
			    							int id = Integer.valueOf(arr[pos][0]);
			    			    			Constants.ubicacion_id = id;			    							
			    							Constants.method = 1;
			    							((Seleccion)Constants.MAP_FR.get(Constants.tab_seleccion)).resetRegistro(true);
			    						}
			    						catch(Exception e){e.printStackTrace();}
									}
								});
					    	}
					    	else
							{								
								// No nearby points clears the list so stale rows are not shown.
								mList.setAdapter(null);
							}
					}
					catch(Exception e){e.printStackTrace();}
					finally
					{
						// Runs on both branches and on failure, so each fix's cursor is released.
						if(cursor != null)
						{
							cursor.close();
						}
					}
				}
				catch (Exception c) 
				{c.printStackTrace();}
			}
			if(AM != null)
			{
				View view;
				// Inside the loop the local map is the row's own entry; getDistance still reads
				// the current fix from the field map.
				for (int id : AM.keySet())
				{
					Map<String, String> map = AM.get(id);
					// The row's "tv_id" is a view id stored as text and is looked up under the
					// activity's content view, so cntxt must be an Activity.
					view = ((Activity) cntxt).getWindow().getDecorView().findViewById(android.R.id.content).findViewById(Integer.valueOf(map.get("tv_id")));
					getDistance(view, id, Float.valueOf(map.get("latitud")), Float.valueOf(map.get("longitud")));
				}
			}
			// An id above zero and coordinates other than -1 mean a target is selected; otherwise
			// txtDist keeps its old text.
			if (txtDist != null && Constants.ubicacion_id > 0 && Constants.ubicacion_lat != -1f && Constants.ubicacion_lon != -1f)
			{
				getDistance(txtDist);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Measures from the current fix in map to the target at Constants.ubicacion_lat and
	 * ubicacion_lon; distanceTo gives meters and bearingTo gives degrees, which func.getOrien
	 * turns into a direction label.
	 */
	private void getDistance(View view)
	{
		try
		{

			Location locationA = new Location("QR");
	        locationA.setLongitude(Constants.ubicacion_lon);
	        locationA.setLatitude(Constants.ubicacion_lat);
	        
	        Location locationB = new Location("GPS");
	        locationB.setLongitude(Double.valueOf(map.get("longitud")));
	        locationB.setLatitude(Double.valueOf(map.get("latitud")));

	        TextView tv = (TextView) view;
			float bear = locationB.bearingTo(locationA);
			String orien = func.getOrien(bear);
	        tv.setText(format3.format(locationB.distanceTo(locationA)) + " m. | Dir: " + orien);
	        // Stores the distance truncated to three decimals, e.g. 1234.5678 m is stored as
	        // "1234.567" while the display shows about "1,234.57".
	        map.put("distancia_qr", formatter3.format(locationB.distanceTo(locationA)));	        	        	    		
		}
		catch(Exception e){e.printStackTrace();}
	}

	/**
	 * Same measurement for one AM row, which also sets the row's color, message and enabled state.
	 */
	private void getDistance(View view, int id, float latitude, float longitude) 
	{
		try
		{
			Location locationA = new Location("QR");
	        locationA.setLongitude(longitude);
	        locationA.setLatitude(latitude);
	        
	        Location locationB = new Location("GPS");
	        locationB.setLongitude(Double.valueOf(map.get("longitud")));
	        locationB.setLatitude(Double.valueOf(map.get("latitud")));
	        
	        TextView tv = (TextView) view; 
			float bear = locationB.bearingTo(locationA);
			String orien = func.getOrien(bear);	        
	        float d = locationB.distanceTo(locationA);
	        tv.setText(format3.format(d) + " m. \n Dir: " + orien);
	        map.put("distancia_qr", formatter3.format(locationB.distanceTo(locationA)));
	        
	        boolean data = false;
	        // Default state: out of range, inactive color and the get-closer message with the
	        // buttons disabled.
	        int color_id = R.color.bg_inactive;
	        int msg_id = R.string.get_closer;
	        if(d <= Constants.distanciaAMuestra)
	        {
	        	data = true;
	        	msg_id = R.string.leer2;
	        	color_id = R.color.bg_warning;
	        }

	        // A closed row always shows the success color, but data stays true when in range, so
	        // its buttons still follow distance.
	        if(AM.get(id).containsKey("is_closed"))
	        {
	        	color_id = R.color.bg_success;
	        }

	        // Beeps and vibrates only for an open row within distanciaAMuestra, and does so again
	        // on every fix while it stays in range.
	        if(data && color_id == R.color.bg_warning)
	        {
		        // A new generator is made on every beep and released once its tone has played, so
		        // none stays held between updates.
		        final ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
				generator.startTone(93, 200);
				func.vibra(200);
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
				{
					public void run()
					{
						generator.release();
					}
				}, 200);
	        }
			    
		    // The row text view must sit directly inside a LinearLayout, whose background and
		    // buttons carry the state.
		    LinearLayout ll = (LinearLayout) tv.getParent();	
		    ll.setBackgroundColor(cntxt.getResources().getColor(color_id));
	        ll.setEnabled(data);
	        func.enableButtonsInLL(ll, data, cntxt.getString(msg_id));
	    }
		catch(Exception e){e.printStackTrace();AM = null;}
	}	
	
	
	/**
	 * Only acts while tab 6 is active and its fragment, Registro2 or Registro, is visible.
	 */
	private void habilitar(boolean b)
	{
	   	if(Constants.tab_active == Constants.tab_formulario)
		{
	   		// Each fragment is looked up by class in MAP_FR and is called only when it exists and
	   		// is visible.
	   		Registro2 registro = (Registro2) Constants.MAP_FR.get(Registro2.class);
	   		if(registro != null && registro.isVisible()) registro.habilitar(b);
	   		Registro plantilla = (Registro) Constants.MAP_FR.get(Registro.class);
	   		if(plantilla != null && plantilla.isVisible()) plantilla.habilitar(b);
		}	
		
	}		
	/**
	 * Clears all three flags and every view, and shows str as the reason.
	 */
	private void noGPS(String str)
	{
		try
		{
			Constants.hasGPS = false;
			Constants.hasAccuracy = false;
			Constants.hasFix = false;
			accuracy = 100000;
			txtLon.setText("");
			txtLat.setText("");
			txtPrec.setText("");
			if(txtDist != null) txtDist.setText("");
			if(mList != null) mList.setAdapter(null);
			txtInfo.setText(str);
		}
		catch(Exception e){e.printStackTrace();}
	}
	
	private void checkAccuracy()
	{
		try
		{
			// An accuracy equal to MIN_ACCURACY still counts as good enough.
			if (accuracy <= Constants.MIN_ACCURACY)
			{
				Constants.hasAccuracy = true;
				func.setMsg("",txtInfo);
				habilitar(true);
			}
			else
			{
				Constants.hasAccuracy = false;
				func.setMsg(cntxt.getString(R.string.msg_precision),txtInfo);
				habilitar(false);				
			}
		}
		catch(Exception e){e.printStackTrace();}
	}
    
	@Override
	public void onProviderDisabled(String provider) 
	{		
    	// noGPS runs last, so txtInfo ends with its message and the flags end cleared.
    	func.alert(cntxt.getString(R.string.msg_habilitar_GPS));
    	func.setMsg(cntxt.getString(R.string.msg_habilitar_GPS),txtInfo);
    	habilitar(false);
    	noGPS(cntxt.getString(R.string.msg_habilitar_GPS));		
	}

	@Override
	public void onProviderEnabled(String provider) 
	{	
		// GPS is on again, but fix and accuracy stay false until onLocationChanged receives a
		// location.
		Constants.hasAccuracy = false;
		Constants.hasFix = false;
		Constants.hasGPS = true;
    	func.alert(cntxt.getString(R.string.msg_GPS_activado));
    	func.setMsg(cntxt.getString(R.string.msg_GPS_activado),txtInfo);				
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{
    	switch (status) 
    	{
	      	// An available provider is treated as a fix being available.
	      	case LocationProvider.AVAILABLE:
	      		Constants.hasFix = true;
				Constants.hasGPS = true;
	        	break;
	      	case LocationProvider.TEMPORARILY_UNAVAILABLE:
	      		// the fix counts as lost when no location arrived in the last 3 seconds
	      		if(mLastLocation != null)
	      		{
	      			Constants.hasFix = (SystemClock.elapsedRealtime() - mLastLocationMillis) < 3000;
	      		}
	      		// Before any location arrives, hasFix keeps its earlier value, and the waiting
	      		// message appears only if that value is false.
	      		if(!Constants.hasFix)
	      		{
	      			func.setMsg(cntxt.getString(R.string.msg_esperando_posicion),txtInfo);
	      		}
	        	break;
	      	default:
	      		break;
	    }
	  }
	
	/**
	 * Replaces the tracked rows for later fixes; null turns off the per-row loop, and it also
	 * restores the rows after a failed row update set AM to null.
	 */
	public void setAM(ArrayMap<Integer, Map<String,String>> AM)
	{
		this.AM = AM;
	}
}
