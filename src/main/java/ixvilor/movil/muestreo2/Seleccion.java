/*
 * Lets the user choose a sampling location by picking it from a catalogue list or by scanning its
 * QR code, while live GPS readings are shown on screen. setDefaults builds the helpers and starts
 * location updates. It then fills the spinner from the location catalogue, loads the record tables
 * into the shared maps and wires the buttons. The chosen location is passed on through static
 * fields in Constants (method, ubicacion_id, qrRawText) rather than through arguments. Picking a
 * list entry opens Registro2 at once. A QR scan is handed back to the hosting activity under
 * request code RQ_QR_MAIN.
 */
package ixvilor.movil.muestreo2;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

public class Seleccion extends Fragment{

    View rootView;
    FuncionesGenerales func;
    Context cntxt;
    DBHelper dbH;
    TextView tvLat, tvLon, tvAcc;
    boolean conListener=false;
    String fldTabla="name";
    Spinner cbo;
    ListView lv;
    TextView lblInfoBottom;

    /**
     * setDefaults must run after rootView and cntxt are set, because it looks up views in rootView
     * and builds its helpers from cntxt. func.resetMaps must come after setDefaults, because func
     * is only created there. If any step throws, the method returns null.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.seleccion, container, false);
            cntxt=getActivity();
            setDefaults();
            func.resetMaps();
            // Registers this instance in the shared fragment map under its tab key and marks that
            // tab as the active one.
            Constants.MAP_FR.put(Constants.tab_seleccion,this);
            Constants.tab_active=Constants.tab_seleccion;
            return rootView;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Every later step depends on func, dbH and the views found here, so the order of the steps
     * matters. An exception partway through leaves the rest of the screen unset.
     */
    public void setDefaults(){
        try {
            func=new FuncionesGenerales(cntxt);
            dbH=  new DBHelper(cntxt,Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
            tvLat = (TextView) rootView.findViewById(R.id.txtLat_sel);
            tvLon = (TextView) rootView.findViewById(R.id.txtLon_sel);
            tvAcc = (TextView) rootView.findViewById(R.id.txtAcc_sel);
            lblInfoBottom = (TextView) rootView.findViewById(R.id.lblInfoBottom);
            lv=(ListView)rootView.findViewById(R.id.listPoints);

            //Ocultar teclado
            func.hideSoftKeyboard(tvLat);
            // Only one location listener is kept in Constants, so the previous one is unregistered
            // before it is replaced. Otherwise both listeners would keep receiving fixes.
            Constants.mlocManager = (LocationManager)getActivity().getSystemService( Context.LOCATION_SERVICE );
            if(Constants.mlocListener!=null){
                Constants.mlocManager.removeUpdates(Constants.mlocListener);
            }
            Constants.mlocListener = new MyLocationListener(cntxt, tvLat,tvLon,tvAcc,null,lv,true,Constants.MAP_REG, lblInfoBottom);
            // A minimum time of 0 and a minimum distance of 0 ask for every GPS fix, with no
            // throttling.
            Constants.mlocManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, Constants.mlocListener );
            // This records whether the GPS provider is enabled at this moment only. The value is
            // not updated later.
            Constants.hasGPS = Constants.mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            ((MyLocationListener)Constants.mlocListener).setAM(null);
            cbo =null;
            cbo=(Spinner)rootView.findViewById(R.id.spin_list);

            //llenar los combos desde el catálogo
            func.fillComboFromTable(dbH,Constants.cat_ubicaciones_name,cbo,Constants.fld_ubicacion_id+",name",true);
            // Position 0 is selected without animation. The listener attached next ignores
            // position 0, so this starting selection never opens a record screen.
            cbo.setSelection(0, false);
            listenerToSpinner(cbo);

            //poner registros en array
            func.initializeMapFromTable(Constants.table1,Constants.MAP_REG);
            func.initializeMapFromTable(Constants.table2,Constants.MAP_REG_DET);
            // With false nothing is swapped, so this screen stays in view.
            resetRegistro(false);
            setButtonListeners();
            updateList();
        }catch(Exception ex){  ex.printStackTrace();}
    }

    //despliega el listado del combo
    public void fnListAll(View view){
        try{
            // The spinner is looked up again, and performClick opens its dropdown as if it had
            // been tapped.
            cbo=(Spinner)rootView.findViewById(R.id.spin_list);
            cbo.performClick();
        } catch (Exception e) {e.printStackTrace();}
    }

    //lee el qr
    public void fnLeerQr(View view) {
        try {
            // cntxt is the hosting activity, so the scan result comes back to that activity's
            // onActivityResult.
            IntentIntegrator integrator = new IntentIntegrator((Activity) cntxt);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
            integrator.setBeepEnabled(true);
            integrator.setOrientationLocked(false);
            integrator.setBarcodeImageEnabled(true);
            // REQUEST_CODE is static, so setting it here tags this scan as RQ_QR_MAIN. The
            // activity uses that code to tell it apart from RQ_QR_MUESTRA scans.
            IntentIntegrator.REQUEST_CODE = Constants.RQ_QR_MAIN;
            integrator.initiateScan();
        } catch (Exception e) {e.printStackTrace();}
    }

    //actualiza el listview
    private void updateList() {
        TextView lblUbicInfo = (TextView) rootView.findViewById(R.id.lblUbicInfo);
        TextView lblTitleUbic = (TextView) rootView.findViewById(R.id.lblTitleUbic);
        try {
            //contar las ubicaciones del catálogo
            Cursor res = dbH.getCountFromTable(Constants.cat_ubicaciones_name,true);
            if (res.moveToFirst()) {
                int count = res.getInt(0);
                if(count>0) {
                    lv.setVisibility(View.VISIBLE);
                    lblTitleUbic.setVisibility(View.VISIBLE);
                    lblUbicInfo.setText(getString(R.string.lblUbicInfo, count));
                    lblUbicInfo.setTextColor(getResources().getColor(R.color.info_text));
                }else{
                    lv.setVisibility(View.GONE);
                    lblTitleUbic.setVisibility(View.GONE);
                    lblUbicInfo.setText(getString(R.string.msg_no_ubicaciones));
                    lblUbicInfo.setTextColor(getResources().getColor(R.color.error_color));
                }
            }
            res.close();
        }catch (Exception ex){
            // On failure, the exception message is shown in red in the info label.
            ex.printStackTrace();
            lblUbicInfo.setText(ex.getMessage());
            lblUbicInfo.setTextColor(getResources().getColor(R.color.error_color));
        }
    }

    //resetea regitro
    public void resetRegistro(boolean changeFR){
        if(changeFR){
            Registro2 frg=new Registro2();
            func.changeFragment(cntxt, frg);
        }
    }

    //set listeners del botton
    public void setButtonListeners() {
        //aregar evento al botón para el listado de los label con conteos
        Button btnListAll=(Button)rootView.findViewById(R.id.btnListAll);
        btnListAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fnListAll(view);
            }
        });

        //leer la etiqueta QR de una ubicación
        Button btnLeerQr=(Button)rootView.findViewById(R.id.btnLeerQr);
        btnLeerQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fnLeerQr(view);
            }
        });
    }

    //listener to Spinners
    public void listenerToSpinner(Spinner spn){
        spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(i!=0){
                    try (Cursor res = dbH.getWritableDatabase().rawQuery("SELECT " + Constants.fld_ubicacion_id + " FROM " + Constants.cat_ubicaciones_name + " WHERE lower(name) = ?", new String[]{adapterView.getItemAtPosition(i).toString().toLowerCase()})) {
                        if (res.moveToFirst()) {
                            Constants.method = 3;
                            Constants.ubicacion_id = res.getInt(res.getColumnIndex(Constants.fld_ubicacion_id));
                            resetRegistro(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Clears the shared selection: method 0, ubicacion_id -1 and empty QR text.
                Constants.method = 0;
                Constants.ubicacion_id = -1L;
                Constants.qrRawText="";

            }
        });
    }

}
