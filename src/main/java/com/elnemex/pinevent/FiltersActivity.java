/*
 * Lets the user choose event filters: a place text, categories, types and a start and end date.
 * The screen is prefilled from the calling intent's extras, and the choices go back as a RESULT_OK
 * intent when the search button is pressed. loadData turns the incoming comma-separated category
 * ids and type codes into spinner selections and the millisecond extras into minTime and maxTime.
 * The date text views hold d/M/yyyy strings. Their click handlers parse these strings to seed a
 * picker, and onDateSet checks the picked day before updating the matching field. resetFilters
 * restores the defaults and submits them at once.
 */
package com.elnemex.pinevent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.elnemex.components.BlockAlert;
import com.elnemex.components.CategorieSpinner;
import com.elnemex.components.TipiSpinner;
import com.elnemex.models.PinEventScreen;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.PLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

// activity per filtrare gli eventi per luogo, categoria, tipo e data
// quando l'utente preme su Cerca, l'activity restituisce i filtri selezionati all'activity chiamante

public class FiltersActivity extends BaseActivity implements
        CalendarDatePickerDialog.OnDateSetListener{

    CategorieSpinner catSpinner;
    TipiSpinner tipiSpinner;
    Button filterButton;
    AppCompatEditText place;
    AppCompatTextView startDateView;
    AppCompatTextView endDateView;

    LinearLayout catSpinnerListContainer;
    LinearLayout tipiSpinnerListContainer;

    Context context;

    /**
     * Both are filled by loadData during onCreate, which the search button relies on when it calls
     * getTime. They are replaced by valid picks in onDateSet and by resetFilters.
     */
    Date minTime, maxTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filters_scrollview);
        context = this;

        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.FILTERS);


        catSpinner = (CategorieSpinner) findViewById(R.id.cat_spinner);
        tipiSpinner = (TipiSpinner) findViewById(R.id.type_spinner);
        filterButton = (Button) findViewById(R.id.filterButton);
        place = (AppCompatEditText) findViewById(R.id.editLuogo);
        place.clearFocus();
        startDateView = (AppCompatTextView) findViewById(R.id.textView2);
        endDateView = (AppCompatTextView) findViewById(R.id.textView4);

        catSpinnerListContainer = (LinearLayout) findViewById(R.id.cat_spinner_list_container);
        tipiSpinnerListContainer = (LinearLayout) findViewById(R.id.type_spinner_list_container);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.filtri_ricerca));
            toolbar.setTitleTextColor(getResources().getColor(R.color.pinevent_colour_text));
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }

        // Reads the displayed text back as day/month/year. For example, "5/3/" followed by the
        // year gives day 5, zero-based month 2 and that year. This works only because loadData,
        // onDateSet and resetFilters all write that form. The "da" tag sends the picked value to
        // the start-date branch of onDateSet.
        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] dateSplit = startDateView.getText().toString().split("/");
                int year = Integer.parseInt(dateSplit[2]);
                int month = Integer.parseInt(dateSplit[1])-1;
                int day = Integer.parseInt(dateSplit[0]);
                CalendarDatePickerDialog calendarDatePickerDialog = CalendarDatePickerDialog.newInstance(FiltersActivity.this, year, month, day);
                CommonFunctions.analyticsSendEvent("Filtri","data inizio",""+day+"/"+(month+1)+"/"+year, context);
                calendarDatePickerDialog.show(getSupportFragmentManager(), "da");
            }
        });

        // Same parsing as the start date, but the "a" tag makes onDateSet treat the pick as the
        // end date.
        endDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] dateSplit = endDateView.getText().toString().split("/");
                int year = Integer.parseInt(dateSplit[2]);
                int month = Integer.parseInt(dateSplit[1])-1;
                int day = Integer.parseInt(dateSplit[0]);
                CalendarDatePickerDialog calendarDatePickerDialog = CalendarDatePickerDialog.newInstance(FiltersActivity.this, year, month, day);
                CommonFunctions.analyticsSendEvent("Filtri","data fine",""+day+"/"+(month+1)+"/"+year, context);
                calendarDatePickerDialog.show(getSupportFragmentManager(), "a");
            }
        });

        // Sends back the place text, the spinners' selected-number strings (null if a spinner is
        // missing) and both dates as epoch milliseconds, using the same keys that loadData reads
        // on the way in.
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonFunctions.analyticsSendEvent("Filtri","Cerca",null, context);
                String location = place.getText().toString();
                String catNumSelected = null;
                if (catSpinner != null)
                    catNumSelected = catSpinner.getRealSelectedNumbers();
                String typeNumSelected = null;
                if (tipiSpinner != null)
                    typeNumSelected = tipiSpinner.getRealSelectedNumbers();

                Intent data = new Intent();
                data.putExtra("location", location);
                data.putExtra("catNumSelected", catNumSelected);
                data.putExtra("typeNumSelected", typeNumSelected);
                data.putExtra("minTime", minTime.getTime());
                data.putExtra("maxTime", maxTime.getTime());
                setResult(RESULT_OK, data);

                FiltersActivity.this.finish();
                FiltersActivity.this.onBackPressed();
            }
        });

        // Each spinner gets its items and list container and is reset before loadData runs, so the
        // caller's selections are applied on top of a cleared state.
        String[] nomicat = getResources().getStringArray(R.array.categorie);
        catSpinner.setItems(nomicat);
        catSpinner.setListContainer(catSpinnerListContainer, context);
        catSpinner.reset();

        String[] tipi =getResources().getStringArray(R.array.tipi);
        ArrayList<String> tipiList = new ArrayList<>(Arrays.asList(tipi));
        tipiSpinner.setItems(tipi);
        tipiSpinner.setListContainer(tipiSpinnerListContainer, context);
        tipiSpinner.reset();
        loadData();


    }

    /**
     * Requires the launching intent to carry extras, because getExtras() is used without a null
     * check. Missing string keys only leave controls at their reset state.
     */
    public void loadData(){

        //leggo i filtri passati dall'activity chiamante
        String loc = getIntent().getExtras().getString("location");
        if (loc != null && ! loc.equals("")) {
            place.setText(loc);
        }

        String catSel = getIntent().getExtras().getString("catNumSelected");
        PLog.d(context,"catSel: " + catSel);
        if ( catSel != null && ! catSel.equals("")){
            // Each incoming id is looked up in R.array.categorie_id, and its index there is used
            // as the spinner position. For example, "12,4" selects the positions where "12" and
            // "4" appear. An id not in the array gives indexOf -1, which is passed on as is.
            String catArray[] = catSel.split(",");
            String categorie_id[] = getResources().getStringArray(R.array.categorie_id);

            ArrayList<String> categorieIdList = new ArrayList<>(Arrays.asList(categorie_id));

            for (int i = 0; i < catArray.length; i++){
                PLog.d(context,"Cerco indice di " + catArray[i] + ": " + categorieIdList.indexOf(catArray[i]));

                catSpinner.setSelection(categorieIdList.indexOf(catArray[i]));

            }
        }
        String tipiSel = getIntent().getExtras().getString("typeNumSelected");
        PLog.d(context,"tipiSel: " + tipiSel);
        if ( tipiSel != null && ! tipiSel.equals("")){
            String tipiArray[] = tipiSel.split(",");

            for (int i = 0; i < tipiArray.length; i++){
                PLog.d(context,"tipo: " + tipiArray[i]);

                // Type codes fold into spinner positions: "3" gives 2, "4" or "7" gives 3, and
                // "0", "1" or "2" gives 1. Any other code is skipped. Several codes can land on
                // the same position, as "0,1" does.
                if (tipiArray[i].equals("3"))
                    tipiSpinner.setSelection(2);
                else if (tipiArray[i].equals("4") || tipiArray[i].equals("7"))
                    tipiSpinner.setSelection(3);
                else if ( tipiArray[i].equals("0") || tipiArray[i].equals("1") || tipiArray[i].equals("2"))
                    tipiSpinner.setSelection(1);
            }
        }
        //scrivo le date ricevute con i filtri
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        // Bundle.getLong returns 0 for a missing key, so an absent extra becomes the epoch rather
        // than today.
        Long minTimeMillis = getIntent().getExtras().getLong("minTime");
        Long maxTimeMillis = getIntent().getExtras().getLong("maxTime");

        PLog.d(context, "date - " + minTimeMillis + ", " + now.getTime().getTime()+ ", " + !minTimeMillis.equals(now.getTime()));
        minTime = new Date();
        minTime.setTime(minTimeMillis);
        now.setTimeInMillis(minTimeMillis);

        // Day and month are not zero-padded (5 March shows as "5/3/" plus the year). The click
        // handlers' split("/") accepts this form.
        startDateView.setText("" + now.get(Calendar.DAY_OF_MONTH) + "/" + new Integer(now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.YEAR));

        now.add(Calendar.MONTH, 12);
        PLog.d(context, "date - " + maxTimeMillis + ", " + now.getTime().getTime()+ ", " + !maxTimeMillis.equals(now.getTime()));
        maxTime = new Date();
        maxTime.setTime(maxTimeMillis);
        now.setTimeInMillis(maxTimeMillis);
        endDateView.setText("" + now.get(Calendar.DAY_OF_MONTH) + "/" +new Integer(now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.YEAR));

    }

    /**
     * monthOfYear is zero-based. month is the one-based month used for display, and cal.set takes month-1.
     */
    @Override
    public void onDateSet(CalendarDatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
        int month = monthOfYear + 1;
        // The dialog tag tells which view opened the picker. Any tag other than "da" is handled as
        // the end date.
        if (dialog.getTag().toString().equals("da")){
            PLog.d(context, "date - da: " + dayOfMonth + "/" + month + "/" + year);

            Calendar cal = Calendar.getInstance();
            // The pick is cut to local midnight so that comparisons with today's midnight and with
            // the other bound work on whole days. Choosing today therefore equals today and is
            // accepted.
            cal.set(year, month-1, dayOfMonth);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            Date minTimeTemp = cal.getTime();

            Calendar now = Calendar.getInstance();
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);

            Date todayD = now.getTime();
            Long today = todayD.getTime();

            // Any day before today's midnight or after the end date is rejected. Today itself and
            // the end date are accepted.
            if (minTimeTemp.getTime() < today){
                BlockAlert.showSimpleAlert(context, context.getString(R.string.attenzione), context.getString(R.string.min_date_alert));

            } else if (minTimeTemp.getTime() > maxTime.getTime()){
                BlockAlert.showSimpleAlert(context, context.getString(R.string.attenzione), context.getString(R.string.min_date_alert));

            } else {
                minTime = minTimeTemp;
                startDateView.setText(dayOfMonth + "/" + month + "/" + year);
            }

        } else {
            PLog.d(context, "date - a: " + dayOfMonth + "/" + month + "/" + year);


            Calendar cal = Calendar.getInstance();
            cal.set(year, month-1, dayOfMonth);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            Date maxTimeTemp = cal.getTime();

            Calendar now = Calendar.getInstance();
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);

            Date todayD = now.getTime();
            Long today = todayD.getTime();

            // An end date earlier than today's midnight gets the same alert as the start-date
            // checks, and one earlier than minTime gets max_date_alert. An end date equal to the
            // start date is accepted, giving a one-day range.
            if (maxTimeTemp.getTime() < today){
                BlockAlert.showSimpleAlert(context, context.getString(R.string.attenzione), context.getString(R.string.min_date_alert));

            } else if (maxTimeTemp.getTime() < minTime.getTime()){
                BlockAlert.showSimpleAlert(context, context.getString(R.string.attenzione), context.getString(R.string.max_date_alert));

            } else {
                maxTime = maxTimeTemp;
                endDateView.setText(dayOfMonth + "/" + month + "/" + year);

            }
        }
    }

    /**
     * Takes a View so it can act as a click handler. It logs a "Reset" analytics event before
     * running the shared reset.
     */
    public void resetFilters(View v){
        CommonFunctions.analyticsSendEvent("Filtri", "Reset", null, this);
        resetFilters();
    }
    /**
     * Clears both spinners and the place text and sets the range from today's midnight to twelve
     * months later. It then presses the search button itself, so a reset returns those defaults to
     * the caller straight away.
     */
    public void resetFilters() {
        CategorieSpinner catSpinnerView = (CategorieSpinner) findViewById(R.id.cat_spinner);
        catSpinnerView.reset();
        TipiSpinner tipiSpinnerView = (TipiSpinner) findViewById(R.id.type_spinner);
        tipiSpinnerView.reset();

        place.setText("");
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        minTime = now.getTime();
        startDateView.setText("" + now.get(Calendar.DAY_OF_MONTH) + "/" + new Integer(now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.YEAR));

        // Calendar.add keeps the day of month when adding whole months and clamps it only when the
        // target month is shorter, so 29 February becomes 28 February.
        now.add(Calendar.MONTH, 12);
        maxTime = now.getTime();
        endDateView.setText("" + now.get(Calendar.DAY_OF_MONTH) + "/" + new Integer(now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.YEAR));
        filterButton.performClick();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.FILTERS);
    }

    /**
     * Every menu item, including the home/up arrow, goes back. No result is set on this path, so
     * the caller keeps whatever result was set before, RESULT_CANCELED by default.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
