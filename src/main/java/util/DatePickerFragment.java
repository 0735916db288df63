package util;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import ixsalor.krzysztof.vitascale.BaseFragment;

/**
 * A date picker dialog that starts at today and hands the picked date to the screen that opened
 * it, its target fragment, which is a DatePickerDialog.OnDateSetListener.
 */
public class DatePickerFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        return new DatePickerDialog(requireContext(), BaseFragment.dialogTheme,
                (DatePickerDialog.OnDateSetListener) getTargetFragment(),
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }
}
