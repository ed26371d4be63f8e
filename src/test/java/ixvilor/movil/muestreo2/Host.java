package ixvilor.movil.muestreo2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part, as a phone would have it: a device id, the permissions granted, mock
 * location off, GPS fixes.
 */
class Host {

    static final java.nio.file.Path STORE = java.nio.file.Paths.get("target", "office-test");
    static com.sun.net.httpserver.HttpServer server;

    /** Runs the office server stand-in on this machine, unless muestreo.host already names one. */
    static void server(int port) {
        try {
            server = stubs.OfficeServer.start(port, java.nio.file.Paths.get("stubs", "data"), STORE);
            // Port 0 asks for any free port, so the real port is read back from the server's
            // address and published as muestreo.host.
            System.setProperty("muestreo.host", "127.0.0.1:" + server.getAddress().getPort());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void serverDown() {
        // A delay of 0 stops the server at once, so the next sync finds nothing listening.
        server.stop(0);
    }

    static void serverUp() {
        // Restarts on the port just used, so the muestreo.host value set earlier stays the same.
        server(server.getAddress().getPort());
    }

    static void prepare(String mockLocation) {
        if (System.getProperty("muestreo.host") == null) {
            server(0);
        }
        // AsyncTask work runs on the calling thread, so network and database tasks finish inside
        // the click that starts them.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        // start passes "0"; MainTest passes "1" to check that the app refuses to run.
        Settings.Secure.putString(app.getContentResolver(), "mock_location", mockLocation);
    }

    /**
     * Kept so tests can pause and resume the same activity around a result, as TemplateTest does.
     */
    static ActivityController<main> controller;

    static main start() {
        prepare("0");
        controller = Robolectric.buildActivity(main.class).setup();
        idle();
        return controller.get();
    }

    /** Text of the app's last alert (a toast with its own layout). */
    static String lastAlert() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        // Null when no toast has been shown. Otherwise the text is read from txtToast in the
        // toast's custom view.
        return toast == null ? null : ((android.widget.TextView) toast.getView().findViewById(R.id.txtToast)).getText().toString();
    }

    /** Picks an entry of the drawer, as a tap on it does. */
    static void drawer(main activity, int id) {
        ((android.support.design.widget.NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    static DBHelper db() {
        // Opens the database by name and version 13, so counts see the rows the app wrote.
        return new DBHelper(RuntimeEnvironment.getApplication(), "db_MUESTREO", null, 13);
    }

    static void click(main activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The page a WebView shows. */
    static String page(android.webkit.WebView view) {
        // Only the last loadDataWithBaseURL call counts, so this reads the page as of the latest
        // reload.
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    static void choose(main activity, int id, int position) {
        ((android.widget.Spinner) activity.findViewById(id)).setSelection(position);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void fix(double lat, double lon, float accuracy) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // The time is set to now; simulateLocation hands the fix to the registered listeners, and
        // idle runs what they post.
        shadowOf(lm).simulateLocation(location);
        idle();
    }
}
