/*
 * Backs a form for creating or editing one product: arguments from newInstance prefill the fields,
 * and for a nonzero id onResume overwrites them from the stored row. Save via the save button, the
 * Done key on the producer field or the save menu item all run saveProduct, then syncProductName,
 * then go back, with the id passed to onProductSaved only when a message is set. saveProduct
 * validates, writes through ProductTable, refreshes the lists and starts ProductsSyncTask. The
 * delete item confirms, deletes, refreshes and re-runs the current search. productId, hash,
 * startTime and message are shared state read across these paths.
 */
package app.diary;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ixsalor.krzysztof.vitascale.BaseFragment;
import ixsalor.krzysztof.vitascale.R;
import ixsalor.krzysztof.vitascale.VitaScale;
import app.sync.ProductsSyncTask;
import es.dmoral.toasty.Toasty;
import product.dialog.ConfirmDialog;
import app.data.ProductTable;
import util.BaseScaleComponent;
import util.DateUtils;
import app.util.MessageNotifier;

import java.util.ArrayList;
import java.util.List;

public class ProductEditFragment extends BaseFragment {

	private View saveButton;
	private View cancelButton;
	private EditText nameEdit;
	private EditText rAgeEdit;
	private EditText satFatEdit;
	private EditText sugarEdit;
	private EditText kcalEdit;
	private EditText protEdit;
	private EditText carbEdit;
	private EditText fatEdit;
	private EditText producerEdit;
	private EditText codeEdit;
	private Spinner unitSpinner;
	private View scanButton;
	private TextView messageText;
	private View messageView;

	/**
	 * Holds the row read in onResume; it is closed there once every column has been read.
	 */
	private Cursor cursor;
	/**
	 * Created anew in each onResume; insert, update and delete all go through it, so they rely on
	 * onResume having run first.
	 */
	private ProductTable database;
	/**
	 * Optional text for the message view, kept across recreation; when non-null, a successful save
	 * also reports the new id to onProductSaved.
	 */
	private String message;
	/**
	 * 0 means a new product to insert; any other value is the row to load, update or delete.
	 */
	private Long productId;
	/**
	 * When non-null the code field and scan button are locked and saves carry author flag 0.
	 */
	private String hash;
	/**
	 * Argument values as received; onCreateView copies each non-null one into its field.
	 */
	private String initialName;
	private String initialRAge;
	private String initialSatFat;
	private String initialSugar;
	private String initialProducer;
	private String initialCode;
	private String initialUnit;
	private String initialKcal;
	private String initialFat;
	private String initialCarb;
	private String initialProt;
	/**
	 * Timestamp of first opening, restored on recreation so the 7-unit check in saveProduct
	 * measures from the first open, not from a rotation.
	 */
	private Long startTime;
	/**
	 * Built in onActivityCreated and shared by both buttons of the delete confirmation.
	 */
	private DialogInterface.OnClickListener deleteListener;

	/**
	 * Binds every view and prefills from the arguments; a null argument leaves the field at its
	 * layout default.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
										 ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_products_add_edit, container, false);
		saveButton = rootView.findViewById(R.id.save);
		cancelButton = rootView.findViewById(R.id.cancel);
		nameEdit = (EditText) rootView.findViewById(R.id.productName);
		kcalEdit = (EditText) rootView.findViewById(R.id.kcal);
		producerEdit = (EditText) rootView.findViewById(R.id.producerName);
		fatEdit = (EditText) rootView.findViewById(R.id.fat);
		carbEdit = (EditText) rootView.findViewById(R.id.carb);
		protEdit = (EditText) rootView.findViewById(R.id.prot);
		satFatEdit = (EditText) rootView.findViewById(R.id.satFat);
		sugarEdit = (EditText) rootView.findViewById(R.id.sugar);
		rAgeEdit = (EditText) rootView.findViewById(R.id.rAge);
		codeEdit = (EditText) rootView.findViewById(R.id.productCode);
		unitSpinner = (Spinner) rootView.findViewById(R.id.unit);
		scanButton = rootView.findViewById(R.id.scan);
		messageView = rootView.findViewById(R.id.message);
		messageText = (TextView) rootView.findViewById(R.id.messageText);

        // Arguments must be set, as newInstance does; without them extras is null and the next
        // line throws.
        Bundle extras = getArguments();
		productId = extras.getLong("id", 0);
		hash = extras.getString("hash");

		initialName = extras.getString("name");
		if (initialName != null) nameEdit.setText(initialName);
		initialProducer = extras.getString("producer");
		if (initialProducer != null) producerEdit.setText(initialProducer);
		initialKcal = extras.getString("kcal");
		if (initialKcal != null) kcalEdit.setText(initialKcal);
		initialFat = extras.getString("fat");
		if (initialFat != null) fatEdit.setText(initialFat);
		initialCarb = extras.getString("carb");
		if (initialCarb != null) carbEdit.setText(initialCarb);
		initialProt = extras.getString("prot");
		if (initialProt != null) protEdit.setText(initialProt);
		initialSatFat = extras.getString("satFat");
		if (initialSatFat != null) satFatEdit.setText(initialSatFat);
		initialSugar = extras.getString("sugar");
		if (initialSugar != null) sugarEdit.setText(initialSugar);
		initialRAge = extras.getString("rAge");
		if (initialRAge != null) rAgeEdit.setText(initialRAge);
		initialCode = extras.getString("code");
		if (initialCode != null) codeEdit.setText(initialCode);
		initialUnit = extras.getString("unit");
		// "ml" selects position 1; "g" or any other text selects 0, e.g. "kg" falls to 0; null
		// leaves the spinner unchanged.
		if (initialUnit != null) {
			switch (initialUnit) {
				case "g":
					unitSpinner.setSelection(0);
					break;
				case "ml":
					unitSpinner.setSelection(1);
					break;
				default:
					unitSpinner.setSelection(0);
			}
		}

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

	/**
	 * Clears listener, which is why the exit dialog's Yes branch checks it for null.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		listener=null;
	}

	/**
	 * Uses listener and mainActivity directly, so both must already be set when onCreate runs;
	 * startTime is taken fresh only on first creation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mainActivity.supportInvalidateOptionsMenu();
		listener.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setDrawerIndicatorEnabled(false);
		if (savedInstanceState != null){
			message = savedInstanceState.getString("message");
			startTime = savedInstanceState.getLong("startTime");
		} else {
			startTime = DateUtils.currentTimestamp();
		}
	}

	/**
	 * Detaches the result receiver unless retainReceiver asks to keep it through the pause.
	 */
	@Override
	public void onPause() {
		if (!retainReceiver) {
			listener.setResultReceiver(null);
		}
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
	 * Takes effect on screen only if called before onResume, which shows or hides the message
	 * view.
	 */
	public void setMessage(String message) {
		this.message = message;
	}
	
	/**
	 * Each call opens the exit confirmation as a side effect before answering true.
	 */
	@Override
	public boolean isTopLevel() {
		notifyActivityBack();
		return true;
	}
	
	/**
	 * Yes goes back through the listener if still attached; No only dismisses; the dialog is not
	 * cancelable, so one of the two must be chosen.
	 */
	@Override
	public void notifyActivityBack(){
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      
    		@Override
      	public void onClick(DialogInterface dialog, int which) {
      		switch (which){
      			case DialogInterface.BUTTON_POSITIVE:
      				if ( ProductEditFragment.this.listener == null) return;
      				ProductEditFragment.this.listener.goBack();	
      				break;
      			case DialogInterface.BUTTON_NEGATIVE:
      				dialog.dismiss();
      				break;
      		}
      	}
    	};
    	ConfirmDialog d = new ConfirmDialog(mainActivity);
    	d.setMessage(getString(R.string.are_you_sure_you_want_to_exit_without_saving_product));
    	d.setPositiveButton(getString(R.string.yes), listener)
   	 	.setNegativeButton(getString(R.string.no), listener)
   	 	.setCancelable(false)
   	 	.show();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Products created from a hash keep their code locked.
		if (hash != null) disableCodeInput();
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null result means validation or the write failed, so the form stays open with
				// its errors shown.
				Long savedProductId = saveProduct(productId);
				if(savedProductId != null) {
					syncProductName();
						if(message != null) listener.onProductSaved(savedProductId);
						listener.goBack();
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.hideKeyboard();
				// Leaves by popping the back stack directly, without the exit confirmation that
				// isTopLevel shows.
				mainActivity.getSupportFragmentManager().popBackStack();
			}
		});

		deleteListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						// Only reachable for a stored product, since the delete item is hidden
						// when productId is 0.
						database.deleteProduct(productId);
						listener.refreshProducts();
						listener.refreshProducts();
						listener.refreshProducts();
						listener.onProductDeleted();
						// The search is repeated only when the current fragment reports isVisible(), so
						// the deleted product disappears from those results.
						if ( listener.getCurrentFragment().isVisible() ){
							listener.search(listener.getSearchQuery());
						}
						Toasty.success(mainActivity.getBaseContext(),
								getString(R.string.deleted), Toast.LENGTH_SHORT, true).show();
						listener.goBack();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						break;
				}
			}
		};

		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.startBarcodeScan();
			}
		});

		// Done on the last field runs the same save flow as the button; returning true consumes
		// Done, while false passes any other action on.
		producerEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					listener.hideKeyboard();
					Long savedProductId = saveProduct(productId);
					if(savedProductId != null) {
						syncProductName();
						if(message != null) listener.onProductSaved(savedProductId);
						listener.goBack();
					}
					return true;
				}
				return false;
			}
		});

		// Only a blank new product, with no id and no hash, gets the keyboard and focus on the
		// name field.
		if(productId == 0 && hash == null ) {
			listener.showKeyboard(nameEdit);
            focusOnLayout(savedInstanceState, nameEdit);
		};
	}
	
	/**
	 * Reloading here means returning to the form replaces any unsaved edits and the argument
	 * values with the stored row.
	 */
	public void onResume() {
		super.onResume();
		listener.selectDrawerItem(0, false);
		database = new ProductTable();
		if (productId != 0){
			cursor = database.getById(productId);
			nameEdit.setText(ProductTable.getName(cursor));
			producerEdit.setText(ProductTable.getProducer(cursor));
			// The four main numbers are read with toString directly, so the row is expected to
			// hold them; the three optional ones below map null to an empty field.
			kcalEdit.setText(ProductTable.getKcal(cursor).toString());
			fatEdit.setText(ProductTable.getFat(cursor).toString());
			carbEdit.setText(ProductTable.getCarb(cursor).toString());
			protEdit.setText(ProductTable.getProt(cursor).toString());
			codeEdit.setText(ProductTable.getBarcode(cursor));

			Double satFatValue = ProductTable.getSatFat(cursor);
			satFatEdit.setText(satFatValue != null ? satFatValue.toString() : "");
			Double sugarValue = ProductTable.getSugar(cursor);
			sugarEdit.setText(sugarValue != null ? sugarValue.toString() : "");
			Double rAgeValue = ProductTable.getRAge(cursor);
			rAgeEdit.setText(rAgeValue != null ? rAgeValue.toString(): "");
			Integer isAuthor = ProductTable.getIsAuthor(cursor);

			String valueUnit = ProductTable.getUnit(cursor);
			// Closed only after the unit is read, since that is the last column taken from it.
			cursor.close();
			if (valueUnit != null) {
				switch (valueUnit) {
					case "g":
						unitSpinner.setSelection(0);
						break;
					case "ml":
						unitSpinner.setSelection(1);
						break;
					default:
						unitSpinner.setSelection(0);
				}
			}

			// Rows not written by this user keep their code locked.
			if (isAuthor != 1) disableCodeInput();

	    } else {
	    	cursor = null;
	    }
		// With no message the whole view is hidden; otherwise only its text is set.
		if(message == null){
			messageView.setVisibility(View.GONE);
		} else {
			messageText.setText(message);
		}
		listener.refreshToolbar();
	}

	/**
	 * Saving startTime keeps the sync window from restarting when the screen is recreated.
	 */
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("message", message);
		outState.putLong("startTime", startTime);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Sets the code text even when code input is locked, because setText ignores focusability.
	 */
	public void setProductCode(String code){
		codeEdit.setText(code);
	}

	/**
	 * Runs only when no fragment with the my_products tag exists and a current fragment is
	 * present; it searches by code if one is typed, else by name, e.g. empty code and name "Oats"
	 * gives search "Oats".
	 */
	private void syncProductName(){
		if( mainActivity.getSupportFragmentManager().findFragmentByTag(getString(R.string.my_products_fragment_id)) == null){
			if (listener.getCurrentFragment() == null) return;
			if (codeEdit.getText().toString().length() > 0){
				listener.setSearchQuery(codeEdit.getText().toString());
				listener.search(codeEdit.getText().toString());
			} else {
				listener.setSearchQuery(nameEdit.getText().toString());
				listener.search(nameEdit.getText().toString());
			}
		}
	}

	/**
	 * Packs every value as a string argument for onCreateView to read back.
	 */
	public static ProductEditFragment newInstance(Long id, String hash, String name, String kcal, String carb, String fat, String satFat,
												  String sugar, String rAge, String code, String producer, String prot, String unit) {
		ProductEditFragment mb = new ProductEditFragment();

		Bundle extras = new Bundle();
		// A null id is stored as 0, which means a new product.
		if (id != null){
			extras.putLong("id", id);
		} else {
			extras.putLong("id", 0);
		}
		extras.putString("hash", hash);
		extras.putString("name", name);
		extras.putString("producer", producer);
		extras.putString("kcal", kcal);
		extras.putString("prot", prot);
		extras.putString("carb", carb);
		extras.putString("fat", fat);
		extras.putString("satFat", satFat);
		extras.putString("sugar", sugar);
		extras.putString("rAge", rAge);
		extras.putString("code", code);
		extras.putString("unit", unit);
		mb.setArguments(extras);
		return mb;
	}

	/**
	 * Clearing first avoids duplicate items when the menu is rebuilt; a new product gets no delete
	 * item.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.menu_my_products_add_edit, menu);
		if (productId == 0){
			MenuItem item = menu.findItem(R.id.delete_product);
			if(item != null) item.setVisible(false);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Cancel here goes back without the exit confirmation; every item still falls through to the
	 * superclass result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
			case R.id.save_product:
				Long savedProductId = saveProduct(productId);
				if(savedProductId != null) {
					syncProductName();
					if(message != null) listener.onProductSaved(savedProductId);
					listener.goBack();
				}
				break;
			case R.id.cancel_product:
				listener.hideKeyboard();
				listener.goBack();
				break;
			case R.id.delete_product:
				listener.hideKeyboard();
				ConfirmDialog d = new ConfirmDialog(mainActivity);
				d.setMessage(getString(R.string.are_you_sure_you_want_to_delete));
				d.setPositiveButton(getString(R.string.yes), deleteListener)
				.setNegativeButton(getString(R.string.no), deleteListener)
				.setCancelable(false)
				.show();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/// Product saving
	
	public Long saveProduct(Long productId){
		// The author flag is 1 for user-typed products (no hash) and 0 for scanned ones.
		Integer isAuthor = this.hash == null ? 1 : 0;
		// The flag goes to ProductTable as isUnsent: true leaves the row unsent, so ProductsSyncTask
		// uploads it. That is so with the advanced settings (where the account is set) or when more
		// than 7 seconds passed since the form opened; a form filled in faster is stamped sent.
		boolean shouldResubmit = DateUtils.currentTimestamp() - startTime > 7;
		boolean isUnsent = prefs.isAdvancedSettingsEnabled(false) || shouldResubmit;
		// The parameter shadows the field; every caller here passes the field. Example of the
		// window above: startTime 100 and now 108 gives 8 > 7, so isUnsent is true even with
		// advanced settings off.
		if(productId == 0) {
			Long newProductId = insertProduct(isAuthor, isUnsent);
			if(newProductId != null ) {
				listener.hideKeyboard();
				listener.refreshProducts();
				listener.refreshProducts();
				listener.refreshProducts();
				new ProductsSyncTask().execute();
				MessageNotifier.show(VitaScale.getInstance(), getString(R.string.saved), "success");
				return newProductId;
			}
		} else {
			Long retProductId = updateProduct(isUnsent);
			if(retProductId != null ) {
				listener.hideKeyboard();
				// Only the update path notifies onProductUpdated, passing hasSavedState.
				listener.onProductUpdated(hasSavedState);
				listener.refreshProducts();
				listener.refreshProducts();
				listener.refreshProducts();
				new ProductsSyncTask().execute();
				MessageNotifier.show(VitaScale.getInstance(), getString(R.string.saved), "success");
				return retProductId;
			}
		}
		return null;
	}
	
	/**
	 * The four main numbers pass through parseValue, so "5" is stored as "5.0", while the three
	 * optional ones go as typed and may be empty; the unit is the spinner's selected text.
	 */
	private Long insertProduct(Integer isAuthor, boolean isUnsent){
		if (validateInputs()){
			return database.insertProduct(isAuthor, isUnsent, hash,
					nameEdit.getText().toString(),
					producerEdit.getText().toString(),
					parseValue(kcalEdit).toString(),
					parseValue(fatEdit).toString(),
					parseValue(carbEdit).toString(),
					parseValue(protEdit).toString(),
					codeEdit.getText().toString(),
					satFatEdit.getText().toString(),
					sugarEdit.getText().toString(),
					rAgeEdit.getText().toString(),
					unitSpinner.getSelectedItem().toString());
		}	
		return null;
	}

	/**
	 * Greys out and locks the code field and scan button; nothing in this class unlocks them
	 * again.
	 */
	private void disableCodeInput(){
		codeEdit.setTextColor(getResources().getColor(R.color.material_color6));
		codeEdit.setFocusable(false);
		codeEdit.setFocusableInTouchMode(false);
		scanButton.setClickable(false);
		scanButton.setEnabled(false);
		scanButton.setBackgroundColor(getResources().getColor(R.color.material_color6));
	}
	
	/**
	 * Keyed by the productId field; unlike insert it sends neither author flag nor hash, so those
	 * stay as stored.
	 */
	private Long updateProduct(boolean isUnsent){
		if (validateInputs()){
			return database.updateProduct(productId, isUnsent,
					nameEdit.getText().toString(),
					producerEdit.getText().toString(), 
					parseValue(kcalEdit).toString(),
					parseValue(fatEdit).toString(),
					parseValue(carbEdit).toString(),
					parseValue(protEdit).toString(),
					codeEdit.getText().toString(),
					satFatEdit.getText().toString(),
					sugarEdit.getText().toString(),
					rAgeEdit.getText().toString(),
					unitSpinner.getSelectedItem().toString());
		}
		return null;
	}

	/**
	 * For example "12" gives 12.0, which callers turn into the text "12.0".
	 */
	private Double parseValue(EditText editText){
		// Throws NumberFormatException on text that is not a number. Callers reach this only after
		// validateInputs has rejected empty fields and ones that are not numbers.
		return Double.parseDouble(editText.getText().toString());
	}

	/**
	 * Gathers failing fields, then marks them; e.g. name "ab" gets the minimum-3 error and kcal
	 * "x" gets please-enter-value. An empty name is added twice and ends with the minimum-3 error.
	 */
	private Boolean validateInputs() {
		List<EditText> basicEdits = new ArrayList<EditText>();
		basicEdits.add(nameEdit);
		basicEdits.add(kcalEdit);
		basicEdits.add(fatEdit);
		basicEdits.add(carbEdit);
		basicEdits.add(protEdit);
		List<EditText> errorList = new ArrayList<EditText>();
		for ( EditText edit : basicEdits ){
			if ( utils.isEmpty(edit) ) errorList.add(edit);
			else if (edit != nameEdit && !BaseScaleComponent.isDecimal(edit.getText().toString())) errorList.add(edit);
			// Matched by view id, so it applies only to the name field.
			if (edit.getId() == R.id.productName && edit.getText().length() < 3){
				edit.setError(getString(R.string.minimum_3_characters));
				errorList.add(edit);
			}
		}
		// The other numbers may stay empty, but one that is typed in must read as a number.
		for ( EditText edit : new EditText[]{satFatEdit, sugarEdit, rAgeEdit} ){
			if ( edit.length() > 0 && !BaseScaleComponent.isDecimal(edit.getText().toString()) ) errorList.add(edit);
		}
		if (errorList.size() == 0) return true;
		for (EditText edit : errorList){
			// Skips fields that already carry an error, so the minimum-3 text is not replaced by
			// the generic one.
			if (edit.getError() != null && edit.getError().length() != 0) continue;
			edit.setError(getString(R.string.please_enter_value));
		}
		return false;
	}

}
