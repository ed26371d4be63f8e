/*
 * Builds and runs a sampling form for one location, which is chosen through Constants.method and
 * Constants.ubicacion_id. setDefaults drives the setup in order: it registers the GPS listener,
 * loads the location data (getValues), shows or hides the form sections (checkUbicacion), fills
 * the header (setTopInfo), restores samples already saved (getOldInfo), rebuilds the rows
 * (resetForm, createArrayMap, createRows) and attaches the listeners. Each tbl_submuestras row
 * gives a main row and a hidden ".1" row. Saving a main row inserts it through saveMuestra and
 * reveals its ".1" row. The final save button checks that every row is stored, changes their
 * status, sends them to the server and opens Seleccion. State is shared through static Constants
 * fields and MAP_LOCAL.
 */
package ixvilor.movil.muestreo2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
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
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;

public class Registro2 extends Fragment{

    long main_id;
    EditText edit;
    View rootView;
    Context cntxt;
    Spinner cbo;
    WebView wbv;

    Map<String,String> MAP_SUBMUESTRAS;
    Map<String,String> MAP_LOCAL;

    FuncionesGenerales func;
    DBHelper dbH;

    Button btnGlobal;
    TextView lblInfoBottom;
    TextView lblInfoGPS;
    RelativeLayout RL;
    /**
     * Maps each QR button id to the id of the folio EditText in the same row. createRows rebuilds
     * it each time, and the long-click and scan listeners use it to find their field.
     */
    Map<Integer,Integer> mapBtnEd;
    /**
     * Maps each save button id to the folio EditText of its row. The save listener reads the folio
     * through it, and habilitar uses its keys to enable or disable the save buttons.
     */
    Map<Integer,Integer> mapBtnEd2;
    Map<Integer,Integer> mapIds;
    /**
     * Maps a spinner id to the id of the layout that holds its "other" fields. setHashes empties
     * it and hideOtros hides every layout listed in it.
     */
    Map<Integer,Integer> mapSpinDiv;
    /**
     * Created once in onCreateView and not cleared by resetForm. saveMuestra and getOldInfo both
     * add to it, and each key equals its value.
     */
    Map<Integer, Integer> MAP_ID_LOCAL;
    /**
     * Folios saved in this form session. resetForm replaces it with an empty set, so after a reset
     * only the database check in existsFolio catches repeats.
     */
    HashSet<String> hashFolios;
    /**
     * Up to five decimals with no trailing zeros, so 20.5 prints as "20.5". setTopInfo uses it for
     * the location's coordinates.
     */
    DecimalFormat format = new DecimalFormat("#.#####");
    DecimalFormat format2 = new DecimalFormat("#.##");
    DecimalFormat format3 = new DecimalFormat("#,###,###.##");
    SimpleDateFormat formatFecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    LocationManager mlocManager;
    float accuracy = 10000.0F;
    boolean hasAccuracy = false;
    float ult_dist = 0;
    float dist_muestreo = 0;
    boolean sigueAvisando = true;
    int veces_si = 0;
    int veces_no = 0;
    HashSet<Integer> hashSubmuestra;
    HashSet<Integer> hashBotonTiempo;
    String _htmlval;
    /**
     * Largest indice read by createArrayMap. resetForm sets it to 0 before the rows are rebuilt.
     */
    int indice_max = 0;
    /**
     * Released and recreated in setDefaults, recreated in continuar only when null, and released
     * and set to null in finished.
     */
    ToneGenerator toneGen1 = null;
    TextView txtVal1;
    TextView txtVal2;
    TextView txtVal3;
    TextView txtVal4;
    TextView txtVal5;
    TextView txtVal6;
    TextView txtVal7;
    TextView txtVal8;
    TextView tvLat;
    TextView tvLon;
    TextView tvAcc;
    TextView tvDist;
    /**
     * Saved main samples restored from the database, keyed by submuestra_id_padre, which is the id
     * of the tbl_submuestras row. createRows looks up each row's "id" here to mark it as finished.
     */
    ArrayMap<Integer,Map<String,String>> ARR_MUESTRAS_TERMINADAS;
    /**
     * Same as ARR_MUESTRAS_TERMINADAS but for the ".1" samples (tipo_muestra 2).
     */
    ArrayMap<Integer,Map<String,String>> ARR_MUESTRAS_TERMINADAS_1;
    Collection<Map<String,String>> Detalles = new HashSet<>();
    /**
     * One mutable map per tbl_submuestras row, keyed by its indice. createRows adds the view ids
     * "ll_id" and "tv_id", and saving sets "is_closed" to "1".
     */
    ArrayMap<Integer,Map<String,String>> ARR_MUESTRAS;
    /**
     * Holds a separate copy of each tbl_submuestras row for the ".1" sample, so its "ll_id",
     * "tv_id" and "is_closed" values do not overwrite the main sample's.
     */
    ArrayMap<Integer,Map<String,String>> ARR_SUBMUESTRAS;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any exception during setup is only printed, and the method then returns null, so the
        // fragment shows no view.
        try {
            rootView = inflater.inflate(R.layout.registro2, container, false);
            cntxt = this.getActivity();
            func = new FuncionesGenerales(cntxt);
            dbH = new DBHelper(cntxt, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);

            // MAP_LOCAL is the same object as Constants.MAP_REG, so every put on MAP_LOCAL also
            // changes the shared map.
            MAP_LOCAL = Constants.MAP_REG;
            MAP_ID_LOCAL = new HashMap<>();
            ARR_MUESTRAS_TERMINADAS = new ArrayMap<>();
            ARR_MUESTRAS_TERMINADAS_1 = new ArrayMap<>();
            // Resets MAP_LOCAL to the columns of table1 before setDefaults fills it. Because
            // MAP_LOCAL is the shared map, this also clears the previous form's values in
            // Constants.MAP_REG.
            func.initializeMapFromTable(Constants.table1, MAP_LOCAL);

            // Marks the form tab as active before the setup, so code that reads
            // Constants.tab_active already sees this screen.
            Constants.tab_active = Constants.tab_formulario;
            setDefaults();

            return rootView;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private boolean validateAndSetValues() {
        try {
            // The checks run in a fixed order and stop at the first failure: GPS enabled, a full
            // GPS fix, a location id present, a location id greater than zero, accuracy within the
            // configured limit, and a phenology chosen.
            if (!Constants.hasGPS) {
                func.alert(getString(R.string.msg_habilitar_GPS));
                return Constants.hasGPS;
            }

            //la app debe obtener valores válidos
            if (!func.hasAllGPSValues()) {
                func.alert(getString(R.string.msg_esperando_posicion));
                return false;
            }

            boolean boolReturn = false;

            //validar que haya un id de campo (QR)
            boolReturn = MAP_LOCAL.get(Constants.fld_ubicacion_id) != null && !MAP_LOCAL.get(Constants.fld_ubicacion_id).isEmpty();
            if (!boolReturn) {
                // Without a location id, the globals are cleared and setDefaults reruns the whole
                // setup. With method 0 getValues sets the id to -1, and checkUbicacion then hides
                // the capture sections.
                Constants.ubicacion_id = -1; Constants.qrRawText = ""; Constants.method = 0; setDefaults();
                func.alert(getString(R.string.msg_error_no_QR));
                return boolReturn;
            }

            //debe tener ubicacion válida (>0), no debe forzar selección por QR
            boolReturn = Integer.valueOf(MAP_LOCAL.get(Constants.fld_ubicacion_id)) > 0;
            if (!boolReturn) {
                Constants.ubicacion_id = -1; Constants.qrRawText = ""; Constants.method = 0; setDefaults();
                func.alert(getString(R.string.msg_error_no_QR));
                return boolReturn;
            }

            //la precisión debe ser menor que la configurada
            if (!Constants.hasAccuracy){
                func.alert(getString(R.string.msg_precision));
                return Constants.hasAccuracy;
            }

            // The phenology spinner is checked against cat_fenologias, with MAP_LOCAL passed in
            // under the field name fenologia_id. Its result is the method's final answer.
            boolReturn = func.validarSpin((Spinner)rootView.findViewById(R.id.cbo_fenologias), getString(R.string.msg_valida_5), "cat_fenologias", "fenologia_id", MAP_LOCAL);
            //validar fenologia
            if (!boolReturn) {
                return boolReturn;
            }

            return boolReturn;

        } catch (Exception ex) {
            func.alert("Hay un error en las validaciones");
            ex.printStackTrace();
            return false;
        }
    }

    private boolean validaNumMuestra(EditText edit) {
        try {
            boolean boolReturn = false;

            //validar num muestra
            boolReturn = func.validaEditTextLength(edit, 14, getString(R.string.msg_valida_8));
            if (!boolReturn) {
                return boolReturn;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean insertUpdateMain(String status) {
        try {

            boolean boolReturn = false;
            // Stamps the date, time, creation and update times, the status passed in, the device
            // IMEI and the parent location, and then chooses between an update and an insert.
            MAP_LOCAL.put(Constants.nomFecha, func.hoy());
            MAP_LOCAL.put(Constants.nomFechaHora, func.ahora());
            MAP_LOCAL.put(Constants.nomCreated, func.ahora());
            MAP_LOCAL.put(Constants.nomUpdated, func.ahora());
            MAP_LOCAL.put(Constants.nomStatus, status);
            MAP_LOCAL.put(Constants.nomIMEI, func.getIMEI());
            MAP_LOCAL.put("muestra_id_padre", String.valueOf(Constants.ubicacion_id));

            // A positive Constants.main_id means the record already exists, so it is updated by
            // id. Otherwise a new row is inserted and its id becomes Constants.main_id for later
            // calls.
            if (Constants.main_id > 0) {

                //UPDATE
                Map<String, String> w = new HashMap<>();
                w.put("id", String.valueOf(Constants.main_id));
                if (MAP_LOCAL.containsKey("id")) {
                    MAP_LOCAL.remove("id");
                }
                //eliminar el dato del ID (posición) porque no puede insertarse, teniendo que pasarse en el parámetro de the where
                dbH.updateFromMap(Constants.table1, MAP_LOCAL, w);
                // Puts "id" back after the update, so later code that reads MAP_LOCAL still finds
                // the record id.
                MAP_LOCAL.put("id", String.valueOf(Constants.main_id));

                func.alert(getString(R.string.msg_actualizado));
            } else {
                //INSERT

                main_id = func.insertFromMap(dbH, Constants.table1, MAP_LOCAL);
                Constants.main_id = main_id;

                func.alert(getString(R.string.msg_insertado));
            }

            boolReturn = true;

            return boolReturn;

        } catch (Exception e) {
            e.printStackTrace();
            func.alert(getString(R.string.msg_error_insertar));
            return false;
        }
    }

    public boolean insertDetalle() {
        try {

            // Links the detail row to the current main record through muestreo_id before the
            // insert. Without this link the row would point to no muestreo.
            MAP_SUBMUESTRAS.put("muestreo_id", String.valueOf(Constants.main_id));

                //INSERT
                long newId = func.insertFromMap(dbH, Constants.table2, MAP_SUBMUESTRAS);

            // Only a positive id from insertFromMap counts as success. Any other value shows the
            // insert error.
            if (newId > 0) {
                return true;
            } else {
                func.alert(getString(R.string.msg_error_insertar));
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            func.alert(getString(R.string.msg_error_insertar));
        }
        return false;
    }

    public void fnSave(View vw){
        try {

            // Counts the table1 rows for this location whose status is greater than 2. saveMuestra
            // inserts with status "3", so each saved sample is counted.
            int numNuevas = dbH.getCountFromTable(Constants.table1, " AND status > 2 AND muestra_id_padre = " + String.valueOf(Constants.ubicacion_id));

            // Each tbl_submuestras row needs two samples, a main one and its ".1" one. With 4
            // rows, for example, 8 saved records are needed before the final save goes ahead.
            int totalExistentes = this.ARR_MUESTRAS.size() + this.ARR_SUBMUESTRAS.size();

            if (numNuevas ==  totalExistentes) {

                    String ids = "";
                    // Joins the record ids into a comma list for the update: {12, 13} gives
                    // "12,13," and the substring below cuts the last comma, leaving "12,13".
                    for(int i: this.MAP_ID_LOCAL.values()) {
                        ids = ids + String.valueOf(i) + ",";
                    }
                    ids = ids.substring(0, ids.length() - 1);

                    // Sets the status to "2" on all listed ids and only then calls sendToServer
                    // for the location. finished runs whether or not the send succeeds.
                    if (this.dbH.updateStatusWithIds(Constants.table1, "2", ids)) {
                        if (func.sendToServer(String.valueOf(Constants.ubicacion_id))) {
                            func.alert2(getString(R.string.msg_insertado_linea));
                        }
                    } else {
                        func.alert(getString(R.string.msg_error_act_status));
                    }

                    this.finished();

            } else {

                // When the count does not match, the form stays open and the message shows how
                // many samples are expected.
                func.alert(getString(R.string.msg_error_not_enough, String.valueOf(totalExistentes)));

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Inserts one sample record. tipo 1 is a main row and tipo 2 is its ".1" row. indice is the
     * key in ARR_MUESTRAS or ARR_SUBMUESTRAS. It returns false if validation fails, the insert
     * fails or any step throws. The folio goes into hashFolios only after the insert, so
     * existsFolio can catch repeats within the session.
     */
    public boolean saveMuestra(String folio, int tipo, int indice) {
        try {

            boolean boolResult = true;

            //validar
            boolResult = validateAndSetValues();
            if (!boolResult) {
                return boolResult;
            }

            // Replaced by the stored row when tipo is 1 or 2. For any other tipo the empty map
            // stays, and the parent id and distances are saved as null.
            Map<String, String> subMuestra = new HashMap<>();

            if (tipo == 1) {
                subMuestra = this.ARR_MUESTRAS.get(indice);
            } else if (tipo == 2) {
                subMuestra = this.ARR_SUBMUESTRAS.get(indice);
            }


            // The record is built in the shared MAP_LOCAL on top of whatever it already holds,
            // such as the phenology. Only the fields set here change from one sample to the next.
            MAP_LOCAL.put(Constants.nomFecha, func.hoy());
            MAP_LOCAL.put(Constants.nomFechaHora, func.ahora());
            MAP_LOCAL.put(Constants.nomCreated, func.ahora());
            MAP_LOCAL.put(Constants.nomUpdated, func.ahora());
            // Status "3" is the value that fnSave counts (status > 2) before it changes all listed
            // records to status "2".
            MAP_LOCAL.put(Constants.nomStatus, "3");
            MAP_LOCAL.put(Constants.nomIMEI, func.getIMEI());
            MAP_LOCAL.put("muestra_id_padre", String.valueOf(Constants.ubicacion_id));
            // Links the sample to its tbl_submuestras row. getOldInfo later uses this value as the
            // key that restores the finished row.
            MAP_LOCAL.put("submuestra_id_padre", subMuestra.get("id"));
            MAP_LOCAL.put("campo_id", String.valueOf(Constants.QR_CampoID));
            MAP_LOCAL.put("variedad_id", String.valueOf(Constants.QR_VariedadID));

            MAP_LOCAL.put("folio_muestra", folio);
            MAP_LOCAL.put("tipo_muestra", String.valueOf(tipo));
            MAP_LOCAL.put("distancia_plantas", subMuestra.get("distancia_plantas"));
            MAP_LOCAL.put("distancia_hileras", subMuestra.get("distancia_hileras"));

            //INSERT
            long newMuestraID = func.insertFromMap(dbH, Constants.table1, MAP_LOCAL);
            if (newMuestraID <= 0) {
                func.alert(getString(R.string.msg_error_insertar));
                return false;
            }

            this.hashFolios.add(folio);
            // MAP_ID_LOCAL collects the ids of inserted records, and fnSave uses them to change
            // their status. A main row and its ".1" row share the submuestra id, so the record id
            // is the key.
            this.MAP_ID_LOCAL.put((int) newMuestraID, (int) newMuestraID);

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    private void fillFormFromDB(){
        try {

            // Loads the table1 record whose id is stored in Constants.MAP_APP_IDS for that table.
            Cursor cursor = dbH.getWithId(Constants.table1, String.valueOf(Constants.MAP_APP_IDS.get(Constants.table1)));

            //Si se encontraron valores
            if (cursor.moveToFirst()) {

                //Se accede a todas las columnas obtenidas en cursor
                func.initializeMapFromTable(Constants.table1, MAP_LOCAL);
                for(String key : MAP_LOCAL.keySet()){
                    if (cursor.getColumnIndex(key) >= 0) {
                        MAP_LOCAL.put(key, cursor.getString(cursor.getColumnIndex(key)));
                    }
                }
            }
            cursor.close();

            // Runs even when no row was found, because it is outside the moveToFirst check.
            dbH.updateLastValidValues(String.valueOf(Constants.MAP_APP_IDS.get(Constants.table1)));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void habilitar(boolean doit) {
        try {
            // Turns the final save button on or off first, and then does the same for each row
            // save button.
            Button btn = (Button) rootView.findViewById(R.id.btnGuardar);
            btn.setClickable(doit);
            btn.setEnabled(doit);

            for (int key : mapBtnEd2.keySet()) {
                Button b = (Button) rootView.findViewById(key);
                if (b != null) {
                    // A row save button changes only when its parent row is enabled. Buttons that
                    // are no longer in the view tree give null and are skipped.
                    if (((LinearLayout) b.getParent()).isEnabled()) {
                        b.setEnabled(doit);
                        b.setClickable(doit);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setDefaults(){
        try {

            tvLat = (TextView) rootView.findViewById(R.id.txtLat_reg);
            tvLon = (TextView) rootView.findViewById(R.id.txtLon_reg);
            tvAcc = (TextView) rootView.findViewById(R.id.txtAcc_reg);
            tvDist = (TextView) rootView.findViewById(R.id.txtVal4);
            lblInfoBottom = (TextView) rootView.findViewById(R.id.lblInfoBottom);
            lblInfoGPS = (TextView) rootView.findViewById(R.id.lblInfoGPS);

            // Removes any earlier listener before creating a new one, so Constants.mlocListener is
            // the only GPS listener registered by this screen. With a minimum time of 0 and a
            // minimum distance of 0, every fix is delivered.
            Constants.mlocManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            if (Constants.mlocListener != null) {
                Constants.mlocManager.removeUpdates(Constants.mlocListener);
            }
            Constants.mlocListener = new MyLocationListener(cntxt, tvLat, tvLon, tvAcc, tvDist,null,false, MAP_LOCAL, lblInfoGPS, ARR_MUESTRAS);
            Constants.mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, Constants.mlocListener);

            // Stores whether the GPS provider is on. validateAndSetValues reads this flag as its
            // first check.
            Constants.hasGPS = Constants.mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            Constants.MAP_CONTROLS_IDS = new HashMap<>();
            // NaN clears the last known position, so the listener cannot mix an earlier fix with
            // the new form.
            Constants.lastLon = Float.NaN;
            Constants.lastLat = Float.NaN;

            // The order matters: getValues fills the location globals that checkUbicacion and
            // setTopInfo read, and getOldInfo must fill the finished-sample maps before resetForm
            // builds the rows that look them up.
            getValues();

            checkUbicacion();

            setTopInfo();

            getOldInfo();

            resetForm(false);

            setButtonListeners(); //setear alarmas

            sigueAvisando = true;

            // Releases the previous tone generator before creating a new one, so repeated setups
            // keep only one alarm tone open.
            if (toneGen1 != null) {
                toneGen1.release();
            }
            toneGen1 = new ToneGenerator(AudioManager.STREAM_ALARM, 100);

            hideKeyboardOnChange();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void getOldInfo() {
        try {

            // The cursor lists the samples already stored for this location. It is closed by
            // try-with-resources, and a null cursor leaves the maps empty.
            try (Cursor c = this.dbH.getMuestrasIniciadas(String.valueOf(Constants.ubicacion_id))) {
                if (c != null) {
                    if (c.moveToFirst()) {
                        int i = 0;
                        do {

                            //Se accece a todas las columnas obtenidas en cursor
                            Map<String, String> w = Collections.unmodifiableMap(func.cursorRowToMap(c,i));

                            int tipoMuestra = Integer.valueOf(w.get("tipo_muestra"));
                            // Restored records are finished by fnSave like the ones saved now.
                            this.MAP_ID_LOCAL.put(Integer.valueOf(w.get("id")), Integer.valueOf(w.get("id")));

                            // Main samples (tipo 1) and ".1" samples (tipo 2) go to separate maps,
                            // both keyed by the tbl_submuestras id. If two rows share a key, the
                            // later row replaces the earlier one.
                            if (tipoMuestra == 1) {
                                this.ARR_MUESTRAS_TERMINADAS.put(Integer.valueOf(w.get("submuestra_id_padre")), w);
                            } else if (tipoMuestra == 2) {
                                this.ARR_MUESTRAS_TERMINADAS_1.put(Integer.valueOf(w.get("submuestra_id_padre")), w);
                            }

                            i++;
                        } while (c.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getValues(){
        try {

            // Method 0 means no location is chosen. Methods 1 and 3 read the location from the
            // database, and method 2 reads it from the scanned QR text. Any other value changes
            // nothing.
            switch (Constants.method){
                case 0:
                    Constants.ubicacion_id = -1;
                    return;
                case 1:
                case 3:

                    //obtener datos de la fila de INFO QR
                    try (Cursor cursor = dbH.selectRecordFromUbicaciones(String.valueOf(Constants.ubicacion_id))) {
                        // When the location row is missing, the id becomes -1 and checkUbicacion
                        // hides the capture sections at once.
                        if (cursor.moveToFirst()) {

                            Constants.ubic_name = cursor.getString(cursor.getColumnIndex("name"));
                            Constants.ubicacion_lat = cursor.getFloat(cursor.getColumnIndex("latitud"));
                            Constants.ubicacion_lon = cursor.getFloat(cursor.getColumnIndex("longitud"));
                            Constants.QR_CampoName = cursor.getString(cursor.getColumnIndex("campo_name"));
                            Constants.QR_VariedadName = cursor.getString(cursor.getColumnIndex("variedad_name"));
                            Constants.QR_CampoID = cursor.getInt(cursor.getColumnIndex("campo_id"));
                            Constants.QR_VariedadID = cursor.getInt(cursor.getColumnIndex("variedad_id"));

                        } else {
                            func.alert(getString(R.string.edo_no_ubicacion));
                            Constants.ubicacion_id = -1;
                            checkUbicacion();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

                case 2:
                    //obtener campo-variedad de QR

                    if (Constants.qrRawText.compareTo("") != 0) {
                        // The QR text is split on "&", and the fields are read by position: 0 id,
                        // 1 name, 2 longitude, 3 latitude, 4 variety id, 5 field id, 6 variety
                        // name and 7 field name. For "7&A&-101.25&20.5&4&9&V&C" the location id is
                        // 7, the longitude -101.25, the variety 4 and the field 9. Fewer than
                        // eight parts make an index throw, and the catch only prints it.
                        String[] vals = Constants.qrRawText.split("&");
                        Constants.ubicacion_id = Integer.valueOf(vals[0]); //id dde la ubicacion (parcela, parcelas)
                        Constants.ubic_name = String.valueOf(vals[1]); //nombre de la ubicacion
                        Constants.ubicacion_lat = Float.valueOf(vals[3]);
                        Constants.ubicacion_lon = Float.valueOf(vals[2]);
                        Constants.QR_CampoName = String.valueOf(vals[7]);
                        Constants.QR_VariedadName = String.valueOf(vals[6]);
                        Constants.QR_CampoID = Integer.valueOf(vals[5]);
                        Constants.QR_VariedadID = Integer.valueOf(vals[4]);
                    }
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkUbicacion() {
        try {

            String _msg = "";
            // 0 is the value of View.VISIBLE. The sections are shown unless there is no valid
            // location, in which case they are hidden and the bottom label explains why.
            int _visibilidad = 0;

            if (Constants.ubicacion_id <= 0) {
                _msg = getString(R.string.edo_no_ubicacion);
                _visibilidad = View.GONE;
            }
            ((LinearLayout)(rootView.findViewById(R.id.divGPS))).setVisibility(_visibilidad);
            ((LinearLayout)(rootView.findViewById(R.id.divInfoGral))).setVisibility(_visibilidad);
            ((LinearLayout)(rootView.findViewById(R.id.divCaptura))).setVisibility(_visibilidad);
            ((LinearLayout)(rootView.findViewById(R.id.divBotones))).setVisibility(_visibilidad);
            ((TextView)(rootView.findViewById(R.id.lblInfoBottom))).setText(_msg);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean setTopInfo(){

        try {

            // A latitude or longitude of exactly 0 counts as a missing QR position. The thrown
            // exception only jumps to the catch, which returns false without setting any field.
            if (Constants.ubicacion_lat==0 || Constants.ubicacion_lon == 0) {
                func.alert(getString(R.string.msg_error_no_QRPosicion));
                throw new EmptyStackException();
            } else {
                if (Constants.ubicacion_id > 0){
                    MAP_LOCAL.put(Constants.fld_ubicacion_id , String.valueOf(Constants.ubicacion_id)); //campo_id
                    Constants.MAP_REG.put(Constants.fld_ubicacion_id , String.valueOf(Constants.ubicacion_id)); //campo_id

                    txtVal1 = (TextView) rootView.findViewById(R.id.txtVal1);
                    txtVal2 = (TextView) rootView.findViewById(R.id.txtVal2);
                    txtVal3 = (TextView) rootView.findViewById(R.id.txtVal3);
                    txtVal4 = (TextView) rootView.findViewById(R.id.txtVal4);

                    txtVal1.setText(Constants.ubic_name); //nombre del campo
                    txtVal2.setText(Constants.QR_VariedadName);

                    // Shows longitude first and then latitude. For -101.25 and 20.5 the text is "(
                    // -101.25, 20.5 )".
                    txtVal3.setText("( "+ format.format(Constants.ubicacion_lon) +", "+ format.format(Constants.ubicacion_lat)+" )"); //lon - lat

                    return true;

                } else {
                    // Without a positive id, the globals are cleared and -1 is written into the
                    // shared map. validateAndSetValues then fails on "> 0" if a save is tried.
                    Constants.ubicacion_id = -1;
                    Constants.qrRawText = "";
                    Constants.MAP_REG.put(Constants.fld_ubicacion_id , String.valueOf(Constants.ubicacion_id)); //regresar bandera
                    Constants.method = 0;
                    return false;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void resetForm(boolean delLastFilled) {
        try {
            if (!delLastFilled) {
                //no eliminar pero establecer ID en -1
                Constants.MAP_APP_IDS.put(Constants.table1, -1);
            }

            //Se limpian los CONTROLES
            setHashes();
            hideOtros();

            // Both sets are replaced with new empty sets on every reset, so saves from the earlier
            // session are no longer checked here.
            hashFolios = new HashSet<>();
            hashSubmuestra = new HashSet<>();

            //CONTROLES GENERALES

            //Fenologias
            Spinner spinner = (Spinner) rootView.findViewById(R.id.cbo_fenologias);
            // Fills the phenology spinner from cat_fenologias before any selection is set, because
            // the selection code below reads its adapter.
            func.fillComboFromTable(dbH, "cat_fenologias", spinner, true); //cargar el combo (con id y nombre)
            if (Constants.debug) {
                ArrayAdapter<String> sa = (ArrayAdapter<String>) spinner.getAdapter();
                Random rand = new Random();
                // In debug mode a random entry from index 10 up to the last one is selected. With
                // 15 entries, nextInt(5) + 10 gives 10 to 14.
                int max = sa.getCount() - 1;
                int min = 10;
                int n = rand.nextInt(max - min + 1) + min;
                spinner.setSelection(n);
            }

            //establecer valores de campos con la última captura
            if (delLastFilled) {
                if (MAP_LOCAL.containsKey("fenologia_id")) {
                    if (MAP_LOCAL.get("fenologia_id").compareTo("") != 0) {
                        String activitiesId = MAP_LOCAL.get("fenologia_id");
                        // Looks up the stored phenology name by its id and selects it by its
                        // uppercase text. The spinner adapter's getPosition finds the entry by
                        // that text.
                        String activitiesName = dbH.getValorPorID("cat_fenologias", activitiesId).toUpperCase();
                        spinner.setSelection(((ArrayAdapter<String> ) spinner.getAdapter()).getPosition(activitiesName));

                    }
                }
            }

            //GENERAR LA ESTRUCTURA DEL FORMULARIO
            LinearLayout ll = (LinearLayout)rootView.findViewById(R.id.ll_form);
            this.indice_max = 0;
            // The maps must be rebuilt before createRows, because createRows walks their keys and
            // writes view ids into them. habilitar(false) then leaves every row save button and
            // the final save button off until it is called with true.
            this.createArrayMap();
            this.createRows(ll);
            habilitar(false);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setButtonListeners(){
        try {

            //set spinner listener

            AdapterView.OnItemSelectedListener spinOnItemSelected = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    LinearLayout ll =  new LinearLayout(cntxt);

                    if (mapSpinDiv.containsKey(parent.getId())) {
                        ll = (LinearLayout) rootView.findViewById(mapSpinDiv.get(parent.getId()));
                    }

                    if (parent.getAdapter().getItem(position).toString().toUpperCase().equals(getString(R.string._otro).toUpperCase())) {
                        ll.setVisibility(View.VISIBLE);
                    } else {
                        clearTextInsideDiv(ll.getId()); //limpiar texto, df cambio
                        ll.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            };


            //Colocar listener para pasar variables al hacer clic
            View.OnLongClickListener ocl =  new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press on a QR button turns its folio field on or off, so the folio
                    // can be typed by hand.
                    EditText e = (EditText) rootView.findViewById(mapBtnEd.get(v.getId()));
                    if (!e.isEnabled()) {
                        e.setEnabled(true);
                    } else {
                        e.setEnabled(false);
                    }
                    return true;
                }
            };

            //Colocar listener para pasar variables al hacer clic
            View.OnClickListener buscar =  new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        //QR
                        IntentIntegrator intentIntegrator = new IntentIntegrator((Activity) cntxt);
                        //CONFIGURACION DE EXTRAS
                        //QR
                        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                        intentIntegrator.setBeepEnabled(true);
                        intentIntegrator.setOrientationLocked(true);
                        intentIntegrator.setBarcodeImageEnabled(true);
                        //MENSAJE A MOSTRAR
                        intentIntegrator.setPrompt(getString(R.string.reg_msg_capture_qr));
                        // Sets the shared request code and stores the row's folio field in
                        // Constants.QRET before the scan starts, so the scan result can be matched
                        // to this request and written into that field.
                        IntentIntegrator.REQUEST_CODE = Constants.RQ_QR_MUESTRA;
                        Constants.QRET = (EditText) rootView.findViewById(mapBtnEd.get(v.getId())); //el número de muestra
                        intentIntegrator.initiateScan();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            };


            View.OnClickListener guardar =  new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        // The folio must pass the length check and must not repeat a saved folio
                        // before the confirmation dialog appears.
                        EditText e = (EditText) rootView.findViewById(mapBtnEd2.get(v.getId())); //el número de muestra

                        if (!validaNumMuestra(e)) {
                            return;
                        }

                        final String folio = e.getText().toString();

                        if (existsFolio(folio)) {
                            return;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(cntxt).setIconAttribute(android.R.attr.alertDialogIcon);

                        builder.setTitle(getString(R.string.msg_title_guardar))
                                .setMessage(getString(R.string.msg_seguro_guardar))
                                .setPositiveButton(getString(R.string.lbl_si), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {

                                            // Child 0 of the row holds the index. It is numeric
                                            // only in a main row, because a ".1" row leaves it
                                            // empty and holds its label in child 1.
                                            LinearLayout ll = (LinearLayout) v.getParent();
                                            TextView tv1 = (TextView) ll.getChildAt(0); //indice
                                            String sValor1 = tv1.getText().toString(); //indice

                                            if (func.isNumeric2(sValor1)) {

                                                int numMuestra = Integer.valueOf(sValor1); //valor del indice

                                                if (!saveMuestra(folio, 1, numMuestra )) {
                                                    return;
                                                }

                                                //se actualizan los arreglos
                                                ARR_MUESTRAS.get(numMuestra).put("is_closed", "1");

                                                int llsub = Integer.valueOf(ARR_SUBMUESTRAS.get(numMuestra).get("ll_id"));
                                                LinearLayout llsubm = (LinearLayout) rootView.findViewById(llsub);
                                                llsubm.setVisibility(View.VISIBLE);
                                                func.enableButtonsInLL(llsubm, true, getString(R.string.leer2));

                                                ll.setBackground(cntxt.getDrawable(R.color.bg_success));
                                                func.removeButtonsInLL(ll);

                                            } else {
                                                TextView tv2 = (TextView) ll.getChildAt(1); //indice con el .1
                                                String sValor2 = tv2.getText().toString(); //indice con el .1

                                                // Reads the index from a label such as "5.1":
                                                // splitting on the dot and keeping the first part
                                                // gives 5, the key in ARR_SUBMUESTRAS.
                                                int numMuestra = Integer.valueOf(sValor2.split("\\.")[0]); //valor del indice

                                                if (!saveMuestra(folio, 2, numMuestra )) {
                                                    return;
                                                }

                                                //se actualizan los arreglos
                                                ARR_SUBMUESTRAS.get(numMuestra).put("is_closed", "1");

                                                ll.setBackground(cntxt.getDrawable(R.color.bg_success));
                                                func.removeButtonsInLL(ll);

                                            }


                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                })
                                .setNegativeButton(getString(R.string.lbl_no), null)
                                .show();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            //Aplicar los listeners a todos los botones
            for(int id : mapBtnEd.keySet()) {
                // Each QR button gets both the long-press toggle and the scan listener. Buttons
                // that are not in the view tree are skipped.
                Button b = (Button) rootView.findViewById(id);
                if (b != null) {
                    b.setOnLongClickListener(ocl); //crear alarma para pasar dato
                    b.setOnClickListener(buscar); //crear alarma para pasar dato

                }
            }

            for(int id : mapBtnEd2.keySet()) {
                Button b = (Button) rootView.findViewById(id);
                if (b != null) {
                    b.setOnClickListener(guardar); //crear alarma
                }
            }

            ((Button)rootView.findViewById(R.id.btnGuardar)).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    fnSave(v);
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setDistanciaMuestreo() {
        try {

            float dm = 0;
            float dd = 0;
            EditText edit1 = (EditText) rootView.findViewById(R.id.txt_dist_hileras);
            EditText edit2 = (EditText) rootView.findViewById(R.id.txt_dist_plantas);
            // Only runs when both distances are numeric. For row spacing 2 and plant spacing 0.5:
            // dd = 100/0.5 = 200 and dm = 100/2 = 50, then dm = 50 × 200 / 50 = 200 and dd = 0.5 ×
            // 200 = 100.
            if (func.isNumeric(edit1.getText().toString().trim()) && func.isNumeric(edit2.getText().toString().trim())) {
                dd = 100/Float.valueOf(edit2.getText().toString());
                dm = 100/Float.valueOf(edit1.getText().toString());
                dm = (dm * dd)/50;
                dd = Float.valueOf(edit2.getText().toString()) * dm;
                dist_muestreo = dd;

            }
            // A spacing of 0 makes the division give infinity, and the infinity checks keep that
            // result off the screen. The first value is shown rounded to a whole number and the
            // second with two decimals.
            if (dm > 0 && dm!= Float.POSITIVE_INFINITY && dm!= Float.NEGATIVE_INFINITY && dm!= Float.NaN) {
                ((TextView) rootView.findViewById(R.id.tvRecomendaciones)).setText(getString(R.string.reg_distancia_muestreo,String.format("%d", (int) (Math.floor(dm + 0.5))) ,  String.format("%.2f",dd)));
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setHashes(){
        mapSpinDiv = new HashMap<>();

        hashBotonTiempo = new HashSet<>();
    }

    public void hideOtros(){

        // Hides every "other" layout registered in mapSpinDiv. Right after setHashes the map is
        // empty and nothing is hidden.
        for (int id : mapSpinDiv.keySet()) {
            rootView.findViewById(mapSpinDiv.get(id)).setVisibility(View.GONE);
        }
    }

    public void clearTextInsideDiv(Integer divID){
        LinearLayout ll = (LinearLayout) rootView.findViewById(divID);
        // Clears every EditText in the layout and goes down into nested LinearLayouts by their
        // ids.
        for (int i = 0; i < ll.getChildCount(); i++){
            View vw = ll.getChildAt(i);
            if (vw instanceof EditText) {
                ((EditText) vw).setText("");
            }
            if (vw instanceof LinearLayout) {
                clearTextInsideDiv(vw.getId());
            }
        }
    }

    public void continuar(){
        // Keeps the finished record's id for updateLastValidValues before main_id is set to -1,
        // which makes the next insertUpdateMain insert a new row.
        long lastId = Constants.main_id;
        Constants.main_id = -1;

        WebView wbv = (WebView) rootView.findViewById(R.id.wbv_detail);
        func.updateWebView(wbv);

        dbH.updateLastValidValues(String.valueOf(lastId));

        ((EditText) rootView.findViewById(R.id.txt_muestra_id)).setText(null);

        // Recreates the alarm tone only when finished has released it, and resets the warning
        // counters for the next sample.
        if (toneGen1 == null) {
            toneGen1 = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
        }
        sigueAvisando = true;
        veces_si = 0;
        veces_no = 0;
    }

    public void finished() {

        //VACÍA EL FORM
        resetForm(false);

        Constants.ubicacion_id = -1;
        Constants.method = 0; //regresar bandera
        Constants.main_id = -1;
        setDefaults();

        Seleccion fr = new Seleccion();

        veces_si = 0;
        veces_no = 0;
        sigueAvisando = false;
        // Releases the tone that setDefaults just created, and sets the field to null so continuar
        // knows to recreate it.
        if (toneGen1 != null) {
            toneGen1.release();
        }
        toneGen1 = null;
        func.changeFragment(cntxt, fr);
    }

    public void hideKeyboardOnChange(){

        // Returning false lets the spinner still handle the touch after the keyboard is hidden.
        View.OnTouchListener hide = new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent m) {
                func.hideSoftKeyboard(v);
                return false;
            }
        };

        HashSet<Integer> spinList = new HashSet<>();
            spinList.add(R.id.cbo_fenologias);

        for (int id : spinList) {
            Spinner spinner = ((Spinner) rootView.findViewById(id));
            spinner.setOnTouchListener(hide);

        }
    }

    private boolean createArrayMap() {
        try {

            this.ARR_MUESTRAS = new ArrayMap<>();
            this.ARR_SUBMUESTRAS = new ArrayMap<>();

            //recorrer las muestras seleccionadas y relacionarlas con sus muestras existentes
            try (Cursor cursor = dbH.SelectFromTabla("tbl_submuestras", "*", "AND muestra_id = " + String.valueOf(Constants.ubicacion_id) , " indice ASC ")) {
                //Si se encontraron registros [existe estructura]
                if (cursor.moveToFirst()) {

                    int i = 0;

                    do {
                        //Se accece a todas las columnas obtenidas en cursor
                        Map<String, String> w = func.cursorRowToMap(cursor,i);
                        Map<String, String> x = func.cursorRowToMap(cursor,i);

                        //campos extra para muestra
                        w.put("distancia_qr", "");
                        w.put("orientation", "");

                        //campos extra para submuestra
                        x.put("distancia_qr", "");
                        x.put("orientation", "");

                        int indice = cursor.getInt(cursor.getColumnIndex("indice"));

                        //crear el ArrayMap de acuerdo al orden natural
                        ARR_MUESTRAS.put(indice, w);
                        ARR_SUBMUESTRAS.put(indice, x);

                        indice_max = (indice > indice_max) ? indice : indice_max;
                        i++;
                    } while (cursor.moveToNext());
                } else {
                    // No rows gives empty maps and false, so createRows builds an empty form.
                    return false;

                }
                return true;

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    private boolean createRows(View formLayout){
        try {

            //LinearLayout
            LinearLayout.LayoutParams lllp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); //STRETCH SIN PESO

            //Generar los layout weight ANTES al llenado de arreglos
            //Los Params
            LinearLayout.LayoutParams lpllw = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f);
            LinearLayout.LayoutParams lpel = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3f);
            LinearLayout.LayoutParams lpbtn = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);

            mapBtnEd = new HashMap<>();
            mapBtnEd2 = new HashMap<>();

            ((LinearLayout) formLayout).removeAllViews();
            for (int key : this.ARR_MUESTRAS.keySet()) {

                //LinearLayout por fila
                LinearLayout l = new LinearLayout(cntxt);
                l.setLayoutParams(lllp1);
                l.setId(View.generateViewId());
                // Generated ids are stored in the row maps, so the save listener and the location
                // listener can find these views later.
                this.ARR_MUESTRAS.get(key).put("ll_id", String.valueOf(l.getId()));

                EditText e = new EditText(cntxt);
                TextView t = new TextView(cntxt);
                TextView ti = new TextView(cntxt);
                ti.setId(View.generateViewId());
                this.ARR_MUESTRAS.get(key).put("tv_id", String.valueOf(ti.getId()));

                //Botones
                Button b = new Button(cntxt);
                Button b_0 = new Button(cntxt);

                t.setText(String.valueOf(key));
                ti.setText("-");
                ti.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.table_font));

                b.setText("\uD83D\uDD0D");
                b.setId(View.generateViewId());
                b.setEnabled(false);
                b.setClickable(false);
                b.setBackground(cntxt.getDrawable(R.drawable.btn_orange));

                b_0.setText("\uD83D\uDCBE");
                b_0.setId(View.generateViewId());
                b_0.setEnabled(false);
                b_0.setClickable(false);
                b_0.setBackground(cntxt.getDrawable(R.drawable.btn_green));

                e.setHint(getString(R.string.msg_esperando_posicion));
                e.setText(null);
                e.setEnabled(false);
                e.setClickable(false);
                e.setId(View.generateViewId());
                e.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.table_font));

                // Both buttons of the row point to the same folio field.
                mapBtnEd.put(b.getId(), e.getId());
                mapBtnEd2.put(b_0.getId(), e.getId());

                t.setLayoutParams(lpbtn); //indice 1
                ti.setLayoutParams(lpllw); //indice 1.1 (nada)
                e.setLayoutParams(lpel); //número de muestra
                b.setLayoutParams(lpbtn); //qr
                b_0.setLayoutParams(lpbtn); //save

                // The child order is fixed: the save listener reads the index from child 0 and the
                // ".1" label from child 1.
                l.addView(t); //indice 1
                l.addView(ti); //indice 1.1 (nada)
                l.addView(e); //número de muestra
                l.addView(b); //qr
                l.addView(b_0); //save
                ((LinearLayout)formLayout).addView(l);

                LinearLayout llsub = new LinearLayout(cntxt);
                llsub.setLayoutParams(lllp1);
                llsub.setId(View.generateViewId());
                this.ARR_SUBMUESTRAS.get(key).put("ll_id", String.valueOf(llsub.getId()));

                EditText e2 = new EditText(cntxt);
                TextView t2 = new TextView(cntxt);
                TextView ti2 = new TextView(cntxt);
                ti2.setId(View.generateViewId());
                this.ARR_SUBMUESTRAS.get(key).put("tv_id", String.valueOf(ti2.getId()));

                //Botones
                Button b2 = new Button(cntxt);
                Button b_1 = new Button(cntxt);

                t2.setText(null);
                ti2.setText(String.valueOf(key) + ".1");
                ti2.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.table_font));



                b2.setText("\uD83D\uDD0D");
                b2.setId(View.generateViewId());
                b2.setEnabled(false);
                b2.setClickable(false);
                b2.setBackground(cntxt.getDrawable(R.drawable.btn_orange));

                b_1.setText("\uD83D\uDCBE");
                b_1.setId(View.generateViewId());
                b_1.setEnabled(false);
                b_1.setClickable(false);
                b_1.setBackground(cntxt.getDrawable(R.drawable.btn_green));

                e2.setHint(getString(R.string.msg_esperando_posicion));
                e2.setText(null);
                e2.setEnabled(false);
                e2.setClickable(false);
                e2.setId(View.generateViewId());
                e2.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.table_font));


                mapBtnEd.put(b2.getId(), e2.getId());
                mapBtnEd2.put(b_1.getId(), e2.getId());

                t2.setLayoutParams(lpbtn);
                ti2.setLayoutParams(lpllw);
                e2.setLayoutParams(lpel);
                b2.setLayoutParams(lpbtn);
                b_1.setLayoutParams(lpbtn);

                llsub.addView(t2);
                llsub.addView(ti2);
                llsub.addView(e2);
                llsub.addView(b2);
                llsub.addView(b_1);
                // The ".1" row starts hidden and is shown only after its main sample is saved,
                // here or in the save listener.
                llsub.setVisibility(View.GONE);

                ((LinearLayout)formLayout).addView(llsub);

                // Restores a main sample already stored for this tbl_submuestras id: it shows the
                // folio, marks the row closed, removes its buttons, opens the ".1" row and
                // restores the phenology.
                if (this.ARR_MUESTRAS.get(key).containsKey("id")) {
                    if (this.ARR_MUESTRAS_TERMINADAS.containsKey(Integer.valueOf(this.ARR_MUESTRAS.get(key).get("id")))) {
                        this.ARR_MUESTRAS.get(key).put("is_closed", "1");
                        e.setText(this.ARR_MUESTRAS_TERMINADAS.get(Integer.valueOf(this.ARR_MUESTRAS.get(key).get("id"))).get("folio_muestra"));
                        l.setBackground(cntxt.getDrawable(R.color.bg_success));
                        func.removeButtonsInLL(l);
                        llsub.setVisibility(View.VISIBLE);
                        func.enableButtonsInLL(llsub, true, getString(R.string.leer2));

                        if (this.ARR_MUESTRAS_TERMINADAS.get(Integer.valueOf(this.ARR_MUESTRAS.get(key).get("id"))).containsKey("fenologia_id")) {
                            Spinner spinner = (Spinner) rootView.findViewById(R.id.cbo_fenologias);
                            ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
                            String activitiesId = this.ARR_MUESTRAS_TERMINADAS.get(Integer.valueOf(this.ARR_MUESTRAS.get(key).get("id"))).get("fenologia_id");
                            String activitiesName = dbH.getValorPorID("cat_fenologias", activitiesId).toUpperCase();
                            spinner.setSelection(adapter.getPosition(activitiesName));

                        }

                    }
                }

                // Restores the ".1" sample in the same way. Its row is already visible, because a
                // stored ".1" sample needs its main sample to be stored first.
                if (this.ARR_SUBMUESTRAS.get(key).containsKey("id")) {
                    if (this.ARR_MUESTRAS_TERMINADAS_1.containsKey(Integer.valueOf(this.ARR_SUBMUESTRAS.get(key).get("id")))) {
                        e2.setText(this.ARR_MUESTRAS_TERMINADAS_1.get(Integer.valueOf(this.ARR_SUBMUESTRAS.get(key).get("id"))).get("folio_muestra"));
                        this.ARR_SUBMUESTRAS.get(key).put("is_closed", "1");
                        llsub.setBackground(cntxt.getDrawable(R.color.bg_success));
                        func.removeButtonsInLL(llsub);
                        // The ARR_MUESTRAS id is used as the key here. It is the same
                        // tbl_submuestras id, because both maps were read from the same cursor
                        // row.
                        if (this.ARR_MUESTRAS_TERMINADAS_1.get(Integer.valueOf(this.ARR_MUESTRAS.get(key).get("id"))).containsKey("fenologia_id")) {
                            Spinner spinner = (Spinner) rootView.findViewById(R.id.cbo_fenologias);
                            ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
                            String activitiesId = this.ARR_MUESTRAS_TERMINADAS_1.get(Integer.valueOf(this.ARR_MUESTRAS.get(key).get("id"))).get("fenologia_id");
                            String activitiesName = dbH.getValorPorID("cat_fenologias", activitiesId).toUpperCase();
                            spinner.setSelection(adapter.getPosition(activitiesName));

                        }
                    }
                }

            }

            ((MyLocationListener)Constants.mlocListener).setAM(ARR_MUESTRAS);
            return true;

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    boolean existsFolio(String folio) {
        try {
            String s = getString(R.string.msg_valida_9);
            //validar si ya existe el folio
            if (hashFolios.contains(folio)) {
                func.alert(s);
                return true;
            }

            if (dbH.existsNumfolio(folio)) {
                func.alert(s);
                return true;
            }


            // On an exception the method also returns false, so the save goes ahead without the
            // duplicate check.
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
