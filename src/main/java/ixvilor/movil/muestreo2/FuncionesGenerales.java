package ixvilor.movil.muestreo2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.location.Location;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FuncionesGenerales {
    private int colorID;
    private Drawable color;
    /**
     * Static, so one stream slot is shared by every instance; getJSONFromUrl sets it to null
     * before each request and reads it right after the request returns.
     */
    static InputStream is = null;
    /**
     * Last parsed server reply, shared by all instances; it is set to null when the reply text is
     * not a valid JSON object.
     */
    static JSONObject jObj = null;
    /**
     * Raw text of the last reply body; it becomes null when the body could not be read.
     */
    static String json = "";
    /**
     * Per-row buffers that fillList sizes to the cursor's row count: texto holds each row's label
     * from column 1 and orient its compass direction from the GPS point.
     */
    String[] texto, orient;
    String[][] datos;
    /**
     * Row ids from column 0, filled by fillList in cursor order so the original row index from
     * dists finds the right id.
     */
    int[] ids;
    /**
     * Each entry is {original row index, distance in metres}. Sorting moves the pairs together, so
     * after the sort the first element still points back into texto, ids and orient.
     */
    float dists[][];
    int status[];
    int table_ids[];
    Toast toast;
    /**
     * Context given at construction. setupUI and confirmDialog cast it to Activity, so those two
     * need an Activity context, while toasts and database helpers work with any context.
     */
    Context cntxt;
    /**
     * Replaced by a fresh DBHelper on every validarSpin call; the value is not reused between
     * calls.
     */
    DBHelper dbH;
    private String m_Text = "";
    /**
     * Views that habilitar turns on or off together; setControles stores the caller's map itself,
     * so later changes to that map are seen here.
     */
    Map<Integer, View> mapControles;

    /**
     * Keeps only the context; no database, view or network resource is opened until a method needs
     * it.
     */
    public FuncionesGenerales(Context cnv) {
        cntxt = cnv;
    }

    /**
     * Posts params as a UTF-8 form body to url and returns the reply parsed as one JSON object, or
     * null when the text is not valid JSON. The params list is changed in place: image fields come
     * back holding Base64 text. Network errors are only logged; the stream then stays null, so the
     * read step fails and sets json to null. The request runs synchronously, so callers must be
     * off the Android main thread.
     */
    public JSONObject getJSONFromUrl(String url, List<NameValuePair> params) {

        // Making HTTP request
        is = null;
        // The first try covers only the request; reading and parsing get their own try blocks so
        // each failure is logged with its own tag.
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);

            // Las imagenes se envian codificadas en Base64
            if (Constants.MAP_IMAGES.size() > 0) {
                // Fields whose names appear in Constants.MAP_IMAGES hold local file paths; each
                // value is swapped for the Base64 text from convertBitmapToString. Calling set
                // during the for-each is allowed on an ArrayList because set does not change the
                // list's size.
                for (NameValuePair param : params) {
                    String name = param.getName();
                    String value = param.getValue();
                    if (Constants.MAP_IMAGES.contains(name)) {
                        // indexOf looks for a pair equal in both name and value, so the
                        // replacement lands on the pair being visited unless an identical pair
                        // appears earlier in the list.
                        params.set(params.indexOf(param), new BasicNameValuePair(name, convertBitmapToString(value)) );
                    }
                }
            }

            // The form body is URL-encoded as UTF-8; the reply is later decoded with a different
            // charset, ISO-8859-1.
            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

            // Blocks until the server answers; an IOException here is caught below and leaves the
            // stream null.
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            is = httpEntity.getContent();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Decodes the reply bytes as ISO-8859-1 with a tiny 8-character buffer. A null stream
            // makes the reader constructor throw, which the catch turns into json = null.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Each line gets a newline appended, so the text ends with one extra line break,
                // which JSON parsing ignores as whitespace.
                sb.append(line + "\n");
            }
            // The stream is closed only on the success path; the catch below does not close it.
            is.close();
            json = sb.toString();
            Log.e("JSON", json);

        } catch (Exception e) {
            Log.e("Buffer Error", "Error converting result " + e.toString());
            // null marks the read failure for the parse step that follows.
            json = null;
        }
        try {
            // Overwrites the shared static result; a reply that is not a JSON object logs a parse
            // error and returns null.
            jObj = new JSONObject(json);
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
            jObj = null;
        }
        return jObj;

    }

    /**
     * Turns each map entry into one form pair in the map's iteration order. It returns null, not
     * an empty list, if iteration throws, for example when mapa is null.
     */
    public List<NameValuePair> getListFromMap(Map<String, String> mapa) {
        List<NameValuePair> L=new ArrayList<NameValuePair>();
        try {
            for (String K : mapa.keySet()) {
                L.add(new BasicNameValuePair(K, mapa.get(K)));
            }
        }catch(Exception e){
            e.printStackTrace();
            L=null;

        }
        return L;
    }

    /**
     * Turns each table's nested map (row id → column → value) into one JSON text, so the server
     * receives one form field per table name; for example the key muestras with rows 5 and 6
     * becomes muestras={"5":{...},"6":{...}}. The toJson flag only selects this overload. On any
     * exception the method returns null.
     */
    public List<NameValuePair>  getListFromMap(Map<String,Map<String,Map<String, String>>> map, boolean toJson){
        List<NameValuePair> L=new ArrayList<NameValuePair>();
        try {
            for (String K : map.keySet()) {
                // JSONObject(Map) wraps the nested maps as nested JSON objects, so no manual
                // conversion of inner levels is needed.
                JSONObject jsonObject = new JSONObject(map.get(K));
                L.add( new BasicNameValuePair(K, jsonObject.toString() ) );
            }
        }catch(Exception e){
            e.printStackTrace();
            L=null;

        }
        return L;
    }

    /**
     * Picks the DataTables page length from the display height in pixels: under 800 gives 10 rows,
     * 800–999 gives 15, and 1000 or more gives 20. For example, a 960-pixel-tall display gets 15.
     * It refreshes the width-based font settings first.
     */
    public void setNumeroDeLineas(){
        int screenHeight;
        screenHeight = getHeight();
        setValorReferencia();
        // getHeight returns -1 when the display can't be read; then the previous page length stays
        // unchanged.
        if(screenHeight>0){
            if(screenHeight<800){
                Constants.numeroDeLineas=10;
            }else if(screenHeight<1000){
                Constants.numeroDeLineas=15;
            }else{
                Constants.numeroDeLineas=20;
            }
        }
    }

    /**
     * Sets the reference size and WebView font size from the display width. Under 500 px gives 22
     * and 10; 500–799 sets only the font to 11 and keeps the reference size already held; 800 or
     * more gives 23 and 12.
     */
    public void setValorReferencia(){
        int screenWidth;
        screenWidth = getWidth();
        if(screenWidth>0){
            if(screenWidth<500){
                Constants.valorReferencia=22.0f;
                Constants.wbFontSize=10;
            }else if(screenWidth<800){
                Constants.wbFontSize=11;
            }else{
                Constants.valorReferencia=23.0f;
                Constants.wbFontSize=12;
            }
        }
    }

    /**
     * Builds an INSERT by plain string concatenation. Values that pass isNumeric go in bare and
     * all others go between single quotes exactly as given, so callers must pass text already fit
     * for a SQL literal and no null values. Example: {id=3, nombre=Ana} gives INSERT INTO t
     * (id,nombre) VALUES (3,'Ana'), with column order following the map's iteration.
     */
    public String getInsertQry(String tabla, Map<String,String> mapaCampos){
        String qry_ret="INSERT INTO "+tabla+" ";
        String val3="(";
        String val1="(";

        for(String K: mapaCampos.keySet()){
            val3+=K+",";
            // A value such as "007" passes isNumeric and is written without quotes, so SQLite
            // stores it as the number 7.
            if(isNumeric(mapaCampos.get(K))){
                val1+=mapaCampos.get(K)+",";
            }
            else{
                val1+="'"+mapaCampos.get(K)+"',";
            }
        }
        // Drops the trailing comma from both lists. With an empty map, the cut removes the opening
        // parenthesis instead, and the result reads INSERT INTO t ) VALUES ).
        String _subs3= val3.substring(0,val3.length()-1);
        String _subs1= val1.substring(0,val1.length()-1);
        String _query=qry_ret+_subs3+")"+" VALUES "+_subs1+")";
        return _query;
    }

    /**
     * Builds an UPDATE by concatenation with the same quoting rule as getInsertQry; for example
     * {a=1, b=x} with id 7 gives UPDATE t SET a = 1,b = 'x' WHERE id = 7.
     */
    public String getUpdateQry(String tabla, int id, Map<String,String> mapaCampos){
        String qry_ret="UPDATE ";
        qry_ret+=tabla+" SET ";
        for(String K: mapaCampos.keySet()){
            qry_ret+=K+" = ";
            if(isNumeric(mapaCampos.get(K))){
                qry_ret+=mapaCampos.get(K)+",";
            }
            else{
                qry_ret+="'"+mapaCampos.get(K)+"',";
            }

        }
        // Removes the last comma; with an empty map it removes the space after SET instead.
        qry_ret=qry_ret.substring(0,qry_ret.length()-1);
        qry_ret+=" WHERE id = "+id;
        return qry_ret;
    }

    /**
     * Example: table muestras with id 4 gives DELETE FROM muestras WHERE id = 4.
     */
    public String getDeleteQry(String tabla, int id){
        String qry_ret="DELETE FROM ";
        qry_ret+=tabla;
        qry_ret+=" WHERE id = "+id;
        return qry_ret;
    }

    /**
     * Accepts an optional sign, digits, and an optional fraction that has at least one digit; the
     * lookahead requires a digit right away or after a leading dot. So "5", "-0.5", ".5" and "5.0"
     * pass, while "", "+", "5.", " 5" and "1e3" fail. A null argument throws NullPointerException.
     */
    public boolean isNumeric(String cad){
        return cad.matches("[+-]?(?=\\.?\\d)\\d*(\\.\\d+)?");
    }

    /**
     * Looser than isNumeric: anything Double.parseDouble accepts counts, including "1e3", "5.",
     * "NaN" and text with surrounding spaces. A null argument throws NullPointerException instead
     * of returning false.
     */
    public boolean isNumeric2(String cad){
        try{
            Double.parseDouble(cad);

        }catch(NumberFormatException nfe){
            return false;
        }
        return true;
    }


    /**
     * Checks the yyyy-MM-dd pattern. Turning lenient mode off rejects out-of-range fields such as
     * month 13 or day 32. parse only needs a valid prefix, so a valid date followed by extra
     * characters still returns true.
     */
    public boolean isDate(String cad){
        try{
            SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd");
            df.setLenient(false);
            df.parse(cad);
        }catch(ParseException e){
            return false;
        }
        return  true;
    }

    /**
     * Reports true also while a network is only being set up, and says nothing about whether the
     * server itself is reachable.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) this.cntxt.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Shows msg in the custom toast layout, long and vertically centred. One Toast object kept in
     * Constants.mToast is reused for every call, and any failure, such as calling from a thread
     * without a Looper, is only logged.
     */
    public void alert(String msg) {
        try {
            LayoutInflater inflater = (LayoutInflater)cntxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.toast_layout,null);
            TextView wr =(TextView) layout.findViewById(R.id.txtToast);
            wr.setText(msg);
            // After the first call lastMToast is the same object as mToast; cancelling it while
            // visible makes a new message replace the shown one instead of waiting for it to
            // expire.
            if(Constants.lastMToast != null){
                if(Constants.lastMToast.getView().getWindowVisibility() == View.VISIBLE) {
                    Constants.lastMToast.cancel();
                }
            }
            if(Constants.mToast == null){
                Constants.mToast = new Toast(cntxt);
            }
            Constants.mToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            Constants.mToast.setDuration(Toast.LENGTH_LONG);
            Constants.mToast.setView(layout);
            Constants.mToast.show();
            Constants.lastMToast = Constants.mToast;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same look as alert, but a new Toast is made on every call, so several messages queue and
     * appear one after another rather than replacing each other.
     */
    public void alert2(String msg){
        try {
            LayoutInflater inflater = (LayoutInflater)cntxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.toast_layout,null);
            TextView wr =(TextView) layout.findViewById(R.id.txtToast);
            wr.setText(msg);
            Toast toast = new Toast(cntxt);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Shows a non-cancelable Yes/No dialog with the app icon; the result array is read right after
     * show() returns.
     */
    public boolean confirm(String title, String msg) {
        // A one-element array lets the anonymous click listeners write a value that the enclosing
        // method can read, since Java lambdas and inner classes can't assign captured locals.
        final boolean ret[] = new boolean[1];
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(cntxt);
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setTitle(title);

        alertDialog.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(cntxt.getString(R.string.lbl_si),new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog,int id){
                        ret[0] = true;
                    }
                })
                .setNegativeButton(cntxt.getString(R.string.lbl_no),new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog,int id){
                        ret[0] = false;
                    }
                })
                .show();
        return ret[0];

    }

    /**
     * Uploads one file plus the given form fields to Constants.SYS_URL_UF through HttpFileUploader
     * and returns whatever doStart reports; any exception gives false.
     */
    public boolean subirArchivo(String filePath, Map<String,String> totalParams) {
        try {
            String[] paths;
            boolean ret;
            paths = new String[]{ filePath };
            HttpFileUploader htfu = new HttpFileUploader(Constants.SYS_URL_UF,totalParams, paths);
            ret = htfu.doStart();
            return ret;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public JSONObject subirArchivo(String filePath, Map<String,String> totalParams, boolean sync) {
        try {
            String[] paths;
            paths = new String[]{ filePath };
            HttpFileUploader htfu = new HttpFileUploader(Constants.SYS_URL_FOTO,totalParams, paths);
            return null;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Refreshes one local catalog table from the server and reports the outcome by toast. It sends
     * the app name, table name, device IMEI, reply format and the local column list. On a good
     * reply it empties the table and runs each statement the server returned in qry. Any failed
     * statement changes the final toast to the error message, but rows already inserted stay.
     */
    public void updateTable(String tabla) {
        try{
            List<NameValuePair> valueToPass = new ArrayList<NameValuePair>();
            DBHelper db = new DBHelper(cntxt,Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
            TelephonyManager tm = (TelephonyManager) this.cntxt.getSystemService(Context.TELEPHONY_SERVICE);
            valueToPass.add( new BasicNameValuePair("app", "MUESTREO") );
            valueToPass.add( new BasicNameValuePair("tabla", tabla) );
            // getDeviceId can throw or return null on devices without telephony or without the
            // phone-state permission; either case ends in the outer catch or sends a null value.
            valueToPass.add( new BasicNameValuePair("imei",  tm.getDeviceId() ) );
            valueToPass.add( new BasicNameValuePair("response", "JSON"));
            // The column list from getColumns is sent so the server can build statements that fit
            // the local table.
            String columns = db.getColumns(tabla, true);
            valueToPass.add(new BasicNameValuePair("columns",columns));
            valueToPass.add(new BasicNameValuePair("tabla", tabla));
            // The location catalog has its own endpoint; every other table uses the general update
            // URL.
            String link = (tabla.compareTo(Constants.cat_ubicaciones_name) == 0)?Constants.SYS_URL_UPDTABLEUBIC:    Constants.SYS_URL_UPDTABLE;
            try{
                // Offline, nothing is touched and only the no-connection toast is shown.
                if(isOnline()) {
                    JSONObject jsonlogin = getJSONFromUrl(link, valueToPass);
                    // The reply counts as good only when success equals 1 and msg equals "OK"; a
                    // null reply or any other value shows the could-not-get-data toast.
                    if(jsonlogin != null &&
                            jsonlogin.has("success") && !jsonlogin.isNull("success") && jsonlogin.getInt("success") == 1 &&
                            jsonlogin.has("msg") && !jsonlogin.isNull("success") && jsonlogin.getString("msg").compareTo("OK") == 0
                            ) {
                        // qry holds every statement in one string; getString throws JSONException
                        // if the key is missing, which the JSON catch turns into a toast.
                        String query = jsonlogin.getString("qry");
                        try{
                            // DELETE and VACUUM go to db.execute as one string, and the refresh
                            // continues only when that call reports true. Because the old rows are
                            // removed first, a failure while inserting leaves only the rows
                            // inserted so far.
                            if(db.execute("DELETE FROM " + tabla+"; VACUUM;")) {
                                // Statements are joined with "||"; for example "A||B" splits into
                                // "A" and "B", and the escapes make the pipes literal rather than
                                // regex alternation.
                                String[] queries = query.split("\\|\\|");
                                boolean ok = true;
                                for(int j = 0; j < queries.length; j++) {
                                    // Each piece is URL-decoded as UTF-8 before insertion, so
                                    // "%2C" becomes a comma and "+" becomes a space. The loop does
                                    // not stop at a failure; ok just stays false so the other
                                    // statements are still tried.
                                    if(!db.insertFromQuery(tabla, URLDecoder.decode(queries[j], "UTF-8")))
                                        ok = false;
                                }
                                if(ok) {
                                    // The location catalog is named in the toast by a readable
                                    // resource string instead of its table name.
                                    tabla = (tabla.compareTo(Constants.cat_ubicaciones_name) == 0)? cntxt.getString(R.string.tbl_main_name_alert) : tabla;
                                    alert(String.format(cntxt.getString(R.string.msg_tabla_actualizada), tabla));
                                }else {
                                    alert(String.format(cntxt.getString(R.string.msg_error_update_table), tabla));
                                }
                            }
                            else {
                                alert(String.format(cntxt.getString(R.string.msg_error_update_table), tabla));
                            }
                        }catch(SQLiteException e){
                            // SQLite failures are shown to the user with the exception's own
                            // message.
                            alert(e.getMessage());
                        }

                    }
                    else {
                        alert(cntxt.getString(R.string.msg_error_obtener_datos));
                    }
                }
                else {
                    alert(cntxt.getString(R.string.msg_error_no_connection));
                }
            }catch(JSONException e){
                alert(e.getMessage());
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Same refresh as the one-argument version but silent: outcomes go to the debug log and the
     * method returns true only when the table was emptied and every statement was inserted. noLog
     * only selects this overload.
     */
    public boolean updateTable(String tabla, boolean noLog) {
        try{
            List<NameValuePair> valueToPass = new ArrayList<NameValuePair>();
            DBHelper db = new DBHelper(cntxt,Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
            TelephonyManager tm = (TelephonyManager) this.cntxt.getSystemService(Context.TELEPHONY_SERVICE);
            valueToPass.add( new BasicNameValuePair("app", "MUESTREO") );
            valueToPass.add( new BasicNameValuePair("tabla", tabla) );
            valueToPass.add( new BasicNameValuePair("imei",  tm.getDeviceId() ) );
            valueToPass.add( new BasicNameValuePair("response", "JSON"));
            String columns = db.getColumns(tabla, true);
            valueToPass.add(new BasicNameValuePair("columns",columns));
            valueToPass.add(new BasicNameValuePair("tabla", tabla));
            String link = (tabla.compareTo(Constants.cat_ubicaciones_name) == 0)?Constants.SYS_URL_UPDTABLEUBIC:Constants.SYS_URL_UPDTABLE;
            try{
                if(isOnline()) {
                    // A null reply fails the check below and returns false instead of throwing.
                    JSONObject jsonlogin = getJSONFromUrl(link, valueToPass);
                    if(jsonlogin != null &&
                            jsonlogin.has("success") && !jsonlogin.isNull("success") && jsonlogin.getInt("success") == 1 &&
                            jsonlogin.has("msg") && !jsonlogin.isNull("success") && jsonlogin.getString("msg").compareTo("OK") == 0
                            ) {
                        String query = jsonlogin.getString("qry");
                        try{
                            // Same order as the toast version: the table is emptied before
                            // inserting, so a false result may leave it partly filled.
                            if(db.execute("DELETE FROM " + tabla+"; VACUUM;")) {
                                String[] queries = query.split("\\|\\|");
                                boolean ok = true;
                                // A failed insert does not stop the loop; the remaining statements
                                // still run before false is returned.
                                for(int j = 0; j < queries.length; j++) {
                                    if(!db.insertFromQuery(tabla, URLDecoder.decode(queries[j], "UTF-8")))
                                        ok = false;
                                }
                                if(ok) {
                                    tabla = (tabla.compareTo(Constants.cat_ubicaciones_name) == 0)? cntxt.getString(R.string.tbl_main_name_alert) : tabla;
                                    Log.d("ContentValues", "updateTable: "+String.format(cntxt.getString(R.string.msg_tabla_actualizada), tabla));
                                    // Success is reported only after every statement was inserted.
                                    return true;
                                }else {
                                    Log.d("ContentValues", "updateTable: err->"+String.format(cntxt.getString(R.string.msg_error_update_table), tabla));
                                    return false;
                                }
                            }
                            else {
                                Log.d("ContentValues", "updateTable: err->"+String.format(cntxt.getString(R.string.msg_error_update_table), tabla));
                                return false;
                            }
                        }catch(SQLiteException e){
                            Log.d("ContentValues", "updateTable: err->"+e.getMessage());
                            return false;
                        }

                    }
                    else {
                        Log.d("ContentValues", "updateTable: err->"+cntxt.getString(R.string.msg_error_obtener_datos));
                        return false;
                    }
                }
                else {
                    Log.d("ContentValues", "updateTable: err->"+cntxt.getString(R.string.msg_error_no_connection));
                    return false;
                }
            }catch(JSONException e){
                Log.d("ContentValues", "JSON: err->"+e.getMessage());
                return false;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // Reached only when an unexpected exception was caught and logged above.
        return false;
    }

    /**
     * Copies items into a plain spinner adapter in the given order; a null array is caught and
     * only logged, leaving the spinner unchanged.
     */
    public void fillComboWithArray(Spinner combo, String[] items){
        try{
            List<String> varietyList=new ArrayList<String>();
            for(int i=0; i<items.length;i++){
                varietyList.add(items[i]);
            }
            ArrayAdapter<String> varietyAdapter=new ArrayAdapter<String>(this.cntxt, android.R.layout.simple_spinner_item, varietyList);
            varietyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            combo.setAdapter(varietyAdapter);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same as above, but the select prompt is always placed at position 0, whatever
     * agregarSelecciones holds.
     */
    public void fillComboWithArray(Spinner combo, String[] items, boolean agregarSelecciones){
        try {
            List<String> AddressList = new ArrayList<String>();
            // The prompt text is what isValidSelection later rejects, so a spinner left on it
            // fails validation.
            AddressList.add(cntxt.getString(R.string.msg_seleccione_cbo));
            for (int i = 0; i < items.length; i++) {
                AddressList.add(items[i]);
            }
            ArrayAdapter<String> AddressAdapter = new ArrayAdapter<String>(this.cntxt, android.R.layout.simple_spinner_item, AddressList);
            AddressAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            combo.setAdapter(AddressAdapter);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds spinner items from column 1 of each row. Each label has underscores turned to spaces
     * and is upper-cased. A label equal to the _otro string is held back and added once at the
     * end, so that option sits last; rows b_x, other and a give B X, A, then the other option.
     * Empty cursors yield an empty spinner, and errors are only logged.
     */
    public void fillCombo(Spinner combo, Cursor items){
        try{
            List<String> varietyList=new ArrayList<String>();
            boolean otro=false;
            // The cursor is only read here; closing it is the caller's job.
            if(items.moveToFirst()) {
                do {
                    String val = changeSpaces(items.getString(1), true);
                    // The trimmed, upper-cased label is compared with the _otro resource as
                    // stored, so the match depends on that resource being upper-case; duplicate
                    // rows of it collapse into one entry.
                    if(val.trim().toUpperCase().equals(cntxt.getString(R.string._otro)))
                        otro = true;
                    else {
                        varietyList.add(val);
                    }
                } while (items.moveToNext());
                // Appended as the resource upper-cased, so the shown text matches the other
                // labels' case.
                if(otro) {
                    varietyList.add(cntxt.getString(R.string._otro).toUpperCase());
                }
            }
            ArrayAdapter<String> varietyAdapter=new ArrayAdapter<String>(this.cntxt, android.R.layout.simple_spinner_item, varietyList);
            varietyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            combo.setAdapter(varietyAdapter);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Like the two-argument version, with an optional prompt at position 0; otro=true adds the
     * other option at the end even when no row carries it. Exceptions from the cursor are not
     * caught here and reach the caller.
     */
    public void fillCombo(Spinner combo, Cursor items, boolean agregarSelecciones, boolean otro){
        List<String> varietyList=new ArrayList<String>();
        // The prompt goes first so it is the default selection that validation rejects.
        if(agregarSelecciones)
            varietyList.add(cntxt.getString(R.string.msg_seleccione_cbo));
        if(items.moveToFirst()){
            do{
                String val = changeSpaces(items.getString(1), true);
                // Setting the parameter otro here only affects this call; it makes the other
                // option move to the end of the list.
                if(val.trim().toUpperCase().equals(cntxt.getString(R.string._otro)))
                    otro = true;
                else {
                    varietyList.add(val);
                }
            }while(items.moveToNext());
        }
        // Placed after every regular row, so with a prompt the order is prompt, rows, other.
        if(otro) {
            varietyList.add(cntxt.getString(R.string._otro).toUpperCase());
        }
        ArrayAdapter<String> varietyAdapter=new ArrayAdapter<String>(this.cntxt, android.R.layout.simple_spinner_item, varietyList);
        varietyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        combo.setAdapter(varietyAdapter);
    }

    /**
     * Replaces the whole adapter with a single entry, often used to show a placeholder.
     */
    public void resetCombo(Spinner combo, String item){
        List<String> varietyList=new ArrayList<String>();
        varietyList.add(item);
        ArrayAdapter<String> varietyAdapter=new ArrayAdapter<String>(this.cntxt, android.R.layout.simple_spinner_item, varietyList);
        varietyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        combo.setAdapter(varietyAdapter);
    }

    /**
     * Array version with an optional prompt at position 0; unlike fillComboWithArray, exceptions
     * are not caught.
     */
    public void fillComboWithList(Spinner combo, String[] items, boolean agregarSelecciones){
        List<String> varietyList=new ArrayList<String>();
        if(agregarSelecciones)
            varietyList.add(cntxt.getString(R.string.msg_seleccione_cbo));
        for(int i=0; i<items.length;i++){
            varietyList.add(items[i]);
        }
        ArrayAdapter<String> varietyAdapter=new ArrayAdapter<String>(this.cntxt, android.R.layout.simple_spinner_item, varietyList);
        varietyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        combo.setAdapter(varietyAdapter);
    }

    /**
     * Labels from column 1 are shown exactly as stored, with no case or underscore changes.
     */
    public void fillComboUbicaciones(Spinner combo, float lon, float lat, Cursor items){
        List<String> varietyList=new ArrayList<String>();
        if(items.moveToFirst()){
            do{
                String val=items.getString(1);
                varietyList.add(val);
            }while(items.moveToNext());
        }
        ArrayAdapter<String> varietyAdapter=new ArrayAdapter<String>(this.cntxt, android.R.layout.simple_spinner_item, varietyList);
        varietyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        combo.setAdapter(varietyAdapter);
    }

    /**
     * Each element goes through String.valueOf, so a null element shows as the text "null" instead
     * of throwing.
     */
    public void fillCombo(Spinner combo, String[] items){
        List<String> varietyList=new ArrayList<String>();
        for(int i=0; i<items.length;i++){
            varietyList.add(String.valueOf(items[i]));
        }
        ArrayAdapter<String> varietyAdapter=new ArrayAdapter<String>(this.cntxt, android.R.layout.simple_spinner_item, varietyList);
        varietyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        combo.setAdapter(varietyAdapter);
    }

    /**
     * Lists cursor rows nearest first from a GPS point. Columns 0 to 3 must be id, label,
     * longitude and latitude. Each row's metres and bearing come from Location.distanceTo and
     * bearingTo, and entries read like "Label ( 1,234.5 m | Dir: NE )". Returns rows of {id, that
     * text} in the same order, or null for an empty cursor or any error. texto, orient, ids and
     * dists keep this call's data afterwards.
     */
    public String[][] fillList(Cursor items, ListView list, double longitud, double latitud) {

        try {
            // The decimal and grouping symbols are fixed so distances read the same in every
            // locale, even though the symbols start from the default locale.
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
            otherSymbols.setDecimalSeparator('.');
            otherSymbols.setGroupingSeparator(',');
            // At most one decimal is kept, rounding half-even: 1234.56 m prints as 1,234.6 and 12
            // m as 12.
            DecimalFormat df = new DecimalFormat("###,###,###.#",otherSymbols);
            // Two Location objects are reused for every row instead of allocating one per row; the
            // GPS one is fixed and the other is overwritten each pass.
            Location qrLocation = new Location("QR");
            Location gpsLocation = new Location("GPS");
            gpsLocation.setLongitude(longitud);
            gpsLocation.setLatitude(latitud);
            // On an empty cursor nothing is allocated and the method falls through to return null.
            if(items.moveToFirst()){
                texto = new String[items.getCount()];
                orient = new String[items.getCount()];
                ids = new int[items.getCount()];
                datos=new String[items.getCount()][2];
                dists = new float[items.getCount()][2];
                int i = 0;
                do{
                    texto[i]=items.getString(1);
                    ids[i]=items.getInt(0);
                    // Longitude in column 2 and latitude in column 3; swapping them in the query
                    // would silently produce wrong distances.
                    qrLocation.setLongitude(items.getDouble(2));
                    qrLocation.setLatitude(items.getDouble(3));
                    // The row's own index is stored as a float next to its distance so it survives
                    // the sort; floats hold whole numbers exactly up to 16,777,216, far beyond any
                    // list size here.
                    dists[i][0] = i;
                    // distanceTo returns metres along the WGS84 ellipsoid.
                    dists[i][1] = gpsLocation.distanceTo(qrLocation);
                    // bearingTo gives degrees east of true north in the range −180 to 180, which
                    // getOrien maps to a compass label.
                    orient[i] = getOrien(gpsLocation.bearingTo(qrLocation));
                    i++;
                }while(items.moveToNext());
                // Se ordena por distancia ascendente
                Arrays.sort(dists, new Comparator<float[]>(){
                    @Override
                    public int compare(float[] a, float[] b) {
                        // Ascending by distance. Object-array sorting in Java is stable, so rows
                        // at equal distance keep their cursor order.
                        return a[1] > b[1] ? 1 : a[1] < b[1] ? -1 : 0;
                    }
                });

                // From here on, index j is the sorted position and (int) dists[j][0] is the row's
                // original position in texto, ids and orient.
                int[] idList = new int[dists.length];
                String[] list_name_value = new String[dists.length];
                // Each returned row has three slots, but only id and text are filled; the third
                // stays null.
                String[][] datosL = new String[dists.length][3];
                String dist_txt;

                for(int j=0;j<dists.length;j++) {
                    idList[j] = ids[(int)dists[j][0]];
                    // Example: label Pozo 3, 1234.56 m, bearing 30° gives "Pozo 3 ( 1,234.6 m |
                    // Dir: NE )".
                    dist_txt = texto[(int)dists[j][0]]+" ( "+ df.format(dists[j][1])+" m | Dir: "+orient[(int)dists[j][0]]+" )";
                    list_name_value[j] = dist_txt;
                    datosL[j][0] = String.valueOf(ids[(int)dists[j][0]]);
                    datosL[j][1] = dist_txt;

                }
                // The list shows the same formatted strings as the returned second column, in the
                // same order, so a list position indexes the returned array directly.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(cntxt, R.layout.spinner_item, list_name_value);
                list.setAdapter(adapter);
                return datosL;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Appends every element to destination without clearing it first. A null source or destination
     * is caught and reported as false.
     */
    public boolean arrayToVector(String[] source, Vector destination){
        // Se lee el Array o vector original y se recupera su valor
        try {
            // Elements are added one by one in array order; Vector.add is synchronized, so each
            // append is thread-safe on its own.
            for (int i=0;i<source.length;i++)
            {
                destination.add(source[i]);
            }
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Joins the elements' toString values with commas, e.g. [1, 2, 3] gives "1,2,3". An empty
     * vector makes substring(0, -1) throw, so callers must pass at least one element.
     */
    public String getStringFromVector(Vector source){
        String s="";
        for(int i=0; i<source.size(); i++){
            s+=source.elementAt(i).toString()+",";
        }
        // Cuts the single trailing comma.
        s=s.substring(0, s.length()-1);
        return s;
    }

    /**
     * Same join with any separator; for example, [a, b] with " | " gives "a | b". The same
     * non-empty rule applies.
     */
    public String getStringFromVector(Vector source, String sep){
        String s="";
        for(int i=0; i<source.size(); i++){
            s+=source.elementAt(i).toString()+sep;
        }
        // Removes exactly the length of sep, so multi-character separators are trimmed whole.
        s=s.substring(0, s.length()-sep.length());
        return s;
    }

    /**
     * Clears destination, then splits source on commas. Blank text leaves it empty instead of
     * holding one "" element. Trailing empty pieces are dropped by split, so "a,b," gives [a, b]
     * while "a,,b" gives [a, "", b].
     */
    public void getVectorFromString(Vector destination, String source){
        destination.clear();
        if(source.trim().length()>0)
            destination.addAll(Arrays.asList(source.split(",")));
    }

    /**
     * Pattern.quote treats sep as literal text, so "|" or "." split on that character instead of
     * acting as regex syntax; "1|2" with "|" gives [1, 2].
     */
    public void getVectorFromString(Vector destination, String source, String sep){
        destination.clear();
        if(source.trim().length()>0)
            destination.addAll(Arrays.asList(source.split(Pattern.quote(sep))));
    }

    /**
     * Both bounds are inclusive: with min 0 and max 100, 100 passes and 100.5 fails. On failure
     * the toast shows err followed by the range message.
     */
    public boolean validaRango(float valor, String err, float min, float max){
        if(valor>=min&&valor<=max){
            return true;
        }else{
            alert(err+"\n"+this.cntxt.getString(R.string.msg_error_fuera_rango,String.valueOf(min),String.valueOf(max)));
            return false;
        }
    }

    /**
     * Returns one more than the largest integer element, for use as the next free index; [3, 7, 5]
     * gives 8. Since max starts at 1, all values of 1 or less give 2, and an empty vector gives 1.
     * Non-integer text such as "2.5" throws NumberFormatException to the caller.
     */
    public int getMaxValueOfVector(Vector source){
        Object[] vector=source.toArray();
        int max=1;
        if(source.size()>0){
            max=1;
            //Obtenemos el valor mas alto
            for (int i=0;i<vector.length;i++){
                if((Integer.valueOf(vector[i].toString()))>=max)
                    max=(Integer.valueOf(vector[i].toString()));

            }
            // Adding one turns the highest value used so far into the next free one.
            max=max+1;

        }
        return max;
    }

    /**
     * Adds the elements as floats and divides by the size; [2, 3, 4] gives 3.0. An empty vector
     * divides 0 by 0 in float arithmetic and returns NaN without throwing.
     */
    public float getAvgValueOfVector(Vector source){
        Object[] vector=source.toArray();
        float sum=0f;
        if(source.size()>0){
            for (int i=0;i<vector.length;i++){
                sum=sum+(Float.valueOf(vector[i].toString()));

            }
        }
        return sum/source.size();
    }

    /**
     * Counts elements strictly greater than zero; [0, 2.5, -1, 3] gives 2. Any element that can't
     * be parsed makes the whole result -1.
     */
    public int getPositivosFromVector(Vector source){
        int positivos=0;
        try {
            for (int i = 0; i < source.size(); i++) {
                if (Float.valueOf(source.get(i).toString()) > 0)
                    positivos++;
            }
        }catch(Exception e){
            positivos=-1;
            e.printStackTrace();
        }
        return positivos;
    }

    /**
     * Counts positions where either vector holds a positive number; [0, 1, 0] and [2, 0, 0] give
     * 2. Vectors of different sizes or unparsable text give -1.
     */
    public int getPositivosFromVectors(Vector source1, Vector source2){
        int positivos = 0;
        try{
            // Sizes must match because the loop indexes both vectors with the same position.
            if(source1.size() != source2.size()){
                throw new Exception("Los vectores no tienen la misma medida: ["+String.valueOf(source1.size())+" <> "+String.valueOf(source2.size()));
            }else{
                for(int i = 0; i < source1.size(); i++){
                    if (Float.valueOf(source1.get(i).toString()) > 0 || Float.valueOf(source2.get(i).toString()) > 0)
                        positivos++;
                }
            }
        }catch(Exception e){
            positivos=-1;
            e.printStackTrace();
        }
        return positivos;
    }

    /**
     * Strictly greater than limite; with limite 5, the values 5 and 5.0 are not counted but 5.1
     * is.
     */
    public int getPositivosFromVector(Vector source, float limite){
        int positivos=0;
        try {
            for (int i = 0; i < source.size(); i++) {
                if (Float.valueOf(source.get(i).toString()) > limite)
                    positivos++;
            }
        }catch(Exception e){
            positivos=-1;
            e.printStackTrace();
        }
        return positivos;
    }

    /**
     * Compares parsed floats for exact equality, so "1" and "1.0" both match clave 1; values like
     * 0.1 only match if they parse to the same float. Errors give -1.
     */
    public int getCuentaFromVector(Vector source, float clave){
        int cuenta=0;
        try {
            for (int i = 0; i < source.size(); i++) {
                if (Float.valueOf(source.get(i).toString()) == clave)
                    cuenta++;
            }
        }catch(Exception e){
            cuenta=-1;
            e.printStackTrace();
        }
        return cuenta;
    }

    /**
     * Sum of all elements as floats; any parse error gives -1, so a real sum of -1 can't be told
     * apart from an error.
     */
    public float getSumaFromVector(Vector source){
        float suma=0f;
        try {
            for (int i = 0; i < source.size(); i++) {
                    suma += Float.valueOf(source.get(i).toString());

            }
        }catch(Exception e){
            suma = -1;
            e.printStackTrace();
        }
        return suma;
    }

    /**
     * Negative elements count as zero: [3, -2, 4] gives 7. strict only selects this overload.
     * Errors give -1.
     */
    public float getSumaFromVector(Vector source, boolean strict){
        float suma=0f;
        try {
            for (int i = 0; i < source.size(); i++) {
                if(Float.valueOf(source.get(i).toString()) >= 0)
                    suma += Float.valueOf(source.get(i).toString());
                else
                    suma += 0f;
            }
        }catch(Exception e){
            suma = -1;
            e.printStackTrace();
        }
        return suma;
    }

    /**
     * Most frequent value, found by counting every element against every other (cost grows with
     * the square of the size). Only a strictly higher count replaces the current answer, so ties
     * go to the value seen first: [2, 5, 5, 2] gives 2. An empty vector gives -1, and unparsable
     * text throws to the caller.
     */
    public float getModaFromVector(Vector source){
        float moda=-1;
        float conteo = 0;
        for (int i = 0; i < source.size(); i++) {
            float cuenta = 0;
            for (int i2=0; i2<source.size(); i2++) {
                if (Float.valueOf(source.get(i2).toString()).floatValue() == Float.valueOf(source.get(i).toString()).floatValue()) {
                    cuenta++;
                }
            }
            if (cuenta > conteo) {
                moda=Float.valueOf(source.get(i).toString());
                conteo = cuenta;
            }
        }
        return moda;
    }

    /**
     * Strict upper bound: with max 10, 9.99 passes and 10 fails and shows err.
     */
    public boolean validaMax(float valor, String err, float max){
        if(valor<max){
            return true;
        }else{
            alert(err);
            return false;
        }
    }

    /**
     * Inclusive upper bound: 10 passes with max 10. The extra boolean's value is never read;
     * passing any boolean selects this inclusive version.
     */
    public boolean validaMax(float valor, String err, float max, boolean esta_funcion_es_tan_custom){
        if(valor<=max){
            return true;
        }else{
            alert(err);
            return false;
        }
    }

    /**
     * Strict lower bound: with min 0, 0 fails and 0.01 passes.
     */
    public boolean validaMin(float valor, String err, float min){
        if(valor>min){
            return true;
        }else{
            alert(err);
            return false;
        }
    }

    /**
     * Inclusive lower bound: with min 0, the value 0 passes; the boolean only selects this
     * overload.
     */
    public boolean validaMin(float valor, String err, float min, boolean esta_funcion_es_tan_custom){
        if(valor>=min){
            return true;
        }else{
            alert(err);
            return false;
        }
    }

    /**
     * Only the exact empty string fails, so "  " passes; a null value throws NullPointerException.
     */
    public boolean isNotEmpty(String val, String err){
        if(val.compareTo("")!=0 ){
            return true;
        }else{
            alert(err);
            return false;
        }
    }

    /**
     * Every view passed must be a TextView or subclass, otherwise the cast throws
     * ClassCastException and the remaining views are skipped.
     */
    public void setMsg(String err, View... vistas){
        for(int i=0;i<vistas.length;i++){
            ((TextView)vistas[i]).setText(err);
        }
    }

    /**
     * Uses the two-argument fillCombo, so labels are upper-cased, the other option moves last, and
     * no prompt is added.
     */
    public void fillComboFromTable(DBHelper db, String name, Spinner combo){
        try{
            Cursor c = db.selectFromTable(name);
            fillCombo(combo,c);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * try-with-resources closes the cursor once the adapter is built. That is safe because
     * fillCombo copies every label into its own list first.
     */
    public void fillComboFromTable(DBHelper db, String name, Spinner combo, boolean agregarSelecciones){
        try {
            try (Cursor c = db.selectFromTable(name, true)) {
                fillCombo(combo, c, agregarSelecciones, false);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void fillComboFromTable(DBHelper db, String name, Spinner combo, boolean agregarSelecciones, boolean otro){
        try {
            try (Cursor c = db.selectFromTable(name, true)) {
                fillCombo(combo, c, agregarSelecciones, otro);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Filters rows with the where text passed straight to selectFromTable, without a prompt.
     */
    public void fillComboFromTable(DBHelper db, String name, Spinner combo, String where){
        try {
            try (Cursor c = db.selectFromTable(name, where)) {
                fillCombo(combo, c);
            }

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * " ORDER BY 2 " sorts by the second result column, which is the label column fillCombo reads,
     * so entries appear alphabetically before the other option is moved last.
     */
    public void fillComboFromTable(DBHelper db, String name, Spinner combo, String where, boolean agregarSelecciones){
        try {
            // The order clause is passed as its own argument to selectFromTable.
            try (Cursor c = db.selectFromTable(name, where, " ORDER BY 2 ")) {
                fillCombo(combo, c, agregarSelecciones, false);
            }

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public void fillComboFromTable(DBHelper db, String name, Spinner combo,  String where, boolean agregarSelecciones, boolean otro){
        try{
            try (Cursor c = db.selectFromTable(name, where)) {
                fillCombo(combo, c, agregarSelecciones, otro);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the id in column 0 of the last matching row, or -1 when none match or the query
     * fails.
     */
    public int checkIfExists(DBHelper db, String table, String fecha, String vid){
        int id = -1;
        try{
            try (Cursor c = db.getIDFechaCampo(table, fecha, vid)) {
                if (c.moveToFirst()) {
                    do {
                        // Keeps overwriting id, so with several matches the last row wins.
                        id = c.getInt(0);
                    } while (c.moveToNext());
                }
            }
            return id;
        }catch(Exception e){
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Same lookup with an extra foreign-key argument; the last matching id is returned, or -1.
     */
    public int checkIfExistsOnTable(DBHelper db, String table, String fecha, String vid, String foranea){
        int id = -1;
        try{
            try (Cursor c = db.getIDFechaCampo(table, fecha, vid, foranea)) {
                if (c.moveToFirst()) {
                    do {
                        id = c.getInt(0);
                    } while (c.moveToNext());
                }
            }
            return id;
        }catch(Exception e){
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Returns the last matching id for a detail row described by mapa, or -1; the cursor is closed
     * by hand here.
     */
    public int checkIfExistsDetalle(DBHelper db, String table, Map<String,String> mapa){
        int id=-1;
        try{
            Cursor c = db.getIDDetalleVerif(table, mapa);
            if(c.moveToFirst()){
                do{
                    id = c.getInt(0);
                }while(c.moveToNext());
            }
            c.close();
            return id;
        }catch (Exception e){
            e.printStackTrace();
        }
        return id;

    }

    public boolean hasFullRecords(){
        return true;
    }

    /**
     * Decides whether another detail row may be added under parent main_id. Each known table has
     * its parent-id column and a cap; any other table is always allowed. The count queried with
     * "3" is compared to the cap, and the count queried with null is stored in MAP_TABLA_CUENTA.
     * Example: for detalles_estimacion_cosecha, a count of 4 under the cap of 5 allows the row,
     * while 5 shows the full message with 5.
     */
    public boolean puedeInsertar(DBHelper db, String table, int main_id){
        boolean puede = false;
        try {
            // A parent id of 0 or less means no parent row exists yet, so insertion is allowed and
            // the stored count is 0.
            if(main_id > 0) {
                int limite = 3;
                int cuenta_rec;
                int cuenta_detalles;
                String condicional;
                boolean porCaso = false;
                // The cap starts at 3 for seleccion_terreno_ciclo, is 5 for the harvest details,
                // and for the two per-case tables comes from the case's station count.
                switch(table) {
                    case "detalles_estimacion_cosecha":
                        condicional = "resumen_estacion_cosecha_id";
                        limite = 5;
                        break;
                    case "seleccion_terreno_ciclo":
                        condicional = "seleccion_terreno_id";
                        break;
                    case "resumen_estacion_cosecha":
                        condicional = "estimacion_cosecha_id";
                        porCaso = true;
                        break;
                    case "resumen_estacion":
                        condicional = "evaluacion_tecnica_id";
                        porCaso = true;
                        break;
                    default:
                        return true;
                }
                // Two counts are read: the one queried with "3" is checked against the cap, and
                // the one queried with null is the figure stored for other screens.
                cuenta_detalles = db.getCountDetallesWithMainId(table, condicional, String.valueOf(main_id), "3");
                cuenta_rec = db.getCountDetallesWithMainId(table, condicional, String.valueOf(main_id), null);
                // El limite depende del numero de estaciones del caso
                if(porCaso)
                    limite = getNumEstacionesPorCaso(db, String.valueOf(Constants.ubicacion_id));
                // A negative cap, which getNumEstacionesPorCaso returns when the case has no
                // location rows, falls back to 10.
                limite = (limite < 0) ? 10 : limite;
                // A negative total means the count query failed; both counts are then treated as
                // 0, which allows the insert.
                if(cuenta_rec < 0){
                    cuenta_rec = 0;
                    cuenta_detalles = 0;
                }
                // The stored total is shared through Constants.MAP_TABLA_CUENTA for other screens.
                Constants.MAP_TABLA_CUENTA.put(table, cuenta_rec);
                // Strictly less than the cap: with a cap of 10, the tenth row is still allowed
                // because 9 existing rows pass.
                if (cuenta_detalles < limite) {
                    puede = true;
                } else {
                    alert(cntxt.getString(R.string.msg_error_completo, String.valueOf(limite)));
                }
            }else{
                // Recorded as 0 so screens reading the shared count see an empty parent.
                Constants.MAP_TABLA_CUENTA.put(table,0);
                puede = true;
            }
        }catch(Exception e){
            puede = false;
            e.printStackTrace();
        }
        return puede;
    }

    /**
     * Shows messages by default.
     */
    public boolean hasFullRecords(DBHelper db, String table, int main_id) {
       return hasFullRecords(db, table, main_id, true);
    }

    /**
     * Checks whether a parent has enough detail rows to be complete. For the two per-case tables
     * the count must equal the station number exactly, such as 10 of 10; for
     * seleccion_terreno_ciclo any positive count is enough. Zero rows is incomplete, and other
     * tables count as -1, are clamped to 0, and are therefore reported incomplete. A main_id of 0
     * or less counts as complete.
     */
    public boolean hasFullRecords(DBHelper db, String table, int main_id, boolean show_msg) {

        boolean hasRecords = true;
        if(main_id > 0) {
            try {
                int cuenta_rec = -1;
                int cuenta_detalles;
                // Indica si el numero de detalles debe ser exactamente cuenta_rec
                boolean exacto;
                // Each case sets the counted column, the expected total and whether the total must
                // match exactly.
                switch(table) {
                    case "resumen_estacion_cosecha":
                        cuenta_detalles = db.getCountDetallesWithMainId(table, "estimacion_cosecha_id", String.valueOf(main_id), "3");
                        cuenta_rec = getNumEstacionesPorCaso(db, String.valueOf(Constants.ubicacion_id));
                        exacto = true;
                        break;
                    case "resumen_estacion":
                        cuenta_detalles = db.getCountDetallesWithMainId(table, "evaluacion_tecnica_id", String.valueOf(main_id), "3");
                        cuenta_rec = getNumEstacionesPorCaso(db, String.valueOf(Constants.ubicacion_id));
                        exacto = true;
                        break;
                    case "seleccion_terreno_ciclo":
                        cuenta_detalles = db.getCountDetallesWithMainId(table, "seleccion_terreno_id", String.valueOf(main_id), "3");
                        cuenta_rec = 3;
                        exacto = false;
                        break;
                    default:
                        exacto = true;
                        cuenta_detalles = -1;
                        break;
                }
                // A failed station lookup (-1) expects 10 rows.
                cuenta_rec = (cuenta_rec < 0) ? 10 : cuenta_rec;
                // A failed or unsupported count becomes 0, which is then reported as incomplete.
                cuenta_detalles = (cuenta_detalles < 0) ? 0 : cuenta_detalles;
                // Unlike puedeInsertar, the shared map gets the counted details here, not the
                // overall total.
                Constants.MAP_TABLA_CUENTA.put(table, cuenta_detalles);
                // Zero rows fail in every case, with the no-samples message when show_msg is true.
                if(cuenta_detalles == 0){
                    hasRecords = false;
                    if(show_msg)
                        alert(cntxt.getString(R.string.msg_error_zero_muestreos));
                }else if(cuenta_detalles > 0 && !exacto) {
                    // Non-exact tables only need at least one row.
                    hasRecords = true;
                }else if(exacto && cuenta_detalles == cuenta_rec){
                    // Exact tables need the count to equal the expected total; for example, 10 of
                    // 10 passes.
                    hasRecords = true;
                }else{
                    // Any other count fails; for example, 9 of 10 or 11 of 10 shows the message
                    // with the expected total.
                    hasRecords = false;
                    if(show_msg)
                        alert(cntxt.getString(R.string.msg_error_not_enough, String.valueOf( cuenta_rec ) ));
                }
            } catch (Exception e) {
                hasRecords = false;
                e.printStackTrace();
            }
        }
        return hasRecords;
    }

    /**
     * Empties mapaCampos and puts every column name of tabla with an empty value, read from the
     * name column of db.getColumns. Returns true only when at least one column was found;
     * otherwise the map stays empty and false is returned.
     */
    public boolean initializeMapFromTable(String tabla,Map<String, String> mapaCampos){

        try{
            DBHelper db = new DBHelper(cntxt,Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
            // Cleared before the query, so a failure leaves an empty map rather than stale keys.
            mapaCampos.clear();
            try(Cursor c=db.getColumns(tabla)){
                if(c.moveToFirst()){
                    do{
                        int cTipo=c.getColumnIndex("name");
                        mapaCampos.put(c.getString(cTipo),"");
                    }while(c.moveToNext());
                    // Returning inside the resource block still closes the cursor.
                    return true;
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the device id only when it has 15 or more characters; shorter ids return null. A
     * null id or any exception shows the no-IMEI toast and also returns null.
     */
    public String getIMEI(){
        try{
            TelephonyManager tm = (TelephonyManager) this.cntxt.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId is called twice; the length check guards only the first result.
            if (tm.getDeviceId().length() >= 15){
                return tm.getDeviceId();
            }
        }catch(Exception e){
            e.printStackTrace();
            alert("Este dispositivo no cuenta con un IMEI");
        }
        return null;
    }

    /**
     * Wraps contenido in a page whose head holds the shared table styles and scripts, a viewport
     * tag and the Bootstrap link. No closing head tag is written; the HTML parser ends the head
     * when it meets body. The result is null only if building the head throws.
     */
    public String  getHTMLBodyFromString(String contenido){
        String body=null;

        try{
            body="<!DOCTYPE HTML>";
            body+="<html>";
            body+="<head>";
            // The head depends on Constants.numeroDeLineas for its page length, so it reflects
            // whatever setNumeroDeLineas last set.
            body+=getAllTableHeaders(true);
            body+="<meta name=\"viewport\" content=\"width=device-width\">" +
                    "<link href=\"bootstrap.min.css\" rel=\"stylesheet\" type=\"text/css\" />";
            body+="<body>";
            body += contenido;
            body+="</body>";
            body+="</html>";
        }
        catch (Exception e){
            e.printStackTrace();
            body=null;
        }
        return body;
    }

    /**
     * Loads a page with the shared head and an empty body, which clears what the view showed.
     */
    public void resetWebView(WebView wb){
        setHTMLValue(wb, getHTMLBodyFromString(""));
    }

    /**
     * Renders every column and row as a table with id main_table, the id the DataTables script
     * looks for. Header names are upper-cased with underscores as spaces, so fecha_hora becomes
     * FECHA HORA. Cell values are written exactly as getString returns them, and an empty cursor
     * shows the no-records message.
     */
    public String getHTMLFromCursor(Cursor cursor){
        String body="";
        body="<!DOCTYPE HTML>";
        body+="<html>";
        body+="<head>";
        body+=getAllTableHeaders(true);
        body+="<meta name=\"viewport\" content=\"width=device-width\">" +
                "<link href=\"bootstrap.min.css\" rel=\"stylesheet\" type=\"text/css\" />";
        body+="<body>";
        if(cursor.moveToFirst()){
            // Bootstrap's striped, small and bordered classes style the table; width 100% fills
            // the WebView.
            body+="<table id='main_table' class='table table-striped table-sm table-bordered table-condensed' width = '100%'>";
            body+="<thead class='thead-inverse'>";
            body+="<tr>";
            //Se obtienen las cabeceras
            String[] cols=cursor.getColumnNames();
            for(int n=0;n<cols.length;n++){
                // Only the visible header changes; the underlying column name is untouched.
                body+="<th>"+cols[n].toUpperCase().replace("_"," ")+"</th>";
            }
            body+="</tr>";
            //Se llena la Tabla
            body+="<tbody>";
            do{
                body+="<tr>";
                for(int c=0;c<cols.length;c++){
                    body+="<td>"+cursor.getString(c)+"</td>";
                }
                body+="</tr>";
            }while(cursor.moveToNext());
            body+="</tbody>";
            body+="</table>";

        }
        else{
            // With no rows there is no main_table, so the DataTables script finds nothing to set
            // up.
            body+="<center> "+this.cntxt.getString(R.string.msg_no_records)+" </center>";
        }

        body+="</body>";
        body+="</html>";

        return body;
    }

    /**
     * Renders a cursor as a full page with the given style text in its head. The id column is
     * hidden only when links is non-empty; links is not written into the page. A status cell gets
     * class c_ plus its value lower-cased with spaces as underscores, so "Por enviar" becomes
     * c_por_enviar, matching the colour rules in the shared style.
     */
    public String getHTMLTableFromCursor(Cursor c, String style,String links){
        String cad="";
        cad="<!DOCTYPE HTML>";
        cad+="<html>";
        cad+="<head>";
        cad+=getAllTableHeaders(true);
        cad+=style;
        cad+="</head>";
        cad+="<body>";
        if(c.moveToFirst()){
            cad+="<table id='main_table' class='table table-striped table-sm table-bordered table-condensed' width = '100%'>";
            cad+="<thead class='thead-inverse'><tr>";
            //Se obtienen las cabeceras
            String[] tablas=c.getColumnNames();
            for(int n=0;n<tablas.length;n++){
                // The id column is hidden only when links has text; with empty links every column,
                // id included, is shown.
                if(tablas[n].toLowerCase().compareTo("id")!=0||links.compareTo("")==0) {
                    cad+="<th>"+tablas[n].toUpperCase().replace("_"," ")+"</th>";
                }
            }
            cad+="</tr></thead>";
            //Se llena la Tabla
            cad+="<tbody>";
            do{
                cad+="<tr >";
                for(int c1=0;c1<tablas.length;c1++){
                    if(tablas[c1].toLowerCase().compareTo("id")!=0||links.compareTo("")==0){
                        String clase = "";
                        // Only a column named status (in any case) gets a class; other cells get
                        // an empty class attribute.
                        if(tablas[c1].toLowerCase().compareTo("status") == 0 ){
                            // A NULL status makes getString return null and this line throw, which
                            // the caller sees as an exception.
                            String estatus = (c.getString(c1)).replace(" ","_").toLowerCase();
                            clase = "c_"+estatus;
                        }
                        cad+="<td class='"+clase+"'>"+c.getString(c1)+"</td>";
                    }
                }
                cad+="</tr>";
            }while(c.moveToNext());
            cad+="</tbody>";
            cad+="</table>";

        }
        else{
            cad+="<center> "+this.cntxt.getString(R.string.msg_no_records)+" </center>";
        }

        cad+="</body>";
        cad+="</html>";

        return cad;
    }

    /**
     * Builds only a table fragment, with no html or head, prefixed by style. Rows alternate class
     * non and par starting with non for the first row, because cuenta starts at 1. carga_completa
     * only selects this overload.
     */
    public String getHTMLTableFromCursor(Cursor c, String style, boolean carga_completa){
        // style goes first so its rules apply to the table that follows when the fragment is
        // placed in a page.
        String cad="" + style;
        if(c.moveToFirst()){
            cad+="<table class='table table-striped table-sm table-bordered' width = '100%'>";
            cad+="<tr>";
            //Se obtienen las cabeceras
            String[] tablas=c.getColumnNames();
            for(int n=0;n<tablas.length;n++){
                cad+="<th>"+tablas[n].toUpperCase().replace("_"," ")+"</th>";
            }
            cad+="</tr>";
            //Se llena la Tabla
            cad+="<tbody>";
            int cuenta=1;
            do{
                // Example: rows 1, 2 and 3 get non, par and non.
                cad+="<tr class='"+((cuenta%2==0)?"par":"non")+"'>";
                for(int c1=0;c1<tablas.length;c1++){
                    cad+="<td>"+c.getString(c1)+"</td>";
                }
                cad+="</tr>";
                cuenta++;
            }while(c.moveToNext());

            cad+="</tbody>";
            cad+="</table>";

        }
        else{
            cad+="<center> "+this.cntxt.getString(R.string.msg_no_records)+" </center>";
        }

        return cad;
    }

    /**
     * Builds the detail grid with a delete button on each row. Columns id and table_id are hidden.
     * Each row ends with a button calling eliminar(id, tab_name), which forwards to the Android
     * bridge that setHTMLValue installs. Cell values go through getStringValueFromCursor, so
     * integers and floats print in their stored type's format. The head disables pinch zoom.
     */
    public String getGridHTMLFromCursor(Cursor c, String tab_name){
        String cad="";
        // These page functions forward clicks to methods of the object registered under the name
        // Android in the WebView.
        String busq="<script>function ver(ind, tbl){Android.ver(ind, tbl);}</script>";
        busq+="<script>function eliminar(ind, tbl){Android.eliminar(ind, tbl);}</script>";
        cad="<!DOCTYPE HTML>";
        cad+="<html>";
        cad+="<head>";
        // Zoom is locked here, unlike other pages, through the second argument.
        cad+=getAllTableHeadersNoZoom(true, true);
        cad+=busq;
        cad+="</head>";
        cad+="<body>";
        if(c.moveToFirst()){
            cad+="<table id='main_table' class='table table-striped table-sm table-bordered table-condensed' width = '100%'>";
            cad+="<thead class='thead-inverse'><tr>";
            //Se obtienen las cabeceras
            String[] tablas=c.getColumnNames();
            for(int n=0;n<tablas.length;n++){
                // id and table_id stay out of the visible columns but id is still read below for
                // the button.
                if(tablas[n].toLowerCase().compareTo("id")!=0&&tablas[n].toLowerCase().compareTo("table_id")!=0) {
                    cad += "<th>"+
                            "<div class\"rotate\">" +
                            tablas[n].toUpperCase().replace("_", " ") +
                            "</div>" +
                            "</th>";
                }
            }
            // Empty header cell above the button column so column counts match.
            cad += "<th></th>";
            cad+="</tr></thead>";
            //Se llena la Tabla
            cad+="<tbody>";
            do{
                cad+="<tr >";
                for(int c1=0;c1<tablas.length;c1++){

                    if(tablas[c1].toLowerCase().compareTo("id")!=0&&tablas[c1].toLowerCase().compareTo("table_id")!=0){
                        String clase="";
                        if(tablas[c1].toLowerCase().compareTo("status") == 0 ){
                            String estatus = (c.getString(c1)).replace(" ","_").toLowerCase();
                            clase = "c_"+estatus;
                        }
                        // Row values use the cursor's stored type, so a REAL shows in float form
                        // and a NULL shows as the text null.
                        cad+="<td class='"+clase+"'>"+ getStringValueFromCursor(c,c1)+"</td>";

                    }
                }
                cad+="<th>";
                // Rows without an id column get an empty button cell.
                if(c.getColumnIndex("id") >= 0) {
                    int cTipo = c.getColumnIndex("id");
                    cad += "<div class=\"btn-group\">";
                    // tab_name is placed inside single quotes in the JavaScript call, so it must
                    // not contain a single quote.
                    cad += "<button type=\"button\" onclick=\"eliminar("+String.valueOf(c.getInt(cTipo))+", '"+tab_name+"');\" class='btn  btn-sm btn-danger'><b>&#x2718;</b></button>";
                    cad += "</div>";
                }
                cad+="</th>";
                cad+="</tr>";
            }while(c.moveToNext());

            cad+="</tbody>";
            cad+="</table>";

        }
        else{
            cad+="<center> "+this.cntxt.getString(R.string.msg_no_records)+" </center>";
        }

        cad+="</body>";
        cad+="</html>";

        return cad;
    }

    /**
     * Same layout as the grid, but each row's button calls the JavaScript function named by action
     * with (id, tab_name). The head defines ver, ver2 and ver_ubic as bridges to the Android
     * object, so action is normally one of them; JavaScript ignores the extra argument when ver2
     * is used. style is appended after the shared head so it can override it.
     */
    public String getHTMLTableFromCursor(Cursor c, String style, String links, String action, String tab_name){
        String cad="";
        // Each function only forwards its arguments to the method of the same name on the Android
        // bridge.
        String busq="<script>function ver(ind, tbl){Android.ver(ind, tbl);}</script>";
        busq+="<script>function ver2(ind){Android.ver2(ind);}</script>";
        busq+="<script>function ver_ubic(ind, tbl, tbl_id){Android.ver_ubic(ind, tbl, tbl_id);}</script>";
        cad="<!DOCTYPE HTML>";
        cad+="<html>";
        cad+="<head>";
        cad+=getAllTableHeaders(true);
        cad+=style;
        cad+=busq;
        cad+="</head>";
        cad+="<body>";
        if(c.moveToFirst()){
            cad+="<table id='main_table' class='table table-striped table-sm table-bordered table-condensed' width = '100%'>";
            cad+="<thead class='thead-inverse'><tr>";
            //Se obtienen las cabeceras
            String[] tablas=c.getColumnNames();
            for(int n=0;n<tablas.length;n++){
                if(tablas[n].toLowerCase().compareTo("id")!=0&&tablas[n].toLowerCase().compareTo("table_id")!=0) {
                    cad += "<th>" + tablas[n].toUpperCase().replace("_", " ") + "</th>";
                }
            }
            cad+="<th></th>";
            cad+="</tr></thead>";
            //Se llena la Tabla
            cad+="<tbody>";
            do{
                cad+="<tr >";
                for(int c1=0;c1<tablas.length;c1++){

                    if(tablas[c1].toLowerCase().compareTo("id")!=0&&tablas[c1].toLowerCase().compareTo("table_id")!=0){
                        String clase="";
                        if(tablas[c1].toLowerCase().compareTo("status") == 0 ){
                            String estatus = (c.getString(c1)).replace(" ","_").toLowerCase();
                            clase = "c_"+estatus;
                        }
                        cad+="<td class='"+clase+"'>"+ getStringValueFromCursor(c,c1)+"</td>";

                    }
                }
                cad+="<th>";
                int cTipo;
                if(c.getColumnIndex("id")>=0) {
                    cTipo=c.getColumnIndex("id");
                    // The id comes from the row's id column as an int; tab_name goes in single
                    // quotes and must not contain one.
                    cad += "<button type=\"button\" onclick=\""+action+"(" + String.valueOf(c.getInt(cTipo)) + ", '"+tab_name+"');\" class='btn btn-info'>&nbsp;...&nbsp;</button>";
                }
                cad+="</th>";
                cad+="</tr>";
            }while(c.moveToNext());

            cad+="</tbody>";
            cad+="</table>";

        }
        else{
            cad+="<center> "+this.cntxt.getString(R.string.msg_no_records)+" </center>";
        }

        cad+="</body>";
        cad+="</html>";

        return cad;
    }

    /**
     * Shared head with user zoom allowed.
     */
    public String getAllTableHeaders(boolean paginar){
        return getAllTableHeadersNoZoom(paginar, false);
    }

    /**
     * Builds the head contents shared by every generated page. It includes the viewport, where
     * pinch zoom is locked when ignorar_zoom is true, the Bootstrap and DataTables CSS, an inline
     * style, and a script that turns #main_table into a DataTable with searching and sorting off.
     * The CSS and script paths are relative, so they resolve against the asset base URL set when
     * the page is loaded.
     */
    public String getAllTableHeadersNoZoom(boolean paginar, boolean ignorar_zoom){
        // maximum-scale=1 and user-scalable=no together stop pinch zoom; the other branch leaves
        // zoom enabled.
        String cad = (ignorar_zoom)?"<meta name=\"viewport\" content=\"width=device-width, initial-scale=1"+
                ", maximum-scale=1, user-scalable=no "+
                " \">":"<meta name=\"viewport\" content=\"width=device-width, initial-scale=1"+
                ", user-scalable=yes "+
                " \">";
        // Both stylesheets are loaded from the app's assets through the base URL.
        cad += "<link href=\"bootstrap.min.css\" rel=\"stylesheet\" type=\"text/css\" />" +
                "<link href=\"datatables.min.css\" rel=\"stylesheet\" type=\"text/css\" />";
        // Colours come from resources; masking with 0x00ffffff drops the alpha byte before the
        // value is written as hex. The c_ classes colour status cells by value, matching the class
        // names that the table builders put on status cells.
        String style ="<style type='text/css'>*{text-align:center !important; color: #"+ Integer.toHexString(cntxt.getResources().getColor(R.color.secondary_text) & 0x00ffffff) +" !important;}table thead tr th{font: bold 15px tahoma; text-transform:capitalize; background-color: #"+Integer.toHexString(cntxt.getResources().getColor(R.color.tab_active_background) & 0x00ffffff)+
                "; color: white !important;}"+
                "td.c_enviado{background-color:rgba(0,200,0,.4);font-weight:bold; color: #"+Integer.toHexString(cntxt.getResources().getColor(R.color.tab_active_background) & 0x00ffffff)+" !important;}" +
                "td.c_eliminado{background-color:rgba(255,0,0,.4);font-weight:bold; color: #"+Integer.toHexString(cntxt.getResources().getColor(R.color.tab_active_background) & 0x00ffffff)+" !important;}" +
                "td.c_pendiente{background-color:rgba(20,169,255,.4);font-weight:bold; color: #"+Integer.toHexString(cntxt.getResources().getColor(R.color.tab_active_background) & 0x00ffffff)+" !important;}" +
                "td.c_por_enviar{background-color:rgba(218,228,68, .4);color: #"+Integer.toHexString(cntxt.getResources().getColor(R.color.tab_active_background) & 0x00ffffff)+" !important;font-weight:bold;}" +
                ".rotate90 {    -webkit-transform: rotate(90deg);    -moz-transform: rotate(90deg);    -o-transform: rotate(90deg);    -ms-transform: rotate(90deg);    transform: rotate(90deg);}"+
                "th.rotate {height: 150px;padding: 0px;/*width: 20px !important;*/font-weight: normal;}"+
                ".rotate {             filter:  progid:DXImageTransform.Microsoft.BasicImage(rotation=0.083);  /* IE6,IE7 */         -ms-filter: \"progid:DXImageTransform.Microsoft.BasicImage(rotation=0.083)\"; /* IE8 */     -moz-transform: rotate(-90.0deg);  /* FF3.5+ */      -ms-transform: rotate(-90.0deg);  /* IE9+ */       -o-transform: rotate(-90.0deg);  /* Opera 10.5 */  -webkit-transform: rotate(-90.0deg);  /* Safari 3.1+, Chrome */          transform: rotate(-90.0deg);  /* Standard */}"+
                "</style>";
        // The DataTables script is loaded from assets before the setup script that uses it.
        String scripts = "" +
                "<script type=\"text/javascript\" src=\"datatables.min.js\"></script>";
        // $(document).ready waits until the table exists in the page before DataTables is applied.
        scripts += "<script type=\"text/javascript\">" +
                "$(document).ready(function() {" +
                "$('#main_table').DataTable({\"bFilter\": false,\"bSort\": false,";
        // With paging on, the page length is Constants.numeroDeLineas at the time the page is
        // built; without paging all rows show at once.
        scripts +=(paginar)?"\"bPaginate\": true," +
                "\"pageLength\": "+Constants.numeroDeLineas+",\n":"\"bPaginate\": false,\n";
        // Without paging the "showing x of y" line is hidden too, since it would always cover
        // every row.
        scripts += (!paginar)?"\"bInfo\": false,\n":"";
        // Translated strings go inside double-quoted JavaScript literals, so the resource texts
        // must not contain double quotes or line breaks.
        scripts += "\"bLengthChange\": false," +
                "\"language\": {" +
                "            \"lengthMenu\": \""+this.cntxt.getString(R.string.dt_length_menu)+"\"," +
                "            \"zeroRecords\": \""+this.cntxt.getString(R.string.dt_zero_records)+"\"," +
                "            \"info\": \""+this.cntxt.getString(R.string.dt_info)+"\"," +
                "            \"sInfo\": \""+this.cntxt.getString(R.string.dt_s_info)+"\"," +
                "            \"infoFiltered\": \""+this.cntxt.getString(R.string.dt_info_filtered)+"\"," +
                "           \"infoEmpty\": \""+this.cntxt.getString(R.string.dt_info_empty)+"\"," +
                "            \"paginate\": {" +
                "            \"next\": \""+this.cntxt.getString(R.string.dt_next)+"\"," +
                "            \"previous\": \""+this.cntxt.getString(R.string.dt_previous)+"\"," +
                "            \"first\": \""+this.cntxt.getString(R.string.dt_first)+"\"," +
                "            \"last\": \""+this.cntxt.getString(R.string.dt_last)+"\"" +
                "            }" +
                "        }" +
                "});" +
                "});" +
                "</script>";
        // Order matters: viewport and CSS first, then the style that overrides Bootstrap, then the
        // scripts.
        return cad + style + scripts;
    }

    /**
     * Reads the secure setting "mock_location"; any value other than "0" counts as mock locations
     * being allowed.
     */
    public static boolean isMockLocationOn(Context context) {
        return !Settings.Secure.getString(context.getContentResolver(),
                "mock_location").equals("0");
    }

    /**
     * Gate run before sampling: the device must report a usable IMEI and mock locations must be
     * off, or a toast explains why and false is returned.
     */
    public boolean puedeEjecutar(Context context){
        if(getIMEI() == null ){
            alert(context.getString(R.string.msg_actualizado));
            return false;
        }
        // Checked after the IMEI, so a device failing both checks only sees the IMEI message.
        if(isMockLocationOn(context))
        {
            alert(context.getString(R.string.msg_error_mock_gps));
            return false;
        }
        return true;
    }

    /**
     * Loads an HTML string into a WebView set up for the generated pages: JavaScript on, software
     * rendering, a WebAppInterface exposed to page scripts as Android, wide viewport and zoom
     * controls. The view is hidden while being set up and shown again once the load is queued.
     * Errors are only logged.
     */
    public void setHTMLValue(WebView wb, String valor){
        try{
            // Blanking the view first drops the previous page before the new settings and content
            // are applied.
            wb.loadUrl("about:blank");
            // Hidden during setup so the user doesn't see the blank page or a half-configured
            // view.
            wb.setVisibility(View.GONE);
            // setLayerType exists from API 11, so older versions skip it.
            if(getAPIVersion()>=11)
                wb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // JavaScript must be on for DataTables and for the ver/eliminar bridge calls in the
            // generated pages.
            wb.getSettings().setJavaScriptEnabled(true);
            wb.setWebViewClient(new WebViewClient());
            wb.setWebChromeClient(new WebChromeClient());
            // The name "Android" must match the object the page scripts call, such as
            // Android.eliminar.
            wb.addJavascriptInterface(new WebAppInterface(this.cntxt,wb), "Android");

            // Overview mode with a wide viewport fits the page width to the screen on first
            // display.
            wb.getSettings().setLoadWithOverviewMode(true);
            wb.getSettings().setUseWideViewPort(true);
            wb.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            wb.setBackgroundColor(this.cntxt.getResources().getColor(android.R.color.transparent));
            wb.setVerticalScrollBarEnabled(true);
            wb.getSettings().setSupportZoom(true);
            wb.getSettings().setBuiltInZoomControls(true);
            //Se establece el Valor.

            wb.loadDataWithBaseURL("file:///android_asset/", valor, "text/html", "utf-8", null);
            // Shown again after the load is queued; loading itself continues asynchronously.
            wb.setVisibility(View.VISIBLE);
            wb.refreshDrawableState();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Takes two yyyy-MM-dd strings and returns true only when neither is after now and the first
     * is not after the second. Month is 1-based in the text but 0-based in Calendar, hence the -1.
     * Calendar is lenient, so month 13 rolls into January of the next year instead of failing.
     * Text that can't be split or parsed returns false.
     */
    public boolean validaFecha(String inicial, String fin){
        boolean result=true;
        Calendar cal=Calendar.getInstance();
        // Taken before set() is called, so it holds the current moment including time of day.
        Date hoy=cal.getTime();
        try{
            String[] datos=inicial.split("-");
            // set(y, m, d) keeps the current time of day, so a date of today equals hoy exactly
            // and passes the check.
            cal.set(Integer.valueOf(datos[0]), Integer.valueOf(datos[1]) - 1, Integer.valueOf(datos[2]));
            Date dInicial=cal.getTime();
            datos=fin.split("-");
            cal.set(Integer.valueOf(datos[0]), Integer.valueOf(datos[1])-1, Integer.valueOf(datos[2]));
            Date dFin=cal.getTime();
            //Se comparan las Fechas
            if(dInicial.getTime()<=hoy.getTime()&&dFin.getTime()<=hoy.getTime()){
                // Equal dates pass, so a range of a single day is valid.
                if(dInicial.getTime()<=dFin.getTime()){
                    result=true;
                }
                else
                    result=false;
            }
            else result=false;
            return result;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only checks order: true when the first date is on or before the second, with no comparison
     * against today; bad text gives false.
     */
    public boolean validaFechaMenor(String inicial, String fin){
        boolean result=true;
        Calendar cal=Calendar.getInstance();
        try{
            String[] datos=inicial.split("-");
            cal.set(Integer.valueOf(datos[0]), Integer.valueOf(datos[1]) - 1, Integer.valueOf(datos[2]));
            Date dInicial=cal.getTime();
            datos=fin.split("-");
            cal.set(Integer.valueOf(datos[0]), Integer.valueOf(datos[1])-1, Integer.valueOf(datos[2]));
            Date dFin=cal.getTime();
            //Se comparan las Fechas
            if(dInicial.getTime()<=dFin.getTime()){
                result=true;
            }
            else
                result=false;
            return result;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the API level from the string form in Build.VERSION.SDK.
     */
    public int getAPIVersion(){
        return Integer.valueOf(Build.VERSION.SDK);
    }

    /**
     * Width in pixels of the default display; unlike getHeight, failures here are not caught.
     */
    public int getWidth(){
        return((WindowManager)(this.cntxt.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay().getWidth();
    }

    /**
     * Height in pixels of the default display, or -1 when it can't be read, which
     * setNumeroDeLineas treats as unknown.
     */
    public int getHeight(){
        try {
            return ((WindowManager) (this.cntxt.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay().getHeight();
        }catch (Exception e){
            e.printStackTrace();
        }
        return -1;
    }

    //Muestra el dialogo Acerca de.
    protected void showAbout(Context contenedor){
        // Shows the about dialog with the app name, description and credits. The version shown is
        // the versionName read from the package manager at run time, and any failure, such as a
        // missing view, is only logged.
        try{
            LayoutInflater inflater=(LayoutInflater)contenedor.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View nv=inflater.inflate(R.layout.about, null, false);
            TextView creditos=(TextView)nv.findViewById(R.id.about_credits);
            creditos.setTextColor(creditos.getTextColors().getDefaultColor());
            // The version comes from the installed package, so it always matches the running
            // build.
            String versionName = contenedor.getPackageManager().getPackageInfo(contenedor.getPackageName(), 0).versionName;
            AlertDialog.Builder dialog=new AlertDialog.Builder(contenedor);
            dialog.setIcon(R.mipmap.ic_launcher);
            dialog.setTitle(R.string.app_name);
            ((TextView)nv.findViewById(R.id.about_text)).setText(contenedor.getString(R.string.app_descrip, contenedor.getString(R.string.app_name)));
            ((TextView)nv.findViewById(R.id.about_credits)).setText(contenedor.getString(R.string.app_credits, contenedor.getString(R.string.app_name), versionName));
            dialog.setView(nv);
            dialog.create();
            dialog.show();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    //Muestra el detalle de un registro
    protected void viewDetail(Context contenedor, String nombre_tabla, String id){
        // Shows one record of nombre_tabla in a dialog. The page is the shared head without paging
        // followed by the vertical table from getHTMLFromRow; there is no html or body wrapper,
        // which the WebView accepts.
        try{
            LayoutInflater inflater=(LayoutInflater)contenedor.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View nv=inflater.inflate(R.layout.detalle, null, false);
            AlertDialog.Builder dialog=new AlertDialog.Builder(contenedor);
            dialog.setIcon(R.mipmap.ic_launcher);
            dialog.setTitle(R.string.app_name);
            // Paging is off because a single record's table has one row per column.
            String wbs = getAllTableHeaders(false);
            wbs += getHTMLFromRow(nombre_tabla, id);
            setHTMLValue((WebView)nv.findViewById(R.id.wbv_detail), wbs);
            dialog.setView(nv);
            dialog.create();
            dialog.show();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same as viewDetail but the record is looked up with an extra table_id.
     */
    protected void viewDetail_ubic(Context contenedor, String nombre_tabla, String id, String table_id){
        try{
            LayoutInflater inflater=(LayoutInflater)contenedor.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View nv=inflater.inflate(R.layout.detalle, null, false);
            AlertDialog.Builder dialog=new AlertDialog.Builder(contenedor);
            dialog.setIcon(R.mipmap.ic_launcher);
            dialog.setTitle(R.string.app_name);
            String wbs = getAllTableHeaders(false);
            // The extra table_id is handed to the three-argument getHTMLFromRow.
            wbs += getHTMLFromRow(nombre_tabla, id, table_id);
            setHTMLValue((WebView)nv.findViewById(R.id.wbv_detail), wbs);
            dialog.setView(nv);
            dialog.create();
            dialog.show();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the id that db.insertar gives, or -1 when it throws.
     */
    public long insertFromMap(DBHelper db, String table_name, Map<String, String> mapa){
        long id = 0;
        try{
            id = db.insertar(table_name, mapa);
        }catch(Exception e){
            e.printStackTrace();
            id=-1;
        }
        return id;
    }

    /**
     * Sends what the WebView currently shows to the system print dialog as a job named after the
     * app with " Document".
     */
    public void createWebPrintJob(Context contenedor, WebView webView) {

        PrintManager printManager =  (PrintManager) contenedor.getSystemService(Context.PRINT_SERVICE);
        // The print adapter takes the WebView's current content.
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
        String jobName = contenedor.getString(R.string.app_name) + " Document";
        printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
    }

    /**
     * Selects rows matching id plus extra_val, both placed straight into the SQL, so extra_val
     * must be a valid condition. Every row writes into the same column map stored under key 0, so
     * the result has at most one entry and later rows overwrite earlier values. Errors return an
     * empty map.
     */
    public Map<Integer,Map<String,String>> getMapFromTable(DBHelper db, String table, String id, String extra_val){
        Map<String,String> columnas = new HashMap<String,String>();
        Map<Integer,Map<String, String>> registros=new HashMap<>();
        // Example: table t, id 5 and extra status > 0 give SELECT * FROM t WHERE id = 5 AND status
        // > 0.
        try(Cursor c=db.getCursorFromQuery("SELECT * FROM "+table+  " WHERE id = "+id+" AND " +extra_val)){
            if(c.moveToFirst()) {
                String[] colNames = c.getColumnNames();
                do {
                    for(String colName: colNames ){
                        columnas.put(colName, getStringValueFromCursor(c, c.getColumnIndex(colName)));
                    }
                    // Always key 0, so several rows do not produce several entries.
                    registros.put(0, columnas);
                }while (c.moveToNext());
            }
        }catch (Exception e){
            e.printStackTrace();

        }
        return registros;
    }

    /**
     * Turns one cell into text according to its SQLite storage type. Integers use getLong, so
     * large ids aren't cut to int. Floats use getFloat, which keeps only about seven significant
     * digits. Blobs print the byte array's default object text, not its contents. A NULL cell
     * falls through to getString and becomes the text "null".
     */
    public String getStringValueFromCursor(Cursor c, int cType){
        switch(c.getType(cType)){
            case Cursor.FIELD_TYPE_INTEGER:
                // Concatenating with "" turns the long into text without a separate conversion
                // call.
                return "" + c.getLong(cType);
            case Cursor.FIELD_TYPE_FLOAT:
                // Single precision, so long decimal coordinates may print fewer digits than
                // stored.
                return String.valueOf(c.getFloat(cType));
            case Cursor.FIELD_TYPE_STRING:
                return "" + c.getString(cType);
            case Cursor.FIELD_TYPE_BLOB:
                // The result is an array type and identity code, not the data itself.
                return "" + c.getBlob(cType);
        }
        // Reached for FIELD_TYPE_NULL; getString returns null and concatenation writes "null".
        return "" + c.getString(cType);
    }

    /**
     * Turns every row into a JSON object of string values and closes the cursor. It skips columns
     * listed in HASH_OMITIR_DETALLE and renames those in MAP_CAMBIA_NOMBRE. If one column throws,
     * the rest of that row is skipped by the break, but the partial row is still added. An empty
     * cursor gives an empty array.
     */
    public JSONArray cur2Json(Cursor cursor) {
        JSONArray resultSet = new JSONArray();

        // Works from the first row whatever position the cursor had; with no rows isAfterLast is
        // true at once.
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            int totalColumn = cursor.getColumnCount();
            JSONObject rowObject = new JSONObject();
            for (int i = 0; i < totalColumn; i++) {
                    try {
                        //Se recupera el nombre de la columna.
                        String nombreColumna=cursor.getColumnName(i);
                        // Omission is checked on the original column name, before any renaming.
                        if (cursor.getColumnName(i) != null && !Constants.HASH_OMITIR_DETALLE.contains(nombreColumna)) {
                            //Se actualizan los nombres de columnas
                            if(Constants.MAP_CAMBIA_NOMBRE.containsKey(nombreColumna)){
                                // Only the key changes; the value is still read by the original
                                // column index.
                                nombreColumna=Constants.MAP_CAMBIA_NOMBRE.get(nombreColumna);
                            }
                            rowObject.put(nombreColumna, cursor.getString(i));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // break leaves only this row's column loop; the outer loop goes on to the
                        // next row.
                        break;
                    }
            }
            // Rows are added even when a column failed, so the array always has one object per
            // row.
            resultSet.put(rowObject);
            cursor.moveToNext();
        }
        // The cursor is closed here, so callers must not use it afterwards.
        cursor.close();
        return resultSet;
    }

    /**
     * Same as cur2Json, plus a field named punto holding "POINT(longitud,latitud)" from the row's
     * coordinates; for example, longitude -99.1 and latitude 19.4 give "POINT(-99.1,19.4)".
     * Longitude comes first, in the order the text is built.
     */
    public JSONArray cur2Json(Cursor cursor, String punto) {
        JSONArray resultSet = new JSONArray();

        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            int totalColumn = cursor.getColumnCount();
            JSONObject rowObject = new JSONObject();
            for (int i = 0; i < totalColumn; i++) {
                try {
                    //Se recupera el nombre de la columna.
                    String nombreColumna=cursor.getColumnName(i);
                    if (cursor.getColumnName(i) != null && !Constants.HASH_OMITIR_DETALLE.contains(nombreColumna)) {
                        //Se actualizan los nombres de columnas
                        if(Constants.MAP_CAMBIA_NOMBRE.containsKey(nombreColumna)){
                            nombreColumna=Constants.MAP_CAMBIA_NOMBRE.get(nombreColumna);
                        }
                        rowObject.put(nombreColumna, cursor.getString(i));
                    }
                    // Written after each column with the same value each time. If longitud or
                    // latitud is missing, getColumnIndex returns -1, getFloat throws, and the row
                    // keeps only its first column.
                    rowObject.put(punto, "POINT("+String.valueOf( cursor.getFloat( (cursor.getColumnIndex("longitud")) ) ) +","+ String.valueOf(cursor.getFloat( (cursor.getColumnIndex("latitud")) ) )+")");


                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
            resultSet.put(rowObject);
            cursor.moveToNext();
        }
        cursor.close();
        return resultSet;
    }

    /**
     * True only when latitude, longitude and accuracy in MAP_REG are all neither empty nor exactly
     * "0"; "0.0" passes. Each key must be present, which resetMaps ensures by seeding MAP_REG with
     * table1's columns, or toString on null throws.
     */
    public boolean hasAllGPSValues(){
        return (Constants.MAP_REG.get("latitud").toString().compareTo("") != 0 && Constants.MAP_REG.get("latitud").toString().compareTo("0") != 0 &&
                Constants.MAP_REG.get("longitud").toString().compareTo("") != 0 && Constants.MAP_REG.get("longitud").toString().compareTo("0") != 0 &&
                Constants.MAP_REG.get("accuracy").toString().compareTo("") != 0 && Constants.MAP_REG.get("accuracy").toString().compareTo("0") != 0);

    }

    /**
     * Stores the caller's map, so views added to it later are also affected by habilitar.
     */
    public void setControles(Map<Integer, View> arr){
        this.mapControles = arr;
    }

    /**
     * Sets enabled and clickable to vl on every registered view; with no map or an empty one
     * nothing happens.
     */
    public void habilitar(boolean vl){
        try {
            if(mapControles != null) {
                if(mapControles.size() > 0) {
                    for (Integer vID : mapControles.keySet()) {
                        View vista = mapControles.get(vID);
                        vista.setEnabled(vl);
                        vista.setClickable(vl);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows msg by default when the value is a prompt.
     */
    public boolean isValidSelection(String valor, String msg){

        return isValidSelection(valor, msg, true);
    }

    /**
     * Fails when valor is either prompt string, the combo prompt or the generic one; this is how a
     * spinner left on its first entry is caught.
     */
    public boolean isValidSelection(String valor, String msg, boolean avisar){
        // Both prompts are compared in the current locale, so stored values must come from the
        // same resources.
        if(valor.compareTo(cntxt.getString(R.string.msg_seleccione_cbo)) != 0 && valor.compareTo(cntxt.getString(R.string.msg_seleccione)) != 0){
            return true;
        }else{
            if(avisar)
                alert(msg);
            return false;
        }
    }

    /**
     * Renders one record vertically, with a row per column holding its name and value. Columns
     * listed in imagenes are shown instead as 256×192 pictures after the table, rotated by class
     * rotate90 when their EXIF orientation is 90 or 270 degrees. Any failure returns the exception
     * message as the page text.
     */
    private String getHTMLFromRow(String nombre_tabla, String id){
        String res="";
        String fotos = "";
        DBHelper db = new DBHelper(cntxt,Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
        Set<String> imagenes = new HashSet<String>();
        // Fixed display size; the image's own aspect ratio is not kept.
        int _width=256, _height=192;
        try(Cursor c = db.selectDetalles(nombre_tabla,id);){
            if(c.moveToFirst()){
                String[] tablas=c.getColumnNames();
                res="<table id='main_table' class='table table-striped table-sm table-bordered table-condensed' width = '100%'>";
                for(int i = 0; i < tablas.length; i++){
                    res+="<tr>";
                    // A column named in imagenes still gets a row opened and closed, but nothing
                    // is written inside it.
                    if(!imagenes.contains(tablas[i])){
                        res+="<th>"+tablas[i].toUpperCase().replace("_"," ")+"</th>";
                        res+="<td>"+c.getString(i)+"</td>";
                    }else{
                        if(c.getString(i).compareTo("") != 0){
                            try {
                                // The column value is used as a file path to read EXIF data and
                                // also as the image src.
                                ExifInterface exif = new ExifInterface(String.valueOf(c.getString(i)));
                                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                String a_class="";
                                // Both 90 and 270 use the same class, which turns the picture a
                                // quarter turn clockwise.
                                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) a_class="rotate90";
                                if (orientation == ExifInterface.ORIENTATION_ROTATE_270) a_class="rotate90";
                                // Pictures are gathered separately and added after the table
                                // closes.
                                fotos += "<div><img width='"+String.valueOf(_width)+"px' height='"+String.valueOf(_height)+"px' src='"+c.getString(i)+"' class='"+a_class+"' /></div>";
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    res+="</tr>";
                }
                res += "</table>";
                res += fotos;
            }
        }catch(Exception e){
            e.printStackTrace();
            // The message replaces any partial table, so the dialog shows the error text instead.
            res = e.getMessage();
        }
        return res;
    }

    /**
     * Same rendering as the two-argument version, with the record selected by both id and
     * table_id.
     */
    private String getHTMLFromRow(String nombre_tabla, String id, String table_id){
        String res="";
        String fotos = "";
        DBHelper db = new DBHelper(cntxt,Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
        Set<String> imagenes = new HashSet<String>();
        int _width=256, _height=192;
        try(Cursor c = db.selectDetalles(nombre_tabla,id, table_id);){
            if(c.moveToFirst()){
                String[] tablas=c.getColumnNames();
                res="<table id='main_table' class='table table-striped table-sm table-bordered table-condensed' width = '100%'>";
                for(int i = 0; i < tablas.length; i++){
                    res+="<tr>";
                    if(!imagenes.contains(tablas[i])){
                        res+="<th>"+tablas[i].toUpperCase().replace("_"," ")+"</th>";
                        res+="<td>"+c.getString(i)+"</td>";
                    }else{
                        if(c.getString(i).compareTo("") != 0){
                            try {
                                ExifInterface exif = new ExifInterface(String.valueOf(c.getString(i)));
                                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                String a_class="";
                                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) a_class="rotate90";
                                if (orientation == ExifInterface.ORIENTATION_ROTATE_270) a_class="rotate90";
                                fotos += "<div><img width='"+String.valueOf(_width)+"px' height='"+String.valueOf(_height)+"px' src='"+c.getString(i)+"' class='"+a_class+"' /></div>";
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    res+="</tr>";
                }
                res += "</table>";
                res += fotos;
            }
        }catch(Exception e){
            e.printStackTrace();
            res = e.getMessage();
        }
        return res;
    }

    /**
     * Crops the centre square of the bitmap, using the shorter side as its edge, and scales it to
     * scale×scale without filtering. Example: 400 wide by 300 tall gives factor 300, longer 400, x
     * = (400 − 300) / 2 = 50 and y = 0, so the 300×300 square starting at (50, 0) is scaled.
     */
    public static Bitmap cropAndScale(Bitmap source, int scale){
        // factor is the shorter side, which becomes the square's edge; longer is the other side.
        int factor = source.getHeight() <= source.getWidth() ? source.getHeight(): source.getWidth();
        int longer = source.getHeight() >= source.getWidth() ? source.getHeight(): source.getWidth();
        // Only the longer axis gets an offset; a square input gives x = y = 0.
        int x = source.getHeight() >= source.getWidth() ?0:(longer-factor)/2;
        int y = source.getHeight() <= source.getWidth() ?0:(longer-factor)/2;
        source = Bitmap.createBitmap(source, x, y, factor, factor);
        // false turns off bilinear filtering, which is faster but rougher when shrinking.
        source = Bitmap.createScaledBitmap(source, scale, scale, false);
        return source;
    }

    /**
     * Current local time as text in yyyy-MM-dd with hour, minutes and seconds, formatted by
     * Android's DateFormat.
     */
    public String ahora(){
        return  android.text.format.DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
    }

    /**
     * Current year as an int, parsed from the four-digit year text.
     */
    public int getCurrentYear(){
        return  Integer.valueOf(android.text.format.DateFormat.format("yyyy", new Date()).toString());
    }

    /**
     * Same moment with no separators, as yyyyMMdd followed by the time digits; full only selects
     * the overload.
     */
    public String ahora(boolean full){
        return  android.text.format.DateFormat.format("yyyyMMddkkmmss", new Date()).toString();
    }

    /**
     * Current time of day only, with hours, minutes and seconds.
     */
    public String getHora(){
        return  android.text.format.DateFormat.format("kk:mm:ss", new Date()).toString();
    }

    /**
     * Today's date as yyyy-MM-dd, the same layout that isDate and validaFecha expect.
     */
    public String hoy(){
        return  android.text.format.DateFormat.format("yyyy-MM-dd", new Date()).toString();
    }

    /**
     * Hides the soft keyboard attached to vw's window; vw only supplies the window token.
     */
    public void hideSoftKeyboard(View vw) {
        InputMethodManager inputMethodManager = (InputMethodManager) this.cntxt.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(vw.getWindowToken(), 0);
    }

    /**
     * Walks the whole view tree below view and adds a touch listener to every view that is not an
     * EditText, so tapping outside a text box hides the keyboard. It replaces any touch listener
     * those views already had. cntxt must be an Activity, or the cast throws before anything is
     * set.
     */
    public void setupUI(final View view) {
        // The cast checks that the context is an Activity; the variable itself is not used
        // further.
        final Activity activity = (Activity) this.cntxt;
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            // EditTexts are skipped so that tapping a text field doesn't close the keyboard it
            // just opened.
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(view);
                    // Returning false leaves the event unconsumed, so clicks and scrolling still
                    // work as usual.
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            // Recursion reaches every descendant, including nested layouts.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * Fills mp with int key → int value from two named columns. The map is cleared only when the
     * cursor has rows, so an empty cursor leaves old entries, and a repeated key keeps the last
     * row's value.
     */
    public void cursorToMap(Cursor cr, Map<Integer,Integer> mp, String key, String val){
        try{
            if(cr.moveToFirst()){
                // Cleared only after confirming there are rows.
                mp.clear();
                do{
                    // A missing column name gives index -1 and getInt throws, which is caught and
                    // logged, leaving the map partly filled.
                    mp.put(cr.getInt(cr.getColumnIndex(key)), cr.getInt(cr.getColumnIndex(val)));
                }while(cr.moveToNext());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same as the int version, but the value column is read as text; valString only selects the
     * overload.
     */
    public void cursorToMap(Cursor cr, Map<Integer,String> mp, String key, String val, boolean valString){
        try{
            if(cr.moveToFirst()){
                mp.clear();
                do{
                    mp.put(cr.getInt(cr.getColumnIndex(key)), cr.getString(cr.getColumnIndex(val)));
                }while(cr.moveToNext());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows html_code in a report dialog on the UI thread. It offers a Print button that sends
     * this WebView to createWebPrintJob, and a Share button that sends the HTML, turned into
     * styled text by Html.fromHtml, through the system chooser. The subject is the app name plus
     * today's date. contenedor must be an Activity.
     */
    protected void showRpt (final Context contenedor, final String html_code){
        final Activity activity=(Activity)contenedor;
        try{

            // Everything runs on the UI thread, so callers on background threads, such as after an
            // upload, can show the report.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebView wb=null;
                    LayoutInflater inflater=(LayoutInflater)contenedor.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View nv=inflater.inflate(R.layout.webview, null, false);
                    wb=(WebView)nv.findViewById(R.id.rpt);
                    AlertDialog.Builder dialog=new AlertDialog.Builder(contenedor);
                    final WebView finalWb = wb;
                    // The dialog buttons close the dialog after their handler runs, as AlertDialog
                    // buttons do by default.
                    dialog.setIcon(R.mipmap.ic_launcher)
                            .setTitle(R.string.title_activity_mostrar)
                            .setPositiveButton(R.string.lbl_print,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            createWebPrintJob(contenedor, finalWb);
                                        }
                                    })
                            .setNegativeButton(R.string.lbl_share,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // ACTION_SEND with a chooser lets the user pick any
                                            // app that accepts text.
                                            Intent sharingintent = new Intent(Intent.ACTION_SEND);
                                            sharingintent.setData(Uri.parse("mailto:"));
                                            sharingintent.setType("text/html");
                                            sharingintent.putExtra(Intent.EXTRA_SUBJECT,  contenedor.getString(R.string.app_name) + " [" + hoy() + "] ");
                                            // Html.fromHtml turns tags into styled text; scripts
                                            // and styles are not carried into the shared text.
                                            sharingintent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<p><b>&nbsp;</b></p>"+html_code));
                                            contenedor.startActivity(Intent.createChooser(sharingintent, contenedor.getString(R.string.app_name)));
                                        }
                                    });
                    wb.setWebViewClient(new WebViewClient(){
                        public void onPageFinished(WebView view, String url) {
                        }
                    });
                    // Software rendering set unconditionally here, unlike setHTMLValue, which
                    // checks the API level first.
                    wb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    wb.getSettings().setJavaScriptEnabled(true);
                    wb.getSettings().setLoadWithOverviewMode(true);
                    wb.getSettings().setUseWideViewPort(true);
                    wb.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
                    wb.setBackgroundColor(contenedor.getResources().getColor(android.R.color.transparent));
                    wb.setVerticalScrollBarEnabled(true);
                    wb.getSettings().setSupportZoom(true);
                    wb.getSettings().setBuiltInZoomControls(true);
                    //Se establece el Valor.
                    wb.loadDataWithBaseURL("file:///android_asset/", html_code, "text/html", "utf-8", null);
                    wb.refreshDrawableState();
                    dialog.setView(nv);
                    dialog.create();
                    dialog.show();
                }
            });
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same dialog as the two-argument version, except that Share sends the summary built by
     * getTextRpt for id_reg instead of the shown HTML. show only selects the overload.
     */
    protected void showRpt (final Context contenedor, final String html_code, final String id_reg, boolean show){
        final Activity activity=(Activity)contenedor;
        try{

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebView wb=null;
                    LayoutInflater inflater=(LayoutInflater)contenedor.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View nv=inflater.inflate(R.layout.webview, null, false);
                    wb=(WebView)nv.findViewById(R.id.rpt);
                    AlertDialog.Builder dialog=new AlertDialog.Builder(contenedor);
                    final WebView finalWb = wb;
                    dialog.setIcon(R.mipmap.ic_launcher)
                            .setTitle(R.string.title_activity_mostrar)
                            .setPositiveButton(R.string.lbl_print,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            createWebPrintJob(contenedor, finalWb);
                                        }
                                    })
                            .setNegativeButton(R.string.lbl_share,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent sharingintent = new Intent(Intent.ACTION_SEND);
                                            // The share text is built when Share is tapped, so it
                                            // reflects the database at that moment.
                                            String html_ = getTextRpt(id_reg);
                                            sharingintent.setData(Uri.parse("mailto:"));
                                            sharingintent.setType("text/html");
                                            sharingintent.putExtra(Intent.EXTRA_SUBJECT,  contenedor.getString(R.string.app_name) + " [" + hoy() + "] ");
                                            sharingintent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(""+html_));
                                            contenedor.startActivity(Intent.createChooser(sharingintent, contenedor.getString(R.string.app_name)));
                                        }
                                    });
                    wb.setWebViewClient(new WebViewClient(){
                        public void onPageFinished(WebView view, String url) {

                        }
                    });
                    wb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    wb.getSettings().setJavaScriptEnabled(true);
                    wb.getSettings().setLoadWithOverviewMode(true);
                    wb.getSettings().setUseWideViewPort(true);
                    wb.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
                    wb.setBackgroundColor(contenedor.getResources().getColor(android.R.color.transparent));
                    wb.setVerticalScrollBarEnabled(true);
                    wb.getSettings().setSupportZoom(true);
                    wb.getSettings().setBuiltInZoomControls(true);
                    //Se establece el Valor.
                    wb.loadDataWithBaseURL("file:///android_asset/", html_code, "text/html", "utf-8", null);
                    wb.refreshDrawableState();
                    dialog.setView(nv);
                    dialog.create();
                    dialog.show();
                }
            });
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Read-only variant: same WebView setup with a caller-given title and no Print or Share
     * buttons.
     */
    protected void showRpt (final Context contenedor, final String html_code, final String title){
        final Activity activity=(Activity)contenedor;
        try{

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebView wb=null;
                    LayoutInflater inflater=(LayoutInflater)contenedor.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View nv=inflater.inflate(R.layout.webview, null, false);
                    wb=(WebView)nv.findViewById(R.id.rpt);
                    AlertDialog.Builder dialog=new AlertDialog.Builder(contenedor);
                    // Only icon and title; the dialog closes by back or an outside tap.
                    dialog.setIcon(R.mipmap.ic_launcher)
                            .setTitle(title);
                    wb.setWebViewClient(new WebViewClient(){
                        public void onPageFinished(WebView view, String url) {

                        }
                    });
                    wb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    wb.getSettings().setJavaScriptEnabled(true);
                    wb.getSettings().setLoadWithOverviewMode(true);
                    wb.getSettings().setUseWideViewPort(true);
                    wb.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
                    wb.setBackgroundColor(contenedor.getResources().getColor(android.R.color.transparent));
                    wb.setVerticalScrollBarEnabled(true);
                    wb.getSettings().setSupportZoom(true);
                    wb.getSettings().setBuiltInZoomControls(true);
                    //Se establece el Valor.
                    wb.loadDataWithBaseURL("file:///android_asset/", html_code, "text/html", "utf-8", null);
                    wb.refreshDrawableState();
                    dialog.setView(nv);
                    dialog.create();
                    dialog.show();
                }
            });
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the HTML summary used for sharing. It reads the nomIdentif value of the table1 row
     * with this id, renders that visit's details with getHTMLTextFromCursor, and puts them under a
     * heading with the company and location names. Returns a short fallback page when there are no
     * details or the heading lookups fail, and null on earlier errors.
     */
    public String getTextRpt(String id_reg){
        try{
            DBHelper db = new DBHelper(cntxt, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
            Map<String, String> where = new HashMap<String, String>();
            where.put("id", String.valueOf(id_reg));
            // The identifier from table1 is what the company and location lookups below use.
            String identificador = db.getColumnValueFromTable(Constants.table1, Constants.nomIdentif, where);
            // This cursor is closed by hand on both paths below.
            Cursor c = db.getDetallesFromVisita(String.valueOf(id_reg));
            if(c.moveToFirst()){
                // Converted before closing the cursor, since the text is built from its rows.
                String detalles = getHTMLTextFromCursor(c);
                c.close();
                try{
                    String cad = "<center><h1>" + cntxt.getString(R.string.lbl_comite) + "</h1><h2>"
                            + cntxt.getString(R.string.lbl_programa) + "</h2><h3>"
                            + cntxt.getString(R.string.lbl_tit_reporte) + "</h3><h4><b>"
                            + cntxt.getString(R.string.empresa_fld) + "</b>&nbsp;"
                            + db.getEmpresaFromUP(identificador) + "</h4><h4><b>"
                            + cntxt.getString(R.string.up_fld) + "</b>&nbsp;"
                            + db.getValorPorID(Constants.cat_ubicaciones_name, identificador)
                            + "</h4></center><br><br>-------------------------------<br><br>" + detalles
                            + "<br>";
                    db.close();
                    return cad;
                }catch(Exception e){
                    e.printStackTrace();
                    String cad = "<!DOCTYPE HTML>" +
                            "<html><body>Hubo un error al tratar de mostrar los datos.</body></html>";
                    // Besides returning the fallback page, its raw markup is also shown as a
                    // toast.
                    alert(cad);
                    db.close();
                    return cad;
                }
            }
            c.close();
            // Fallback when the visit has no detail rows.
            String cad = "<!DOCTYPE HTML>" +
                    "<meta name=\"viewport\" content=\"width=device-width\">" +
                    "<html><body>No se encontraron registros.</body></html>";
            db.close();
            return cad;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes each row as column-name/value blocks separated by a dashed line, in the format used
     * for sharing. Returns an empty string for no rows and null on error.
     */
    public String getHTMLTextFromCursor(Cursor c){
        try{
            String cad = "";
            if(c.moveToFirst()){
                String[] cols = c.getColumnNames();
                do{
                    for(int i = 0; i < cols.length; i++){
                        // Column names are shown as stored, with no case or underscore changes.
                        cad += "<b>" + cols[i] + "</b>:<br>";
                        cad += "&nbsp;&nbsp;&nbsp;&nbsp;" + c.getString(c.getColumnIndex(cols[i])) + "<br><br>";
                    }
                    // Dashed separator after every row, including the last.
                    cad += "-------------------------------<br><br>";
                }while(c.moveToNext());
            }
            return cad;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Swaps the fragment in content_frame using Constants.app's fragment manager. contenedor is
     * only cast and used for the app-name resource. The fragment is remembered in MAP_FR by class,
     * the action bar title becomes app name + " - " + the MAP_FR_TITLES entry, and the drawer
     * closes. Returns false if anything throws.
     */
    public boolean changeFragment(Context contenedor, Fragment fragment){
        try{
            AppCompatActivity activity = (AppCompatActivity) contenedor;
            String titulo = contenedor.getString(R.string.app_name);
            if(fragment != null){
                // The transaction runs on the main activity kept in Constants.app, not necessarily
                // on contenedor.
                FragmentTransaction ft = Constants.app.getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.content_frame, fragment);
                ft.commit();
                // Stored by class, so one instance per fragment type is remembered and a new one
                // replaces the old.
                Constants.MAP_FR.put(fragment.getClass(), fragment);
            }
            if(Constants.app.getSupportActionBar() != null){
                // A class with no entry in MAP_FR_TITLES shows "null" after the dash.
                Constants.app.getSupportActionBar().setTitle(titulo + " - " + Constants.MAP_FR_TITLES.get(fragment.getClass()));
            }
            ((DrawerLayout) Constants.app.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fills MAP_SEGUIMIENTO with verificacion_id → {observacion, recomendacion}. The map is
     * cleared only when the query finds no rows, so with rows, entries for other ids from earlier
     * calls stay.
     */
    public boolean fillSeguimiento(DBHelper db, String id){
        try(Cursor c = db.getSeguimiento(id)){
            if(c.moveToFirst()){
                do{
                    Map<String, String> seguimiento = new HashMap<String, String>();
                    seguimiento.put("observacion", c.getString(c.getColumnIndex("observacion")));
                    seguimiento.put("recomendacion", c.getString(c.getColumnIndex("recomendacion")));
                    // A repeated verificacion_id keeps the last row's texts.
                    Constants.MAP_SEGUIMIENTO.put(c.getInt(c.getColumnIndex("verificacion_id")), seguimiento);
                }while(c.moveToNext());
            }else{
                // No follow-up rows means no follow-up data at all, so the shared map is emptied.
                Constants.MAP_SEGUIMIENTO.clear();
            }
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    // Recorta los bordes transparentes de la imagen
    public static Bitmap trimBitmap(Bitmap bmp){
        // Scans for the smallest box that holds every pixel whose ARGB value is not 0. Only fully
        // zero pixels count as empty, so a transparent pixel with colour bits set is kept. Left
        // edge, top, right and bottom are searched in turn, and each later scan is limited by the
        // earlier results. An all-zero image keeps the full bounds and is returned at full size.
        int endX = bmp.getWidth() - 1;
        int endY = bmp.getHeight() - 1;
        // One int per pixel is copied into memory, so a 1000×1000 image needs about 4 MB here.
        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());

        // Scanning column by column, the first column with any non-zero pixel becomes the left
        // edge.
        int startX = 0;
        buscaInicioX:
        for(int x = 0; x < bmp.getWidth(); x++){
            for(int y = 0; y < bmp.getHeight(); y++){
                if(pixels[bmp.getWidth() * y + x] != 0){
                    startX = x;
                    break buscaInicioX;
                }
            }
        }

        int startY = 0;
        buscaInicioY:
        for(int y = 0; y < bmp.getHeight(); y++){
            // Columns left of startX are already known to be empty, so the row scan starts there.
            for(int x = startX; x < bmp.getWidth(); x++){
                if(pixels[bmp.getWidth() * y + x] != 0){
                    startY = y;
                    break buscaInicioY;
                }
            }
        }

        // Right edge: columns from the far right back to startX, rows from the bottom up to
        // startY.
        buscaFinX:
        for(int x = bmp.getWidth() - 1; x >= startX; x--){
            for(int y = bmp.getHeight() - 1; y >= startY; y--){
                if(pixels[bmp.getWidth() * y + x] != 0){
                    endX = x;
                    break buscaFinX;
                }
            }
        }

        // Bottom edge: rows from the bottom up, each scanned from the right back to startX.
        buscaFinY:
        for(int y = bmp.getHeight() - 1; y >= startY; y--){
            for(int x = bmp.getWidth() - 1; x >= startX; x--){
                if(pixels[bmp.getWidth() * y + x] != 0){
                    endY = y;
                    break buscaFinY;
                }
            }
        }
        // Ends are inclusive, hence +1; for example, columns 10 to 19 give a width of 10.
        return Bitmap.createBitmap(bmp, startX, startY, endX - startX + 1, endY - startY + 1);
    }

    /**
     * Reads the image file and returns it as Base64 PNG text for form upload. PNG is lossless, so
     * the quality value 90 is ignored. Base64.DEFAULT inserts a line break every 76 characters,
     * which stays inside the form field once URL-encoded.
     */
    public String convertBitmapToString(String path){
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Re-encoding as PNG normalises any input format, at the cost of larger output for photos.
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
        // The output contains line breaks because of the DEFAULT flag; NO_WRAP would produce one
        // line.
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    public boolean writePDF(WebView wb, String nombre){
        try{
            new PdfDocument();
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Logs every table in MAP_APP as a JSON string, tagged with the table name between dashes.
     */
    public void debug(){
        for(String K: Constants.MAP_APP.keySet()){
            JSONObject obj=new JSONObject(Constants.MAP_APP.get(K));
            Log.d("---"+K+"---", obj.toString());
        }
    }

    /**
     * Logs one map as a JSON string under a fixed tag.
     */
    public void printMap(Map<String, String> mp){
        JSONObject jsonObject = new JSONObject(mp);
        Log.d("MUESTREO ------>", jsonObject.toString());
    }

    /**
     * Copies cursor rows into map[tab] as id → column map and records their ids. The first row's
     * id goes under key tab, and later rows under "tab|2", "tab|3" and so on. Every id is added to
     * MAP_APP_IDS_HASH[tab], which is reset first. Example: ids 10, 11, 12 give tab→10, tab|2→11,
     * tab|3→12. An empty cursor returns false and leaves map untouched. The cursor must have an id
     * column.
     */
    public boolean addCursorToMap(Map<String,Map<String,Map<String, String>>> map, Cursor cur, String tab){
        try{
            Map<String,String> myMap;
            Map<String,Map<String, String>> mapC= new HashMap<>();
            // Reset even when the cursor is empty, so the set for tab is always fresh after this
            // call.
            Constants.MAP_APP_IDS_HASH.put(tab, new HashSet<Integer>());
            if(cur.moveToFirst() ) {
                String[] colNames = null;
                // Counts rows from 1, so the first row uses the plain key and the numbering of
                // later ones starts at 2.
                int cursor = 1;
                do {
                    myMap= new HashMap<>();
                    colNames = cur.getColumnNames();
                    for (String colNa : colNames) {
                        // Coordinate columns are read as doubles so their text is Java's double
                        // form; every other column keeps its getString text.
                        switch(colNa){
                            case "longitud":
                            case "latitud":
                            case "accuracy":
                            case "distancia_qr":
                                myMap.put(colNa, String.valueOf(cur.getDouble(cur.getColumnIndex(colNa))));
                                break;
                            default:
                                myMap.put(colNa, cur.getString(cur.getColumnIndex(colNa)));
                                break;
                        }

                    }
                    // A missing id column gives index -1 and getInt throws, which the catch turns
                    // into false.
                    int idFromCursor = cur.getInt(cur.getColumnIndex("id"));
                    // Only the first row is stored under the bare table name; this is the key most
                    // screens read.
                    if(cursor > 1) {
                        Constants.MAP_APP_IDS.put(tab + "|" + String.valueOf(cursor), cur.getInt(cur.getColumnIndex("id")));
                    }else {
                        Constants.MAP_APP_IDS.put(tab, cur.getInt(cur.getColumnIndex("id")));
                    }
                    // The set lets callers check membership without walking the numbered keys.
                    Constants.MAP_APP_IDS_HASH.get(tab).add(cur.getInt(cur.getColumnIndex("id")));
                    mapC.put(String.valueOf(idFromCursor), myMap);
                    cursor++;
                } while (cur.moveToNext());
                // The table's rows are published only after every row was read successfully.
                map.put(tab, mapC);
                return true;
            }
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Loads the table1 rows whose muestra_id_padre equals muestreo_id into map under table1's
     * name. addCursorToMap's result is ignored, so true comes back even when no rows matched;
     * false only means an exception.
     */
    public boolean populatingMap(Map<String,Map<String,Map<String, String>>> map, String muestreo_id){
        try {
            DBHelper dbH = new DBHelper(cntxt, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
            try {
                // The cursor is closed by try-with-resources after its rows have been copied.
                try (Cursor cur = dbH.getAllMuestrasWithMuestraPadre(muestreo_id, Constants.table1, "muestra_id_padre")) {
                    if (cur != null) {
                        addCursorToMap(map, cur, Constants.table1);
                    }
                }
                // Reached whether or not any rows were added.
                return true;
            }catch(Exception e){
                e.printStackTrace();
                return false;
            }

        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds the shared MAP_APP for this id, then logs it through debug.
     */
    public boolean createMapApp(String id ){
        try {
            boolean ret = populatingMap( Constants.MAP_APP, id );
            debug();
            return ret;
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the current Constants.ubicacion_id as the parent id.
     */
    public boolean sendToServer(){
        return sendToServer(String.valueOf(Constants.ubicacion_id));
    }

    /**
     * Upload path. It collects rows for muestreo_id and posts them, one JSON field per table, with
     * IMEI, app name, start time and parent id, to SYS_URL. When success is above 0, each reply
     * key is read as a local table name. Its value, an array of objects or one object, supplies
     * local_id values whose rows get status 1. The first failed update shows a toast and returns
     * false; rows marked before it stay marked.
     */
    public boolean sendToServer(String muestreo_id) {
        try {
            DBHelper dbH = new DBHelper(cntxt, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
            // A new id-set map is made before collecting, so the sets reflect only this upload.
            Constants.MAP_APP_IDS_HASH = new HashMap<>();
            Map<String, Map<String, Map<String, String>>> mapa = new HashMap<>();
            populatingMap(mapa, muestreo_id);
            if(isOnline()) {
                // Each table becomes one form field whose value is that table's rows as JSON.
                List<NameValuePair> valueToPass = getListFromMap(mapa, true);
                valueToPass.add(new BasicNameValuePair("IMEI",getIMEI()));
                valueToPass.add(new BasicNameValuePair("APP",cntxt.getString(R.string.app_name)));
                valueToPass.add(new BasicNameValuePair("STARTED", ahora()));
                valueToPass.add(new BasicNameValuePair("muestra_id_padre", muestreo_id));
                // A null reply makes getInt below throw, and the outer catch returns false.
                JSONObject jsonlogin = getJSONFromUrl(Constants.SYS_URL, valueToPass);
                // The same change, status set to "1", is applied to every acknowledged row.
                Map<String, String> data = new HashMap<String,String>();
                data.put("status", "1");
                // Only a positive success value counts as accepted.
                if(jsonlogin.getInt("success") > 0 ){
                    Iterator<String> iter = jsonlogin.keys();
                    while(iter.hasNext()){
                        String key = iter.next();
                        Log.d(key, jsonlogin.get(key).toString());
                        Log.d("clase", jsonlogin.get(key).getClass().toString());
                        // Scalar entries such as success and msg are neither arrays nor objects,
                        // so they are skipped.
                        if(jsonlogin.get(key) instanceof JSONArray ){
                            for(int i = 0; i < ( (JSONArray) jsonlogin.get(key) ).length(); i++ ){
                                // Each element names one local row by local_id; the key is used as
                                // the table name for the update.
                                if(!dbH.updateWithMap(key, ( (JSONArray) jsonlogin.get(key) ).getJSONObject(i).getInt("local_id"), data) ) {
                                    alert(cntxt.getString(R.string.msg_error_act_status));
                                    return false;
                                }
                            }
                        }else if(jsonlogin.get(key) instanceof JSONObject ){
                            // A single acknowledged row arrives as an object instead of an array.
                            int localID = ( (JSONObject) jsonlogin.get(key) ).getInt("local_id");
                            if( !dbH.updateWithMap(key, localID, data) ) {
                                alert(cntxt.getString(R.string.msg_error_act_status));
                                return false;
                            }
                        }
                    }
                    try {
                        // On the selection tab, the fragment is rebuilt so it shows the new
                        // statuses; a failure there doesn't change the result.
                        if(Constants.tab_active == Constants.tab_seleccion) {
                            Seleccion fr_sel = new Seleccion();
                            this.changeFragment(cntxt, fr_sel);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    return true;
                }else{
                    // A rejection with a msg shows it in a dialog; one without a msg returns false
                    // silently.
                    if(jsonlogin.has("msg"))
                        confirmDialog(cntxt.getString(R.string.msg_error_no_linea) ,jsonlogin.getString("msg"));
                }
            }
            else{
                alert(cntxt.getString(R.string.msg_error_no_linea));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Random integer from 0 to 100 inclusive, as text; nextInt(101) excludes 101.
     */
    String randomNumber(){
        return String.valueOf(new Random().nextInt(101) + 0);
    }

    // Sets the status of the records that sendToServer(muestra_id_padre) sends.
    boolean insertUpdateRespuesta(DBHelper db, String muestra_id_padre, int status){
        try (Cursor cur = db.getAllMuestrasWithMuestraPadre(muestra_id_padre, Constants.table1, "muestra_id_padre")) {
            Map<String, String> camposMod=new HashMap<String, String>();
            Map<String, String> where=new HashMap<String, String>();
            camposMod.put("status",String.valueOf(status));
            camposMod.put(Constants.nomUpdated,ahora());
            // A null cursor ends the method with false without entering the loop.
            boolean ok = cur != null;
            while (ok && !cur.isAfterLast()) {
                where.put("id", cur.getString(cur.getColumnIndex("id")));
                // ok carries the last update's result and also stops the loop.
                ok = db.updateFromMap(Constants.table1, camposMod, where);
                cur.moveToNext();
            }
            return ok;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Number of stations for a case, based on the tipo_siembra_id of the matching location rows:
     * 30 when it is 2, otherwise 10, with the last row deciding. Returns -1 when no row matches or
     * the query fails, and both callers turn that into 10.
     */
    int getNumEstacionesPorCaso(DBHelper dbh, String caso_id){
        int caso_count = -1;
        try (Cursor c = dbh.SelectFromTabla( Constants.cat_ubicaciones_name,"tipo_siembra_id", "AND caso_id = " + caso_id)) {
            if (c.moveToFirst()) {
                do {
                    // Example: tipo_siembra_id 2 gives 30 stations, while 1 or 3 gives 10.
                    if (c.getInt(c.getColumnIndex("tipo_siembra_id")) != 2) {
                        caso_count = 10;
                    } else {
                        caso_count = 30;
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
       return caso_count;
    }

    /**
     * Returns the tipo_siembra_id of the last matching location row for the case, or -1 when none
     * match or the query fails.
     */
    int getTipoSiembraIdPorCaso(DBHelper dbh, String caso_id){
        int tipo_siembra_id = -1;
        try (Cursor c = dbh.SelectFromTabla( Constants.cat_ubicaciones_name,"tipo_siembra_id", "AND caso_id = " + caso_id)) {
            if (c.moveToFirst()) {
                do {
                    tipo_siembra_id = c.getInt(c.getColumnIndex("tipo_siembra_id"));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tipo_siembra_id;
    }

    /**
     * Recursively turns a JSONObject into a HashMap: nested objects become maps and arrays become
     * lists, while other values are kept as returned by get. JSONObject.NULL stays as that marker
     * object rather than Java null. Example: {"a":[1,{"b":2}]} becomes a → [1, {b=2}].
     */
    public static Map<String, Object> JSONToMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = (String) keysItr.next();
            Object value = object.get(key);
            // The two branches let the conversion recurse to any nesting depth.
            if(value instanceof JSONArray) {
                value = JSONToList((JSONArray) value);
            }
            else if(value instanceof JSONObject) {
                value = JSONToMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Converts each array element the same way as JSONToMap, keeping element order.
     */
    public static List<Object> JSONToList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if(value instanceof JSONArray) {
                value = JSONToList((JSONArray) value);
            }
            else if(value instanceof JSONObject) {
                value = JSONToMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Shows an OK-only, non-cancelable message dialog on the UI thread, so it can be called from
     * background work. cntxt must be an Activity; otherwise the cast fails and the error is only
     * logged.
     */
    public void confirmDialog( final String title, final String message) {
        try {
            Activity a = (Activity) this.cntxt;
            // runOnUiThread runs at once when already on the UI thread, or posts the work
            // otherwise.
            a.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(cntxt);
                    alertDialog.setIcon(R.mipmap.ic_launcher);
                    alertDialog.setTitle(title);
                    alertDialog.setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(cntxt.getString(R.string.lbl_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }

            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Switches between stored and displayed forms: with toUpper, fecha_hora becomes FECHA HORA;
     * without it, Fecha Hora becomes fecha_hora. The round trip is exact only for names that are
     * lower-case with underscores.
     */
    public String changeSpaces(String text, boolean toUpper){
        if(toUpper){
            return text.replace("_", " ").toUpperCase();
        }else{
            return text.replace(" ", "_").toLowerCase();
        }
    }

    /**
     * Opens a time picker and, on save, writes today's date plus the chosen hour and minute with
     * seconds 00 into userInput. It returns true once the dialog is shown, before any choice is
     * made.
     */
    public boolean showTimeSel(final EditText userInput, final String titulo, String ids_catalogos){
        try {
            final AlertDialog.Builder alert = new AlertDialog.Builder(this.cntxt);
            alert.setTitle(cntxt.getString(R.string.title_dialog_time));
            final TimePicker tp = new TimePicker(this.cntxt);
            alert.setView(tp);

            alert.setPositiveButton(cntxt.getString(R.string.lbl_guardar),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Hours and minutes below 10 get a leading zero: 9:05 gives "<today>
                            // 09:05:00".
                            userInput.setText((hoy() + " " + ((tp.getCurrentHour() < 10) ? "0" + tp.getCurrentHour() : tp.getCurrentHour()) + ":" + ((tp.getCurrentMinute() < 10) ? "0" + tp.getCurrentMinute() : tp.getCurrentMinute()) + ":00"));

                        }
                    });

            alert.setNegativeButton(cntxt.getString(R.string.lbl_cancelar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();

                }
            });
            alert.show();
            // true only means the dialog opened.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Validates a spinner: the selection must be non-empty and not a prompt, or the spinner gets
     * focus and the user sees msgErr. On success, the id that getIDPorValor finds for the label is
     * put in maps under key. An empty spinner has no selected item, which throws and returns false
     * without a message.
     */
    boolean validarSpin(Spinner spin, String msgErr, String tabla, String key, Map<String, String> maps){
        boolean isValid = true;
        try {
            // A fresh helper is stored in the shared field on every call.
            dbH = new DBHelper(cntxt, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
            // The shown label is what's validated and then looked up.
            String _val = spin.getSelectedItem().toString();
            isValid = isNotEmpty(_val, msgErr);
            if (!isValid) {
                spin.requestFocus();
                return isValid;
            }
            isValid = isValidSelection(_val, msgErr);
            if (!isValid) {
                spin.requestFocus();
                return isValid;
            }
            // The stored value is the id, not the shown label.
            maps.put( key, dbH.getIDPorValor(tabla, spin.getSelectedItem().toString()) );
            return isValid;
        }catch (Exception e){
            e.printStackTrace();
            isValid = false;
        }
        return isValid;
    }

    /**
     * Same checks as validarSpin, with the lookup done against the named column campo.
     */
    boolean validarSpin(Spinner spin, String msgErr, String tabla, String campo, String key, Map<String, String> maps){
        boolean isValid = true;
        try {
            dbH = new DBHelper(cntxt, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
            String _val = spin.getSelectedItem().toString();
            isValid = isNotEmpty(_val, msgErr);
            if (!isValid) {
                spin.requestFocus();
                return isValid;
            }
            isValid = isValidSelection(_val, msgErr);
            if (!isValid) {
                spin.requestFocus();
                return isValid;
            }
            // campo tells getIDPorValor which column to match the label against.
            maps.put( key, dbH.getIDPorValor(tabla, spin.getSelectedItem().toString(), campo) );
            return isValid;
        }catch (Exception e){
            e.printStackTrace();
            isValid = false;
        }
        return isValid;
    }

    /**
     * Requires non-empty text whose trimmed length is more than 2: "ab " fails and "abc" passes.
     * On success the text is stored untrimmed under key; on failure the field gets focus.
     */
    boolean validaEditText(EditText editTxt, String msgErr, Map<String, String> maps, String key){
        boolean isValid=true;
        try {
            String _val = editTxt.getText().toString();
            isValid = isNotEmpty(_val, msgErr);
            if (!isValid) {
                editTxt.requestFocus();
                return isValid;
            }
            // Only this step shows msgErr itself; the empty check already shows it through
            // isNotEmpty.
            isValid = (_val.trim().length() > 2);
            if (!isValid) {
                editTxt.requestFocus();
                alert(msgErr);
                return isValid;
            }
            // Stored exactly as typed, including leading or trailing spaces.
            maps.put(key, _val);
            return isValid;
        } catch (Exception e) {
            e.printStackTrace();
            isValid = false;
        }
        return isValid;
    }

    /**
     * Requires the trimmed text to have exactly len characters: with len 5, "12345" passes and "
     * 1234" fails because trimming leaves 4. On success the untrimmed text goes into map under
     * key.
     */
    boolean validaEditTextLength(EditText editTxt, Integer len, String msgErr, Map<String, String> map, String key){
        boolean isValid=true;
        try {
            String _val = editTxt.getText().toString();
            isValid = isNotEmpty(_val, msgErr);
            if (!isValid) {
                editTxt.requestFocus();
                return isValid;
            }
            // len is unboxed for the comparison, so a null len throws and the catch returns false.
            isValid = (_val.trim().length() == len);
            if (!isValid) {
                editTxt.requestFocus();
                alert(msgErr);
                return isValid;
            }
            map.put(key, _val);
            return isValid;
        } catch (Exception e) {
            e.printStackTrace();
            isValid = false;
        }
        return isValid;
    }

    /**
     * Same exact-length check without storing the value.
     */
    boolean validaEditTextLength(EditText editTxt, Integer len, String msgErr){
        boolean isValid=true;
        try {
            String _val = editTxt.getText().toString();
            isValid = isNotEmpty(_val, msgErr);
            if (!isValid) {
                editTxt.requestFocus();
                return isValid;
            }
            isValid = (_val.trim().length() == len);
            if (!isValid) {
                editTxt.requestFocus();
                alert(msgErr);
                return isValid;
            }
            return isValid;
        } catch (Exception e) {
            e.printStackTrace();
            isValid = false;
        }
        return isValid;
    }

    /**
     * Requires non-empty text that passes isNumeric and is strictly above min: with min 0, "0"
     * fails and "0.1" passes. On success the text goes into maps under key.
     */
    boolean validaEditTextMin(EditText editTxt, String msgErr, float min, Map<String, String> maps, String key){
        boolean isValid=true;
        try {
            String _val = editTxt.getText().toString();
            isValid = isNotEmpty(_val, msgErr);
            if (!isValid) {
                editTxt.requestFocus();
                return isValid;
            }
            // isNumeric rejects forms like "1e3" or "5." even though Float.valueOf would accept
            // them.
            isValid = isNumeric(_val);
            if (!isValid) {
                editTxt.requestFocus();
                alert(msgErr);
                return isValid;
            }
            // Float.valueOf is safe here because isNumeric already checked the text.
            isValid = validaMin(Float.valueOf(_val), msgErr, min);
            if (!isValid) {
                editTxt.requestFocus();
                return isValid;
            }
            maps.put(key, _val);
            return isValid;
        } catch (Exception e) {
            e.printStackTrace();
            isValid = false;
        }
        return isValid;
    }

    /**
     * Requires non-empty numeric text within min and max inclusive: with 0 to 100, "100" passes
     * and "100.5" fails with the range message. On success the text goes into maps under key.
     */
    boolean validaTextRango(EditText editTxt, String msgErr, float min, float max, Map<String, String> maps, String key){
        boolean isValid=true;
        try {
            String _val = editTxt.getText().toString();
            isValid = isNotEmpty(_val, msgErr);
            if (!isValid) {
                editTxt.requestFocus();
                return isValid;
            }
            isValid = isNumeric(_val);
            if (!isValid) {
                editTxt.requestFocus();
                alert(msgErr);
                return isValid;
            }
            // validaRango adds the allowed range to the toast text.
            isValid = validaRango(Float.valueOf(_val), msgErr, min, max);
            if (!isValid) {
                editTxt.requestFocus();
                return isValid;
            }
            maps.put(key, _val);
            return isValid;
        } catch (Exception e) {
            e.printStackTrace();
            isValid = false;
        }
        return isValid;
    }

    /**
     * Whatever value inclusive holds, passing it selects the inclusive validaMin, so min itself is
     * accepted. For example, min 0 with "0" passes here but fails in the five-argument version.
     */
    boolean validaEditTextMin(EditText editTxt, String msgErr, float min, boolean inclusive, Map<String, String> maps, String key){
        boolean isValid=true;
        try {
            String _val = editTxt.getText().toString();
            isValid = isNotEmpty(_val, msgErr);
            if (!isValid) {
                editTxt.requestFocus();
                return isValid;
            }
            isValid = isNumeric(_val);
            if (!isValid) {
                editTxt.requestFocus();
                alert(msgErr);
                return isValid;
            }
            // The boolean is passed only to pick the validaMin overload; its value is not read
            // there.
            isValid = validaMin(Float.valueOf(_val), msgErr, min, inclusive);
            if (!isValid) {
                editTxt.requestFocus();
                return isValid;
            }
            maps.put(key, _val);
            return isValid;
        } catch (Exception e) {
            e.printStackTrace();
            isValid = false;
        }
        return isValid;
    }

    /**
     * Resets the app's shared state for a fresh session. Without a stored IMEI the activity is
     * asked to finish, but the resets below still run because finish() does not stop this method.
     */
    public void restartApp(){
        // Both null and empty IMEI count as missing.
        if(Constants.MyIMEI == null || "".equals(Constants.MyIMEI)) {
            ((Activity) cntxt).finish();
        }

        // Fresh maps drop every cached fragment, title, navigation id, column rename and follow-up
        // entry.
        Constants.MAP_FR = new HashMap<>();
        Constants.MAP_FR_TITLES = new HashMap<>();
        Constants.MAP_FR_NAV = new HashMap<>();
        Constants.MAP_CAMBIA_NOMBRE = new HashMap<>();
        Constants.MAP_SEGUIMIENTO = new HashMap<>();

        Constants.mapCatalogosID = new HashMap<>();
        // Recreated with only the updated-timestamp column, so cur2Json leaves that column out of
        // uploads.
        Constants.HASH_OMITIR_DETALLE = new HashSet<>();
        // The set starts with exactly this one column name.
        Constants.HASH_OMITIR_DETALLE.add(Constants.nomUpdated);
        Constants.selectedItem = null;
        // resetMaps then rebuilds the per-session maps and fills in titles and navigation ids
        // again.
        this.resetMaps();
    }

    /**
     * Replaces every per-session static map with a new one and sets the current ids to -1. It
     * registers the fragment titles and drawer ids again, and rebuilds MAP_REG and MAP_REG_DET
     * with every column of table1 and table2 set to "". It also clears the QR point and calls
     * setAM(null) on the location listener.
     */
    public void resetMaps(){
        // New objects rather than clear(), so any code still holding an old map keeps its own
        // copy.
        Constants.MAP_APP = new HashMap<>();
        Constants.MAP_FR = new HashMap<>();
        Constants.MAP_APP_IDS=new HashMap<>();
        Constants.MAP_APP_IDS_HASH=new HashMap<>();
        Constants.MAP_REG = new HashMap<>();
        Constants.MAP_REG_DET = new HashMap<>();
        Constants.MAP_IMAGES = new HashSet<>();
        Constants.MAP_GPS = new HashMap<>();
        Constants.mapCatalogosID = new HashMap<>();
        // -1 marks that no location or main record is selected yet.
        Constants.ubicacion_id = -1;
        Constants.main_id = -1;
        Constants.method=0;
        Constants.qrRawText = "";
        Constants.MAP_OBSERVACIONES=new HashMap<>();
        Constants.MAP_VERIFICACIONES=new HashMap<>();
        Constants.MAP_RECOMENDACIONES=new HashMap<>();

        // Both Registro screens share the same title.
        Constants.MAP_FR_TITLES.put(Seleccion.class, cntxt.getString(R.string.title_seleccion) );
        Constants.MAP_FR_TITLES.put(Subir_datos.class, cntxt.getString(R.string.title_sincronizar) );
        Constants.MAP_FR_TITLES.put(Revisar.class, cntxt.getString(R.string.title_revision) );
        Constants.MAP_FR_TITLES.put(Registro2.class, cntxt.getString(R.string.title_activity_registro) );
        Constants.MAP_FR_TITLES.put(Registro.class, cntxt.getString(R.string.title_activity_registro) );
        Constants.MAP_FR_TITLES.put(sync_cat.class, cntxt.getString(R.string.title_sincronizar) );

        // Only these four fragments map to drawer items; the Registro screens have none.
        Constants.MAP_FR_NAV.put(Seleccion.class, R.id.nav_seleccion);
        Constants.MAP_FR_NAV.put(Subir_datos.class, R.id.nav_subir_datos);
        Constants.MAP_FR_NAV.put(Revisar.class, R.id.nav_revisar);
        Constants.MAP_FR_NAV.put(sync_cat.class, R.id.nav_sync);

        // Seeding every column with "" lets hasAllGPSValues and the forms find each key without
        // null checks.
        initializeMapFromTable(Constants.table1, Constants.MAP_REG);
        initializeMapFromTable(Constants.table2, Constants.MAP_REG_DET);
        Constants.QR_Lat = 0;
        Constants.QR_Lon = 0;
        Constants.QR_Name = "";
        // Only runs when a location listener exists.
        if(Constants.mlocListener != null){
            ((MyLocationListener)Constants.mlocListener).setAM(null);
        }
    }

    /**
     * Shows the current sample's detail rows from table2, for Constants.main_id with status above
     * 0 and newest id first, as a delete grid. Visible columns are the index (#), the time part of
     * fecha_hora, and the distance to the previous point rounded to 2 decimals.
     */
    public void updateWebView(WebView wb){
        DBHelper dbh = new DBHelper(cntxt, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
        long muestreo_id_ = Constants.main_id;
        // The id column is selected so getGridHTMLFromCursor can build delete buttons, though it
        // is hidden from view.
        try(Cursor c=dbh.SelectFromTabla(Constants.table2, "id, "+
                "indice as '#', "+
                "time(fecha_hora) as 'Hora', "+
                "ROUND(distancia_punto_anterior,2) as 'Dist. ant.' ",
                " AND muestreo_id =  " + String.valueOf(muestreo_id_) +
                        " AND status > 0 ",
                "ID DESC"
        )) {
            // The cursor is read fully into HTML before try-with-resources closes it.
            this.setHTMLValue(wb, this.getGridHTMLFromCursor(c, Constants.table2));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Vibrates for milis milliseconds.
     */
    public void vibra(int milis){
        Vibrator vibrator = (Vibrator) this.cntxt.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milis);
    }

    /**
     * Metres between two points given as longitude then latitude, via Location.distanceTo; returns
     * -1 if anything throws. The float parameters keep about seven significant digits of each
     * coordinate.
     */
    public float getDistance(float lon_p, float lat_p, float lon_g, float lat_g){
        float dist = -1;
        try{

            Location qrLocation = new Location("LP");
            qrLocation.setLongitude(lon_p);
            qrLocation.setLatitude(lat_p);
            Location gpsLocation = new Location("MP");
            gpsLocation.setLongitude(lon_g);
            gpsLocation.setLatitude(lat_g);
            dist = gpsLocation.distanceTo(qrLocation);
        }catch(Exception e){
            e.printStackTrace();
        }
        return  dist;
    }

    /**
     * Reads one cursor row into a column → text map, using the same rules as addCursorToMap:
     * coordinates are read as doubles and other columns as text. Returns null when row is out of
     * range or reading fails.
     */
    public Map<String, String> cursorRowToMap(Cursor cur, int row) {
        try{
            // moveToPosition returns false for an out-of-range row, so no exception is needed for
            // that case.
            if(cur.moveToPosition(row)) {
                Map<String, String> myMap = new HashMap<>();
                for (String colNa : cur.getColumnNames()) {
                    switch(colNa){
                        case "longitud":
                        case "latitud":
                        case "accuracy":
                        case "distancia_qr":
                            myMap.put(colNa, String.valueOf(cur.getDouble(cur.getColumnIndex(colNa))));
                            break;
                        default:
                            myMap.put(colNa, cur.getString(cur.getColumnIndex(colNa)));
                            break;
                    }
                }
                return myMap;
            }else{
                return null;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only the layout's direct children are touched: buttons are enabled or disabled, and
     * EditTexts get the hint text.
     */
    public void enableButtonsInLL(LinearLayout ll, boolean enable, String hint){
        try{
            // Walks backwards, the same order as removeButtonsInLL.
            for(int i=ll.getChildCount()-1; i>=0; i--){
                View view = ll.getChildAt(i);
                if(view instanceof Button) {
                    view.setClickable(enable);
                    view.setEnabled(enable);
                }else if(view instanceof EditText){
                    EditText et = (EditText)view;
                    et.setHint(hint);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Removes every direct Button child and disables the EditTexts, leaving other views as they
     * are.
     */
    public void removeButtonsInLL(LinearLayout ll){
        try{
            int ii=ll.getChildCount();
            // Going from the last index down means removing a child never shifts a position not
            // yet visited.
            for(int i=ii-1; i>=0; i--){
                if(ll.getChildAt(i) instanceof Button)
                    ll.removeViewAt(i);
                else if(ll.getChildAt(i) instanceof EditText) {
                    ll.getChildAt(i).setClickable(false);
                    ll.getChildAt(i).setEnabled(false);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Maps a bearing in degrees from Location.bearingTo (−180 to 180, 0 = north, clockwise) to one
     * of eight 45° sectors centred on each direction. Each sector includes its upper boundary, so
     * 22.5 gives N and −22.5 gives NW; 30 gives NE and −100 gives W. Exactly −157.5, or any value
     * outside −180 to 180, matches no branch and returns an empty string.
     */
    public String getOrien(float direction){
        String orientation = "";
        // North covers −22.5 to 22.5; it is split at 0 only because the sectors are written as
        // ranges.
        if((direction>-22.5&&direction<=0)||(direction>0&&direction<=22.5)){
            orientation = "N";
        }
        else if(direction>22.5&&direction<=67.5){
            orientation = "NE";
        }
        else if(direction>67.5&&direction<=112.5){
            orientation = "E";
        }
        else if(direction>112.5&&direction<=157.5){
            orientation = "SE";
        }
        else if((direction>157.5&&direction<=180)||(direction<-157.5&&direction>=-180)){
            // South wraps around ±180, so it is tested as two ranges.
            orientation = "S";
        }
        else if(direction>-157.5&&direction<=-112.5){
            orientation = "SW";
        }
        else if(direction>-112.5&&direction<=-67.5){
            orientation = "W";
        }
        else if(direction>-67.5&&direction<=-22.5){
            orientation = "NW";
        }
        return orientation;
    }

    public boolean puedeInsertar(){
        return true;
    }

    public boolean showResumenCaso(int caso_id, boolean alerta){
        return true;
    }

}
