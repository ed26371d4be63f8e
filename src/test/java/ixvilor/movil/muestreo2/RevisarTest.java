/*
 * Covers the review screen. reviewing inserts two status-1 records straight into the main table,
 * opens Revisar from the drawer and picks the TBL MUESTREO entry of the table spinner. The chosen
 * table is rendered as HTML in a WebView whose row buttons call a JavaScript interface named
 * Android. The tests read the page through Host.page and call that interface directly. dates fills
 * both date fields and presses Generar, and the page is expected to list the records whose fecha
 * lies between them.
 */
package ixvilor.movil.muestreo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RevisarTest {

    /** Revisar with two records saved, of 2026-01-10 and 2026-01-20, and the main table chosen. */
    static main reviewing() {
        main activity = Host.start();
        String[][] records = {{"2026-01-10", "RV000000000001"}, {"2026-01-20", "RV000000000002"}};
        for (String[] record : records) {
            Map<String, String> row = new HashMap<>();
            row.put("fecha", record[0]);
            row.put("folio_muestra", record[1]);
            row.put("status", "1");
            Host.db().insertar(Constants.table1, row);
        }
        Host.drawer(activity, R.id.nav_revisar);
        Spinner tablas = activity.findViewById(R.id.cboTablas);
        // The entry is picked by its label, not by a fixed position.
        for (int i = 0; i < tablas.getCount(); i++) {
            if (tablas.getItemAtPosition(i).equals("TBL MUESTREO")) {
                Host.choose(activity, R.id.cboTablas, i);
            }
        }
        return activity;
    }

    static void dates(main activity, String inicio, String fin) {
        ((DateDisplayPicker) activity.findViewById(R.id.txtInicio)).setText(inicio);
        ((DateDisplayPicker) activity.findViewById(R.id.txtFin)).setText(fin);
        Host.click(activity, R.id.btnGenerar);
    }

    @Test
    public void chosenTableIsShownAndItsRowButtonOpensTheDetail() {
        main activity = reviewing();
        Spinner tablas = activity.findViewById(R.id.cboTablas);
        assertEquals(5, tablas.getCount());
        assertTrue(Host.page(activity.findViewById(R.id.wbv)).contains("RV000000000002"));
        // Each row's button calls ver with the record id and the table. Calling js.ver(1, ...)
        // does what tapping the first row's button does, and the detail must show record 1 alone.
        assertTrue(Host.page(activity.findViewById(R.id.wbv)).contains("onclick=\"ver(1, 'tbl_muestreo');\""));
        WebAppInterface js = (WebAppInterface) shadowOf((WebView) activity.findViewById(R.id.wbv)).getJavascriptInterface("Android");
        js.ver(1, Constants.table1);
        Host.idle();
        Dialog detail = ShadowDialog.getLatestDialog();
        assertTrue(detail.isShowing());
        String html = Host.page(detail.findViewById(R.id.wbv_detail));
        assertTrue(html.contains("RV000000000001"));
        assertFalse(html.contains("RV000000000002"));

        // Position 0 is a catalog table, which has no date filter, so divFechas is hidden.
        Host.choose(activity, R.id.cboTablas, 0);
        assertEquals("CAT FENOLOGIAS", tablas.getSelectedItem());
        assertEquals(View.GONE, activity.findViewById(R.id.divFechas).getVisibility());
    }

    @Test
    public void dateFilterListsTheRecordsBetweenTheTwoDates() {
        main activity = reviewing();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.divFechas).getVisibility());
        // The start field opens on the fecha of the newer record.
        assertEquals("2026-01-20", CaptureTest.text(activity, R.id.txtInicio));
        dates(activity, "2026-01-01", "2026-01-15");
        assertTrue(Host.page(activity.findViewById(R.id.wbv)).contains("RV000000000001"));
        assertFalse(Host.page(activity.findViewById(R.id.wbv)).contains("RV000000000002"));
        String shown = Host.page(activity.findViewById(R.id.wbv));
        // Neither a reversed range nor an end far past both records changes the page; the test
        // expects the page from the first filter to stay.
        dates(activity, "2026-01-15", "2026-01-01");
        assertEquals(shown, Host.page(activity.findViewById(R.id.wbv)));
        dates(activity, "2026-01-01", "2999-01-01");
        assertEquals(shown, Host.page(activity.findViewById(R.id.wbv)));
    }

    @Test
    public void dateFieldOpensAPickerAndShowsTheDateChosen() {
        main activity = reviewing();
        DateDisplayPicker inicio = activity.findViewById(R.id.txtInicio);
        inicio.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker opens on the date already in the field. DatePicker months are zero-based, so
        // month 0 here and month 2 passed to updateDate show as 01 and 03 in the field.
        assertEquals(2026, picker.getDatePicker().getYear());
        assertEquals(0, picker.getDatePicker().getMonth());
        assertEquals(20, picker.getDatePicker().getDayOfMonth());
        picker.updateDate(2026, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("2026-03-05", inicio.getText().toString());
    }
}
