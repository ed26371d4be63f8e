/*
 * Checks the main activity's shell: the start-up title, the drawer entries, the empty selection
 * text, the refusal to run with mock location on, the about dialog and the two ways out.
 * Host.start prepares the device with mock location off. The mock test instead calls prepare with
 * "1" and builds the activity itself. Exit from the drawer finishes at once, while back first asks
 * through an AlertDialog.
 */
package ixvilor.movil.muestreo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void startShowsToolbarDrawerAndSeleccion() {
        main activity = Host.start();
        assertFalse(activity.isFinishing());
        assertEquals("MUESTREO - Selección", activity.getSupportActionBar().getTitle());
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Six drawer entries, checked in order against titles.
        assertEquals(6, menu.size());
        String[] titles = {"Selección", "Revisión", "Subir datos", "Sincronizar catálogos", "Acerca de", "Salir"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], menu.getItem(i).getTitle().toString());
        }
        TextView info = activity.findViewById(R.id.lblUbicInfo);
        // No sync has run, so there are no locations and the matching message shows.
        assertEquals(activity.getString(R.string.msg_no_ubicaciones), info.getText().toString());
    }

    @Test
    public void mockLocationOnIsRefusedAndTheAppCloses() {
        Host.prepare("1");
        // setup runs the whole creation. The app is expected to finish itself during it and alert
        // msg_error_mock_gps.
        main activity = Robolectric.buildActivity(main.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.msg_error_mock_gps), Host.lastAlert());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        main activity = Host.start();
        Host.drawer(activity, R.id.nav_about);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String credits = ((TextView) dialog.findViewById(R.id.about_credits)).getText().toString();
        assertTrue(credits, credits.startsWith("MUESTREO versión 1.0"));
        assertTrue(((TextView) dialog.findViewById(R.id.about_text)).getText().toString().startsWith("MUESTREO:"));
    }

    @Test
    public void exitFromDrawerClosesAtOnce() {
        main activity = Host.start();
        Host.drawer(activity, R.id.nav_exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAsksFirstAndNoStays() {
        main activity = Host.start();
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // After No the activity must still be running; a second back answered Yes must finish it.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(activity.isFinishing());
    }
}
