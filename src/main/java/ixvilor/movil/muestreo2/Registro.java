/*
 * Runs a field-sampling capture screen as a Fragment. It resolves a location from a QR scan or a
 * database record into static Constants fields and shows it in a header. It follows GPS through a
 * MyLocationListener that writes into MAP_LOCAL, validates the form widgets into MAP_LOCAL, and
 * writes one main row into Constants.table1 and sub-sample rows into Constants.table2 that point
 * back to it. State is shared mostly through Constants (main_id, ubicacion_id, method, qrRawText,
 * lastLat, lastLon) and through MAP_LOCAL, which is the same map object as Constants.MAP_REG.
 * setDefaults must run before any save button is usable, because it binds the views, listeners and
 * catalogs and reloads an open record.
 */
package ixvilor.movil.muestreo2;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;

/**
 * getActivity() supplies the context and is cast to Activity for the barcode scanner, so these
 * paths need the fragment to be attached.
 */
public class Registro extends Fragment {
    View rootView;
    TextView lblInfoBottom, lblInfoGPS;
	WebView wbv;
    DBHelper dbH;
    Context cntxt;
    Spinner cbo;
    EditText edit;
    Button btnGlobal;
    /**
     * tvDist and txtVal4 are both bound to R.id.txtVal4, in setDefaults and setTopInfo
     * respectively.
     */
    TextView txtVal1,txtVal2,txtVal3,txtVal4, txtVal5,txtVal6,txtVal7,txtVal8,tvAcc,tvDist,tvLat,tvLon;
    RelativeLayout RL;
    /**
     * Five decimals are used for the location coordinates in the header; for example -103.1234567
     * is shown as -103.12346.
     */
    DecimalFormat format = new DecimalFormat("#.#####");
    DecimalFormat format2 = new DecimalFormat("#.##");
    DecimalFormat format3 = new DecimalFormat("#,###,###.##");
    SimpleDateFormat formatFecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    String _htmlval;
    long main_id;
    /**
     * MAP_LOCAL holds the main record's column values keyed by column name and is the same object
     * as Constants.MAP_REG, so writes through either name, or by the location listener that
     * receives it, are seen everywhere. MAP_SUBMUESTRAS is rebuilt on every sub-sample validation.
     */
    Map<String, String> MAP_LOCAL, MAP_SUBMUESTRAS;
    /**
     * mapSpinDiv links a spinner id to a layout shown for the "other" choice, and mapBtnEd links a
     * QR button id to the EditText that receives its scan; setHashes rebuilds both.
     */
    Map<Integer, Integer> mapSpinDiv, mapBtnEd, idMap;
    HashSet<Integer> hashBotonTiempo;
    FuncionesGenerales func;
    /**
     * dist_muestreo is the sampling distance computed by setDistanciaMuestreo and compared by
     * habilitar. It starts at 0, so until both spacing fields are numeric any measured distance
     * counts as reached.
     */
    float accuracy=10000,ult_dist=0, dist_muestreo=0;
    /**
     * sigueAvisando gates the vibration and tone in habilitar. It becomes false when the
     * sub-sample limit is hit or on finish, and true again in setDefaults and continuar.
     */
    boolean hasAccuracy = false, sigueAvisando=true;
    LocationManager mlocManager;
    /**
     * veces_si counts consecutive habilitar calls at or beyond the sampling distance, and veces_no
     * counts the quiet calls after the first 20 so the alert cycle can restart.
     */
    int veces_si=0, veces_no=0;
    /**
     * toneGen1 is released and recreated in setDefaults, released and set to null in finished, and
     * recreated lazily by habilitar and continuar.
     */
    ToneGenerator toneGen1=null;

    //Data
    Collection<Map<String, String>> Detalles = new HashSet<Map<String, String>>();

    /**
     * Inflates the layout, creates the helpers and database handle, refills MAP_LOCAL with
     * table1's columns, and marks this tab as active before setDefaults builds the screen. Any
     * exception returns a null view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.registro, container, false);
            cntxt   = getActivity();
            func    = new FuncionesGenerales(cntxt);
            dbH     = new DBHelper(cntxt, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
            // MAP_LOCAL is an alias of Constants.MAP_REG rather than a copy, and
            // initializeMapFromTable refills that shared map in place.
            MAP_LOCAL = Constants.MAP_REG;
	        func.initializeMapFromTable(Constants.table1, MAP_LOCAL);
            Constants.tab_active = Constants.tab_formulario;
            setDefaults();
            return rootView;
        }
        catch (Exception e){e.printStackTrace();return null;}
    }

    /**
     * Checks in a fixed order and returns false at the first failure, mostly after an alert: GPS
     * provider enabled, position values present, location id present and positive, accuracy flag
     * set, and then each widget. Each passing widget writes its value into MAP_LOCAL under the
     * named column. Any exception shows a generic alert and returns false.
     */
    private boolean validateAndSetValues(boolean continuar, int tipoMuestreo){
        try{
            boolean valida=true;

            valida = Constants.hasGPS;
            if(  !valida ){ func.alert(getString(R.string.msg_habilitar_GPS));return valida;   }
            valida = func.hasAllGPSValues();
            if(  !valida ){ func.alert(getString(R.string.msg_esperando_posicion));return valida;   }

            // A missing location id resets ubicacion_id, qrRawText and method to their "none"
            // values and calls setDefaults, which hides the capture sections through
            // checkUbicacion, before the QR alert is shown.
            if (MAP_LOCAL.get(Constants.fld_ubicacion_id) != null && MAP_LOCAL.get(Constants.fld_ubicacion_id) != "") {
                valida = true;
            } else {
                valida = false;
            }
            if (!valida) {
                Constants.ubicacion_id = -1;
                Constants.qrRawText = "";
                Constants.method = 0;
                setDefaults();
                func.alert(getString(R.string.msg_error_no_QR));
                return valida;
            }
            // The id text must parse as an integer above 0; "0" takes the same reset path, and
            // non-numeric text throws, which the catch turns into the generic error.
            if( !( valida = Integer.valueOf( MAP_LOCAL.get(Constants.fld_ubicacion_id)) > 0) ) {
                Constants.ubicacion_id = -1;
                Constants.qrRawText = "";
                Constants.method = 0;
                setDefaults();
                func.alert(getString(R.string.msg_error_no_QR));
                return valida;
            }

            valida = Constants.hasAccuracy;
            if(  !valida ){ func.alert(getString(R.string.msg_precision));return valida;   }

            Detalles            = new HashSet<Map<String, String>>();

            //Number
            Spinner cbo_num_muestreo = (Spinner) rootView.findViewById(R.id.cbo_numero_muestreo);
            // Each validarSpin call receives the catalog table and target column and writes the
            // selection into MAP_LOCAL; for example, muestreo_num_id here.
            valida = func.validarSpin(cbo_num_muestreo,getString(R.string.msg_valida_1),"cat_num_muestreo", "muestreo_num_id", MAP_LOCAL);
            if( !valida ){ return false; }
            //Variedad
            Spinner cbo_variedades = (Spinner) rootView.findViewById(R.id.cbo_variedades);
            valida = func.validarSpin(cbo_variedades,getString(R.string.msg_valida_2),"cat_variedades", "variedad_id", MAP_LOCAL);
            if( !valida ){ return false; }
            //Distancia Hileras
            EditText txtHileras = (EditText) rootView.findViewById(R.id.txt_dist_hileras);
            // Distances and age go through validaEditTextMin with a minimum of 0 and store into
            // the named MAP_LOCAL column.
            valida = func.validaEditTextMin( txtHileras, getString(R.string.msg_valida_3), 0, true, MAP_LOCAL, "distancia_hileras");
            if( !valida ){ return false; }
            //Distancia Plantas
            EditText txtDistPlantas = (EditText) rootView.findViewById(R.id.txt_dist_plantas);
            valida = func.validaEditTextMin( txtDistPlantas, getString(R.string.msg_valida_4), 0, true, MAP_LOCAL, "distancia_plantas");
            if( !valida ){ return false; }
            //Fenologias
            Spinner cbo_fenologias = (Spinner) rootView.findViewById(R.id.cbo_fenologias);
            valida = func.validarSpin(cbo_fenologias,getString(R.string.msg_valida_5),"cat_fenologias", "fenologia_id", MAP_LOCAL);
            if( !valida ){ return false; }
            //Edad
            EditText txtEdad = (EditText) rootView.findViewById(R.id.txt_edad);
            valida = func.validaEditTextMin( txtEdad, getString(R.string.msg_valida_6), 0, true, MAP_LOCAL, "edad");
            if( !valida ){ return false; }

            // fnSave and fnSaveAndContinue pass 3, so the sample folio is required and checked by
            // validaEditTextLength against 14. fnSaveSubMuestra passes 1, so a main row can be
            // created before the folio is typed.
            if( tipoMuestreo > 1 ) {
                EditText txtMuestra = (EditText) rootView.findViewById(R.id.txt_muestra_id);
                valida = func.validaEditTextLength(txtMuestra, 14, getString(R.string.msg_valida_8), MAP_LOCAL, "folio_muestra");
                if (!valida) {
                    return false;
                }
            }

            return valida;
        }catch(Exception e){
            func.alert("Hay un error en las validaciones");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds a fresh MAP_SUBMUESTRAS for one table2 row. It repeats the GPS, location-id and
     * accuracy checks, requires a saved main row (Constants.main_id above 0), validates the
     * symptom spinner, and then copies the current position, accuracy, QR distance and satellite
     * time from MAP_LOCAL, which the location listener keeps current.
     */
    private boolean validateAndSetValuesSubmuestra(){
        try{
            MAP_SUBMUESTRAS =  new HashMap<String, String>();
            boolean valida=true;

            valida = Constants.hasGPS;
            if(  !valida ){ func.alert(getString(R.string.msg_habilitar_GPS));return valida;   }
            valida = func.hasAllGPSValues();
            if(  !valida ){ func.alert(getString(R.string.msg_esperando_posicion));return valida;   }

            if(MAP_LOCAL.get(Constants.fld_ubicacion_id) != null && MAP_LOCAL.get(Constants.fld_ubicacion_id) != "" ){
                valida = true;
            }else{
                valida = false;
            }
            if( !valida ){
                Constants.ubicacion_id = -1;
                Constants.qrRawText="";
                Constants.method = 0;
                setDefaults();
                func.alert( getString(R.string.msg_error_no_QR) );
                return valida;
            }

            valida = Constants.hasAccuracy;
            if(  !valida ){ func.alert(getString(R.string.msg_precision));return valida;   }
            MAP_SUBMUESTRAS.put("accuracy",MAP_LOCAL.get("accuracy"));

            // fnSaveSubMuestra inserts the main row first when main_id is not positive, so this
            // check only stops a save when that did not produce an id.
            valida =  Constants.main_id > 0;
            if( !valida ){ func.alert(getString(R.string.msg_guardado_previo)); return valida;  }

            Detalles            = new HashSet<Map<String, String>>();

            //Sintomas
            Spinner cbo_variedades = (Spinner) rootView.findViewById(R.id.cbo_sintomas);
            valida = func.validarSpin(cbo_variedades,getString(R.string.msg_valida_7),"cat_sintomas", "sintoma_id", MAP_SUBMUESTRAS);
            if( !valida ){ return false; }

            dbH.updateLastValidValues(String.valueOf(Constants.main_id));

            // Stays 0 while either last coordinate is NaN, as it is right after setDefaults.
            // getDistance receives longitude before latitude for both points.
            float distancia =0f;
            if(!Float.isNaN(Constants.lastLon) && !Float.isNaN(Constants.lastLat) ){
                distancia = func.getDistance(Float.valueOf(MAP_LOCAL.get("longitud")),Float.valueOf(MAP_LOCAL.get("latitud")),Constants.lastLon,Constants.lastLat);
            }
            MAP_SUBMUESTRAS.put("distancia_punto_anterior",String.valueOf(distancia));

            // The index is the count returned by getCuentaPorBitacora for the main id, read before
            // insertDetalle adds this row.
            String indice = String.valueOf( dbH.getCuentaPorBitacora(String.valueOf(Constants.main_id)) );
            MAP_SUBMUESTRAS.put("indice",indice);
            // Status "3" is the same value fnSaveSubMuestra uses when counting detail rows against
            // the limit.
            MAP_SUBMUESTRAS.put("status", "3");
            MAP_SUBMUESTRAS.put("fecha_hora",func.ahora());
            MAP_SUBMUESTRAS.put(Constants.nomCreated,func.ahora());
            MAP_SUBMUESTRAS.put("longitud",MAP_LOCAL.get("longitud"));
            MAP_SUBMUESTRAS.put("latitud",MAP_LOCAL.get("latitud"));
            MAP_SUBMUESTRAS.put("accuracy",MAP_LOCAL.get("accuracy"));
            MAP_SUBMUESTRAS.put("distancia_qr",MAP_LOCAL.get("distancia_qr"));
            MAP_SUBMUESTRAS.put(Constants.nomHoraSat,MAP_LOCAL.get(Constants.nomHoraSat));
            // Each sub-sample row records one inspected plant with method "1".
            MAP_SUBMUESTRAS.put("plantas_inspeccionadas",String.valueOf("1"));
            MAP_SUBMUESTRAS.put("method", "1");
            MAP_SUBMUESTRAS.put("imei",func.getIMEI());

            return valida;
        }catch(Exception e){
            func.alert("Hay un error en las validaciones");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stamps date, timestamps, status, IMEI and parent location into MAP_LOCAL. It then updates
     * the existing row when Constants.main_id is positive, or else inserts a new row and stores
     * the new id in both the main_id field and Constants.main_id. It returns true on either path,
     * and false after an alert if anything throws.
     */
    public boolean insertUpdateMain(String status){
        try {
            MAP_LOCAL.put(Constants.nomFecha, func.hoy());
            MAP_LOCAL.put(Constants.nomFechaHora, func.ahora());
            MAP_LOCAL.put(Constants.nomCreated, func.ahora());
            MAP_LOCAL.put(Constants.nomUpdated, func.ahora());
            MAP_LOCAL.put(Constants.nomStatus, status);
            MAP_LOCAL.put(Constants.nomIMEI, func.getIMEI());
            MAP_LOCAL.put("muestra_id_padre", String.valueOf(Constants.ubicacion_id));

            if( Constants.main_id > 0 ){
                Map<String,String> struct_update = new HashMap<String, String>();
                struct_update.put("id",String.valueOf(Constants.main_id));
                // "id" is taken out so it is not part of the values written, while struct_update
                // carries it as the row filter. It is put back afterwards so MAP_LOCAL still holds
                // the key.
                if(MAP_LOCAL.containsKey("id")) MAP_LOCAL.remove("id");
                //Mapeamos original a filtroUpdate
                dbH.updateFromMap(Constants.table1,MAP_LOCAL,struct_update);
                MAP_LOCAL.put("id",String.valueOf(Constants.main_id));
                func.alert(getString(R.string.msg_actualizado));
            }else{
                // The returned row id becomes the main id that later sub-sample rows reference
                // through muestreo_id.
                main_id = func.insertFromMap(dbH,Constants.table1,MAP_LOCAL);
                Constants.main_id=main_id;
                func.alert(getString(R.string.msg_insertado));
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
            func.alert( getString(R.string.msg_error_insertar) );
        }
        return false;
    }

    /**
     * Requires validateAndSetValuesSubmuestra to have built MAP_SUBMUESTRAS. It links the row to
     * the current main id and inserts it into table2, and returns true only for a positive row id,
     * otherwise alerting.
     */
    public boolean insertDetalle(){
        try {
            MAP_SUBMUESTRAS.put("muestreo_id",String.valueOf(Constants.main_id));
            long id = func.insertFromMap(dbH,Constants.table2, MAP_SUBMUESTRAS);
            if(id > 0 ) return true;
            else func.alert( getString(R.string.msg_error_insertar) );
        }catch (Exception e){
            e.printStackTrace();
            func.alert( getString(R.string.msg_error_insertar) );
        }
        return false;
    }

    /**
     * Validates with the folio required and saves the main row with status "2". The upload message
     * appears only when sendToServer returns true, but finished runs either way once the local
     * save succeeded, leaving this screen.
     */
    public void fnSave(View view){
        try {
            //Insertamos o actualizamos el Padre
            if (validateAndSetValues(false, 3)) {
                if (insertUpdateMain("2")) {
                    if (func.sendToServer()) {
                        func.alert2(getString(R.string.msg_insertado_linea));
                    }
                    finished();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Follows the same save path as fnSave, but continuar keeps the location and form open and
     * clears the main id and folio, so the next save creates a new main row for the same location.
     */
    public void fnSaveAndContinue(View view){
        try {
            //Insertamos o actualizamos el Padre
            if (validateAndSetValues(false, 3)) {
                if (insertUpdateMain("2")) {
                    if (func.sendToServer()) {
                        func.alert2(getString(R.string.msg_insertado_linea));
                    }
                    continuar();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Saves one sub-sample. It creates the main row with status "3" first if none is current,
     * refuses once the row limit is reached, and then validates, inserts the detail row and
     * refreshes the detail web view.
     */
    public void fnSaveSubMuestra(View view){
        try{
           //Insertamos o actualizamos el Padre
            if( Constants.main_id <=0 ){
                // If validation fails here, nothing is written and the method returns before the
                // limit check.
                if( validateAndSetValues(true,1) ){  insertUpdateMain("3");  }
                else return;
            }

            //Validamos el número de registros de detalles por muestra
            int num_registros = dbH.getCountDetallesWithMainId(Constants.table2, "muestreo_id", String.valueOf(Constants.main_id), "3" );
            // For example, with num_maximo_reg 10 and ten status "3" rows already stored for this
            // main id, the alert shows, no row is inserted and distance alerts stop.
            if( num_registros >= Constants.num_maximo_reg ){
                func.alert(getString(R.string.msg_error_enough,String.valueOf(Constants.num_maximo_reg)));
                sigueAvisando=false;
                return;
            }

            //Insertamos los detalles
            if( validateAndSetValuesSubmuestra() ) {
                // After the insert, the web view is refreshed so the new row shows in the detail
                // list.
                insertDetalle();
                dbH.updateLastValidValues(String.valueOf(Constants.main_id));
                //Actualizamos con el JS
                WebView wbv = (WebView) rootView.findViewById(R.id.wbv_detail);
                func.updateWebView(wbv);
            }
        }
        catch (Exception e){ e.printStackTrace();  }
    }

    /**
     * Loads the table1 row whose id is stored in MAP_APP_IDS. When a row exists, MAP_LOCAL is
     * first reset to the table's columns, and every key that also exists as a cursor column takes
     * the stored value. When no row exists, MAP_LOCAL is left unchanged.
     */
    private void fillFormFromDB(){
        try {
            Cursor cursor = dbH.getWithId(Constants.table1,String.valueOf(Constants.MAP_APP_IDS.get(Constants.table1)));

            if(cursor.moveToFirst()){
                String column;

                func.initializeMapFromTable(Constants.table1,MAP_LOCAL);
                for (String s : MAP_LOCAL.keySet()) {   column =  s;
                    if(cursor.getColumnIndex(column)>=0)
                        MAP_LOCAL.put(column, cursor.getString(cursor.getColumnIndex(column)) );
                }

            }
            cursor.close();
            dbH.updateLastValidValues(String.valueOf(Constants.MAP_APP_IDS.get(Constants.table1)));
        }catch(Exception e){  e.printStackTrace(); }
    }

	/**
	 * Enables or disables the three save buttons. When enabling, it also measures the distance
	 * from the last stored point to the current position in MAP_LOCAL, shows it, and drives the
	 * vibration and tone alert.
	 */
	public void habilitar(boolean habilitar){
        try{
            View btnG = rootView.findViewById(R.id.btnGuardar);
            btnG.setClickable( habilitar );
            btnG.setEnabled( habilitar );
            btnG = rootView.findViewById(R.id.btnGuardarContinuar);
            btnG.setClickable( habilitar );
            btnG.setEnabled( habilitar );
            btnG = rootView.findViewById(R.id.btn_guarda_sub);
            btnG.setClickable( habilitar );
            btnG.setEnabled( habilitar );

            if( habilitar ){
                TextView tvDistancia = (TextView) rootView.findViewById(R.id.tvDistancia);
                if( !Float.isNaN(Constants.lastLon) && !Float.isNaN(Constants.lastLat)) {
                    float distancia = func.getDistance(Float.valueOf(MAP_LOCAL.get("longitud")),Float.valueOf(MAP_LOCAL.get("latitud")),Constants.lastLon,Constants.lastLat);
                    // Worked cycle: while the distance reaches dist_muestreo and alerts are on,
                    // calls 1, 5, 10, 15 and 20 vibrate and beep. Calls 21 to 46 stay silent while
                    // veces_no climbs to 26, then both counters reset, so the next call alerts
                    // again. Falling short of the distance resets both counters at once.
                    if( distancia >= dist_muestreo &&  sigueAvisando ){
                        veces_si++;
                        if( veces_si <= 20 ){
                            if( veces_si % 5 == 0 || veces_si == 1  ){
                                func.vibra(150);
                                // The generator is created here when missing, because finished
                                // sets it to null.
                                if( toneGen1 == null ) { toneGen1 = new ToneGenerator(AudioManager.STREAM_ALARM, 100);}
                                toneGen1.startTone(93, 200);
                            }
                        }else{
                            veces_no++;
                            if( veces_no > 25 ){ veces_si =0; veces_no=0;}
                        }
                    }else{veces_si =0; veces_no=0;}
                    // The distance is shown with two decimals; for example 12.345 becomes "12.35".
                    tvDistancia.setText( getString(R.string.reg_distancia,String.format("%.2f", distancia)) );
                }else{
                    // With no previous point (NaN), the label is cleared and the alert counters
                    // restart.
                    tvDistancia.setText(null);
                    veces_si =0; veces_no=0;
                }
            }
        }catch(Exception e){e.printStackTrace();}
	}

    /**
     * Rebuilds the whole screen from Constants. It binds the GPS labels, restarts the GPS
     * listener, resolves and shows or hides the location, resets the form, wires listeners, fills
     * the header, reloads today's open record, and resets the alert tone. It is called from
     * onCreateView, from failed location checks and from finished.
     */
    public void setDefaults(){
        try{
            tvLat = (TextView) rootView.findViewById(R.id.txtLat_reg);tvLon = (TextView) rootView.findViewById(R.id.txtLon_reg);	tvAcc = (TextView) rootView.findViewById(R.id.txtAcc_reg);tvDist = (TextView) rootView.findViewById(R.id.txtVal4);
            lblInfoBottom = (TextView) rootView.findViewById(R.id.lblInfoBottom);lblInfoGPS = (TextView) rootView.findViewById(R.id.lblInfoGPS);
            // The location listener is registered again on every call to setDefaults, after the
            // earlier one is removed. The order of the steps matters: the GPS state and the NaN
            // last point are set before getValues and checkUbicacion, and resetForm disables the
            // buttons before getOldInfo may refill the form.
            Constants.mlocManager = null;
            Constants.mlocManager  = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            if( Constants.mlocListener != null ){ Constants.mlocManager.removeUpdates(Constants.mlocListener); }
            Constants.mlocListener = new MyLocationListener( cntxt, tvLat, tvLon, tvAcc,tvDist,null, false, MAP_LOCAL,lblInfoGPS );
            Constants.mlocManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, Constants.mlocListener);
            Constants.hasGPS = Constants.mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            Constants.MAP_CONTROLS_IDS = new HashMap<>();

            Constants.lastLon = Float.NaN;
        	Constants.lastLat = Float.NaN;
            getValues();
            checkUbicacion();
            resetForm(false);
            setButtonListeners();
            setTopInfo();
            getOldInfo();
            // Alerts are re-armed, and the old tone generator is released before a new one
            // replaces it.
            sigueAvisando=true;
            if( toneGen1 != null ){ toneGen1.release(); }
            toneGen1 = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
            hideKeyboardOnChange();
         }catch(Exception e){ e.printStackTrace(); }
    }

    /**
     * Looks for a table1 row for today, the current location and status "3". If found, it becomes
     * current in both MAP_APP_IDS and Constants.main_id, is loaded into MAP_LOCAL and shown with
     * resetForm(true). Otherwise both ids are set to -1, so the next save inserts.
     */
    private void getOldInfo(){
        try{
            //Revisamos si hay algo guardado
            int id = func.checkIfExistsOnTable(dbH, Constants.table1, func.hoy(),String.valueOf(Constants.ubicacion_id), "3");
            if( id > 0  ){
                Constants.MAP_APP_IDS.put( Constants.table1, id);
                Constants.main_id=id;
                fillFormFromDB();
                resetForm(true);
            }
            else{ Constants.MAP_APP_IDS.put( Constants.table1,-1); Constants.main_id=-1;}
        }catch(Exception e){ e.printStackTrace(); }
    }

    /**
     * Resolves the location according to Constants.method. Method 0 clears the id, methods 1 and 3
     * read the ubicaciones row by id, and method 2 parses the raw QR text. A missing database row
     * alerts, clears the id and hides the capture sections.
     */
    public void getValues() {
        try{
            Cursor cursor = null;

            switch( Constants.method ){
                case 0:
                    Constants.ubicacion_id=-1;
                break;
                case 1:

                    try {
                        cursor = dbH.selectRecordFromUbicaciones(String.valueOf(Constants.ubicacion_id));
                        if(cursor.moveToFirst()) {
                            Constants.ubic_name     = cursor.getString( cursor.getColumnIndex("name") );
                            Constants.ubicacion_lat = cursor.getFloat(  cursor.getColumnIndex("latitud") );
                            Constants.ubicacion_lon = cursor.getFloat(  cursor.getColumnIndex("longitud") );
                        }else{ 
							func.alert( getString(R.string.edo_no_ubicacion) );
							Constants.ubicacion_id=-1; 
							checkUbicacion(); 
						}
                    } finally {
                        if(cursor != null) cursor.close();
                    }
                break;
                case 2:
                    // The QR text splits on '&' as id, name, longitude, latitude, in that order.
                    // For example "12&Lote A&-103.5&20.6" gives id 12, longitude -103.5 and
                    // latitude 20.6. Fewer than four parts throws into the outer catch, and empty
                    // text keeps the earlier values.
                    if (Constants.qrRawText.compareTo("") != 0) {
                        String vals[] = Constants.qrRawText.split("&");
                        Constants.ubicacion_id     = Integer.valueOf(vals[0]);
                        Constants.ubic_name        =   String.valueOf( vals[1] );
                        Constants.ubicacion_lat    = Float.valueOf( vals[3] );
                        Constants.ubicacion_lon    = Float.valueOf( vals[2] );
                    }
                break;
                case 3:
                    try {
                        cursor = dbH.selectRecordFromUbicaciones(String.valueOf(Constants.ubicacion_id));
                        if(cursor.moveToFirst()) {
                            Constants.ubic_name = cursor.getString(cursor.getColumnIndex("name"));
                            Constants.ubicacion_lat = cursor.getFloat(cursor.getColumnIndex("latitud"));
                            Constants.ubicacion_lon = cursor.getFloat(cursor.getColumnIndex("longitud"));
                        } else {
                            func.alert(getString(R.string.edo_no_ubicacion));
                            Constants.ubicacion_id = -1;
                            checkUbicacion();
                        }
                    } finally {
                        if(cursor != null) cursor.close();
                    }
                break;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Without a positive location id, the GPS, info, capture and button sections are hidden and a
     * message is shown. Otherwise all four are shown and the message is cleared.
     */
    private void checkUbicacion(){
        try{

            String msj;

            if(Constants.ubicacion_id <= 0  || Constants.ubicacion_id == -1)
            {
                msj =  getString(R.string.edo_no_ubicacion);

                ((LinearLayout) rootView.findViewById(R.id.divGPS)).setVisibility(View.GONE);
                ((LinearLayout) rootView.findViewById(R.id.divInfoGral)).setVisibility(View.GONE);
                ((LinearLayout) rootView.findViewById(R.id.divCaptura)).setVisibility(View.GONE);
                ((LinearLayout) rootView.findViewById(R.id.divBotones)).setVisibility(View.GONE);

                ((TextView) rootView.findViewById(R.id.lblInfoBottom)).setText(msj);

            }else{

                msj="";
                ((LinearLayout) rootView.findViewById(R.id.divGPS)).setVisibility(View.VISIBLE);
                ((LinearLayout) rootView.findViewById(R.id.divInfoGral)).setVisibility(View.VISIBLE);
                ((LinearLayout) rootView.findViewById(R.id.divCaptura)).setVisibility(View.VISIBLE);
                ((LinearLayout) rootView.findViewById(R.id.divBotones)).setVisibility(View.VISIBLE);

                ((TextView) rootView.findViewById(R.id.lblInfoBottom)).setText(msj);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A zero latitude or longitude alerts and throws, and the catch turns that into false, leaving
     * the header unfilled. A positive id is written into MAP_LOCAL and MAP_REG; otherwise the
     * location state is reset to "none" and false is returned. The header shows the name, today's
     * date and "( lon, lat )".
     */
    private boolean setTopInfo(){
        try {
            if( Constants.ubicacion_lat == 0 || Constants.ubicacion_lon == 0 ){
                func.alert(getString(R.string.msg_error_no_QRPosicion));
                throw new EmptyStackException();
            }

            if(Constants.ubicacion_id > 0 ) {
                MAP_LOCAL.put(Constants.fld_ubicacion_id, String.valueOf(Constants.ubicacion_id));
                Constants.MAP_REG.put(Constants.fld_ubicacion_id, String.valueOf(Constants.ubicacion_id));
            }else{
                Constants.ubicacion_id=-1;
                Constants.qrRawText="";
                Constants.MAP_REG.put(Constants.fld_ubicacion_id, String.valueOf(Constants.ubicacion_id));
                Constants.method=0;
                return false;
            }

            txtVal1 = (TextView) rootView.findViewById(R.id.txtVal1);
            txtVal2 = (TextView) rootView.findViewById(R.id.txtVal2);
            txtVal3 = (TextView) rootView.findViewById(R.id.txtVal3);
            txtVal4 = (TextView) rootView.findViewById(R.id.txtVal4);

            txtVal1.setText(Constants.ubic_name);
            txtVal2.setText( func.hoy() );
            txtVal3.setText("( " + format.format(Constants.ubicacion_lon) + ", " + format.format(Constants.ubicacion_lat) + " )");

            return  true;
        } catch (Exception e) { e.printStackTrace(); return false;}
    }

    /**
     * With borrar false, the stored main id is reset to -1 and the freshly filled widgets keep
     * their defaults. With borrar true, after a record was loaded, saved catalog choices and text
     * fields are restored from MAP_LOCAL and the detail web view is refreshed. Either way, the
     * save buttons end disabled.
     */
    private void resetForm(boolean borrar){
        try{

	    	if( !borrar ) Constants.MAP_APP_IDS.put( Constants.table1,- 1);

	        // setHashes must run before hideOtros and setButtonListeners, which iterate over the
	        // maps it creates. As built there, mapSpinDiv has no entries.
	        setHashes();
			hideOtros();
            Spinner cbo;
            EditText txt;
            WebView webView;

            //Sacamos los combos y los llenamos
            cbo = (Spinner)rootView.findViewById(R.id.cbo_numero_muestreo);
            func.fillComboFromTable(dbH,"cat_num_muestreo", cbo,true);
            if(Constants.debug ) {
                // Debug mode picks a random position from 10 to count-1; for example, with 25
                // items, nextInt(15)+10 yields 10 to 24.
                cbo.setSelection(new Random().nextInt((((ArrayAdapter)cbo.getAdapter()).getCount()-1 - 10) + 1) 	+ 10);
            }
            // The stored id is turned into its catalog text, upper-cased and looked up in the
            // adapter, so the match only succeeds when the adapter holds that same upper-case
            // string.
            if(borrar) if( MAP_LOCAL.containsKey("muestreo_num_id") && MAP_LOCAL.get("muestreo_num_id").compareTo("") !=0 ) cbo.setSelection( ((ArrayAdapter) cbo.getAdapter()).getPosition(dbH.getValorPorID("cat_num_muestreo",MAP_LOCAL.get("muestreo_num_id")).toUpperCase()));

            cbo = (Spinner)rootView.findViewById(R.id.cbo_variedades);
            func.fillComboFromTable(dbH,"cat_variedades", cbo,true);
            if(Constants.debug ) {
                cbo.setSelection(new Random().nextInt((((ArrayAdapter)cbo.getAdapter()).getCount()-1 - 10) + 1) 	+ 10);
            }

            if(borrar) if( MAP_LOCAL.containsKey("variedad_id") && MAP_LOCAL.get("variedad_id").compareTo("") !=0 ) cbo.setSelection( ((ArrayAdapter) cbo.getAdapter()).getPosition(dbH.getValorPorID("cat_variedades",MAP_LOCAL.get("variedad_id")).toUpperCase()));

            txt = (EditText) rootView.findViewById(R.id.txt_dist_hileras);
            // Text fields are restored only when the stored value is neither null nor empty.
            if(borrar) if( MAP_LOCAL.containsKey("distancia_hileras") && MAP_LOCAL.get("distancia_hileras") !=null && MAP_LOCAL.get("distancia_hileras").compareTo("") !=0 )   txt.setText( MAP_LOCAL.get("distancia_hileras") );

            txt = (EditText) rootView.findViewById(R.id.txt_dist_plantas);
            if(borrar) if( MAP_LOCAL.containsKey("distancia_plantas") && MAP_LOCAL.get("distancia_plantas") !=null && MAP_LOCAL.get("distancia_plantas").compareTo("") !=0 ) txt.setText( MAP_LOCAL.get("distancia_plantas") );

            cbo = (Spinner)rootView.findViewById(R.id.cbo_fenologias);
            func.fillComboFromTable(dbH,"cat_fenologias", cbo,true);
            if(Constants.debug ) {
                cbo.setSelection(new Random().nextInt((((ArrayAdapter)cbo.getAdapter()).getCount()-1 - 10) + 1) + 10);
            }
            if(borrar) if( MAP_LOCAL.containsKey("fenologia_id") && MAP_LOCAL.get("fenologia_id").compareTo("") !=0 ) cbo.setSelection( ((ArrayAdapter) cbo.getAdapter()).getPosition(dbH.getValorPorID("cat_fenologias",MAP_LOCAL.get("fenologia_id")).toUpperCase()));

            txt = (EditText) rootView.findViewById(R.id.txt_edad);
            if(borrar) if( MAP_LOCAL.containsKey("edad") && MAP_LOCAL.get("edad") !=null &&MAP_LOCAL.get("edad").compareTo("") !=0 ) txt.setText( MAP_LOCAL.get("edad") );

            cbo = (Spinner)rootView.findViewById(R.id.cbo_sintomas);
            func.fillComboFromTable(dbH,"cat_sintomas", cbo,true);
            if(Constants.debug ) {
                cbo.setSelection(new Random().nextInt((((ArrayAdapter)cbo.getAdapter()).getCount()-1 - 10) + 1) 	+ 10);
            }
            if(borrar) if( MAP_LOCAL.containsKey("sintoma_id") && MAP_LOCAL.get("sintoma_id").compareTo("") !=0 ) cbo.setSelection( ((ArrayAdapter) cbo.getAdapter()).getPosition(dbH.getValorPorID("cat_sintomas",MAP_LOCAL.get("sintoma_id")).toUpperCase()));

            if(borrar){
                webView  = (WebView) rootView.findViewById(R.id.wbv_detail);
                func.updateWebView(webView);
            }

            //Deshabilitamos los botones
            habilitar(false);
    	}catch(Exception e){    e.printStackTrace();  }
    }

    /**
     * Wires the QR buttons listed in mapBtnEd, the three save buttons, and a watcher on both
     * spacing fields that recomputes the sampling distance.
     */
    public void setButtonListeners(){
		try{

			//Registro
		    AdapterView.OnItemSelectedListener itemSelected_Registro = new AdapterView.OnItemSelectedListener() {
		    	
		        // Shows the layout mapped to this spinner when the chosen item equals the "other"
		        // string ignoring case. Otherwise it empties that layout's text fields and hides
		        // it.
		        @Override
		        public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
		        	
			        LinearLayout div = new LinearLayout(cntxt);
			        
			        if( mapSpinDiv.containsKey(parent.getId()) )
			            div = (LinearLayout) rootView.findViewById( mapSpinDiv.get(parent.getId()) );

			        if( parent.getAdapter().getItem(position).toString().toUpperCase().equals( getString(R.string._otro).toUpperCase() ) ){
		            	div.setVisibility(View.VISIBLE);
	                }
		            else{
		              clearTextInsideDiv( div.getId() );    
		              div.setVisibility(View.GONE);
					}
		        }
		        
				@Override
				public void onNothingSelected(AdapterView<?> parent) {    }
		        
		    };
		    
		    // A long press toggles whether the EditText linked to this button can be edited.
		    View.OnLongClickListener onLongPress_Registro =   new View.OnLongClickListener() {        
		        @Override
		        public boolean onLongClick(View v) {
		                EditText txt = (EditText) rootView.findViewById(mapBtnEd.get(v.getId()));
		                if(!txt.isEnabled() )
		                {    txt.setEnabled(true);    }
		                else {   txt.setEnabled(false);    }        
		            return true;
		        }
		    };
		    
		    // Starts a barcode scan for any code type. REQUEST_CODE and Constants.QRET are set
		    // just before initiateScan, so they hold this button's request and target field when
		    // the scan returns.
		    View.OnClickListener onClick_Registro = new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		            
		            try{
		                 IntentIntegrator scanIntegrator = new IntentIntegrator((Activity) cntxt);
		                 scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
		                 scanIntegrator.setBeepEnabled(true);
		                 scanIntegrator.setOrientationLocked(true);//si queremos que la orientacion se establezca desde el principio y no se cambie
		                 scanIntegrator.setBarcodeImageEnabled(true);//si queremos crear una imagen con la info del qr
		                 scanIntegrator.setPrompt(getString(R.string.reg_msg_capture_qr));
		                 IntentIntegrator.REQUEST_CODE = Constants.RQ_QR_MUESTRA;
		                 Constants.QRET = (EditText) rootView.findViewById(mapBtnEd.get(v.getId()));
		                 scanIntegrator.initiateScan();
		             }catch(Exception e){
		                 e.printStackTrace();
		             }
		        }
		    };
			
		    for( Integer id : mapBtnEd.keySet() ) {
		        Button btnQR = (Button) rootView.findViewById(id);
		    	btnQR.setOnLongClickListener(onLongPress_Registro );
		    	btnQR.setOnClickListener ( onClick_Registro );
		    }

		    Button btnG;

		    btnG = (Button) rootView.findViewById(R.id.btn_guarda_sub);
			btnG.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view) { fnSaveSubMuestra(view); }
			});

            btnG = (Button) rootView.findViewById(R.id.btnGuardar);
            btnG.setOnClickListener(new View.OnClickListener(){
                public void onClick(View view) { fnSave(view); }
            });

            btnG = (Button) rootView.findViewById(R.id.btnGuardarContinuar);
            btnG.setOnClickListener(new View.OnClickListener(){
                public void onClick(View view) { fnSaveAndContinue(view); }
            });

            // Every text change in either spacing field reruns setDistanciaMuestreo, keeping
            // dist_muestreo in step with the fields.
            final EditText txtHileras = (EditText) rootView.findViewById(R.id.txt_dist_hileras);

            TextWatcher obj = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    setDistanciaMuestreo();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    setDistanciaMuestreo();
                }

                @Override
                public void afterTextChanged(Editable s) {
                    setDistanciaMuestreo();
                }
            };

            EditText txtPlantas = (EditText) rootView.findViewById(R.id.txt_dist_plantas);
            txtPlantas.addTextChangedListener(obj);
            txtHileras.addTextChangedListener(obj);

		}catch(Exception e){    e.printStackTrace(); }
    }

	/**
	 * Example: hileras 4 and plantas 2 give 25 × 50 = 1250, radio 1250/50 = 25 and dist_muestreo
	 * 25 × 2 = 50, shown as "25" and "50.00". Non-numeric input keeps the previous dist_muestreo.
	 * A spacing of 0 makes dist_muestreo infinite or NaN, so habilitar's comparison is false and
	 * no alert sounds, while the label stays as it was.
	 */
	public void setDistanciaMuestreo(){
        try {
            EditText txtHileras = (EditText) rootView.findViewById(R.id.txt_dist_hileras);
            EditText txtPlantas = (EditText) rootView.findViewById(R.id.txt_dist_plantas);

            float hileras, plantas, num_plantas_metro=0, radio=0;

            if( func.isNumeric(txtHileras.getText().toString().trim()) && func.isNumeric(txtPlantas.getText().toString().trim()) ) {
                hileras = Float.valueOf(txtHileras.getText().toString());
                plantas = Float.valueOf(txtPlantas.getText().toString());

                float dist_hileras_metro = 100/hileras;
                float dist_plantas_metro = 100/plantas;

                num_plantas_metro = dist_plantas_metro * dist_hileras_metro;
                radio = num_plantas_metro/50;
                dist_muestreo = radio * plantas;
            }

            if( radio  > 0 && radio != Float.POSITIVE_INFINITY && radio != Float.NEGATIVE_INFINITY && radio != Float.NaN) {
                TextView txtV = (TextView) rootView.findViewById(R.id.tvRecomendaciones);
                txtV.setText(getString(R.string.reg_distancia_muestreo, String.format("%d", (int) Math.floor(radio + 0.5)), String.format("%.2f", dist_muestreo)));
            }
        }catch(Exception e){e.printStackTrace(); }
    }

	/**
	 * Recreates the lookup maps. Only one pair is registered: the QR button and the sample folio
	 * field.
	 */
	public void setHashes(){
		//Ids de Spinner - Div
		mapSpinDiv = new HashMap<Integer, Integer>();

		//Ids de Boton - EditText
		mapBtnEd = new HashMap<Integer, Integer>();
        hashBotonTiempo = new HashSet<Integer>();

		//Registro
        mapBtnEd.put(R.id.btn_read_qr,R.id.txt_muestra_id);
	}

	/**
	 * Hides every layout listed in mapSpinDiv.
	 */
	public void hideOtros(){
    	for( Integer id : mapSpinDiv.keySet() )
            rootView.findViewById(mapSpinDiv.get(id)).setVisibility(View.GONE);
    }

	/**
	 * Empties each EditText directly inside the layout and recurses into nested LinearLayouts,
	 * which are found again by id through rootView.
	 */
	public void clearTextInsideDiv(Integer divId){
        LinearLayout dv =   (LinearLayout) rootView.findViewById(divId);
        View vista;
        for(int i=0;i<dv.getChildCount();i++){
            vista = dv.getChildAt(i);
            if( vista instanceof EditText  ){
                EditText txt = (EditText) vista ;
                txt.setText("");
            }

            if( vista instanceof LinearLayout ){ clearTextInsideDiv(vista.getId()); }
        }
    }

	/*
	GUARDA Y CONTINUA PARA SEGUIR MUESTREANDO
	*/
	public void continuar(){
        // A local copy of the main id is kept before the shared one is cleared, so the last-values
        // update still targets the saved row while the next sub-sample save creates a new main
        // row.
        long main_id = Constants.main_id;
        Constants.main_id=-1;
        WebView webView  = (WebView) rootView.findViewById(R.id.wbv_detail);
        func.updateWebView(webView);
        dbH.updateLastValidValues(String.valueOf(main_id));
        EditText t = (EditText) rootView.findViewById(R.id.txt_muestra_id);
        t.setText(null);
        if( toneGen1 == null ) { toneGen1 = new ToneGenerator(AudioManager.STREAM_ALARM, 100);  	}
        sigueAvisando=true;
        veces_si=0; veces_no=0;
    }

    /**
     * Resets the form and clears location, method and main id, so setDefaults rebuilds with no
     * location and hidden sections. It then silences alerts, releases the tone generator
     * setDefaults just created, and switches to a Seleccion fragment.
     */
    public void finished(){
        resetForm(false);
        Constants.ubicacion_id=-1;
        Constants.method = 0;
        Constants.main_id = -1;
        setDefaults();
        Seleccion ss = new Seleccion();
        veces_si=0; veces_no=0; sigueAvisando=false;
        if( toneGen1 != null ){ toneGen1.release(); }
        toneGen1=null;
        func.changeFragment(cntxt,ss);
    }

    /**
     * Touching any of the four spinners hides the soft keyboard. The listener returns false, so
     * the touch still reaches the spinner and opens it.
     */
    public void hideKeyboardOnChange(){
		//keyboard listener
		final View.OnTouchListener touchListener = new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				func.hideSoftKeyboard(v);
				return false;
			}
		};

		HashSet<Integer> spinnerSet = new HashSet<Integer>();

		spinnerSet.add(R.id.cbo_numero_muestreo);
		spinnerSet.add(R.id.cbo_variedades);
		spinnerSet.add(R.id.cbo_fenologias);spinnerSet.add(R.id.cbo_sintomas);

		Spinner s;
		for(Integer id: spinnerSet){
            s = (Spinner) rootView.findViewById(id);
            s.setOnTouchListener(touchListener);
		}

	}
}
