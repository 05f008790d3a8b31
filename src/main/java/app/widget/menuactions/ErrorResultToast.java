/*
 * Shows a toast made of the result_nok_generic string followed by the exception's message, using
 * the m_context of the ServsSegSocial_2022_WV service.
 */
package app.widget.menuactions;

import android.widget.Toast;

import com.torsanor.R;
import com.torsanor.servicios.ServsSegSocial_2022_WV;

public final class ErrorResultToast implements Runnable
{
    public final ServsSegSocial_2022_WV service;
    public final Exception error;
    
    public ErrorResultToast(ServsSegSocial_2022_WV service, final Exception error) {
        this.service = service;
        this.error = error;
    }
    
    @Override
    public final void run() {
        // Duration 0 is Toast.LENGTH_SHORT. A null message is appended as the text null by string
        // concatenation.
        final Toast makeText = Toast.makeText(service.m_context, service.m_context.getString(R.string.result_nok_generic) + error.getMessage(), 0);
        makeText.show();
    }
}
