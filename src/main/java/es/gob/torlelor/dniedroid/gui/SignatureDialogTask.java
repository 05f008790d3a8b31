/*
 * Builds and shows the signature confirmation dialog on the UI thread for
 * PasswordUI.showConfirmDialog, which passes itself as owner and lock and waits on it. Each button
 * records its answer with PasswordUI.setResult, 0 for OK and 1 for Cancel, inside the lock and
 * before notifyAll. This way the caller, once woken, reads the value just written. The dialog is
 * stored on the owner so the caller can dismiss it after waking.
 */
package es.gob.torlelor.dniedroid.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;

import es.dniedroidfnmt.R;
import es.gob.ralmetro.ui.passwordcallback.CancelledOperationException;

public class SignatureDialogTask implements Runnable {
    public final AlertDialog.Builder builder;
    public final StringBuilder message;
    public final PasswordUI lock;
	public final PasswordUI owner;

    public SignatureDialogTask(PasswordUI owner, AlertDialog.Builder dialogBuilder, StringBuilder stringBuilder, PasswordUI lock2) {
		this.owner=owner;
    	this.builder = dialogBuilder;
        this.message = stringBuilder;
        this.lock = lock2;
    }

    @Override
    public void run() {
        try {
            // The dialog is not cancelable, so the back key cannot dismiss it. Only the two
            // buttons wake the waiting caller.
            this.builder.setTitle(BaseDialogUI.activity.getString(R.string.lib_psswd_dialog_signature_title))
                    .setMessage(this.message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.lib_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
                            synchronized(SignatureDialogTask.this.lock) {
                                PasswordUI.setResult(owner, 0);
                                SignatureDialogTask.this.lock.notifyAll();
                            }
                        }
                    }).setNegativeButton(R.string.lib_dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            synchronized(SignatureDialogTask.this.lock) {
                                PasswordUI.setResult(owner, 1);
                                SignatureDialogTask.this.lock.notifyAll();
                            }
                        }
                    });
            PasswordUI.setDialog(owner, this.builder.create());
            // A value of -1 means no background resource was set, so the window keeps its default
            // background.
            if(BaseDialogUI.backgroundResource != -1) {
                PasswordUI.getDialog(owner).getWindow()
                        .setBackgroundDrawableResource(BaseDialogUI.backgroundResource);
            }
            PasswordUI.getDialog(owner).getWindow().setGravity(Gravity.CENTER);
            PasswordUI.getDialog(owner).show();
        } catch (CancelledOperationException ex) {
            owner.logger.error(BaseDialogUI.activity.getString(R.string.lib_psswd_dialog_error_signature_canceled) + ex.getMessage());
        } catch (Error ex) {
        	owner.logger.error(BaseDialogUI.activity.getString(R.string.lib_psswd_dialog_error_signature_confirm) + ex.getMessage());
        }
    }
}
