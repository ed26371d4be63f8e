/*
 * A spinner that opens a multiple-choice dialog instead of a dropdown, keeps one boolean per item,
 * and shows the chosen display names as its single adapter entry. setItems must run first: it
 * stores the names, the preselection and the listener, and until it runs performClick opens
 * nothing. The OK button cancels the dialog, so both OK and a back press go through onCancel,
 * which rebuilds the shown text and passes selected to the listener.
 */
package ixvilor.movil.muestreo2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class MultiSpinner extends AppCompatSpinner implements
        DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener {

    /**
     * Declaración de variables globales
     */
    Context cntxt;
    private String defaultText;
    private List<String> items;
    private boolean[] selected;
    private MultiSpinnerListener listener;
    private boolean hasSomethingSelected;
    private List<String> SelectedItems;

    public MultiSpinner(Context context) {
        super(context);
        cntxt = context;
    }

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        cntxt = context;
    }

    public MultiSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        cntxt = context;
    }

    /**
     * Each toggle is written straight into selected, so changes stay even when the dialog is
     * dismissed without pressing OK.
     */
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {

        if (isChecked)
            selected[which] = true;
        else
            selected[which] = false;
    }

    /**
     * Shows the joined names of checked items, defaultText when every item is checked, and the
     * msg_seleccione prompt when none is. For items A, B and C with A and C checked, the text is
     * A, C. The listener is called without a null check, so setItems must have supplied one.
     */
    public void onCancel(DialogInterface dialog) {
        // refresh text on spinner
        hasSomethingSelected = false;
        StringBuffer spinnerBuffer = new StringBuffer();
        boolean validate = false;

        for (int i = 0; i < items.size(); i++) {
            if (selected[i]) {
                spinnerBuffer.append(items.get(i));
                spinnerBuffer.append(", ");
                hasSomethingSelected = true;
            }
            else
                validate = true;
        }

        String spinnerText;
        if (validate) {
            spinnerText = spinnerBuffer.toString();
            if (spinnerText.length() > 2)
                spinnerText = spinnerText.substring(0, spinnerText.length() - 2);
        } else {
            spinnerText = defaultText;
        }

        if (!hasSomethingSelected) //Si no hay nada seleccionado se coloca el mensaje de selección
            spinnerText = this.getContext().getString(R.string.msg_seleccione);

        //Update Spinner
        String[] arr2 = {spinnerText};
        ArrayAdapter adapter2 = new ArrayAdapter(this.getContext(), android.R.layout.simple_spinner_item, arr2);
        this.setAdapter(adapter2);

        //Notify of selection
        listener.onItemsSelected(selected);
    }

    @Override
    public boolean performClick() {
        // all your code to open the "spinner" dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        if (items != null) {
            // selected is passed as the dialog's initial check state, so the boxes reopen as they
            // were last left.
            builder.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), selected, this);
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            new FuncionesGenerales(cntxt).vibra(75);
                            dialog.cancel();
                        }
                    });

            builder.setOnCancelListener(this);
            builder.show();
            return true;
        } else {
            return false;
        }

    }

    /**
     * valueItems are matched against allText, and items give the text shown at the same positions,
     * so both lists need the same length. For example, allText 2, 5 with valueItems 1, 2, 5 and
     * items X, Y, Z checks positions 1 and 2 and shows Y, Z. Null or unmatched text shows the
     * lbl_seleccione prompt. Unlike onCancel, this never shows defaultText when every item is
     * checked.
     */
    public void setItems(List<String> items, List<String> valueItems,
                         String allText, String defaulText, MultiSpinnerListener listener) {

        this.items = items;
        this.defaultText = defaulText;
        this.listener = listener;

        // figure out which items selected
        selected = new boolean[valueItems.size()];
        for (int y = 0; y < valueItems.size(); y++) {
            selected[y] = false;
        }
        hasSomethingSelected = false;
        String spinnerText = "";
        if (allText != null) {
            String arrtexto[] = allText.trim().split(",");
            for (int x = 0; x < arrtexto.length; x++) {
                for (int i = 0; i < valueItems.size(); i++) {
                    if (arrtexto[x].trim().equals(valueItems
                            .get(i).trim())) {
                        selected[i] = true;
                        hasSomethingSelected = true;

                        spinnerText += spinnerText.equals("") ? "" : ", ";
                        spinnerText += items.get(i);
                        // Only the first matching value is taken for each token, and a token
                        // repeated in allText appends its name a second time.
                        break;
                    }
                }
            }
        }
        // Null text, or text that matches nothing, shows the prompt.
        if (spinnerText.equals("")) {
            Context contxt = this.getContext();
            spinnerText = contxt.getString(R.string.lbl_seleccione);
        }

        //Update Spinner
        String[] arr2 = {spinnerText};
        ArrayAdapter adapter2 = new ArrayAdapter(this.getContext(), android.R.layout.simple_spinner_item, arr2);
        this.setAdapter(adapter2);
    }

    //Obtiene el string de los elementos seleccionados delimitados por coma.
    public String getSelectedItems() {
        // Returns display names from items, not from valueItems, joined by commas without spaces,
        // or an empty string when nothing is checked. If setItems has not run, items is null and
        // the catch returns null.
        try {
            int i = 0;
            String datos = "";
            for (String val : items) {
                if (selected[i]) {
                    datos += val + ",";
                }
                i++;
            }
            if (datos.compareTo("") != 0) {
                //Se elimina el ultimo caracter que es una coma.
                datos = datos.substring(0, datos.length() - 1);
            }
            return datos;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<String> getSelectedItemsList() {
        // Gives the same selection as getSelectedItems, as a list of display names, and returns
        // null on the same failure.
        try {
            List<String> datos = new ArrayList<String>();
            int i = 0;
            for (String val : items) {
                if (selected[i]) {
                    datos.add(val);
                }
                i++;
            }
            return datos;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only setItems and onCancel update this, so it does not reflect boxes checked in a dialog
     * that is still open.
     */
    public boolean hasSomethingSelected() {
        return hasSomethingSelected;
    }

    public interface MultiSpinnerListener {
        public void onItemsSelected(boolean[] selected);
    }
}
