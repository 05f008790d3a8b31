/*
 * Checks the documents tab. PDFs saved under the app's AdminE_PDF/Descargados folder are listed
 * with a service label taken from their names. A tap opens one through the FileProvider, a
 * horizontal swipe deletes both the row and its file, and an empty folder gives an empty list. A
 * second test checks PDFItem's label rules directly. touch sends single MotionEvents to a row, and
 * openDocuments reselects the tab so that the list is built again from the folder.
 */
package com.torsanor;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    /**
     * Sends one touch event at (x, 10) stamped with the current uptime. A down and an up at the
     * same x act as a tap, while a down, a move and an up at growing x act as a swipe. The event
     * is recycled once it has been dispatched.
     */
    private static void touch(View row, int action, float x) {
        long t = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(t, t, action, x, 10, 0);
        row.dispatchTouchEvent(ev);
        ev.recycle();
    }

    private static ListView openDocuments(WidgetDNIeMainActivity activity) {
        BottomNavigationView bottom = activity.findViewById(R.id.bottomNav);
        // Selecting services first forces a real change of tab, so selecting documents afterwards
        // opens the list again even when documents was already the selected item.
        bottom.setSelectedItemId(R.id.fr_servicios);
        bottom.setSelectedItemId(R.id.fr_documents);
        shadowOf(getMainLooper()).idle();
        return activity.findViewById(R.id.documents_list);
    }

    @Test
    public void savedPdfsAreListedOpenedAndSwipedAway() throws IOException {
        Context ctx = RuntimeEnvironment.getApplication();
        File dir = new File(ctx.getDir("AdminE_PDF", Context.MODE_PRIVATE), "Descargados");
        dir.mkdirs();
        String[] names = {"SEPE_CertSituacion_12345678Z.pdf", "VidaLaboral_12345678Z.pdf", "Mod100_EJERC2023_12345678Z.pdf"};
        for (String n : names) {
            // Only the PDF header text is written, since the test checks names and labels, not
            // content.
            try (FileOutputStream out = new FileOutputStream(new File(dir, n))) { out.write("%PDF-1.4".getBytes()); }
        }

        WidgetDNIeMainActivity activity = Robolectric.buildActivity(WidgetDNIeMainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        ListView list = openDocuments(activity);
        assertEquals(3, list.getChildCount());
        // Rows are keyed by file name because the test does not assert the list's order.
        Map<String, String> shown = new HashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            shown.put(((TextView) row.findViewById(R.id.txtFile)).getText().toString(),
                    ((TextView) row.findViewById(R.id.txtDescr1)).getText().toString());
        }
        assertEquals(ctx.getString(R.string.service_sepe), shown.get(names[0]));
        assertEquals(ctx.getString(R.string.service_segsocial), shown.get(names[1]));
        assertEquals(ctx.getString(R.string.service_aeat), shown.get(names[2]));

        // Un toque abre el PDF con el visor, a traves del FileProvider
        View first = list.getChildAt(0);
        String firstName = ((TextView) first.findViewById(R.id.txtFile)).getText().toString();
        touch(first, MotionEvent.ACTION_DOWN, 10);
        touch(first, MotionEvent.ACTION_UP, 10);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("content", viewer.getData().getScheme());
        assertEquals("com.torsanor.fileprovider", viewer.getData().getAuthority());
        // The content URI ends with the file name, and its authority is com.torsanor.fileprovider,
        // so the viewer gets a content URI and not a file path.
        assertEquals(firstName, viewer.getData().getLastPathSegment());
        assertEquals("application/pdf", viewer.getType());

        // Deslizar la fila la borra de la lista y de la carpeta
        View second = list.getChildAt(1);
        String secondName = ((TextView) second.findViewById(R.id.txtFile)).getText().toString();
        touch(second, MotionEvent.ACTION_DOWN, 10);
        // The move goes from x 10 to 200 and the release happens at 300, which makes this a
        // horizontal swipe rather than the tap used above.
        touch(second, MotionEvent.ACTION_MOVE, 200);
        touch(second, MotionEvent.ACTION_UP, 300);
        // Idling the main looper for a second lets the removal that follows the swipe run before
        // the counts are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, list.getAdapter().getCount());
        assertFalse(new File(dir, secondName).exists());
        // Two of the three files remain in the folder after the swipe.
        assertEquals(2, dir.list().length);

        // Con la carpeta vacia, la lista queda vacia
        for (File f : dir.listFiles()) f.delete();
        // With every file deleted, reopening the tab builds the list again from the empty folder.
        assertEquals(0, openDocuments(activity).getAdapter().getCount());
    }

    @Test
    public void pdfItemLabelsTheServiceFromTheFileName() {
        // Each PDFItem gets a file name, an empty second argument and a size text. Only
        // description index 2 is read.
        Context ctx = RuntimeEnvironment.getApplication();
        // La ultima regla que coincide gana: TUSS y despues AEAT
        assertEquals(ctx.getString(R.string.service_aeat), new PDFItem(ctx, "TUSS_aeat.pdf", "", "3 Kbs").getDescription(2));
        // Seguridad Social distingue mayusculas; sin coincidencia queda "desconocido"
        assertEquals(ctx.getString(R.string.result_nok_unknown), new PDFItem(ctx, "vidalaboral.pdf", "", "3 Kbs").getDescription(2));
        // Sin "Kbs" la descripcion se conserva
        assertEquals("texto", new PDFItem(ctx, "VidaLaboral.pdf", "", "texto").getDescription(2));
    }
}
