/*
 * Checks that MunicipalityLoader asks the municipality endpoint of sede.mjusticia.gob.es and fills
 * the ServsJusticia service's code and name lists from the JSON array it gets back, ending with a
 * status of 0.
 */
package app.widget.menuactions;

import android.app.Activity;

import com.torsanor.host.HostServer;
import com.torsanor.servicios.ServsJusticia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The loader fills the Justicia service's municipality list from the site's JSON answer. */
@RunWith(RobolectricTestRunner.class)
public class MunicipalityLoaderTest {

    @Test
    public void fillsCodesAndUpperCaseNamesInOrderKeepingCommas() throws Exception {
        HostServer.start();
        final String[] query = new String[1];
        // The query string is recorded so the loader's parameters can be asserted below. The
        // answer has two entries: one with an accented name and one with a comma, which proves
        // that names are upper-cased and not split at commas.
        HostServer.route("sede.mjusticia.gob.es", "/cereci/clave/obtenerMunicipiosJsonDatosComboDependiente.action", ex -> {
            query[0] = ex.getRequestURI().getQuery();
            HostServer.send(ex, 200, "application/json; charset=UTF-8",
                    "[{\"cdMunicipio\":\"019\",\"dsMunicipio\":\"Ávila\"},{\"cdMunicipio\":\"002\",\"dsMunicipio\":\"Beta, Gamma\"}]".getBytes(StandardCharsets.UTF_8));
        });
        ServsJusticia service = new ServsJusticia(HttpsURLConnection.getDefaultSSLSocketFactory(),
                Robolectric.buildActivity(Activity.class).setup().get(), null);
        int[] status = new int[1];

        try {
            new MunicipalityLoader(service, service, status).run();
        } finally {
            // Unrouting in finally keeps this route from answering later tests, even when run
            // throws.
            HostServer.unroute("sede.mjusticia.gob.es", "/cereci/clave/obtenerMunicipiosJsonDatosComboDependiente.action");
        }

        assertEquals(0, status[0]);
        assertEquals("codProvincia2=00&_=1540818426686", query[0]);   // no province set: code 0, two digits
        assertArrayEquals(new String[] {"019", "002"}, ServsJusticia.getMunicipalityCodes(service));
        // The order follows the JSON array, not the codes: 019 stays before 002.
        assertArrayEquals(new CharSequence[] {"ÁVILA", "BETA, GAMMA"}, ServsJusticia.getMunicipalityNames(service));
    }
}
