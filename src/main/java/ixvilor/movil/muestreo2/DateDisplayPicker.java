/*
 * A text view that shows a date as year-month-day text and opens a date picker dialog when tapped.
 * The dialog starts at the shown date, or at today when the text is empty. The chosen date is
 * written back in the same format that the dialog parses.
 */
package ixvilor.movil.muestreo2;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

public class DateDisplayPicker extends TextView implements DatePickerDialog.OnDateSetListener{
    private Context _context;

    /**
     * Unlike the other two constructors, this one installs no click listener, so tapping it does
     * not open the dialog.
     */
    public DateDisplayPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _context = context;
    }

    public DateDisplayPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
        setAttributes();
    }

    public DateDisplayPicker(Context context) {
        super(context);
        _context = context;
        setAttributes();
    }

    private void setAttributes () {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateDialog();
            }
        });
    }

    private void showDateDialog() {
        DatePickerDialog mDialog;
        Calendar mCal = Calendar.getInstance();
        String value = this.getText().toString();
        if(value.compareTo("") == 0){
            mDialog = new DatePickerDialog(_context, this, mCal.get(Calendar.YEAR), mCal.get(Calendar.MONTH), mCal.get(Calendar.DAY_OF_MONTH));
        }
        else{
            try {
                // Splits on hyphens into year, month and day. The month is lowered by one because
                // DatePickerDialog months count from zero, so a month part of 03 opens on index 2.
                // Too few parts or a non-numeric part is caught, and then no dialog is shown.
                String fechaSeleccionada[] = value.split("-");
                mDialog = new DatePickerDialog(_context, this, Integer.valueOf(fechaSeleccionada[0]), Integer.valueOf(fechaSeleccionada[1]) - 1, Integer.valueOf(fechaSeleccionada[2]));
            }
            catch (Exception e)
            {
                mDialog = null;
                e.printStackTrace();
            }
        }

        if (mDialog != null) {
            mDialog.show();
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Month and day are padded to two digits, so month index 8 and day 7 give 09 and 07. The
        // year is written without padding.
        int month = monthOfYear + 1;
        String strMonth;
        if (month <10)
        {
            strMonth = "0" + month;
        }
        else{
            strMonth = String.valueOf(month);
        }
        String strDay;
        if (dayOfMonth < 10)
        {
            strDay = "0" + dayOfMonth;
        }
        else{
            strDay = String.valueOf(dayOfMonth);
        }
        String fecha = String.format("%s-%s-%s", year, strMonth, strDay);
        setText(fecha);
    }
}
