/*
 * Sends captured records that are still pending to the server, and uploads the whole SQLite
 * database file. setDefaults counts the table1 rows with status 2 into NUM_REG and shows that
 * number. The send button collects the ids of those rows and passes them to CargarDatos. That task
 * sends the rows one at a time in the background, updates each row's status, advances a progress
 * dialog, then reports the result and recounts. The file button uploads the database path together
 * with the device IMEI and an app tag on a separate AsyncTask.
 */
package ixvilor.movil.muestreo2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Subir_datos extends Fragment {
    View rootView;
    private JSONObject res;
    FuncionesGenerales func;
    Context cntxt;
    DBHelper dbH;
    TextView tv;
    /**
     * Counts successful sends in the current run. It is reset when a run starts, incremented on
     * the background thread and read in onPostExecute.
     */
    private int RegInsertados=0;
    /**
     * The pending-record count shown by updateLegend. It is refreshed at setup and again after
     * every run.
     */
    private int NUM_REG;
    int delay=40;
    int maxBarValue=200;
    int typeBar=1;


    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.subir_datos, container, false);
        cntxt=getActivity();
        func=new FuncionesGenerales(cntxt);
        dbH=  new DBHelper(cntxt,Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);

        Constants.MAP_FR.put(Constants.tab_subir_datos,this);
        Constants.tab_active=Constants.tab_subir_datos;
        setDefaults();
        return rootView;
    }

    public void setDefaults(){
        try {
            //asignar en la variable el número de registros pendientes para subir
            NUM_REG = dbH.getNumRegistrosPorStatus(Constants.table1, 2);
            //poner leyendas
            updateLegend();
            //habilitar listener a los botones
            setButtonListeners();

            tv = (TextView) rootView.findViewById(R.id.lblInfoSubirArchivo);
            tv.setText("");
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Does nothing but alert when there is no connection. Ids go into a map keyed 0 to n-1. For
     * example, rows with ids 7, 9 and 12 give {0:"7", 1:"9", 2:"12"}. The keys stay contiguous
     * because cnt only advances when the id column is found, and the task relies on that when it
     * loops from 0 to size-1.
     */
    public void fnCargarDatos(View v){
        RegInsertados=0;
        if (func.isOnline()) {
            try {
                // A fresh helper is created for every run.
                dbH=  new DBHelper(cntxt,Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
                Cursor cursor = dbH.selectClavesPorStatus(2);
                //Asignar el número de registros pendientes al control ProgressBar
                maxBarValue=NUM_REG;
                String queryStringValues="";
                Map<Integer,String> querytStringArr = new HashMap<>();
                int cnt=0;
                //existen registros pendientes
                if(cursor.getCount()>0) {
                    if (cursor.moveToFirst()) {
                        //obtener todas las claves de los registros
                        do {
                            int idx=cursor.getColumnIndex("id");
                            if(idx>=0) {
                                queryStringValues=func.getStringValueFromCursor(cursor,idx);
                                querytStringArr.put(cnt, queryStringValues);
                                cnt++;
                            }
                        } while (cursor.moveToNext());
                        //enviar las claves y actualizar registros insertados
                        new CargarDatos().execute(querytStringArr);
                    }else{
                        func.alert(getString(R.string.msg_error_cero_registros));
                    }
                }else{
                    func.alert(getString(R.string.msg_error_cero_registros));
                }
                // The task receives only the string map, so the cursor can be closed as soon as
                // the task starts.
                cursor.close();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        } else{
            func.alert(getString(R.string.msg_error_no_connection));
        }
    }

    public void updateLegend(){
        TextView lblConteo = (TextView) rootView.findViewById(R.id.lblConteo);
        lblConteo.setText(getString(R.string.msg_registros_pendientes, String.valueOf(NUM_REG)));
    }

    //subir archivo
    public void fnSubirArchivo(View view){
        if(func.isOnline()){
            try{
                tv=(TextView)rootView.findViewById(R.id.lblInfoSubirArchivo);
                tv.setText(getString(R.string.msg_esperando_subir_archivo));
                dbH.close();
                dbH=  new DBHelper(cntxt,Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
                String ubiDB=dbH.getReadableDatabase().getPath();
                // Form fields sent along with the file. The APP value "MUESTREO" is already upper
                // case with no spaces, so it is sent unchanged.
                final Map<String, String> mp = new HashMap<>();
                mp.put("IMEI",Constants.MyIMEI);
                mp.put("APP","MUESTREO".toUpperCase().replace(" ","_"));
                // The upload runs off the UI thread; its answer is shown back on it.
                new AsyncTask<String, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(String... path) {
                        return func.subirArchivo(path[0], mp);
                    }

                    @Override
                    protected void onPostExecute(Boolean ok) {
                        if(ok){
                            func.alert(getString(R.string.msg_ok_file_upload));
                            tv.setText("");
                        }else {
                            func.alert(getString(R.string.msg_error_file_upload));
                            tv.setText(getString(R.string.msg_error_file_upload));
                        }
                    }
                }.execute(ubiDB);

            }catch(Exception ex){
                ex.printStackTrace();
                // Debuggable builds show the raw exception message. Other builds show the generic
                // upload error in both the alert and the label.
                if(Constants.isDebuggable) {func.alert(ex.getMessage());}else {
                    func.alert(getString(R.string.msg_error_file_upload));
                    tv.setText(getString(R.string.msg_error_file_upload));}
            }
        }else{
            func.alert(getString(R.string.msg_error_no_connection));
        }
    }

    // Clase privada para cargar datos
    private class CargarDatos extends AsyncTask<Map<Integer, String>, Integer, String> {
        ProgressDialog dialog;
        int MAX_VAL=dbH.getNumRegistrosPorStatus(Constants.table1,2);
        Cursor c;

        @Override
        protected void onPreExecute() {
            // Prepara y muestra el diálogo de progreso
            dialog = new ProgressDialog(cntxt);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); // Barra horizontal
            dialog.setMax(MAX_VAL);
            dialog.setCanceledOnTouchOutside(false);

            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // incrementa el progreso en el diálogo
            dialog.incrementProgressBy(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            // Reports how many rows were sent in this run, for example "3" when three of five
            // sends succeeded.
            func.alert(getString(R.string.msg_registros_insertados,String.valueOf(RegInsertados)));

            dialog.dismiss();

            // Recounts after the run, so rows moved to status 1 drop out of the legend.
            NUM_REG = dbH.getNumRegistrosPorStatus(Constants.table1,2);

            //poner leyendas
            updateLegend();

            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(Map<Integer, String>... params) {
            try {
                Map<Integer, String> params_new = params[0];

                if (params_new.size()>0){
                    for (int key = 0; key < params_new.size(); key++) {
                        String params_str = params_new.get(key);
                        //enviar al servidor
                        boolean res = func.sendToServer(params_str);
                        if (res){
                            //actualizar reisgtro
                            func.insertUpdateRespuesta(dbH, String.valueOf(params_str),1);
                            publishProgress(1);
                            RegInsertados++;
                        } else{
                            // The alert is a UI call, so it runs on the UI thread.
                            ((Activity) cntxt).runOnUiThread(new Runnable() {
                                public void run() {
                                    func.alert(getString(R.string.msg_error_insertar));
                                }
                            });
                            func.insertUpdateRespuesta(dbH, String.valueOf(params_str),2);
                            dialog.dismiss();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

    }

    //listeners a botones
    public void setButtonListeners(){
        //enviar a la base de datos
        Button btnUpLoad=(Button)rootView.findViewById(R.id.btnGlobal);
        btnUpLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fnCargarDatos(view);
            }
        });

        Button btnSfUpLoad=(Button)rootView.findViewById(R.id.btnSubirArchivo);
        btnSfUpLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fnSubirArchivo(view);
            }
        });
    }

    enum types {
        INTEGER,
        INT,
        TEXT,
        REAL,
        NULL
    }

}
