/*
 * Opens a DatePickerDialog on today's date that forbids later days and hands the picked day to a
 * subclass through the abstract onDateSet. show builds the dialog, caps it, adds a bold centered
 * title and displays it. The listener writes the chosen day into the same Calendar that supplied
 * the initial date, clears its hour, minute and second, and passes it on together with a string
 * made by AndyUtils.getDateFormat().
 */
package com.beltetro.custom;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.DatePicker;
import android.widget.TextView;

import com.beltetro.R;
import com.beltetro.utils.AndyUtils;

import java.util.Calendar;

public abstract class DateDialogHelper {

    /**
     * monthOfYear is zero-based as in Calendar, so January arrives as 0; formattedDate and
     * calendar carry the same day.
     */
    public abstract void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, String
            formattedDate, Calendar calendar);

    private Context context;
    private DatePickerDialog datePickerDialog;

    public DateDialogHelper(Context context) {

        this.context = context;
    }

    public void show() {

        final Calendar calendar = Calendar.getInstance();
        datePickerDialog = new DatePickerDialog(
                context,
                DatePickerDialog.THEME_DEVICE_DEFAULT_DARK,
                new DatePickerDialog.OnDateSetListener() {

                    public void onDateSet(DatePicker view,
                                          int year,
                                          int monthOfYear,
                                          int dayOfMonth) {

                        // The calendar was filled at show time with the current clock time, so the
                        // time fields are cleared here; picking 5 March while it is 14:30 gives 5
                        // March with hour, minute and second at 0.
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        calendar.set(Calendar.MONTH, monthOfYear);
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);

                        DateDialogHelper.this.onDateSet(view, year, monthOfYear, dayOfMonth, AndyUtils.getDateFormat().format(calendar.getTime()), calendar);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Caps the picker at the current moment, so no day after today can be chosen.
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        // Must come after the dialog is built: getDialogTitleView reads the picker's solid color
        // through datePickerDialog.
        datePickerDialog.setCustomTitle(getDialogTitleView(R.string.select_date, context));
        datePickerDialog.show();
    }

    private TextView getDialogTitleView(int title, Context context) {

        TextView tvTitle = new TextView(context);
        tvTitle.setText(title);
        tvTitle.setBackgroundColor(datePickerDialog.getDatePicker().getSolidColor());
        tvTitle.setPadding(10, 10, 10, 10);
        tvTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        tvTitle.setTypeface(tvTitle.getTypeface(), Typeface.BOLD);
        return tvTitle;
    }
}
