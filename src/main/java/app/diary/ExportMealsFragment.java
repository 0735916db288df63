/*
 * Exports diary meals and glucose tests for a chosen range of days into a spreadsheet file in the
 * public Downloads folder, then offers to share or open that file. Two date fields are filled
 * through pickers. The export button checks the range: at most maxExportDays days, and the end not
 * before the start. It also checks the storage state before starting ExportTask. The task reads
 * the fragment's parsed calendars, date texts and data objects, writes rows day by day with the
 * jxl library, and on success passes the folder and file name to showExportedFile. Those two names
 * go into saved state, so the finished panel is shown again after the screen is re-created.
 */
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
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import jxl.write.biff.RowsExceededException;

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

import jxl.format.Colour;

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

    /**
     * Data objects are created anew in every onResume and used by ExportTask from its background
     * thread. mealDao holds state: the task sets its id and refreshes its totals before reading
     * kcal, be and jbt from it.
     */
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

    /**
     * Folder and name of the last exported file. When both are non-null the finished panel is to
     * be shown, and they are saved and restored only as a pair.
     */
    private String dirName;
    private String fileName;

    /**
     * One progress dialog shared by every export task of this fragment. A new task reuses it, and
     * it is dismissed by onPostExecute or by onDetach.
     */
    private ProgressDialog progressDialog;
    /**
     * Set on each valid export click and read by ExportTask. The task moves startCalendar forward
     * one day at a time, so after an export it no longer holds the chosen start, and the next
     * click sets it again.
     */
    Calendar startCalendar;
    Calendar endCalendar;
    Date startDate = null;
    Date endDate = null;
    /**
     * Pattern that parses both fields and also writes each day header in the sheet; it is created
     * anew on every export click.
     */
    SimpleDateFormat dateFormat;
    /**
     * Raw texts of the two fields, which ExportTask joins into the file name.
     */
    private String startDateText;
    private String endDateText;
    /**
     * Widest allowed span, counted as whole days from start to end, with equal dates counting as
     * 0. A start and an end 31 days apart pass, so 32 calendar days, both ends included, is the
     * longest range accepted.
     */
    private long maxExportDays = 31;

    public ExportMealsFragment() {
        // Required empty public constructor
    }

    /**
     * Creates the fragment with an empty arguments bundle; nothing is passed in through it.
     */
    public static ExportMealsFragment newInstance() {
        ExportMealsFragment fragment = new ExportMealsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is dropped on detach, so the code below it must not be reached through the
        // listener after the screen goes.
        listener = null;
        // A running export's dialog goes with the screen, whose activity may be gone.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The only item handled is the cancel entry of this screen's menu, which leaves the
        // screen; every item still reaches the base class.
        switch (item.getItemId()) {
            case R.id.cancel_export_meals:
                cancelExport();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        // Code 1 is the one used for the storage write request in onCreateView. A refusal,
        // including an empty result array from a request that was dismissed, is answered with
        // listener.closeOverlays(true), since no file could be written.
        switch (requestCode) {
            case 1: {
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Log.i("Permission", "Permission has been denied by user");
                    listener.closeOverlays(true);

                } else {
                    Log.i("Permission", "Permission has been granted by user");
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fresh data objects are created on every resume, before the export button can be used. If
        // a file was already exported, the finished panel with its share and open buttons is
        // rebuilt on the current views. The names may come from onActivityCreated or be kept from
        // the last run.
        mealDao = new MealModel();
        mealItemDao = new MealProductModel();
        glucoseDao = new GlucoseTestDao();
        if (dirName != null && fileName != null) {
            showExportedFile(dirName, fileName);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Only a complete pair is saved, so a restore never sees one name without the other.
        super.onSaveInstanceState(bundle);
        if (dirName != null && fileName != null) {
            bundle.putString("globalDirName", dirName);
            bundle.putString("globalFileName", fileName);
        }
    }

    @Override
    public boolean isTopLevel() {
        // Always answers false, so this screen is never treated as top level. Asking the question
        // also calls updateMenu, which refreshes the menu each time.
        if (listener != null) {
            listener.updateMenu();
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // The bundle is null on a first start; otherwise the names saved in onSaveInstanceState
        // come back here, before onResume uses them.
        if (bundle != null) {
            dirName = bundle.getString("globalDirName");
            fileName = bundle.getString("globalFileName");
        }
        listener.onFragmentReady();
        setDrawerIndicatorEnabled(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Declares its own options menu and invalidates the current one so onCreateOptionsMenu
        // runs. The resize input mode keeps the date fields above the soft keyboard.
        setHasOptionsMenu(true);
        mainActivity.supportInvalidateOptionsMenu();
        listener.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first, so only this screen's entries show and none left by the
        // screen before.
        menu.clear();
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_export_meals, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Finds the date fields, the buttons and the finished panel. The panel stays hidden until
        // showExportedFile reveals it.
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
                // Opens the picker at the date already in the field, or at today when the field is
                // empty. DateUtils gives the month as 1 to 12 while the picker counts from 0,
                // hence the minus one here and the plus one on the way back. A field showing month
                // 03, for example, opens the picker at index 2.
                String dateFromString = dateFromField.getText().toString();
                int year;
                int month;
                int day;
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
                DatePickerDialog datePickerDialog = new DatePickerDialog(mainActivity, dialogTheme, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Writes the date back with "." between its parts, the separator the
                        // yyyy.MM.dd pattern of the export button parses.
                        dateFromField.setText(DateUtils.formatDate(year, monthOfYear+1, dayOfMonth, "."));
                    }
                },year,month,day);
                datePickerDialog.show();
            }
        });
        dateToField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Works like the start field: it opens at the field's date or at today, shifting
                // the month between 1-based and 0-based.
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
                DatePickerDialog datePickerDialog = new DatePickerDialog(mainActivity, dialogTheme, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        dateToField.setText(DateUtils.formatDate(year, monthOfYear+1, dayOfMonth, "."));
                    }
                },year,month,day);
                datePickerDialog.show();
            }
        });

        // Request code 1 ties this request to onRequestPermissionsResult.
        requestPermissionIfNeeded(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);

        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The pattern matches the "." separator the pickers write; text in any other shape
                // fails to parse.
                dateFormat = new SimpleDateFormat("yyyy.MM.dd");

                // Cleared first, so a field that fails to parse is refused rather than exported
                // with the date of an earlier click; both are checked for null as a pair.
                startDate = endDate = null;
                try {
                    // If the start text fails to parse, the end is never parsed and stays null, so
                    // either failure leads to the invalid-dates message.
                    startDate = dateFormat.parse(dateFromField.getText().toString());
                    endDate = dateFormat.parse(dateToField.getText().toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // The texts are kept exactly as they stand in the fields, for the file name; they
                // are not rebuilt from the parsed dates.
                startDateText = dateFromField.getText().toString();
                endDateText = dateToField.getText().toString();

                if(startDate!=null && endDate!=null){
                    startCalendar = Calendar.getInstance();
                    endCalendar = Calendar.getInstance();
                    startCalendar.setTime(startDate);
                    endCalendar.setTime(endDate);
                    // The millisecond difference becomes seconds, then is divided as an integer by
                    // the 86400 seconds of a day, so any part of a day is dropped. Dates 31 days
                    // apart give 31 and pass; 32 days apart give 32 and show the maximum-interval
                    // message.
                    long diff = endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis();
                    long dayCount = TimeUnit.MILLISECONDS.toSeconds(diff) / (24 * 60 * 60);
                    if(dayCount>maxExportDays){
                        MessageNotifier.show(VitaScale.getInstance(), getString(R.string.max_export_days_interval), "error", Gravity.BOTTOM, 0, utils.dpToPx(50), 0);
                        return;
                    }
                    // different order
                    if(endCalendar.before(startCalendar)) {
                        MessageNotifier.show(VitaScale.getInstance(), getString(R.string.invalid_dates), "error", Gravity.BOTTOM, 0, utils.dpToPx(50), 0);
                        return;
                    }

                    // Only the mounted state starts the task; a read-only mount and every other
                    // state show their own messages.
                    String state = Environment.getExternalStorageState();

                    if (Environment.MEDIA_MOUNTED.equals(state)) {
                        // The task is built on the UI thread, where its constructor shows the
                        // progress dialog and locks input before doInBackground starts.
                        new ExportTask(mainActivity).execute();
                    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                        MessageNotifier.show(VitaScale.getInstance(), getString(R.string.sdcard_is_read_only), "error", Gravity.BOTTOM, 0, utils.dpToPx(50), 0);
                    } else {
                        // something else is wrong. It may be one of many other states, but all we need
                        //  to know is we can neither read nor write
                        MessageNotifier.show(VitaScale.getInstance(), getString(R.string.error_writing_to_sd_card), "error", Gravity.BOTTOM, 0, utils.dpToPx(50), 0);
                    }
                }else {
                    // Reached when either field is empty or not in yyyy.MM.dd form.
                    MessageNotifier.show(VitaScale.getInstance(), getString(R.string.invalid_dates), "error", Gravity.BOTTOM, 0, utils.dpToPx(50), 0);
                }


            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Leaves the export screen through the listener, as the cancel menu entry asks.
     */
    public void cancelExport() {
        listener.goBack();
    }

    private void showExportedFile(final String dirName, String fileName) {
        // Stores the names in the fields so saved state and onResume can show the panel again. It
        // then builds a content URI through FileProvider, which other apps receive in place of a
        // file path. The mime type is looked up from the extension of the path, "xls" for files
        // written by ExportTask.
        String filePath = dirName+"/"+fileName;
        this.fileName = fileName;
        this.dirName = dirName;
        final File file = new File(filePath);
        final Uri uri = FileProvider.getUriForFile(mainActivity, "com.example.vitascale.provider",file);
        String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // The line break after the folder puts the file name on a line of its own.
        fileNameView.setText(dirName + "/\n" +fileName);
        final String subject = getString(R.string.share_email_subject);
        // The same three strings make up the note written at the foot of each exported sheet.
        final String message = getString(R.string.file_generated_by) + "\n" + getString(R.string.get_it_on_google_play) + "\n" + getString(R.string.google_play_url);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when the file has been deleted since the export. The URI is
                // attached as the stream, and the recipient list is left empty for the user to
                // fill.
                if(file.exists()) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType(mimeType);
                    share.putExtra(Intent.EXTRA_EMAIL, new String[]{});
                    share.putExtra(Intent.EXTRA_SUBJECT, subject);
                    share.putExtra(Intent.EXTRA_TEXT, message);
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(share, getString(R.string.share_via)));
                }
            }
        });
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for a viewer of the file's mime type, with read and write grants on the
                // content URI. Any failure to start one, such as no app handling the type, lands
                // in the catch. The catch offers to open the store page of the package named
                // below; that dialog cannot be cancelled, and "no" only dismisses it.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, mimeType);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivity(intent);
                } catch (Exception e) {
                    final ConfirmDialog confirmDialog = new ConfirmDialog(mainActivity);
                    confirmDialog.setMessage(getString(R.string.no_xls_app_installed));
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    utils.openStorePage("com.google.android.apps.docs.editors.sheets");
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    //No button clicked
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    };
                    confirmDialog.setPositiveButton(getString(R.string.yes), dialogClickListener);
                    confirmDialog.setNegativeButton(getString(R.string.no), dialogClickListener);
                    confirmDialog.setCancelable(false);
                    confirmDialog.show();
                }
            }
        });

        // Reveals the panel with the file name and its share and open buttons.
        showView(finishedLayout);
    }

    /**
     * Background export, created and run by the export button. doInBackground returns 1 when the
     * whole file was written and closed, and -1 on any failure. onPostExecute turns that result
     * into the finished panel or an error message.
     */
    private class ExportTask extends AsyncTask<String, Integer, Integer> {

        private Context context;
        /**
         * The task's own output name and folder, set in doInBackground and read in onPostExecute.
         * They hide the fragment fields of the same names, which only showExportedFile sets.
         */
        private String fileName;
        private String dirPath;

        public ExportTask(Activity activity) {
            this.context = activity;
            // A dialog left from an earlier task is reused, and shown again only if it is hidden.
            // Cancel is off, so the user cannot dismiss it while the file is written. Input stays
            // locked until onPostExecute unlocks it.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this.context);
            }
            progressDialog.setMessage(getString(R.string.export_in_progress));
            progressDialog.setCancelable(false);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            listener.lockInput();
        }

        // The task may finish after its screen is gone (the device turned or the screen left), so
        // its texts come from the activity that started it, not from the fragment.
        private String getString(int resId) {
            return context.getString(resId);
        }

        /**
         * The resource arrays for the category map come from the same activity as the strings.
         */
        private android.content.res.Resources getResources() {
            return context.getResources();
        }

        @Override
        protected Integer doInBackground(String... params) {

            // The file name is the two field texts joined by an underscore, with ".xls" appended.
            fileName = startDateText+"_"+endDateText+".xls";
            // The folder is the app's subfolder under the public Downloads directory. It is
            // created with any missing parents, and if that fails the task ends with -1.
            dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+"/"+ utils.getAppDirName();
            File dirFile = new File(dirPath);
            if (!dirFile.isDirectory()) {
                if (!dirFile.mkdirs()) {
                    return -1;
                }
            }
            File file = new File(dirFile, fileName);
            jxl.WorkbookSettings workbookSettings = new jxl.WorkbookSettings();
            // The workbook locale is fixed to English and does not follow the device.
            workbookSettings.setLocale(new Locale("en", "EN"));

            // Glucose unit preference, passed to formatAmount for every glucose value written.
            Integer glucoseUnit = Integer.valueOf(prefs.getGlucoseUnit());
            // Maps each stored category value to its display title. The two arrays are paired by
            // index, so the values array needs at least as many entries as the titles array, or
            // the loop throws.
            String[] categoryTitles = getResources().getStringArray(R.array.glucose_test_categories);
            String[] categoryValues = getResources().getStringArray(R.array.glucose_test_categories_values);
            Map<String, String> categories = new HashMap<>();
            for(int i = 0; i<categoryTitles.length; i++){
                categories.put(categoryValues[i], categoryTitles[i]);
            }

            try {

                WritableWorkbook workbook = jxl.Workbook.createWorkbook(file, workbookSettings);
                WritableSheet sheet1;

                // Cell formats for the sheet. jxl has a fixed palette, so each format borrows a
                // named palette slot, and setColourRGB repaints that slot with an app colour. The
                // slot names say nothing about the colour shown. Formats built on headerFont give
                // bold white Arial text on their background.
                WritableCellFormat headerFormat = new WritableCellFormat();
                headerFormat.setWrap(true);
                WritableFont headerFont = new WritableFont(WritableFont.ARIAL,10, WritableFont.BOLD);
                headerFont.setColour(Colour.WHITE);
                headerFormat = new WritableCellFormat(headerFont);
                headerFormat.setBackground(Colour.ORANGE);
                int[] multiColor3rgb = utils.getRgb(R.color.material_color2);
                // The DARK_GREEN slot takes material_color2 and backs the meal time cell in column
                // 0.
                workbook.setColourRGB(Colour.DARK_GREEN,multiColor3rgb[0],multiColor3rgb[1],multiColor3rgb[2]);

                WritableCellFormat greenOnWhiteFormat = new WritableCellFormat(headerFont);
                greenOnWhiteFormat.setBackground(Colour.DARK_GREEN);
                int[] greenRgb = utils.getRgb(R.color.green);
                workbook.setColourRGB(Colour.GREEN,greenRgb[0],greenRgb[1],greenRgb[2]);

                WritableCellFormat whiteOnGreenFormat = new WritableCellFormat(headerFont);
                whiteOnGreenFormat.setBackground(Colour.GREEN);
                int[] multiColor1rgb = utils.getRgb(R.color.material_color1);
                // The OLIVE_GREEN slot takes material_color1 and backs the meal label and amount
                // cells.
                workbook.setColourRGB(Colour.OLIVE_GREEN,multiColor1rgb[0],multiColor1rgb[1],multiColor1rgb[2]);

                WritableCellFormat whiteOnBlueFormat = new WritableCellFormat(headerFont);
                whiteOnBlueFormat.setBackground(Colour.OLIVE_GREEN);
                int[] yellowRgb = utils.getRgb(R.color.yellow);
                workbook.setColourRGB(Colour.YELLOW,yellowRgb[0],yellowRgb[1],yellowRgb[2]);

                WritableCellFormat whiteOnYellow = new WritableCellFormat(headerFont);
                whiteOnYellow.setBackground(Colour.YELLOW);
                int[] redRgb = utils.getRgb(R.color.red);
                workbook.setColourRGB(Colour.RED,redRgb[0],redRgb[1],redRgb[2]);

                WritableCellFormat whiteOnRed = new WritableCellFormat(headerFont);
                whiteOnRed.setBackground(Colour.RED);


                // The three grey slots take the material_color6 shades. They back the standalone
                // test time, the glucose-test label and the shaded product rows.
                int[] multiColor6arb = utils.getRgb(R.color.material_color6a);
                WritableCellFormat multiColor6aFormat = new WritableCellFormat(headerFont);
                workbook.setColourRGB(Colour.GRAY_80,multiColor6arb[0],multiColor6arb[1],multiColor6arb[2]);
                multiColor6aFormat.setBackground(Colour.GRAY_80);

                int[] multiColor6rgb = utils.getRgb(R.color.material_color6);
                WritableCellFormat multiColor6Format = new WritableCellFormat(headerFont);
                workbook.setColourRGB(Colour.GRAY_50,multiColor6rgb[0],multiColor6rgb[1],multiColor6rgb[2]);
                multiColor6Format.setBackground(Colour.GRAY_50);

                int[] multiColor6brgb = utils.getRgb(R.color.material_color6b);
                // The format for every second product row keeps the default font, unlike the
                // formats above it.
                WritableCellFormat multiColor6bFormat = new WritableCellFormat();
                workbook.setColourRGB(Colour.GRAY_25,multiColor6brgb[0],multiColor6brgb[1],multiColor6brgb[2]);
                multiColor6bFormat.setBackground(Colour.GRAY_25);

                // All days go onto one sheet, named by the meals string.
                sheet1 = workbook.createSheet(getString(R.string.meals), 0);

                // startTime mirrors startCalendar and is refreshed after each day's step. i is the
                // next free row, and counter counts the steps within one day.
                Date startTime = startCalendar.getTime();
                int i = 0;
                int counter = 0;
                // Cleared when jxl refuses a cell; the file is still written, but the export is
                // reported as failed.
                boolean complete = true;
                try {
                    for (; ; ) {

                        // Makes one pass per day while the moving start is on or before the end,
                        // the end day included. The first later day takes the footer branch, which
                        // ends the loop.
                        if (startCalendar.equals(endCalendar) ||startCalendar.before(endCalendar)) {

                            // Leaves one empty row between days: the first header goes on row 0,
                            // and each later header comes after a skipped row.
                            if (i > 0) {
                                i++;
                            }

                            // Day header in yyyy.MM.dd form, merged across the three columns the
                            // sheet uses.
                            sheet1.addCell(new Label(0, i, dateFormat.format(startTime), headerFormat));
                            sheet1.mergeCells(0, i, 2, i);
                            i++;

                            // The day queries take the date with dashes in place of dots. Meals
                            // and glucose tests come from separate cursors.
                            Cursor mealCursor = mealDao.findByDay(dateFormat.format(startTime).replace(".", "-"), true);
                            Cursor glucoseCursor = glucoseDao.findByDate(dateFormat.format(startTime).replace(".", "-"), false);

                            Integer mealsCount = mealCursor.getCount();
                            Integer glucoseCount = glucoseCursor.getCount();
                            // A day with no meals and no tests keeps only its header row.
                            if(mealsCount == 0 && glucoseCount == 0) {
                                mealCursor.close();
                                glucoseCursor.close();
                            }else{
                                // Both cursors start at their first row. An empty cursor is at
                                // once after its last row, and the merge below relies on that.
                                mealCursor.moveToFirst();
                                glucoseCursor.moveToFirst();
                                counter = 0;
                                // meals and glucose tests of the day are written in time order
                                while(true) {
                                    // Each step writes at most one meal and at most one glucose
                                    // test, so mealsCount plus glucoseCount steps are enough to
                                    // work through both cursors.
                                    if(counter >= mealsCount + glucoseCount){
                                        glucoseCursor.close();
                                        mealCursor.close();
                                        break;
                                    }
                                    Date glucoseDate = null;
                                    Date mealStartDate = null;
                                    // Becomes null once every glucose test of the day is used.
                                    // That leaves glucoseDate null, so the remaining meals are
                                    // written.
                                    String glucoseDateString = (!glucoseCursor.isAfterLast()) ? GlucoseTestDao.getCreated(glucoseCursor) : null;
                                    String mealStartString = MealModel.readStartTime(mealCursor);
                                    SimpleDateFormat sdf = DateUtils.dateTimeFormat;
                                    // Times are compared only when both strings exist, and a parse
                                    // failure leaves the dates null.
                                    if(mealStartString!=null && glucoseDateString!=null) {
                                        try {
                                            mealStartDate = sdf.parse(mealStartString);
                                            glucoseDate = sdf.parse(glucoseDateString);
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // A meal goes first when it is not after the next glucose
                                    // test, so a tie goes to the meal. Take a meal at 08:00 and a
                                    // test at 07:30: this branch is skipped and the test is
                                    // written below. The next step then compares the meal with the
                                    // following test, or with none.
                                    if (mealsCount > 0 && !mealCursor.isAfterLast() && (glucoseDate == null || (mealStartDate != null && mealStartDate.before(glucoseDate)) || mealStartDate.equals(glucoseDate))) {

                                        // Totals are read from mealDao only after setId and
                                        // refreshTotals for this meal, so these three calls keep
                                        // this order.
                                        Long mealId = MealModel.readId(mealCursor);
                                        mealDao.setId(mealId);
                                        mealDao.refreshTotals(DateUtils.getHour(mealStartString));
                                        Integer totalKcal = mealDao.getKcal();
                                        // The cell shows the five characters after the first
                                        // eleven of the start time text, which is the
                                        // hour-and-minute part when the text holds a date, a space
                                        // and then the time.
                                        String startTimeString = MealModel.readStartTime(mealCursor).substring(11,16);

                                        Label timeStartCell = new Label(0, i, startTimeString, greenOnWhiteFormat);
                                        sheet1.addCell(timeStartCell);

                                        Label totalCaloriesNameCell = new Label(1, i, getString(R.string.meal), whiteOnBlueFormat);
                                        sheet1.addCell(totalCaloriesNameCell);
                                        String amount = String.valueOf(totalKcal) + " " + getString(R.string.kcal);
                                        // With diabetes functions on and conversion method "1",
                                        // the amount cell goes on from the kcal text. It adds ", "
                                        // with be rounded to two places and its unit string, then
                                        // jbt the same way.
                                        if(prefs.isDiabeticsFunctionsEnabled(false) && prefs.getInsulinConversionMethod().equals("1")){
                                            amount +=", "+BaseScaleComponent.round(mealDao.getBe(), 2)+" "+getString(R.string.be);
                                            amount +=", "+BaseScaleComponent.round(mealDao.getJbt(), 2)+" "+getString(R.string.jbt);
                                        }
                                        Label amountCell = new Label(2, i, amount, whiteOnBlueFormat);
                                        sheet1.addCell(amountCell);
                                        // Moves past the meal row; the products follow directly
                                        // under it.
                                        i++;

                                        Cursor productsCursor = mealItemDao.findByMealId(mealId);

                                        Integer productsCount = productsCursor.getCount();

                                        productsCursor.moveToFirst();
                                        // Each product takes one row below the meal line, and
                                        // odd-indexed rows get the shaded format. Three products,
                                        // for example, give plain, shaded, plain.
                                        for (int j = 0; j < productsCount; j++) {
                                            if (j%2 == 0) {
                                                Label productNameCell = new Label(1, i, ProductTable.getFullName(productsCursor));
                                                sheet1.addCell(productNameCell);
                                                Label productAmountCell = new Label(2, i, ProductTable.getAmount(productsCursor).toString() + ProductTable.getUnit(productsCursor));
                                                sheet1.addCell(productAmountCell);
                                            } else {
                                                Label productNameCell = new Label(1, i, ProductTable.getFullName(productsCursor), multiColor6bFormat);
                                                sheet1.addCell(productNameCell);
                                                Label productAmountCell = new Label(2, i, ProductTable.getAmount(productsCursor).toString() + ProductTable.getUnit(productsCursor), multiColor6bFormat);
                                                sheet1.addCell(productAmountCell);
                                            }
                                            productsCursor.moveToNext();
                                            i++;
                                        }
                                        productsCursor.close();

                                        // With diabetes functions on, a glucose test linked to the
                                        // meal is written under its products, but only when its
                                        // amount is above zero.
                                        if (prefs.isDiabeticsFunctionsEnabled(false)){
                                            Cursor glucoseExisting = glucoseDao.findByMealId(mealDao.getId());
                                            if(glucoseExisting.getCount() > 0 && GlucoseTestDao.getAmount(glucoseExisting) > 0) {
                                                Label glucoseTestCell = new Label(1, i, getString(R.string.glucose_test), multiColor6Format);
                                                sheet1.addCell(glucoseTestCell);

                                                // The level picks the colour of the value cell: 1
                                                // green, 2 and 3 red, 4 and 5 yellow. Any other
                                                // level leaves the value cell empty while the label
                                                // still shows.
                                                switch (glucoseDao.getGlucoseLevel(glucoseExisting)) {
                                                    case 1:
                                                        Label glucoseNormalTestCell = new Label(2, i, glucoseDao.formatAmount(glucoseExisting, glucoseUnit), whiteOnGreenFormat);
                                                        sheet1.addCell(glucoseNormalTestCell);
                                                        break;
                                                    case 2:
                                                    case 3:
                                                        Label glucoseLowTestCell = new Label(2, i, glucoseDao.formatAmount(glucoseExisting, glucoseUnit), whiteOnRed);
                                                        sheet1.addCell(glucoseLowTestCell);
                                                        break;
                                                    case 4:
                                                    case 5:
                                                        Label glucoseHighTestCell = new Label(2, i, glucoseDao.formatAmount(glucoseExisting, glucoseUnit), whiteOnYellow);
                                                        sheet1.addCell(glucoseHighTestCell);
                                                        break;
                                                    default:
                                                        break;
                                                }

                                                i++;
                                                String category = categories.get(GlucoseTestDao.getCategory(glucoseExisting).toString());
                                                // A category value without a title in the resource
                                                // arrays has no entry in the map, and is left out.
                                                if (category == null) {
                                                    category = "";
                                                }
                                                // The note is the category title, then "+" with the
                                                // insulin amount and the unit string, then the
                                                // description on a new line. A titled category with
                                                // 4.0 insulin and description "x" gives the title, "
                                                // +4.0" and the unit, a line break, then "x". An
                                                // empty note still takes a row.
                                                String comment = category.length() > 0 ? category + " " : "";
                                                Double iu = GlucoseTestDao.getInsulinAmount(glucoseExisting);
                                                if (iu != null && iu > 0) {
                                                    comment += "+" + iu + getString(R.string.iu);
                                                }
                                                String description = GlucoseTestDao.getDescription(glucoseExisting);
                                                if (description.length() > 0) {
                                                    if (comment.length() > 0) {
                                                        comment += "\n";
                                                    }
                                                    comment += description;
                                                }

                                                Label glucoseInfoTestCell = new Label(1, i, comment);
                                                sheet1.addCell(glucoseInfoTestCell);
                                                i++;

                                            }
                                            glucoseExisting.close();
                                        }

                                        // Only the meal cursor moves here; the glucose test it was
                                        // compared with waits for the next step.
                                        mealCursor.moveToNext();
                                    }

                                    // With diabetes functions off, standalone tests are never
                                    // written; the cursor only steps on, so the next meal
                                    // comparison sees the following test.
                                    if (!prefs.isDiabeticsFunctionsEnabled(false)) {
                                        glucoseCursor.moveToNext();
                                    }else{
                                        if(glucoseCount > 0) {
                                            if (!glucoseCursor.isAfterLast()) {
                                                // A standalone test is written when it is strictly
                                                // before the compared meal, or when no meal time was
                                                // parsed. A test whose amount is not above zero gets
                                                // no rows, but the cursor still moves past it.
                                                if ((mealStartDate == null || (glucoseDate != null && glucoseDate.before(mealStartDate)))) {
                                                    if (glucoseCursor.getCount() > 0) {
                                                        if(GlucoseTestDao.getAmount(glucoseCursor) > 0) {
                                                            String glucoseTime = GlucoseTestDao.getCreated(glucoseCursor);
                                                            String timeStartString = glucoseTime.substring(11, 16);
                                                            // Laid out like the meal-linked test, plus its own
                                                            // time in column 0, taken from the same character
                                                            // range as the meal time.
                                                            Label glucoseTimeTestCell = new Label(0, i, timeStartString, multiColor6aFormat);
                                                            sheet1.addCell(glucoseTimeTestCell);
                                                            Label glucoseTestCell = new Label(1, i, getString(R.string.glucose_test), multiColor6Format);
                                                            sheet1.addCell(glucoseTestCell);

                                                            switch (glucoseDao.getGlucoseLevel(glucoseCursor)) {
                                                                case 1:
                                                                    Label glucoseNormalTestCell = new Label(2, i, glucoseDao.formatAmount(glucoseCursor, glucoseUnit), whiteOnGreenFormat);
                                                                    sheet1.addCell(glucoseNormalTestCell);
                                                                    break;
                                                                case 2:
                                                                case 3:
                                                                    Label glucoseLowTestCell = new Label(2, i, glucoseDao.formatAmount(glucoseCursor, glucoseUnit), whiteOnRed);
                                                                    sheet1.addCell(glucoseLowTestCell);
                                                                    break;
                                                                case 4:
                                                                case 5:
                                                                    Label glucoseHighTestCell = new Label(2, i, glucoseDao.formatAmount(glucoseCursor, glucoseUnit), whiteOnYellow);
                                                                    sheet1.addCell(glucoseHighTestCell);
                                                                    break;
                                                                default:
                                                                    break;
                                                            }

                                                            i++;
                                                            // Builds the note in the same order as for the
                                                            // linked test: title, insulin, then the description
                                                            // on its own line.
                                                            String comment = categories.get(GlucoseTestDao.getCategory(glucoseCursor).toString());
                                                            if (comment == null) {
                                                                comment = "";
                                                            }
                                                            if (comment.length() > 0) {
                                                                comment += " ";
                                                            }
                                                            Double iu = GlucoseTestDao.getInsulinAmount(glucoseCursor);
                                                            if (iu != null && iu > 0) {
                                                                comment += "+" + iu + getString(R.string.iu);
                                                            }
                                                            String description = GlucoseTestDao.getDescription(glucoseCursor);
                                                            if (description.length() > 0) {
                                                                if (comment.length() > 0) {
                                                                    comment += "\n";
                                                                }
                                                                comment += description;
                                                            }

                                                            Label glucoseInfoTestCell = new Label(1, i, comment);
                                                            sheet1.addCell(glucoseInfoTestCell);
                                                            i++;
                                                        }
                                                    }
                                                    glucoseCursor.moveToNext();
                                                }
                                            }
                                        }
                                    }

                                    // Counts the step whether or not anything was written in it.
                                    counter++;
                                }

                            }

                            // Moves to the next day by changing the startCalendar field the
                            // fragment shares.
                            startCalendar.add(Calendar.DATE, 1);
                            startTime = startCalendar.getTime();

                    }else{

                            // After the last day comes a footer with the same note as the share
                            // message. It goes two rows below the last written row and is merged
                            // over three columns and four rows.
                            Label infoCell = new Label(0, i+2, context.getString(R.string.file_generated_by)+"\n"+context.getString(R.string.get_it_on_google_play)+"\n"+context.getString(R.string.google_play_url));
                            sheet1.addCell(infoCell);
                            sheet1.mergeCells(0,i+2,2,i+5);
                            jxl.CellView cf = sheet1.getColumnView(0);
                            // Column 0 is set to 2710 in jxl's width units of 1/256 of a
                            // character, about ten and a half characters. Columns 1 and 2 size to
                            // their contents.
                            cf.setSize(2710);
                            sheet1.setColumnView(0, cf);

                            for(int r=1; r<3;r++) {
                                jxl.CellView cf2 = sheet1.getColumnView(r);
                                cf2.setAutosize(true);
                                sheet1.setColumnView(r, cf2);
                            }

                            break;
                    }
                }
                } catch (RowsExceededException e) {
                    e.printStackTrace();
                    complete = false;
                } catch (WriteException e) {
                    e.printStackTrace();
                    complete = false;
                }

                // The workbook is written and closed even if a cell error stopped the day loop
                // early, and that partial file is reported as an error.
                workbook.write();

                // A close failure counts as an error. Success also needs the loop to have finished
                // without a cell error.
                try {
                    workbook.close();
                } catch (WriteException e) {
                    e.printStackTrace();
                    return -1;
                }
                if (!complete) {
                    return -1;
                }

            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            } catch (WriteException e) {
                e.printStackTrace();
                return -1;
            }

            // Reached only when the file was fully written and closed.
            return 1;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Integer success) {
            super.onPostExecute(success);
            // The dismiss and unlock pair with the show and lock in the constructor, and they run
            // whatever the result.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            mainActivity.unlockInput();
            // A screen re-created or left meanwhile has no views for the result; the file is in
            // place all the same.
            if (success == 1 && !isAdded()) {
                return;
            }

            // On success the panel shows the task's own folder and name. On failure an error
            // message appears, using strings from the activity that started the task.
            if (success == 1) {

                showExportedFile(dirPath, fileName);

            } else {
                MessageNotifier.show(VitaScale.getInstance(), getString(R.string.error_exporting_file), "error", Gravity.BOTTOM, 0, utils.dpToPx(50), 0);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
