package ixvilor.movil.muestreo2;

import android.location.LocationListener;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds app-wide settings and mutable shared state as statics; the private constructor keeps the
 * class from being instantiated.
 */
public final class Constants {

    /**
     * Accuracy threshold for a GPS fix, compared against reported accuracy values.
     */
    public static final Float MIN_ACCURACY = 15f;
    /**
     * The system property muestreo.host points the app at another server, e.g. 127.0.0.1:8080.
     */
    public static final String HOST = System.getProperty("muestreo.host", "campo.example");
    /**
     * All service URLs are built from HOST, so changing the host here retargets every endpoint
     * below.
     */
    public static final String MAIN_CONTROLLER_URL = "http://"+HOST+"/mobile.php/";
    public static final String SYS_URL = MAIN_CONTROLLER_URL + "muestreo2/guarda_detalle";
    public static final String SYS_URL_UPDTABLE = MAIN_CONTROLLER_URL + "muestreo2/update_table";
    public static final String SYS_URL_UPDTABLEUBIC = MAIN_CONTROLLER_URL + "muestreo2/update_table_ubicaciones";
    public static final String SYS_URL_FOTO = MAIN_CONTROLLER_URL + "muestreo2/guarda_foto";
    public static final String SYS_URL_UF = MAIN_CONTROLLER_URL + "muestreo2/upload_file";
    public static final String SYS_APP_NAME = "MUESTREO";
    public static final String SYS_CONTROLLER_NAME = "muestreo2";
    /**
     * Resolves to "db_MUESTREO"; renaming SYS_APP_NAME changes the database file name and leaves
     * existing local data behind.
     */
    public static final String SQLITE_DB_NAME = "db_" + SYS_APP_NAME;
    /**
     * Raising this version makes Android's SQLite helper run its upgrade path on installed copies.
     */
    public static final int SQLITE_DB_VERSION = 13;
    public static final double minSuperficie = 0.0001;
    public static final double maxSuperficie = 800;
    public static final int numeroDeCatalogos = 3;
    /**
     * Evaluates to 9; it sizes DB_TABLES and does not follow numeroDeCatalogos if that changes.
     */
    public static final int numeroDeTablasTotales = 3 * 3;

    public static double distLat = 10000;
    public static double distLon = 10000;
    public static double distanciaAMuestra = 5;
    /**
     * -9999 marks "no reading yet" for the last known position and accuracy.
     */
    public static double lastLatitud = -9999;
    public static double lastLongitud = -9999;
    public static double lastAccuracy = -9999;

    /**
     * Evaluates to 60, twice the station count of 30.
     */
    public static int numeroDeRegistros = 30 * 2;
    public static int numeroDeEstaciones = 30;
    public static int numeroDeLineas = 30;
    public static int numeroDePlantas = 5;
    /**
     * Método usado para obtener las coordenadas
     */
    public static int method;
    /*
    * Campos de la tabla catálogo, no todas las tablas usan todos los campos definidos
    * */
    public static final String fld_catalogo_name = "name";
    public static final String campo_fecha = "fecha";

    /**
     * Column names that must match the definitions in DBCreation: tbl_muestreo has
     * muestra_id_padre and submuestra_id_padre, and tbl_muestreo_detalle has muestreo_id.
     */
    public static final String col_id_principal = "muestra_id_padre";
    public static final String col_id_principal_3 = "submuestra_id_padre";
    public static final String col_id_principal_2 = "muestreo_id";

    /**
     * Las variables table1 y table2 son las dos tablas principales del programa, pensadas como una tabla padre-hijo
     */
    public static String table1 = "tbl_muestreo";
    public static String table2 = "tbl_muestreo_detalle";
    public static int table_id;

    public static float valorReferencia = 23;
    public static int valMaxInput = 10000;
    public static AppCompatActivity app;
    public static EditText QRET;
    public static Map<Object, Fragment> MAP_FR;
    public static Map<Object, String> MAP_FR_TITLES;
    public static Map<String, String> MAP_CAMBIA_NOMBRE;
    public static Map<String, String> MAP_REG_DET;
    public static Map<String, String> MAP_REG;
    public static Map<String, String> MAP_GPS;
    public static Map<Integer, Integer> MAP_CONTROLS_IDS;
    public static Map<Integer, Integer> MAP_VERIFICACIONES;
    public static Map<Integer, String> MAP_OBSERVACIONES;
    public static Map<Integer, String> MAP_ID_OBSERVACIONES;
    public static Map<Integer, String> MAP_RECOMENDACIONES;
    public static Map<Integer, String> MAP_ID_RECOMENDACIONES;
    public static Map<Integer, String> MAP_ID;
    public static Map<Integer, Map<String, String>> MAP_SEGUIMIENTO;
    public static Map<String, HashSet<Integer>> MAP_APP_IDS_HASH;
    public static Map<Object, Integer> MAP_FR_NAV;
    public static Map<String, Integer> MAP_APP_IDS;
    public static Map<String, Map<String, Map<String, String>>> MAP_APP;
    public static final int RQ_QR_MAIN = 1;
    public static final int RQ_QR_MUESTRA = 100;
    /**
     * -1 means no main record is selected yet.
     */
    public static long main_id = -1;
    public static int tab_count = 6;
    /**
     * Matches tab_seleccion (0). tab_count is 6, so indices 6 and 7 (tab_formulario and tab_sync)
     * fall outside that count.
     */
    public static int tab_active = 0; //Primer tab, selección
    /**
     * -1 means no QR label has been read yet.
     */
    public static int QR_CampoID = -1;
    public static int QR_VariedadID = -1;
    public static float QR_Lat;
    public static float QR_Lon;
    public static FragmentManager appFM;
    public static TabHost mTab;
    public static String QR_Name = "";
    public static String QR_CampoName = "";
    public static String QR_VariedadName = "";
    public static Toast lastMToast;
    public static int wbFontSize = 12;


    public static boolean isDebuggable = false;
    public static MenuItem selectedItem;

    public static final String GPSProv = LocationManager.GPS_PROVIDER;
    public static LocationManager mlocManager;
    public static LocationListener mlocListener;
    /**
     * 10 000 ms, so 10 seconds between location updates.
     */
    public static long mTimeInterval = 1000 * 10;

    public static Map<String, String> mapCatalogosID;

    public static Toast mToast;
    public static HashSet<String> HASH_OMITIR_DETALLE;
    public static HashSet<String> MAP_IMAGES;
    public static String MyIMEI = "";

    public static JSONObject json;

    public static boolean registrosObligados = true;
    public static final String nomLatitud = "latitud";
    public static final String nomLongitud = "longitud";
    public static final String nomAccuracy = "accuracy";
    /**
     * Same column as nomAccuracy; both names map to "accuracy".
     */
    public static final String nomPrecision = "accuracy";
    public static final String nomDistancia = "distancia_qr";
    public static final String nomGuardado = "is_closed";

    public static boolean cat_ubicaciones = true;
    public static String cat_ubicaciones_name = "cat_muestras";
    public static String nomIdentif = "id";
    public static String nomHoraSat = "fecha_hora_sat";
    public static String nomFecha = "fecha";
    public static String nomFechaHora = "fecha_hora";
    public static String nomCreated = "created";
    public static String nomUpdated = "updated";
    public static String nomStatus = "status";
    public static String nomIMEI = "imei";

    public static final String nomTVId = "tv_id";
    public static final String nomLLID = "ll_id";
    public static final String nomOrientacion = "orientation";
    public static Map<String, Integer> MAP_TABLA_CUENTA;
    public static String qrRawText = "";
    //Posiciones de los campos dentro del texto de la etiqueta QR
    public static final int qrIDPosition = 0;
    public static final int qrNamePosition = 1;
    public static final int qrLonPosition = 2;
    public static final int qrLatPosition = 3;
    public static final int qrVariedadIdPosition = 4;
    public static final int qrCampoIdPosition = 5;
    public static final int qrVariedadNamePosition = 6;
    public static final int qrCampoNamePosition = 7;
    /**Constantes referentes al campo de la ubicacion del registro*/
    public static final String fld_ubicacion_id =nomIdentif;
    public static final String fld_ubicacion_name = "name";
    public static final String fld_ubicacion_lat = "latitud";
    public static final String fld_ubicacion_lon = "longitud";



    /**
     * Arrays are created with fixed lengths but stay empty until filled elsewhere; each element is
     * null until then.
     */
    public static final String[] DB_CATALOGOS = new String[numeroDeCatalogos];
    public static final String[] DB_TABLES = new String[numeroDeTablasTotales];

    public static final String remote_fld_record_id = "id";

    public static String[] catalogos = new String[numeroDeCatalogos];


    public static final int tab_seleccion = 0;
    public static final int tab_registro = 1;
    public static final int tab_subir_datos = 2;
    public static final int tab_seguimiento = 3;
    public static final int tab_revision = 4;
    public static final int tab_resumen = 5;
    public static final int tab_formulario = 6;
    public static final int tab_sync = 7;



    /**
     * Latitud y longitud, pueden ser datos que vienen de una etiqueta QR o del GPS del teléfono
     */
    public static float lastLat = Float.NaN;
    public static float lastLon = Float.NaN;

    /**
     * Variables respecto a la ubicación, donde se tendrá el id del catalogo, así como la lat y lon referentes al mismo, y el nombre para ser mostradas en el TextView
     * Ubicación puede referirse al lote, sublote, etc
     */
    public static long ubicacion_id = -1;
    /**
     * -1 marks that no location has been selected.
     */
    public static float ubicacion_lat = -1;
    public static float ubicacion_lon = -1;
    public static String ubic_name = "";
    public static int num_maximo_reg = 10;

    public static boolean debug=false;
    /**
     * Fecha asociada a la ubicación seleccionada
     */
    public static String ubic_caso_fecha = "";
    /**
     * Identifica si existe el MIN_ACCURACY; es decir, existe la precisión buscada?
     */
    public static boolean hasAccuracy = false;
    /**
     * Identifica si el GPS recibió una señal con buen valor para aceptar registrar coordenadas de la muestra
     */
    public static boolean hasGPS = false;
    /**
     * Identifica si hubo una conversión exitosa de coordenadas de GPS
     */
    public static boolean hasFix = false;

    private Constants() {}

}
