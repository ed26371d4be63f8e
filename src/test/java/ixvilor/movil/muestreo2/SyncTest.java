/*
 * Checks catalog sync against the test server. Every table checkbox starts checked, and
 * chk_sel_all toggles them all. start_sync downloads the checked tables and alerts how many were
 * updated. The second test syncs once, stops the server and syncs again, expecting zero updates
 * and the earlier rows untouched. serverUp in finally restarts the server on the same port.
 */
package ixvilor.movil.muestreo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Flattens the rows of the table layout into their checkboxes, in row order.
     */
    private List<CheckBox> tables(main activity) {
        List<CheckBox> boxes = new ArrayList<>();
        TableLayout tbl = activity.findViewById(R.id.tbl_tables);
        for (int i = 0; i < tbl.getChildCount(); i++) {
            TableRow row = (TableRow) tbl.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                boxes.add((CheckBox) row.getChildAt(j));
            }
        }
        return boxes;
    }

    @Test
    public void syncFetchesTheCheckedTablesAndCountsThem() {
        main activity = Host.start();
        Host.drawer(activity, R.id.nav_sync);
        List<CheckBox> boxes = tables(activity);
        assertEquals(3, boxes.size());
        for (CheckBox box : boxes) {
            assertTrue(box.isChecked());
        }
        // All boxes start checked, so one click on chk_sel_all unchecks every box; then all but
        // tbl_submuestras are checked again.
        Host.click(activity, R.id.chk_sel_all);
        for (CheckBox box : boxes) {
            assertEquals(false, box.isChecked());
            if (!box.getText().toString().equals("tbl_submuestras")) {
                box.setChecked(true);
            }
        }
        Host.click(activity, R.id.start_sync);
        // Two tables synced: the catalogs get rows and tbl_submuestras stays empty.
        assertEquals("Tablas actualizadas: 2", Host.lastAlert());
        DBHelper db = Host.db();
        assertEquals(3, db.getCountFromTable("cat_fenologias", ""));
        assertEquals(2, db.getCountFromTable("cat_muestras", ""));
        assertEquals(0, db.getCountFromTable("tbl_submuestras", ""));

        // A second click checks all boxes again, and syncing all three fills tbl_submuestras too.
        Host.click(activity, R.id.chk_sel_all);
        Host.click(activity, R.id.start_sync);
        assertEquals("Tablas actualizadas: 3", Host.lastAlert());
        assertEquals(5, db.getCountFromTable("tbl_submuestras", ""));
    }

    @Test
    public void serverDownUpdatesNothingAndKeepsTheRows() {
        main activity = Host.start();
        Host.drawer(activity, R.id.nav_sync);
        Host.click(activity, R.id.start_sync);
        // The first sync loaded the tables; the one after stopping must keep those rows.
        Host.serverDown();
        try {
            Host.click(activity, R.id.start_sync);
            assertEquals("Tablas actualizadas: 0", Host.lastAlert());
            assertEquals(2, Host.db().getCountFromTable("cat_muestras", ""));
        } finally {
            Host.serverUp();
        }
    }
}
