/*
 * Shows the diary so the user can pick a day by swiping and then tap a meal whose products are
 * copied into the target meal given as the "id" argument. The swipe listener stores the x position
 * on press. On release it changes the day for a drag over 150 px, or treats a move of at most 10
 * px as a tap. For each product of the tapped meal, a tap looks up a row with the same hash in the
 * target meal and either updates its amount or inserts a new row. It then refreshes the listener
 * and goes back. onResume rebuilds the DAOs that the touch handler uses and schedules the first
 * content refresh after layout.
 */
package app.diary;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.data.GlucoseTestDao;
import app.data.MealModel;
import app.data.MealProductModel;
import app.data.ProductTable;
import ixsalor.krzysztof.vitascale.R;
import ixsalor.krzysztof.vitascale.VitaScale;
import app.util.MessageNotifier;

public class CopyMealFragment extends DietFragment {
    /**
     * Id of the meal that receives the copied products, or 0 when newInstance got null. Every
     * findByHashAndMeal and insert in the copy loop uses it.
     */
    private long targetMealId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to 0 when the bundle has no "id". getArguments must not be null here, and
        // newInstance always sets a bundle.
        targetMealId = this.getArguments().getLong("id", 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes every item added so far, so this picking screen shows no menu options.
        menu.clear();
    }

    public static CopyMealFragment newInstance(Long targetMealId) {
        CopyMealFragment amountFragment = new CopyMealFragment();
        Bundle bundle = new Bundle();
        // A null target is stored as 0, so the bundle always carries an "id" key.
        if (targetMealId != null)
            bundle.putLong("id", targetMealId);
        else {
            bundle.putLong("id", 0L);
        }

        amountFragment.setArguments(bundle);

        return amountFragment;
    }

    @Override
    public View.OnTouchListener createSwipeListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                Log.d("TouchEvent", view.getClass().toString());
                Log.d("TouchEvent", String.valueOf(event.getAction()));
                // Only press and release are handled; move events fall through to the final return
                // false.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        touchStartX = event.getX();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        float currentX = event.getX();
                        // Example: press at x=100 and release at x=300 gives 200 > 150, a right
                        // drag, so the previous day is shown. Release at x=105 gives 5, which the
                        // tap check below accepts. A drag longer than 10 px but not over 150 px
                        // does nothing.
                        if (currentX - touchStartX > 150) {
                            // følger med fingeren til højre
                            Log.d("TouchEvent", "RIGHT");
                            showPreviousDay();
                            if (viewFlipper.getDisplayedChild() == 0)
                                return false;
                        }

                        if (touchStartX - currentX > 150) {
                            // følger med fingeren til venstre
                            Log.d("TouchEvent", "LEFT");
                            showNextDay();
                            if (viewFlipper.getDisplayedChild() == 1)
                                return false;
                        }

                        if (Math.abs(touchStartX - currentX) <= 10) {
                            Log.d("TouchEvent", "CLICK");

                            // a tap on a meal copies its products into the target meal
                            if (view instanceof LinearLayout) {
                                // The meal id is read from the view tag keyed by R.string.meal; a
                                // LinearLayout without that tag ends the handler without copying.
                                Long mealId = (Long) view.getTag(R.string.meal);
                                if (mealId == null)
                                    return false;

                                // The loop runs getCount() times with moveToNext, so an empty meal
                                // copies nothing but still shows the success message and goes
                                // back.
                                Cursor mealItems = mealItemDao.findByMealId(mealId);
                                int productCount = mealItems.getCount();
                                mealItems.moveToFirst();

                                for (int i = 0; i < productCount; i++) {
                                    String name = ProductTable.getName(mealItems);
                                    String hash = ProductTable.getHash(mealItems);
                                    Double amount = ProductTable.getAmount(mealItems);
                                    String producer = ProductTable.getProducer(mealItems);
                                    String barcode = ProductTable.getBarcode(mealItems);
                                    Double kcal = ProductTable.getKcal(mealItems);
                                    Double fat = ProductTable.getFat(mealItems);
                                    Double carb = ProductTable.getCarb(mealItems);
                                    Double prot = ProductTable.getProt(mealItems);
                                    String unit = ProductTable.getUnit(mealItems);
                                    Double satFat = ProductTable.getSatFat(mealItems);
                                    Double sugars = ProductTable.getSugar(mealItems);
                                    Double salt = ProductTable.getRAge(mealItems);

                                    // Products are matched by hash within the target meal. A match
                                    // reuses that row, and a miss adds a new row, so the target
                                    // keeps one row per hash.
                                    Cursor productItem = mealItemDao.findByHashAndMeal(targetMealId, hash);

                                    if (productItem.getCount() > 0) {
                                        // On this update path the amount is capped at 999, so 1200
                                        // becomes 999.0; the insert below passes the amount
                                        // unchanged.
                                        if (amount > 999) {
                                            amount = 999.0;
                                        }

                                        mealItemDao.updateAmount(ProductTable.getId(productItem), amount);
                                    }
                                    else {
                                        // Nutrient values are stored as strings, and the optional
                                        // saturated fat, sugar and salt values stay null when
                                        // absent instead of becoming text.
                                        mealItemDao.insert(targetMealId, amount.doubleValue(), 0, hash, name, producer, String.valueOf(kcal), String.valueOf(fat), String.valueOf(carb), String.valueOf(prot), barcode, satFat != null ? satFat.toString() : null, sugars != null ? sugars.toString() : null, salt != null ? salt.toString() : null,  unit);
                                    }
                                    // Each per-product cursor is closed inside the loop, so only
                                    // the meal cursor stays open until the end.
                                    productItem.close();

                                    mealItems.moveToNext();
                                }

                                mealItems.close();
                                // The success toast sits 50 dp above the bottom edge, converted to
                                // pixels.
                                MessageNotifier.show(VitaScale.getInstance(), getString(R.string.products_were_copied), "success", Gravity.BOTTOM, 0, utils.dpToPx(50), Toast.LENGTH_LONG);
                                // The listener refreshes products and the menu before goBack
                                // leaves this screen; the touch is still reported as not consumed.
                                listener.refreshProducts();
                                listener.updateMenu();
                                listener.goBack();
                                return false;
                            }
                        }
                    }
                }

                return false;
            }
        };
    }
    @Override
    public void onResume() {
        super.onResume();
        listener.onFragmentReady();
        // The DAOs are recreated on every resume, and the touch handler reads mealItemDao, so taps
        // rely on onResume having run.
        mealDao = new MealModel();
        mealItemDao = new MealProductModel();
        glucoseDao = new GlucoseTestDao();

        // The layout listener removes itself on its first call, so each resume schedules exactly
        // one delayed refresh on the main thread's Handler.
        this.nutritionSummaryView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                nutritionSummaryView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The 350 ms delay may outlive the fragment; refreshing only while
                        // isAdded() holds avoids touching views after detach.
                        if (isAdded()) {
                            refreshContent();
                        }
                    }
                }, 350L);
            }
        });
        // The info toast asks the user to pick the meal to copy from, in the same position as the
        // success message.
        MessageNotifier.show(VitaScale.getInstance(), getString(R.string.select_meal_to_copy), "info", Gravity.BOTTOM, 0, utils.dpToPx(50), Toast.LENGTH_LONG);
    }
}
