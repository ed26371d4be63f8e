/*
 * Tests MultiSpinner on its own, with a started main activity as its context. choose opens the
 * spinner's dialog, toggles list items by position and confirms with OK. The listener passed to
 * setItems stores the selection array in told. The shown text joins the chosen labels, switches to
 * the given default text when every item is chosen, and to a prompt when none is.
 */
package ixvilor.movil.muestreo2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MultiSpinnerTest {

    boolean[] told;

    /** Opens the dialog, toggles the given items and presses OK. */
    private void choose(MultiSpinner spinner, int... items) {
        spinner.performClick();
        Host.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int item : items) {
            // Each call toggles that position's check, so passing a position twice across choose
            // calls unchecks it again.
            dialog.getListView().performItemClick(null, item, item);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test
    public void showsChosenLabelsJoinedAndTellsItsListener() {
        main activity = Host.start();
        MultiSpinner spinner = new MultiSpinner(activity);
        List<String> labels = Arrays.asList("ROYA", "MOSCA", "TRIPS");
        // "1, 3" preselects the items whose values are 1 and 3, ROYA and TRIPS. Toggling item 2
        // (TRIPS) then leaves only ROYA chosen.
        spinner.setItems(labels, Arrays.asList("1", "2", "3"), "1, 3", "TODAS", selected -> told = selected);
        assertEquals("ROYA, TRIPS", spinner.getSelectedItem());
        choose(spinner, 2);
        assertEquals("ROYA", spinner.getSelectedItem());
        assertArrayEquals(new boolean[]{true, false, false}, told);
        assertEquals("ROYA", spinner.getSelectedItems());
    }

    @Test
    public void allChosenShowsTheDefaultTextAndNoneAsksToChoose() {
        main activity = Host.start();
        MultiSpinner spinner = new MultiSpinner(activity);
        // With a null preselection nothing starts chosen and lbl_seleccione shows. After OK with
        // none chosen, msg_seleccione shows instead.
        spinner.setItems(Arrays.asList("ROYA", "MOSCA"), Arrays.asList("1", "2"), null, "TODAS", selected -> told = selected);
        assertEquals(activity.getString(R.string.lbl_seleccione), spinner.getSelectedItem());
        choose(spinner, 0, 1);
        assertEquals("TODAS", spinner.getSelectedItem());
        choose(spinner, 0, 1);
        assertEquals(activity.getString(R.string.msg_seleccione), spinner.getSelectedItem());
        assertArrayEquals(new boolean[]{false, false}, told);
    }
}
