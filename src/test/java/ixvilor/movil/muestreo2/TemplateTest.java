/*
 * Tests the template form opened by scanning a location label on the selection screen. LABEL is
 * the scanner's result, which the form is expected to show as location name and coordinates.
 * scanned pauses the activity around receiveResult and then resumes it. filled gives a good fix at
 * the location's coordinates and fills the required fields, typing the folio after a long press on
 * the scan button. The tests check that Guardar waits for a fix, that sub-samples can be saved and
 * deleted through the WebView's JavaScript interface, that both save buttons store and upload the
 * record, and the validation alerts.
 */
package ixvilor.movil.muestreo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TemplateTest {

    static final String LABEL = "2&PARCELA SUR&-103.36&20.68&2&11&MENDEZ&LA LOMA";

    /** Seleccion's QR button, the scanner's answer, and back in main: the template form. */
    static main scanned() {
        main activity = CaptureTest.synced();
        Host.click(activity, R.id.btnLeerQr);
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The result is delivered while the activity is paused, as on a return from another
        // activity, and the form runs after resume.
        Host.controller.pause();
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", LABEL));
        Host.controller.resume();
        Host.idle();
        return activity;
    }

    static void type(main activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** A form filled as a sampler does, at the location with a good fix. */
    static main filled() {
        main activity = scanned();
        Host.fix(20.68, -103.36, 5f);
        Host.choose(activity, R.id.cbo_numero_muestreo, 1);
        Host.choose(activity, R.id.cbo_variedades, 1);
        type(activity, R.id.txt_dist_hileras, "4");
        type(activity, R.id.txt_dist_plantas, "2");
        Host.choose(activity, R.id.cbo_fenologias, 1);
        type(activity, R.id.txt_edad, "5");
        Host.choose(activity, R.id.cbo_sintomas, 2);
        activity.findViewById(R.id.btn_read_qr).performLongClick();
        type(activity, R.id.txt_muestra_id, "PL000000000001");
        return activity;
    }

    @Test
    public void scannedLabelOpensTheTemplateFormAndAFixEnablesIt() {
        main activity = scanned();
        assertEquals("MUESTREO - Registro", activity.getSupportActionBar().getTitle());
        assertEquals("PARCELA SUR", CaptureTest.text(activity, R.id.txtVal1));
        assertEquals("( -103.36, 20.68 )", CaptureTest.text(activity, R.id.txtVal3));
        assertEquals(4, ((Spinner) activity.findViewById(R.id.cbo_sintomas)).getCount());
        assertFalse(activity.findViewById(R.id.btnGuardar).isEnabled());
        // Seleccion's listener is removed when the form registers its own.
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        // Guardar is off until a fix at the location arrives; the fix enables all three save
        // buttons.
        Host.fix(20.68, -103.36, 5f);
        assertTrue(activity.findViewById(R.id.btnGuardar).isEnabled());
        assertTrue(activity.findViewById(R.id.btnGuardarContinuar).isEnabled());
        assertTrue(activity.findViewById(R.id.btn_guarda_sub).isEnabled());
        type(activity, R.id.txt_dist_hileras, "4");
        type(activity, R.id.txt_dist_plantas, "2");
        assertEquals("Radio: 25 plantas | Distancia de muestreo: 50.00 m", CaptureTest.text(activity, R.id.tvRecomendaciones));
    }

    @Test
    public void subSampleIsListedAndItsCrossDeletesItAfterTheConfirm() {
        main activity = filled();
        // btn_guarda_sub stores one detail row with status 3 and lists it in wbv_detail with a
        // delete call for id 1.
        Host.click(activity, R.id.btn_guarda_sub);
        assertEquals(1, Host.db().getCountFromTable(Constants.table2, " AND status = 3"));
        assertTrue(Host.page(activity.findViewById(R.id.wbv_detail)).contains("eliminar(1, 'tbl_muestreo_detalle')"));
        WebAppInterface page = (WebAppInterface) shadowOf((WebView) activity.findViewById(R.id.wbv_detail)).getJavascriptInterface("Android");
        // Calling eliminar stands for tapping the cross. It asks first, and only after Yes does
        // the row disappear (no detail row above status 0) and the list show msg_no_records.
        page.eliminar(1, Constants.table2);
        Host.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(activity.getString(R.string.msg_eliminado), Host.lastAlert());
        assertEquals(0, Host.db().getCountFromTable(Constants.table2, " AND status > 0"));
        assertFalse(Host.page(activity.findViewById(R.id.wbv_detail)).contains("eliminar(1, 'tbl_muestreo_detalle')"));
        assertTrue(Host.page(activity.findViewById(R.id.wbv_detail)).contains(activity.getString(R.string.msg_no_records)));
    }

    @Test
    public void saveSendsTheLocationsRecordsAndReturnsToSeleccion() throws Exception {
        main activity = filled();
        Host.click(activity, R.id.btn_guarda_sub);
        Host.click(activity, R.id.btnGuardar);
        assertEquals("MUESTREO - Selección", activity.getSupportActionBar().getTitle());
        // The record is tied to location 2, PARCELA SUR as in LABEL, and its folio reaches the
        // server's tbl_muestreo.jsonl.
        assertEquals(1, Host.db().getCountFromTable(Constants.table1, " AND status = 1 AND muestra_id_padre = 2 AND folio_muestra = 'PL000000000001'"));
        String stored = new String(Files.readAllBytes(Host.STORE.resolve("tbl_muestreo.jsonl")), "UTF-8");
        assertTrue(stored.contains("\"folio_muestra\":\"PL000000000001\""));
    }

    @Test
    public void saveAndContinueSendsAndClearsTheFolio() {
        main activity = filled();
        // Save and continue stays on Registro and empties the folio field after storing the
        // record.
        Host.click(activity, R.id.btnGuardarContinuar);
        assertEquals("MUESTREO - Registro", activity.getSupportActionBar().getTitle());
        assertEquals("", CaptureTest.text(activity, R.id.txt_muestra_id));
        assertEquals(1, Host.db().getCountFromTable(Constants.table1, " AND status = 1 AND folio_muestra = 'PL000000000001'"));
    }

    @Test
    public void eachFieldSaysWhatIsMissingOrWrong() {
        main activity = scanned();
        Host.fix(20.68, -103.36, 5f);
        // Alerts follow the fields in order: nothing chosen gives msg_valida_1, the distance "4."
        // gives msg_valida_3, and a 4-character folio gives msg_valida_8. None of these attempts
        // stores a record.
        Host.click(activity, R.id.btnGuardar);
        assertEquals(activity.getString(R.string.msg_valida_1), Host.lastAlert());
        Host.choose(activity, R.id.cbo_numero_muestreo, 1);
        Host.choose(activity, R.id.cbo_variedades, 1);
        type(activity, R.id.txt_dist_hileras, "4.");
        Host.click(activity, R.id.btnGuardar);
        assertEquals(activity.getString(R.string.msg_valida_3), Host.lastAlert());
        type(activity, R.id.txt_dist_hileras, "4");
        type(activity, R.id.txt_dist_plantas, "2");
        Host.choose(activity, R.id.cbo_fenologias, 1);
        type(activity, R.id.txt_edad, "5");
        type(activity, R.id.txt_muestra_id, "PL12");
        Host.click(activity, R.id.btnGuardar);
        assertEquals(activity.getString(R.string.msg_valida_8), Host.lastAlert());
        assertEquals(0, Host.db().getCountFromTable(Constants.table1, ""));
    }
}
