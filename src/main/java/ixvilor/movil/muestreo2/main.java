/*
 * Hosts the app's fragments behind a navigation drawer and receives QR scan results. onCreate
 * relaxes StrictMode, sets up the toolbar and drawer, and reads the IMEI into Constants. It then
 * checks whether the app may run, restarts the shared state and shows Seleccion. Drawer items swap
 * in the matching fragment. A main-code scan stores its text and method 2 in Constants and sets a
 * flag that makes onResume open Registro. A field scan writes its text into the shared
 * Constants.QRET view.
 */
package ixvilor.movil.muestreo2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class main extends AppCompatActivity  implements NavigationView.OnNavigationItemSelectedListener {

    FuncionesGenerales func;
    Context cntxt;
    DBHelper dbH;
    int fr_index=0;

    /**
     * Set in onActivityResult and consumed in onResume. This works because Android delivers an
     * activity result before it resumes the activity.
     */
    private boolean change_fragment=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // permitAll lets network and disk work run on the main thread, which the synchronous
        // uploads made when a capture is saved (Registro, Registro2) depend on.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Publishes this activity through Constants for code that has no direct reference to it.
        Constants.app=this;

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.lblOptAbrir, R.string.lblOptCerrar);
        drawer.setDrawerListener(toggle);
        toggle.syncState();


        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        cntxt=this;
        func=  new FuncionesGenerales(cntxt);
        dbH=  new DBHelper(cntxt,Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
        // The IMEI is read before the checks below, and a null or empty value ends the activity.
        Constants.MyIMEI=func.getIMEI();


        //checar si puede ejecutarse la aplicación
        if (!func.puedeEjecutar(cntxt)){finish();}

        if (Constants.MyIMEI==null||Constants.MyIMEI.isEmpty()){finish();}

        //reiniciar la aplicación y volver a la pantalla de selección
        func.restartApp();
        Seleccion fr=new Seleccion();
        func.changeFragment(cntxt, fr);

    }

    @Override
    protected void onResume() {
        try {
            // The flag is cleared after the swap, so later resumes do not open Registro again.
            if (change_fragment) {
                Registro fr = new Registro();
                func.changeFragment(cntxt, fr);
                change_fragment=false;
            }
                super.onResume();
        }catch (Exception ex){ex.printStackTrace();}
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            new AlertDialog.Builder(this).setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(getString(R.string.msg_saliendo))
                    .setMessage(getString(R.string.msg_salir))
                    .setPositiveButton(getString(R.string.lbl_si), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            main.this.finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.lbl_no), null).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added to the options menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.setChecked(true);
        return super.onOptionsItemSelected(item);
    }

    /**
     * The previously checked item is kept in Constants, so it can be unchecked before the new one
     * is checked. About shows a dialog without changing the fragment, and unknown ids fall back to
     * Seleccion.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        if (Constants.selectedItem!=null){
            Constants.selectedItem.setChecked(false);
        }
        int id = item.getItemId();
        Constants.selectedItem=item;
        Constants.selectedItem.setChecked(true);
        switch(id){
            case R.id.nav_seleccion:
                Seleccion fr_0 = new Seleccion();  func.changeFragment(cntxt, fr_0);
                break;
            case R.id.nav_revisar:
                Revisar fr_1 = new Revisar();
                func.changeFragment(cntxt, fr_1);
                break;
            case R.id.nav_subir_datos:
                Subir_datos fr_2 = new Subir_datos();
                func.changeFragment(cntxt, fr_2);
                break;
            case R.id.nav_sync:
                sync_cat fr_3 = new sync_cat();
                func.changeFragment(cntxt, fr_3);
                break;
            case R.id.nav_about:
                func.showAbout(cntxt);
                break;
            case R.id.nav_exit:
                finish();
                break;
            default:
                Seleccion fr_def = new Seleccion();
                func.changeFragment(cntxt, fr_def);
        }

        return true;
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data) {
        try {
            // The result is parsed once for both request codes and may be null, which each branch
            // checks.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            //para leer código QR en template
            if (requestCode == Constants.RQ_QR_MAIN) {
                if (result != null && resultCode == RESULT_OK && resultCode != RESULT_CANCELED) {
                    String resultFormat=result.getContents();
                    // Method 2 marks the location as coming from a QR read, set alongside the raw
                    // text. The fragment swap itself waits for onResume.
                    Constants.method=2;
                    Constants.qrRawText= resultFormat;

                    change_fragment=true;
                }
            }
            //para leer código QR en campo específico
            else if (requestCode == Constants.RQ_QR_MUESTRA) {
                if (result != null && resultCode == RESULT_OK && resultCode != RESULT_CANCELED) {
                    String resultFormat=result.getContents();
                    // QRET is the shared field that should receive the scan. When it is null, the
                    // text is dropped.
                    if (Constants.QRET!=null){
                        Constants.QRET.setText(resultFormat);
                    }
                }
            }

        }catch (Exception ex){ex.printStackTrace();}
    }
}
