/*
 * Drives the capture flow end to end under Robolectric. synced runs a catalog sync against the
 * test server and returns to the selection screen; capturing then opens location 1 and picks a
 * fenologia. save and saved act on one row of the generated form. Rows come in pairs per point:
 * row 2p is the first sample at POINTS[p] and row 2p+1 the second, which the tests expect to be
 * visible once the first is saved. Each test places a GPS fix with Host.fix before saving, and
 * assertions read titles, alerts, row backgrounds, the local database and the server's stored JSON
 * lines.
 */
package ixvilor.movil.muestreo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    /** The points of location 1 (PARCELA NORTE) in stubs/data/tbl_submuestras.txt. */
    static final double[][] POINTS = {{20.67003, -103.35}, {20.66997, -103.35}, {20.67, -103.34996}};

    /**
     * Sync runs first so that the tables the selection screen reads have been downloaded. The
     * drawer then goes back to the selection screen, where the spinner and the nearby list live.
     */
    static main synced() {
        main activity = Host.start();
        Host.drawer(activity, R.id.nav_sync);
        Host.click(activity, R.id.start_sync);
        Host.drawer(activity, R.id.nav_seleccion);
        return activity;
    }

    static String text(main activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the capture screen of location 1 from the spinner and picks a fenologia. */
    static main capturing() {
        main activity = synced();
        Host.choose(activity, R.id.spin_list, 1);
        Host.choose(activity, R.id.cbo_fenologias, 2);
        return activity;
    }

    /**
     * Child i of ll_form. As save uses them, child 2 of a row is the folio field, child 3 the scan
     * button and child 4 the save button.
     */
    static LinearLayout row(main activity, int i) {
        return (LinearLayout) ((LinearLayout) activity.findViewById(R.id.ll_form)).getChildAt(i);
    }

    /** Types (long press on scan) or scans the folio of row i, saves it and confirms. */
    static void save(main activity, int i, String folio, boolean scan) {
        LinearLayout row = row(activity, i);
        if (scan) {
            // A plain click starts the scanner for a result. The test checks which activity is
            // targeted, then feeds SCAN_RESULT back as if a code had been read.
            row.getChildAt(3).performClick();
            Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scanner.getComponent().getClassName());
            shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", folio));
        } else {
            // The long press on the scan button comes before the text is set, as the typed path of
            // the doc comment describes.
            row.getChildAt(3).performLongClick();
            ((EditText) row.getChildAt(2)).setText(folio);
        }
        row.getChildAt(4).performClick();
        Host.idle();
        // Saving may raise a confirmation AlertDialog. It is accepted only while it is the latest
        // dialog and still showing, so a dialog already dismissed in an earlier step is not
        // clicked again.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.idle();
        }
    }

    /**
     * A row counts as saved only when its background is a plain color equal to bg_success. Any
     * other drawable, including none, reads as not saved.
     */
    static boolean saved(main activity, int i) {
        return row(activity, i).getBackground() instanceof ColorDrawable
                && ((ColorDrawable) row(activity, i).getBackground()).getColor() == activity.getColor(R.color.bg_success);
    }

    @Test
    public void spinnerOpensTheCaptureScreenOfTheLocation() {
        main activity = synced();
        assertEquals("Ubicaciones activas: 2", text(activity, R.id.lblUbicInfo));
        Spinner spinner = activity.findViewById(R.id.spin_list);
        // Three entries for two active locations, so the locations sit at positions 1 and 2.
        assertEquals(3, spinner.getCount());
        assertEquals("PARCELA SUR", spinner.getItemAtPosition(2));
        Host.choose(activity, R.id.spin_list, 2);
        assertEquals("MUESTREO - Registro", activity.getSupportActionBar().getTitle());
        assertEquals("PARCELA SUR", text(activity, R.id.txtVal1));
        assertEquals("MENDEZ", text(activity, R.id.txtVal2));
        assertEquals("( -103.36, 20.68 )", text(activity, R.id.txtVal3));
        // PARCELA SUR gets 4 form rows, while PARCELA NORTE gets 6 in the next test, with its
        // three points.
        assertEquals(4, ((LinearLayout) activity.findViewById(R.id.ll_form)).getChildCount());
    }

    @Test
    public void nearbyListShowsFixAndOpensTheNearestPoint() {
        main activity = synced();
        // The fix is slightly north-west of PARCELA NORTE's first point, so that point lies
        // south-east of it and the entry reads Dir: SE.
        Host.fix(20.6701, -103.3501, 5f);
        assertEquals("20.6701", text(activity, R.id.txtLat_sel));
        assertEquals("-103.3501", text(activity, R.id.txtLon_sel));
        assertEquals("5", text(activity, R.id.txtAcc_sel));
        ListView list = activity.findViewById(R.id.listPoints);
        assertEquals(2, list.getAdapter().getCount());
        String nearest = (String) list.getAdapter().getItem(0);
        assertTrue(nearest, nearest.startsWith("PARCELA NORTE ( 15.2 m | Dir: SE )"));
        shadowOf(list).performItemClick(0);
        Host.idle();
        assertEquals("PARCELA NORTE", text(activity, R.id.txtVal1));
        assertEquals(6, ((LinearLayout) activity.findViewById(R.id.ll_form)).getChildCount());
    }

    @Test
    public void fullCaptureIsSentAndReturnsToSeleccion() throws Exception {
        main activity = capturing();
        for (int p = 0; p < 3; p++) {
            Host.fix(POINTS[p][0], POINTS[p][1], 5f);
            // p == 0 scans the first folio and the rest are typed, so both entry paths run. Folios
            // differ in their last digits: for point 0 they are NT000000000000 and NT000000000010.
            save(activity, 2 * p, "NT00000000000" + p, p == 0);
            assertTrue(saved(activity, 2 * p));
            assertEquals(android.view.View.VISIBLE, row(activity, 2 * p + 1).getVisibility());
            save(activity, 2 * p + 1, "NT00000000001" + p, false);
            assertTrue(saved(activity, 2 * p + 1));
        }
        Host.click(activity, R.id.btnGuardar);
        assertEquals("MUESTREO - Selección", activity.getSupportActionBar().getTitle());
        DBHelper db = Host.db();
        // Six stored rows, two for each of the three points, all with status 1 under parent 1.
        assertEquals(6, db.getCountFromTable(Constants.table1, " AND status = 1 AND muestra_id_padre = 1"));
        String stored = new String(Files.readAllBytes(Host.STORE.resolve("tbl_muestreo.jsonl")), "UTF-8");
        assertTrue(stored.contains("\"folio_muestra\":\"NT000000000000\""));
        assertTrue(stored.contains("\"folio_muestra\":\"NT000000000012\""));
    }

    @Test
    public void folioMustHave14CharactersAndNotBeUsedBefore() {
        main activity = capturing();
        Host.fix(POINTS[0][0], POINTS[0][1], 5f);
        // NT123 is shorter than 14 characters, so msg_valida_8 shows and the row stays unsaved.
        save(activity, 0, "NT123", false);
        assertEquals(activity.getString(R.string.msg_valida_8), Host.lastAlert());
        assertFalse(saved(activity, 0));
        save(activity, 0, "NT000000000000", false);
        // Reusing row 0's folio on row 1 is refused with msg_valida_9.
        save(activity, 1, "NT000000000000", false);
        assertEquals(activity.getString(R.string.msg_valida_9), Host.lastAlert());
        assertFalse(saved(activity, 1));
    }

    @Test
    public void rowsWorkOnlyNearTheirPointWithGoodAccuracy() {
        main activity = capturing();
        // With the fix at point 0, only row 0's save button is enabled; the rows of points 1 and 2
        // stay off.
        Host.fix(POINTS[0][0], POINTS[0][1], 5f);
        assertTrue(row(activity, 0).getChildAt(4).isEnabled());
        assertFalse(row(activity, 2).getChildAt(4).isEnabled());
        assertFalse(row(activity, 4).getChildAt(4).isEnabled());
        // Same position with accuracy 20 instead of 5: Guardar turns off, and a row save fails
        // with msg_precision.
        Host.fix(POINTS[0][0], POINTS[0][1], 20f);
        assertFalse(activity.findViewById(R.id.btnGuardar).isEnabled());
        save(activity, 0, "NT000000000000", false);
        assertEquals(activity.getString(R.string.msg_precision), Host.lastAlert());
        assertFalse(saved(activity, 0));
    }

    @Test
    public void guardarWithRowsMissingSaysHowManyAreNeeded() {
        main activity = capturing();
        Host.fix(POINTS[0][0], POINTS[0][1], 5f);
        save(activity, 0, "NT000000000000", false);
        Host.click(activity, R.id.btnGuardar);
        // Only one of the six needed rows is saved, so Guardar alerts and the screen stays on
        // Registro.
        assertEquals("Faltan muestras: se necesitan 6 registros", Host.lastAlert());
        assertEquals("MUESTREO - Registro", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void comingBackRestoresSavedRowsAndGuardarFinishes() {
        main activity = capturing();
        for (int p = 0; p < 3; p++) {
            Host.fix(POINTS[p][0], POINTS[p][1], 5f);
            save(activity, 2 * p, "NT00000000000" + p, false);
            save(activity, 2 * p + 1, "NT00000000001" + p, false);
        }
        // Leaving through the drawer and choosing location 1 again must rebuild the rows from the
        // database, saved colors and folios included. Row 3 is point 1's second row, with folio
        // NT000000000011.
        Host.drawer(activity, R.id.nav_seleccion);
        Host.choose(activity, R.id.spin_list, 1);
        for (int i = 0; i < 6; i++) {
            assertTrue(saved(activity, i));
        }
        assertEquals("NT000000000011", ((EditText) row(activity, 3).getChildAt(2)).getText().toString());
        // With all six rows restored, Guardar at point 0 finishes without any new capture.
        Host.fix(POINTS[0][0], POINTS[0][1], 5f);
        Host.click(activity, R.id.btnGuardar);
        assertEquals("MUESTREO - Selección", activity.getSupportActionBar().getTitle());
        assertEquals(6, Host.db().getCountFromTable(Constants.table1, " AND status = 1 AND muestra_id_padre = 1"));
    }
}
