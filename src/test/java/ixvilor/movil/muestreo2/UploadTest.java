/*
 * Robolectric tests of the upload screen: each test starts the activity through Host, opens the
 * upload drawer item, taps its buttons and then checks the alert, the on-screen labels, the local
 * table and what arrived under Host.STORE. Records waiting to be sent carry status 2 and sent ones
 * status 1. The tests cover a normal send, a whole database file upload, a server that is down and
 * a device without network.
 */
package ixvilor.movil.muestreo2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /** Two records of location 7 waiting to be sent, as a capture leaves them when offline. */
    private main startWithPending() {
        main activity = Host.start();
        for (String folio : new String[]{"AB000000000001", "AB000000000002"}) {
            Map<String, String> record = new HashMap<>();
            record.put("muestra_id_padre", "7");
            record.put("folio_muestra", folio);
            record.put("status", "2");
            record.put("fecha", "2026-12-01");
            Host.db().insertar(Constants.table1, record);
        }
        // The screen is opened only after the inserts, and the count asserted in the tests
        // reflects them.
        Host.drawer(activity, R.id.nav_subir_datos);
        return activity;
    }

    private String conteo(main activity) {
        return ((TextView) activity.findViewById(R.id.lblConteo)).getText().toString();
    }

    @Test
    public void pendingRecordsAreSentMarkedAndTheCountDrops() throws Exception {
        main activity = startWithPending();
        // Both records share location 7, so the label counts one location, not two records.
        assertEquals("Ubicaciones con registros por enviar: 1", conteo(activity));
        Host.click(activity, R.id.btnGlobal);
        assertEquals("Ubicaciones enviadas: 1", Host.lastAlert());
        assertEquals("Ubicaciones con registros por enviar: 0", conteo(activity));
        // Both records of location 7 must now be marked sent, not just the first.
        assertEquals(2, Host.db().getCountFromTable(Constants.table1, " AND status = 1 AND muestra_id_padre = 7"));
        // The second folio in the stored lines shows the whole batch went, not only its first row.
        String stored = new String(Files.readAllBytes(Host.STORE.resolve("tbl_muestreo.jsonl")), "UTF-8");
        assertTrue(stored.contains("\"folio_muestra\":\"AB000000000002\""));
    }

    @Test
    public void databaseFileArrivesWhole() throws Exception {
        main activity = Host.start();
        Host.drawer(activity, R.id.nav_subir_datos);
        List<Runnable> worker = new ArrayList<>();
        // AsyncTask work is queued in the list instead of run, so the screen can be checked before
        // the upload happens.
        ShadowPausedAsyncTask.overrideExecutor(worker::add);
        Host.click(activity, R.id.btnSubirArchivo);
        // The tap returns before the upload, which is left to the worker.
        assertEquals(activity.getString(R.string.msg_esperando_subir_archivo),
                ((TextView) activity.findViewById(R.id.lblInfoSubirArchivo)).getText().toString());
        // Running the queued work and then idling lets the result reach the UI before the alert is
        // read.
        worker.forEach(Runnable::run);
        Host.idle();
        assertEquals(activity.getString(R.string.msg_ok_file_upload), Host.lastAlert());
        byte[] local = Files.readAllBytes(activity.getDatabasePath("db_MUESTREO").toPath());
        byte[] arrived = Files.readAllBytes(Host.STORE.resolve("MUESTREO_356938035643809_db_MUESTREO"));
        // Byte-for-byte equality catches a truncated or re-encoded upload.
        assertArrayEquals(local, arrived);
    }

    @Test
    public void serverDownOrOfflineKeepsRecordsPending() {
        main activity = startWithPending();
        // A sent record of location 5 whose id equals the pending location's id (7).
        Host.db().getWritableDatabase().execSQL("INSERT INTO " + Constants.table1
                + " (id, muestra_id_padre, status, fecha) VALUES (?, ?, ?, ?)", new Object[]{7, 5, 1, "2026-12-01"});
        // The try/finally brings the server back even when an assertion fails, so later steps and
        // tests find it up.
        Host.serverDown();
        try {
            Host.click(activity, R.id.btnGlobal);
            assertEquals("Ubicaciones enviadas: 0", Host.lastAlert());
            assertEquals("Ubicaciones con registros por enviar: 1", conteo(activity));
            Host.click(activity, R.id.btnSubirArchivo);
            assertEquals(activity.getString(R.string.msg_error_file_upload),
                    ((TextView) activity.findViewById(R.id.lblInfoSubirArchivo)).getText().toString());
            // The record inserted above must still be the only sent record with id 7 after the
            // failed attempt, so nothing was marked or reset by an id equal to the location's.
            assertEquals(1, Host.db().getCountFromTable(Constants.table1, " AND status = 1 AND id = 7"));
        } finally {
            Host.serverUp();
        }
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the next tap report no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        Host.click(activity, R.id.btnGlobal);
        assertEquals(activity.getString(R.string.msg_error_no_connection), Host.lastAlert());
        // Only the two records from startWithPending have status 2, so both are still pending.
        assertEquals(2, Host.db().getCountFromTable(Constants.table1, " AND status = 2"));
    }
}
