/*
 * Lists catalog tables from the local SQLite database as a grid of checkboxes and downloads the
 * checked ones in a background task with a progress dialog. onCreateView builds the helpers,
 * registers the fragment under the sync tab in Constants, then builds the grid and wires the
 * buttons. Pressing the start button collects the checked names, resets the success counter and
 * sets the progress maximum, then runs SyncCat. The task calls func.updateTable for each table and
 * finally alerts how many calls returned true. RegInsertados and MAX_VALUE are fragment fields
 * that the inner task reads, so both must be set before execute.
 */
package ixvilor.movil.muestreo2;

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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.HashSet;

import org.json.JSONObject;

/**
 * Pantalla para la sincronizacion de tablas de catalogos
 */
public class sync_cat extends Fragment {

    private int NUM_REG;

    /**
     * Counts updateTable calls that returned true in the current run; reset in fnStartSync,
     * incremented on the background thread and read by onPostExecute for the closing alert.
     */
    private int RegInsertados = 0;
    private JSONObject res;
    DBHelper dbH;

    View rootView;

    Context cntxt;
    TextView tv;


    FuncionesGenerales func;


    int delay = 40;
    /**
     * Number of tables checked when sync starts, used as the progress dialog maximum.
     */
    int MAX_VALUE;
    int maxBarValue = 200;
    int typeBar = 1;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sync_cat, container, false);

        cntxt = getActivity();
        func = new FuncionesGenerales(cntxt);
        dbH = new DBHelper(cntxt, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);


        //Asociando el fragment a un tab
        Constants.MAP_FR.put(Constants.tab_sync, this);
        Constants.tab_active = Constants.tab_sync;

        //llamando la funcion para el llenado de informacion
        setDefaults();

        return rootView;
    }

    /**
     * Metodo que permite crear listener y comportamenton default
     */
    public void setDefaults() {
        try {
            //creando elementos en pantalla
            createList();

            setButtonListeners();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Metodo para la creacion en pantalla de una lista de checkbox con el nombre
     * de las tablas a ser descargadas
     */
    public void createList() {

        TableLayout tbl = (TableLayout) rootView.findViewById(R.id.tbl_tables);
        TableRow row = new TableRow(cntxt);
        row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.MATCH_PARENT));

        HashSet<String> tablesToSynch = new HashSet<>();

        tablesToSynch.add("cat_fenologias");
        tablesToSynch.add("cat_muestras");
        tablesToSynch.add("tbl_submuestras");

        // The cursor is closed by try-with-resources even when building a row throws; each row
        // must have a name column, whose value becomes both the checkbox label and the table name
        // later passed to updateTable.
        try (Cursor c = dbH.getTablesFromDatabase(tablesToSynch)) {

            if (c.moveToFirst()) {
                int cont = 1;

                do {
                    // Lays out two checkboxes per row: cont starts at 1 and reaches 3 after two
                    // boxes, so the full row is attached and a new one begun; with three tables
                    // the grid gets a row of two and then a row of one.
                    if (cont == 3) {
                        tbl.addView(row);
                        row = new TableRow(cntxt);
                        row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 1f));
                        cont = 1;
                    }

                    CheckBox checks = new CheckBox(cntxt);
                    checks.setText(c.getString(c.getColumnIndex("name")));
                    checks.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                    checks.setChecked(true);

                    row.addView(checks);
                    cont++;
                } while (c.moveToNext());

                // Attaches the last, possibly partial row; when the cursor is empty no row is
                // added and nothing can be synced.
                tbl.addView(row);
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * Metodo que se ejecuta al hacer click en el boton de sincronizacion
     */
    public void fnStartSync(View view) {
        try {

            //obteniendo las tablas seleccionadas para la sincronizacion
            HashSet<String> listTablesToUpdate = new HashSet<>();
            TableLayout tbl = (TableLayout) rootView.findViewById(R.id.tbl_tables);
            TableRow row;
            CheckBox checks;

            // Each child is cast without a type check, so tbl_tables must contain only TableRows
            // of CheckBoxes as built by createList.
            for (int i = 0; i < tbl.getChildCount(); i++) {
                row = (TableRow) tbl.getChildAt(i);
                for (int j = 0; j < row.getChildCount(); j++) {
                    checks = (CheckBox) row.getChildAt(j);

                    // The label text is the table name; the HashSet drops repeated names.
                    if (checks.isChecked())
                        listTablesToUpdate.add(checks.getText().toString());
                }
            }

            RegInsertados = 0;

            // One progress step per table, so the bar reaches its maximum only if every update
            // succeeds.
            MAX_VALUE = listTablesToUpdate.size();
            SyncCat task = new SyncCat();
            task.execute(listTablesToUpdate);


        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * Metodo que permite la asociacion de los listener a los botones en pantalla
     */
    public void setButtonListeners() {

        Button btn_send = (Button) rootView.findViewById(R.id.start_sync);
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fnStartSync(view);
            }
        });

        CheckBox chk = (CheckBox) rootView.findViewById(R.id.chk_sel_all);
        chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                try {
                    TableLayout tbl = (TableLayout) rootView.findViewById(R.id.tbl_tables);

                    for (int i = 0; i < tbl.getChildCount(); i++) {
                        // Exact class comparison touches only plain TableRow and CheckBox
                        // instances, not subclasses.
                        if (tbl.getChildAt(i).getClass() == TableRow.class) {
                            TableRow row = (TableRow) tbl.getChildAt(i);
                            for (int j = 0; j < row.getChildCount(); j++) {
                                if (row.getChildAt(j).getClass() == CheckBox.class) {
                                    ((CheckBox) row.getChildAt(j)).setChecked(isChecked);
                                }
                            }
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }


    /**
     * Takes the set of table names, reports Integer progress steps and returns a String result
     * that is always null.
     */
    private class SyncCat extends AsyncTask<HashSet<String>, Integer, String> {

        Cursor c;
        ProgressDialog dialog;

        protected void onPreExecute() {

            dialog = new ProgressDialog(cntxt);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Reads MAX_VALUE, which fnStartSync assigns just before execute.
            dialog.setMax(MAX_VALUE);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            super.onPreExecute();
        }

        protected void onProgressUpdate(Integer... values) {
            // Advances by the published value; doInBackground always publishes 1 per successful
            // table.
            dialog.incrementProgressBy(values[0]);
            super.onProgressUpdate(values);
        }

        protected void onPostExecute(String result) {

            // Reports the count of successful table updates, not of inserted rows.
            func.alert(getString(R.string.msg_tablas_actualizadas, String.valueOf(RegInsertados)));
            dialog.dismiss();
            super.onPostExecute(result);

        }

        @Override
        protected String doInBackground(HashSet<String>... sets) {
            try{
                HashSet<String> tables = sets[0];

                try {
                    // An exception from one table ends this loop, so the tables after it are
                    // skipped and the alert counts only those finished before it.
                    for (String s : tables) {
                        if (func.updateTable(s, true)) {
                            publishProgress(1);
                            RegInsertados++;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                func.alert(ex.getMessage());
                dialog.dismiss();
            }

            // The result is ignored by onPostExecute.
            return null;
        }
    }
}
