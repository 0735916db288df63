package app.diary;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import aa.d_2;
import aa.i_2;
import aa.j_2;
import aa.l_2;
import aa.m_2;
import aa.n_2;

import ba.t1_2;

import app.data.GlucoseTestDao;
import app.data.MealModel;
import app.data.MealProductModel;
import app.data.ProductTable;

import ixsalor.krzysztof.vitascale.BaseFragment;
import ixsalor.krzysztof.vitascale.R;
import ixsalor.krzysztof.vitascale.VitaScale;

import product.dialog.ConfirmDialog;

import util.BaseScaleComponent;

import util.DateUtils;
import app.util.MessageNotifier;

import y9.e_2;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ExportMealsFragment extends BaseFragment {

    private MealModel mealDao;
    private MealProductModel mealItemDao;
    private GlucoseTestDao glucoseDao;

    private TextView fileNameView;
    private View exportButton;
    private View shareButton;
    private View openButton;
    private View finishedLayout;

    private EditText dateFromField;
    private EditText dateToField;

    private String dirName;
    private String fileName;

    private ProgressDialog progressDialog3;
    Calendar startCalendar;
    Calendar endCalendar;
    Date startDate = null;
    Date endDate = null;
    SimpleDateFormat dateFormat;
    private String startDateText;
    private String endDateText;
    /**
     * Longest span allowed between the two dates, in whole days.
     */
    private long maxExportDays = 31;

    public ExportMealsFragment() {
        // Required empty public constructor
    }

    public static ExportMealsFragment newInstance() {
        ExportMealsFragment fragment = new ExportMealsFragment();
        fragment.E1(new Bundle());
        return fragment;
    }

    @Override
    public void D0() {
        super.D0();
        listener = null;
    }

    @Override
    public boolean J0(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.cancel_export_meals:
                cancelExport();
                break;
        }
        return super.J0(item);
    }

    @Override
    public void P0(int requestCode, final String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array means the request was interrupted, which counts as denied.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Log.i("Permission", "Permission has been denied by user");
                    listener.setVisible(true);

                } else {
                    Log.i("Permission", "Permission has been granted by user");
                }
                return;
            }
        }
    }

    @Override
    public void Q0() {
        super.Q0();
        mealDao = new MealModel();
        mealItemDao = new MealProductModel();
        glucoseDao = new GlucoseTestDao();
        // Rebuilds the result panel after a restore, since the saved names come back in the
        // restore step.
        if (dirName != null && fileName != null) {
            showExportedFile(dirName, fileName);
        }
    }

    @Override
    public void R0(Bundle bundle) {
        super.R0(bundle);
        // Saved only as a pair, so a restore sees either both names or neither.
        if (dirName != null && fileName != null) {
            bundle.putString("globalDirName", dirName);
            bundle.putString("globalFileName", fileName);
        }
    }

    @Override
    public boolean isTopLevel() {
        if (listener != null) {
            listener.updateMenu();
        }
        return false;
    }

    @Override
    public void p0(Bundle bundle) {
        super.p0(bundle);
        if (bundle != null) {
            dirName = bundle.getString("globalDirName");
            fileName = bundle.getString("globalFileName");
        }
        listener.onFragmentReady();
        setDrawerIndicatorEnabled(false);
    }

    @Override
    public void v0(Bundle savedInstanceState) {
        super.v0(savedInstanceState);
        G1(  true);
        mainActivity.onFragmentCreated();
        listener.setId(16);
    }

    @Override
    public void y0(Menu menu, MenuInflater inflater) {
        menu.clear();
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_export_meals, menu);
        super.y0(menu, inflater);
    }

    @Override
    public View z0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_export_meals, container, false);

        dateFromField = (EditText) rootView.findViewById(R.id.dateFrom);
        dateToField = (EditText) rootView.findViewById(R.id.dateTo);

        exportButton = rootView.findViewById(R.id.exportButton);
        fileNameView = (TextView)rootView.findViewById(R.id.fileName);

        shareButton = rootView.findViewById(R.id.shareButton);
        openButton = rootView.findViewById(R.id.openButton);
        finishedLayout = rootView.findViewById(R.id.finishedLayout);
        finishedLayout.setVisibility(View.GONE);

        dateFromField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String dateFromString = dateFromField.getText().toString();
                int year;
                int month;
                int day;
                // The picker opens on the date already in the field, else on today; the picker
                // months start at 0, the stored text at 1.
                if(!dateFromString.isEmpty()){
                    year = DateUtils.getYear(dateFromString);
                    month = DateUtils.getMonth(dateFromString)-1;
                    day = DateUtils.getDay(dateFromString);
                }else{
                    final Calendar c = Calendar.getInstance();
                    year = c.get(Calendar.YEAR);
                    month = c.get(Calendar.MONTH);
                    day = c.get(Calendar.DAY_OF_MONTH);
                }
                DatePickerDialog datePickerDialog = new DatePickerDialog(mainActivity, session.theme, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        dateFromField.setText(DateUtils.formatDate(year, monthOfYear+1, dayOfMonth, "."));
                    }
                },year,month,day);
                datePickerDialog.show();
            }
        });
        dateToField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String dateToString = dateToField.getText().toString();
                int year;
                int month;
                int day;
                if(!dateToString.isEmpty()){
                    year = DateUtils.getYear(dateToString);
                    month = DateUtils.getMonth(dateToString)-1;
                    day = DateUtils.getDay(dateToString);
                }else{
                    final Calendar c = Calendar.getInstance();
                    year = c.get(Calendar.YEAR);
                    month = c.get(Calendar.MONTH);
                    day = c.get(Calendar.DAY_OF_MONTH);
                }
                DatePickerDialog datePickerDialog = new DatePickerDialog(mainActivity, session.theme, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        dateToField.setText(DateUtils.formatDate(year, monthOfYear+1, dayOfMonth, "."));
                    }
                },year,month,day);
                datePickerDialog.show();
            }
        });

        requestPermissionIfNeeded(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);

        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This pattern must match the text written by the date pickers with the "."
                // separator, or parsing fails and the export is refused.
                dateFormat = new SimpleDateFormat("yyyy.MM.dd");

                try {
                    // The end date is parsed only if the start date parsed, so a bad start leaves
                    // a previous end value in place; both fields are checked for null only as a
                    // pair.
                    startDate = dateFormat.parse(dateFromField.getText().toString());
                    endDate = dateFormat.parse(dateToField.getText().toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                startDateText = dateFromField.getText().toString();
                endDateText = dateToField.getText().toString();

                // Either date may stay null when its field is empty or not in yyyy.MM.dd form,
                // since the parse error is only logged; that case falls to the invalid dates
                // message.
                if(startDate!=null && endDate!=null){
                    startCalendar = Calendar.getInstance();
                    endCalendar = Calendar.getInstance();
                    startCalendar.setTime(startDate);
                    endCalendar.setTime(endDate);
                    long diff = endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis();
                    // The difference is cut to whole days, so one month apart (31 days) passes
                    // while 32 days is refused; equal dates give 0 and pass. A daylight saving
                    // shift can make a span one hour short and round it down by a day.
                    long dayCount = TimeUnit.MILLISECONDS.toSeconds(diff) / (24 * 60 * 60);
                    if(dayCount>maxExportDays){
                        MessageNotifier.show(VitaScale.getInstance(), T(R.string.max_export_days_interval), "error", Gravity.BOTTOM, 0, utils.dpToPx(50), 0);
                        return;
                    }
                    // different order
                    if(endCalendar.before(startCalendar)) {
                        MessageNotifier.show(VitaScale.getInstance(), T(R.string.invalid_dates), "error", Gravity.BOTTOM, 0, utils.dpToPx(50), 0);
                        return;
                    }

                    String state = Environment.getExternalStorageState();

                    if (Environment.MEDIA_MOUNTED.equals(state)) {
                        new ExportTask(mainActivity).execute();
                    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                        MessageNotifier.show(VitaScale.getInstance(), T(R.string.sdcard_is_read_only), "error", Gravity.BOTTOM, 0, utils.dpToPx(50), 0);
                    } else {
                        // something else is wrong. It may be one of many other states, but all we need
                        //  to know is we can neither read nor write
                        MessageNotifier.show(VitaScale.getInstance(), T(R.string.error_writing_to_sd_card), "error", Gravity.BOTTOM, 0, utils.dpToPx(50), 0);
                    }
                }else {
                    MessageNotifier.show(VitaScale.getInstance(), T(R.string.invalid_dates), "error", Gravity.BOTTOM, 0, utils.dpToPx(50), 0);
                }


            }
        });

        return rootView;
    }

    @Override
    public void A0() {
        super.A0();
    }

    @Override
    public void C0() {
        super.C0();
    }

    @Override
    public void L0() {
        super.L0();
    }

    @Override
    public void S0() {
        super.S0();
    }

    @Override
    public void T0() {
        super.T0();
    }

    public void cancelExport() {
        listener.goBack();
    }

    /**
     * Builds the share and open actions for the exported file and shows the result panel; the URI
     * goes through the file provider so other apps can read it.
     */
    private void showExportedFile(final String dirName, String fileName) {
        String filePath = dirName+"/"+fileName;
        this.fileName = fileName;
        this.dirName = dirName;
        final File file = new File(filePath);
        final Uri uri = FileProvider.f(mainActivity, "com.example.vitascale.provider",file);
        String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        fileNameView.setText(dirName + "/\n" +fileName);
        final String subject = T(R.string.share_email_subject);
        final String message = T(R.string.file_generated_by) + "\n" + T(R.string.get_it_on_google_play) + "\n" + T(R.string.google_play_url);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing does nothing if the file was removed after the export.
                if(file.exists()) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType(mimeType);
                    share.putExtra(Intent.EXTRA_EMAIL, new String[]{});
                    share.putExtra(Intent.EXTRA_SUBJECT, subject);
                    share.putExtra(Intent.EXTRA_TEXT, message);
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    O1(Intent.createChooser(share, T(R.string.share_via)));
                }
            }
        });
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, mimeType);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    O1(intent);
                } catch (Exception e) {
                    final ConfirmDialog confirmDialog = new ConfirmDialog(mainActivity);
                    confirmDialog.setMessage(T(R.string.no_xls_app_installed));
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int requestType) {
                            switch (requestType) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    utils.openStoreApp("com.google.android.apps.docs.editors.sheets");
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    //No button clicked
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    };
                    confirmDialog.setPositiveButton(T(R.string.yes), dialogClickListener);
                    confirmDialog.setNegativeButton(T(R.string.no), dialogClickListener);
                    confirmDialog.setCancelable(false);
                    confirmDialog.show();
                }
            }
        });

        showView(finishedLayout);
    }

    private class ExportTask extends AsyncTask<String, Integer, Integer> {

        private Context context;
        private String fileName;
        private String dirPath;

        public ExportTask(Activity activity) {
            this.context = activity;
            // One progress dialog is kept across exports and reused if it already exists.
            if (progressDialog3 == null) {
                progressDialog3 = new ProgressDialog(this.context);
            }
            progressDialog3.setMessage(T(R.string.export_in_progress));
            progressDialog3.setCancelable(false);
            if (!progressDialog3.isShowing()) {
                progressDialog3.show();
            }
            listener.stop();
        }

        @Override
        protected Integer doInBackground(String... params) {

            // The file name is made from the two date field texts, so exporting the same range
            // again uses the same path.
            fileName = startDateText+"_"+endDateText+".xls";
            dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+"/"+ utils.getAppDirName();
            File dirFile = new File(dirPath);
            // A missing folder is created along with its parents; failing that, the export returns
            // -1 without opening a workbook.
            if (!dirFile.isDirectory()) {
                if (!dirFile.mkdirs()) {
                    return -1;
                }
            }
            File file = new File(dirFile, fileName);
            s9.l_2 workbookSettings = new s9.l_2();
            workbookSettings.s(new Locale("en", "EN"));

            Integer glucoseUnit = Integer.valueOf(prefs.getGlucoseUnit());
            String[] categoryTitles = N().getStringArray(R.array.glucose_test_categories);
            String[] categoryValues = N().getStringArray(R.array.glucose_test_categories_values);
            // Maps each stored category value to its display title; the two string arrays must
            // have the same order and the values array at least as many entries.
            Map<String, String> categories = new HashMap<>();
            for(int i = 0; i<categoryTitles.length; i++){
                categories.put(categoryValues[i], categoryTitles[i]);
            }

            try {

                m_2 workbook = s9.k_2.a(file, workbookSettings);
                l_2 sheet1;

                i_2 headerFormat = new i_2();
                headerFormat.a0(true);
                j_2 headerFont = new j_2(j_2.q,10, j_2.v);
                headerFont.F(e_2.g);
                headerFormat = new i_2(headerFont);
                headerFormat.b0(e_2.b0);
                int[] multiColor3rgb = utils.getRgb(R.color.material_color2);
                workbook.h(e_2.g0,multiColor3rgb[0],multiColor3rgb[1],multiColor3rgb[2]);

                i_2 greenOnWhiteFormat = new i_2(headerFont);
                greenOnWhiteFormat.b0(e_2.g0);
                int[] greenRgb = utils.getRgb(R.color.green);
                workbook.h(e_2.r,greenRgb[0],greenRgb[1],greenRgb[2]);

                i_2 whiteOnGreenFormat = new i_2(headerFont);
                whiteOnGreenFormat.b0(e_2.r);
                int[] multiColor1rgb = utils.getRgb(R.color.material_color1);
                workbook.h(e_2.h0,multiColor1rgb[0],multiColor1rgb[1],multiColor1rgb[2]);

                i_2 whiteOnBlueFormat = new i_2(headerFont);
                whiteOnBlueFormat.b0(e_2.h0);
                int[] yellowRgb = utils.getRgb(R.color.yellow);
                workbook.h(e_2.n,yellowRgb[0],yellowRgb[1],yellowRgb[2]);

                i_2 whiteOnYellow = new i_2(headerFont);
                whiteOnYellow.b0(e_2.n);
                int[] redRgb = utils.getRgb(R.color.red);
                workbook.h(e_2.k,redRgb[0],redRgb[1],redRgb[2]);

                i_2 whiteOnRed = new i_2(headerFont);
                whiteOnRed.b0(e_2.k);


                int[] multiColor6arb = utils.getRgb(R.color.material_color6a);
                i_2 multiColor6aFormat = new i_2(headerFont);
                workbook.h(e_2.n0,multiColor6arb[0],multiColor6arb[1],multiColor6arb[2]);
                multiColor6aFormat.b0(e_2.n0);

                int[] multiColor6rgb = utils.getRgb(R.color.material_color6);
                i_2 multiColor6Format = new i_2(headerFont);
                workbook.h(e_2.o0,multiColor6rgb[0],multiColor6rgb[1],multiColor6rgb[2]);
                multiColor6Format.b0(e_2.o0);

                int[] multiColor6brgb = utils.getRgb(R.color.material_color6b);
                i_2 multiColor6bFormat = new i_2();
                workbook.h(e_2.p0,multiColor6brgb[0],multiColor6brgb[1],multiColor6brgb[2]);
                multiColor6bFormat.b0(e_2.p0);

                sheet1 = workbook.g(T(R.string.meals), 0);

                Date startTime = startCalendar.getTime();
                int i = 0;
                int counter = 0;
                try {
                    for (; ; ) {

                        // The start calendar itself is advanced one day per pass, so the export
                        // consumes the range; another export needs a new click, which rebuilds
                        // both calendars.
                        if (startCalendar.equals(endCalendar) ||startCalendar.before(endCalendar)) {

                            // Leaves one empty row between days; the first day starts on row 0
                            // with no gap.
                            if (i > 0) {
                                i++;
                            }

                            sheet1.h(new d_2(0, i, dateFormat.format(startTime), headerFormat));
                            // The date header is merged across columns 0 to 2 of its row.
                            sheet1.i(0, i, 2, i);
                            i++;

                            // Stored days use "-" as separator, so 2024.03.05 is looked up as
                            // 2024-03-05.
                            Cursor mealCursor = mealDao.findByDay(dateFormat.format(startTime).replace(".", "-"), true);
                            Cursor glucoseCursor = glucoseDao.findByDate(dateFormat.format(startTime).replace(".", "-"), false);

                            Integer mealsCount = mealCursor.getCount();
                            Integer glucoseCount = glucoseCursor.getCount();
                            // A day with no meals and no tests still gets its date header row but
                            // no entries.
                            if(mealsCount == 0 && glucoseCount == 0) {
                                mealCursor.close();
                                glucoseCursor.close();
                            }else{
                                mealCursor.moveToFirst();
                                glucoseCursor.moveToFirst();
                                counter = 0;
                                // meals and glucose tests of the day are written in time order
                                while(true) {
                                    if(counter >= mealsCount + glucoseCount){
                                        glucoseCursor.close();
                                        mealCursor.close();
                                        break;
                                    }
                                    Date glucoseDate = null;
                                    Date mealStartDate = null;
                                    // Once all tests are written, the test date stays null so the
                                    // remaining meals are always taken.
                                    String dateString2 = (!glucoseCursor.isAfterLast()) ? GlucoseTestDao.getCreated(glucoseCursor) : null;
                                    String dateString1 = MealModel.readStartTime(mealCursor);
                                    SimpleDateFormat sdf = DateUtils.dateTimeFormat;
                                    // Both times are parsed only when both exist; otherwise both
                                    // stay null and the meal branch is chosen while meals remain.
                                    if(dateString1!=null && dateString2!=null) {
                                        try {
                                            mealStartDate = sdf.parse(dateString1);
                                            glucoseDate = sdf.parse(dateString2);
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // A meal wins when no test time is known, when it starts
                                    // earlier, or when both share the same time, so a meal
                                    // precedes a test logged at the same minute.
                                    if (mealsCount > 0 && !mealCursor.isAfterLast() && (glucoseDate == null || (mealStartDate != null && mealStartDate.before(glucoseDate)) || mealStartDate.equals(glucoseDate))) {

                                        Long mealId = MealModel.readId(mealCursor);
                                        mealDao.setId(mealId);
                                        mealDao.updateNotificationId(DateUtils.getHour(dateString1));
                                        Integer totalKcal = mealDao.getKcal();
                                        // Characters 11 to 16 of the stored start time are taken
                                        // as HH:mm, which relies on a "yyyy-MM-dd HH:mm..."
                                        // layout, for example "2024-03-05 08:30:00" gives "08:30".
                                        String startTimeString = MealModel.readStartTime(mealCursor).substring(11,16);

                                        d_2 timeStartCell = new d_2(0, i, startTimeString, greenOnWhiteFormat);
                                        sheet1.h(timeStartCell);

                                        d_2 totalCaloriesNameCell = new d_2(1, i, T(R.string.meal), whiteOnBlueFormat);
                                        sheet1.h(totalCaloriesNameCell);
                                        String amount = String.valueOf(totalKcal) + " " + T(R.string.kcal);
                                        if(prefs.isGlucoseEnabled(false) && prefs.getCarbUnit().equals("1")){
                                            amount +=", "+BaseScaleComponent.round(mealDao.getBe(), 2)+" "+T(R.string.be);
                                            amount +=", "+BaseScaleComponent.round(mealDao.getJbt(), 2)+" "+T(R.string.jbt);
                                        }
                                        d_2 amountCell = new d_2(2, i, amount, whiteOnBlueFormat);
                                        sheet1.h(amountCell);
                                        i++;

                                        Cursor productsCursor = mealItemDao.findByMealId(mealId);

                                        Integer productsCount = productsCursor.getCount();

                                        productsCursor.moveToFirst();
                                        for (int j = 0; j < productsCount; j++) {
                                            // Odd product rows get the shaded format so
                                            // neighbouring products alternate in colour.
                                            if (j%2 == 0) {
                                                d_2 productNameCell = new d_2(1, i, ProductTable.getFullName(productsCursor));
                                                sheet1.h(productNameCell);
                                                d_2 productAmountCell = new d_2(2, i, ProductTable.getAmount(productsCursor).toString() + ProductTable.getUnit(productsCursor));
                                                sheet1.h(productAmountCell);
                                            } else {
                                                d_2 productNameCell = new d_2(1, i, ProductTable.getFullName(productsCursor), multiColor6bFormat);
                                                sheet1.h(productNameCell);
                                                d_2 productAmountCell = new d_2(2, i, ProductTable.getAmount(productsCursor).toString() + ProductTable.getUnit(productsCursor), multiColor6bFormat);
                                                sheet1.h(productAmountCell);
                                            }
                                            productsCursor.moveToNext();
                                            i++;
                                        }
                                        productsCursor.close();

                                        // A test tied to a meal is written directly under the
                                        // meal's products instead of in time order.
                                        if (prefs.isGlucoseEnabled(false)){
                                            Cursor glucoseExisting = glucoseDao.findByMealId(mealDao.getId());
                                            // Only the first row of the meal's tests is read, and
                                            // a zero amount is left out.
                                            if(glucoseExisting.getCount() > 0 && GlucoseTestDao.getAmount(glucoseExisting) > 0) {
                                                d_2 glucoseTestCell = new d_2(1, i, T(R.string.glucose_test), multiColor6Format);
                                                sheet1.h(glucoseTestCell);

                                                // Levels 2 and 3 share one style and 4 and 5
                                                // another; any other level writes no value cell but
                                                // still uses the row.
                                                switch (glucoseDao.getGlucoseLevel(glucoseExisting)) {
                                                    case 1:
                                                        d_2 glucoseOrangeTestCell = new d_2(2, i, glucoseDao.formatAmount(glucoseExisting, glucoseUnit), greenOnWhiteFormat);
                                                        sheet1.h(glucoseOrangeTestCell);
                                                        break;
                                                    case 2:
                                                    case 3:
                                                        d_2 glucoseGreenTestCell = new d_2(2, i, glucoseDao.formatAmount(glucoseExisting, glucoseUnit), whiteOnRed);
                                                        sheet1.h(glucoseGreenTestCell);
                                                        break;
                                                    case 4:
                                                    case 5:
                                                        d_2 glucoseRedTestCell = new d_2(2, i, glucoseDao.formatAmount(glucoseExisting, glucoseUnit), whiteOnYellow);
                                                        sheet1.h(glucoseRedTestCell);
                                                        break;
                                                    default:
                                                        break;
                                                }

                                                i++;
                                                String category = categories.get(GlucoseTestDao.getCategory(glucoseExisting).toString());
                                                // A category value without a title in the resource
                                                // arrays has no entry in the map.
                                                String comment = category.length() > 0 ? category + " " : "";
                                                Double iu = GlucoseTestDao.getInsulinAmount(glucoseExisting);
                                                if (iu != null && iu > 0) {
                                                    comment += "+" + iu + T(R.string.iu);
                                                }
                                                String description = GlucoseTestDao.getDescription(glucoseExisting);
                                                if (description.length() > 0) {
                                                    if (comment.length() > 0) {
                                                        comment += "\n";
                                                    }
                                                    comment += description;
                                                }

                                                d_2 glucoseInfoTestCell = new d_2(1, i, comment);
                                                sheet1.h(glucoseInfoTestCell);
                                                i++;

                                            }
                                            glucoseExisting.close();
                                        }

                                        mealCursor.moveToNext();
                                    }

                                    // With glucose disabled the test cursor still advances every
                                    // pass so the counter and both cursors stay in step, but no
                                    // test rows are written.
                                    if (!prefs.isGlucoseEnabled(false)) {
                                        glucoseCursor.moveToNext();
                                    }else{
                                        if(glucoseCount > 0) {
                                            if (!glucoseCursor.isAfterLast()) {
                                                // A test is written only when strictly earlier than
                                                // the pending meal or when no meal time is known; on
                                                // a tie the meal is written first and this test
                                                // waits for a later pass.
                                                if ((mealStartDate == null || (glucoseDate != null && glucoseDate.before(mealStartDate)))) {
                                                    if (glucoseCursor.getCount() > 0) {
                                                        // Tests with a zero amount are skipped but still
                                                        // consumed by the move below.
                                                        if(GlucoseTestDao.getAmount(glucoseCursor) > 0) {
                                                            String glucoseTime = GlucoseTestDao.getCreated(glucoseCursor);
                                                            String timeStartString = glucoseTime.substring(11, 16);
                                                            d_2 glucoseTimeTestCell = new d_2(0, i, timeStartString, multiColor6aFormat);
                                                            sheet1.h(glucoseTimeTestCell);
                                                            d_2 glucoseTestCell = new d_2(1, i, T(R.string.glucose_test), multiColor6Format);
                                                            sheet1.h(glucoseTestCell);

                                                            switch (glucoseDao.getGlucoseLevel(glucoseCursor)) {
                                                                case 1:
                                                                    d_2 glucoseOrangeTestCell = new d_2(2, i, glucoseDao.formatAmount(glucoseCursor, glucoseUnit), greenOnWhiteFormat);
                                                                    sheet1.h(glucoseOrangeTestCell);
                                                                    break;
                                                                case 2:
                                                                case 3:
                                                                    d_2 glucoseGreenTestCell = new d_2(2, i, glucoseDao.formatAmount(glucoseCursor, glucoseUnit), whiteOnRed);
                                                                    sheet1.h(glucoseGreenTestCell);
                                                                    break;
                                                                case 4:
                                                                case 5:
                                                                    d_2 glucoseRedTestCell = new d_2(2, i, glucoseDao.formatAmount(glucoseCursor, glucoseUnit), whiteOnYellow);
                                                                    sheet1.h(glucoseRedTestCell);
                                                                    break;
                                                                default:
                                                                    break;
                                                            }

                                                            i++;
                                                            String comment = categories.get(GlucoseTestDao.getCategory(glucoseCursor).toString());
                                                            if (comment.length() > 0) {
                                                                comment += " ";
                                                            }
                                                            Double iu3 = GlucoseTestDao.getInsulinAmount(glucoseCursor);
                                                            if (iu3 != null && iu3 > 0) {
                                                                comment += "+" + iu3 + T(R.string.iu);
                                                            }
                                                            String description = GlucoseTestDao.getDescription(glucoseCursor);
                                                            if (description.length() > 0) {
                                                                if (comment.length() > 0) {
                                                                    comment += "\n";
                                                                }
                                                                comment += description;
                                                            }

                                                            d_2 glucoseInfoTestCell = new d_2(1, i, comment);
                                                            sheet1.h(glucoseInfoTestCell);
                                                            i++;
                                                        }
                                                    }
                                                    glucoseCursor.moveToNext();
                                                }
                                            }
                                        }
                                    }

                                    // Each pass counts one step even if nothing was written, so
                                    // the loop ends after mealsCount + glucoseCount passes in
                                    // total.
                                    counter++;
                                }

                            }

                            startCalendar.add(Calendar.DATE, 1);
                            startTime = startCalendar.getTime();

                    }else{

                            // The footer starts two rows after the last written row and is merged
                            // over four rows in columns 0 to 2.
                            d_2 infoCell = new d_2(0, i+2, context.getString(R.string.file_generated_by)+"\n"+context.getString(R.string.get_it_on_google_play)+"\n"+context.getString(R.string.google_play_url));
                            sheet1.h(infoCell);
                            sheet1.i(0,i+2,2,i+5);
                            s9.e_2 cf = sheet1.d(0);
                            cf.k(2710);
                            sheet1.e(0, cf);

                            // Columns 1 and 2 get the same setting applied in turn.
                            for(int r=1; r<3;r++) {
                                s9.e_2 cf2 = sheet1.d(r);
                                cf2.g(true);
                                sheet1.e(r, cf2);
                            }

                            break;
                    }
                }
                } catch (t1_2 e) {
                    e.printStackTrace();
                } catch (n_2 e) {
                    e.printStackTrace();
                }

                // The workbook is written even if a cell error stopped the day loop early, so a
                // partial file can still be reported as a success.
                workbook.i();

                try {
                    workbook.f();
                } catch (n_2 e) {
                    e.printStackTrace();
                    return -1;
                }

            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            } catch (n_2 e) {
                e.printStackTrace();
                return -1;
            }

            return 1;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Integer success) {
            super.onPostExecute(success);
            // Runs on the main thread; any result other than 1 shows the error message.
            if (progressDialog3.isShowing()) {
                progressDialog3.dismiss();
            }
            listener.pause();

            if (success == 1) {

                // Remembers the directory and name so the result panel comes back after restore
                // and on resume.
                showExportedFile(dirPath, fileName);

            } else {
                MessageNotifier.show(VitaScale.getInstance(), T(R.string.error_exporting_file), "error", Gravity.BOTTOM, 0, utils.dpToPx(50), 0);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
