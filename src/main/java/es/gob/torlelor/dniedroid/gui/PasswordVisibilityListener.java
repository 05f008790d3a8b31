/*
 * Toggles whether the password field shows its text. Checking the box swaps in
 * HideReturnsTransformationMethod so the characters show plainly, and relabels the box with the
 * hide string. Unchecking restores PasswordTransformationMethod masking and the show label. The
 * labels are read through the static Activity in BaseDialogUI.
 */
package es.gob.torlelor.dniedroid.gui;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import es.dniedroidfnmt.R;

public class PasswordVisibilityListener implements CompoundButton.OnCheckedChangeListener {
    public final EditText passwordEdit;
    public final CheckBox checkBox;

    public PasswordVisibilityListener(EditText passwordEdit, CheckBox checkBox) {
        this.passwordEdit = passwordEdit;
        this.checkBox = checkBox;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    	if(isChecked) {
            passwordEdit.setTransformationMethod(
                    HideReturnsTransformationMethod.getInstance());
            checkBox.setText(BaseDialogUI.activity.getString(R.string.lib_psswd_dialog_hide));
        } else {
            passwordEdit.setTransformationMethod(
                    PasswordTransformationMethod.getInstance());
            checkBox.setText(BaseDialogUI.activity.getString(R.string.lib_psswd_dialog_show));
        }
    }
}
