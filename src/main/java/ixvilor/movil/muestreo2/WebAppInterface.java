/*
 * Exposes methods that JavaScript in a WebView can call to delete, view or resize records. Calls
 * from JavaScript arrive off the main thread, so each method posts its dialog or view work to a
 * Handler bound to the main looper. eliminar asks for confirmation and then marks the row with
 * status 0 and reloads the WebView. ver and ver_ubic open detail popups through
 * FuncionesGenerales.
 */
package ixvilor.movil.muestreo2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

public class WebAppInterface {
    Context cntxt;
    Handler handler;
    FuncionesGenerales func;
    DBHelper dbH;
    WebView wv;

    /**
     * The Handler is bound to the context's main looper. wv is kept so that deletions can reload
     * it and resize can change its layout.
     */
    WebAppInterface(Context c,WebView view) {
        cntxt = c;
        handler =new Handler(cntxt.getMainLooper());
        func = new FuncionesGenerales(cntxt);
        dbH = new DBHelper(cntxt,Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
        wv=view;
    }

    /**
     * The context is not assumed to be an Activity, so the Handler stands in for
     * Activity.runOnUiThread.
     */
    private void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }

    //funcion para modificar estatus
    @JavascriptInterface
    public void eliminar(int _ind, String _tbl) {
        try {
            final int ind = _ind;
            final Map<String, String> filt = new HashMap<>();
            filt.put("status", "0");
            final String tbl = _tbl;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new AlertDialog.Builder(cntxt)
                                .setIcon(R.mipmap.ic_launcher)
                                .setTitle(cntxt.getString(R.string.msg_confirmar))
                                .setMessage(cntxt.getString(R.string.msg_seguro_eliminar))
                                .setCancelable(false)
                                .setPositiveButton(cntxt.getString(R.string.lbl_si), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dbH.updateWithMap(tbl, ind, filt);
                                        func.alert(cntxt.getString(R.string.msg_eliminado));
                                        func.updateWebView(wv);
                                    }
                                })
                                .setNegativeButton(cntxt.getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }catch (Exception ex){ex.printStackTrace();}
                }
            });
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    //mostrar una pantalla emergente con datos por valores id
    @JavascriptInterface
    public void ver(final int id, final String tbl2) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        func.viewDetail(cntxt, tbl2, String.valueOf(id));
                    }catch (Exception ex){ex.printStackTrace();}
                }
            });
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @JavascriptInterface
    public void ver2(final int id) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    //mostrar una pantalla emergente con datos por valores id y otro fld
    @JavascriptInterface
    public void ver_ubic(final int id, final String tbl2, final String tbl_id) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        func.viewDetail_ubic(cntxt, tbl2, String.valueOf(id), tbl_id);
                    }catch (Exception ex){ex.printStackTrace();}
                }
            });
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    //ajusta la vista web
    @JavascriptInterface
    public void resize(final float height) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                wv.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        });
    }
}
