/*
 * Builds and shows the password-entry dialog on the UI thread for PasswordUI.showPasswordDialog,
 * which passes itself as both owner and lock and blocks in wait() until a button here calls
 * notifyAll. The typed text goes back through the shared StringBuilder: OK replaces its contents
 * with the EditText text and Cancel empties it. PasswordUI turns an empty result into null unless
 * a cached password applies. Colors and typeface come from the owner, and the created dialog is
 * stored on the owner so the waiting thread can dismiss it.
 */
package es.gob.torlelor.dniedroid.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import es.dniedroidfnmt.R;

public class PasswordEntryTask implements Runnable {
    public final AlertDialog.Builder builder;
    public final LayoutInflater inflater;
    public final int tries;
    public final PasswordUI lock;
    public final StringBuilder passwordBuffer;
	public final PasswordUI owner;

    public PasswordEntryTask(PasswordUI owner, LayoutInflater inflater, AlertDialog.Builder dialogBuilder, int nTries2, PasswordUI lock2, StringBuilder stringBuilder) {
    	this.owner = owner;
    	this.inflater = inflater;
        this.builder = dialogBuilder;
        this.tries = nTries2;
        this.lock = lock2;
        this.passwordBuffer = stringBuilder;
    }

    @Override
    public void run() {
        try {
            View layout = this.inflater.inflate(R.layout.lib_password_entry, null);
            layout.setBackgroundColor(this.owner.backgroundColor);
            final EditText editText = (EditText)layout.findViewById(R.id.password_edit);
            // The message depends on tries: a negative value gives the generic prompt, 1 gives the
            // one-left prompt, and 3, for example, is put in place of #NUMBER. The dialog is not
            // cancelable, so only OK or Cancel ends the wait.
            this.builder.setMessage(PasswordUI.getPasswordMessage(this.owner, this.tries))
                    .setCancelable(false)
                    .setPositiveButton(R.string.lib_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
                            synchronized(PasswordEntryTask.this.lock) {
                                // The buffer is cleared before appending, so it holds exactly the
                                // current entry.
                                PasswordEntryTask.this.passwordBuffer.delete(0, PasswordEntryTask.this.passwordBuffer.length());
                                PasswordEntryTask.this.passwordBuffer.append(editText.getText().toString());
                                PasswordEntryTask.this.lock.notifyAll();
                            }
                        }
                    }).setNegativeButton(R.string.lib_dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            synchronized(PasswordEntryTask.this.lock) {
                                PasswordEntryTask.this.passwordBuffer.delete(0, PasswordEntryTask.this.passwordBuffer.length());
                                PasswordEntryTask.this.lock.notifyAll();
                            }
                        }
                    });
            TextView textView = (TextView)layout.findViewById(R.id.password_view);
            final CheckBox checkBox = (CheckBox)layout.findViewById(R.id.checkBoxShow);
            Typeface tf = owner.typeface != null
                    ? owner.typeface : Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
            textView.setTypeface(tf);
            textView.setTextColor(this.owner.textColor);
            editText.setTypeface(tf);
            editText.setTextColor(this.owner.textColor);
            checkBox.setTypeface(tf);
            checkBox.setTextColor(this.owner.textColor);
            editText.requestFocus();
            // The listener toggles masking of editText and changes the checkbox label to match.
            checkBox.setOnCheckedChangeListener(new PasswordVisibilityListener(editText, checkBox));
            this.builder.setView(layout);
            PasswordUI.setDialog(this.owner, this.builder.create());
            // A value of -1 means no background resource was configured, so the default window
            // background is kept.
            if(BaseDialogUI.backgroundResource != -1) {
                PasswordUI.getDialog(this.owner).getWindow()
                        .setBackgroundDrawableResource(BaseDialogUI.backgroundResource);
            }
            PasswordUI.getDialog(this.owner).getWindow().setGravity(Gravity.CENTER);
            PasswordUI.getDialog(this.owner).show();
        } catch (Exception ex) {
        	// Exceptions and Errors are only logged, each with its own localized prefix.
        	owner.logger.error(BaseDialogUI.activity.getString(R.string.lib_psswd_dialog_error_auth_exception) + ex.getMessage());

        } catch (Error ex) {
        	owner.logger.error(BaseDialogUI.activity.getString(R.string.lib_psswd_dialog_error_auth_error) + ex.getMessage());
        }
    }
}
