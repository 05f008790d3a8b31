/*
 * Downloads the municipality list for the province set on a ServsJusticia service and parses it
 * into that service's map and into parallel arrays of codes and upper-cased names. The request
 * uses the service's OkHTTPClient when one exists, and otherwise a plain HTTPClient. Both the
 * success path and the exception path set the loaded flag to true.
 */
package app.widget.menuactions;

import com.torsanor.servicios.Servicio_AGE;
import com.torsanor.servicios.ServsJusticia;

import es.gob.torlelor.dniedroid.net.http.java.HTTPClient;
import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;
import es.gob.torlelor.dniedroid.net.tool.HTMLParser;

import java.util.Map;
import java.util.Objects;

import org.jsoup.nodes.Document;

public final class MunicipalityLoader implements Runnable 
{
    public final ServsJusticia source;
    public final ServsJusticia service;
    /**
     * One-element result slot shared with whoever waits on service; this class writes only the
     * value 2 into it.
     */
    public final int[] status;
    
    public MunicipalityLoader(final ServsJusticia source, final ServsJusticia service, int[] status) {
        this.source = source;
        this.service = service;
        this.status = status;
    }
    
    @Override
    public final void run() {
        ServsJusticia source = this.source;
        ServsJusticia service = this.service;
        int[] status = this.status;
        Objects.requireNonNull(source);
        try {
            // ServsJusticia.padLeft pads the province code to width 2 before it replaces the
            // placeholder in the query.
            final String url = "https://sede.mjusticia.gob.es/cereci/clave/obtenerMunicipiosJsonDatosComboDependiente.action?codProvincia2=###VAR_COD_PROV###&_=1540818426686".replace("###VAR_COD_PROV###", ServsJusticia.padLeft(String.valueOf(ServsJusticia.getProvinceCode(source)), 2));
            String htmlContent;
            final HTMLParser htmlParser = new HTMLParser(source.m_context);
            final OkHTTPClient okHttpClient = source.okHttpClient;
            if (okHttpClient != null) {
                okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(url));
                final Servicio_AGE owner = source;
                // The response is stored in the service's _htmlContent and then read back from
                // there.
                owner._htmlContent = owner.okHttpClient.getStringResponse();
                htmlContent = source._htmlContent;
            }
            else {
                htmlContent = new HTTPClient(url).setSSLSocketFactory(source.sslSocketFactory).getStringResponse();
            }
            htmlParser.setContent(htmlContent);
            final String body = ((Document)htmlParser.getDocument()).body().toString();
            if (!body.toLowerCase().contains("cdmunicipio")) {
                // No municipality data in the response: report the failure to the waiting thread
                synchronized (service) {
                    // Status is written before notifyAll inside the same lock, so a woken waiter
                    // sees 2.
                    status[0] = 2;
                    service.notifyAll();
                    ServsJusticia.getDialog(source).dismiss();
                }
            }
            // Quotes and field labels are stripped, e.g.
            // {"cdMunicipio":"001","dsMunicipio":"Name"} becomes {001,Name}.
            final String json = body.replace("\"", "").replace("cdMunicipio:", "").replace("dsMunicipio:", "");
            boolean more = true;
            final int listStart = json.indexOf("[");
            ServsJusticia.getMunicipalities(source).clear();
            int i = listStart;
            // Each "{code,name}" entry becomes a map entry
            while (more) {
                // indexOf returns -1 when no brace is left, so start becomes 0 and the loop ends;
                // otherwise start points just past the brace.
                final int start = json.indexOf("{", i) + 1;
                if (start > 0) {
                    i = json.indexOf("}", start);
                    // A limit of 2 keeps any further commas inside the name. An entry without a
                    // comma makes split[1] throw into the catch, and a repeated code overwrites
                    // the earlier name.
                    final String[] split = json.substring(start, i).split(",", 2);
                    ServsJusticia.getMunicipalities(source).put(split[0], split[1]);
                }
                else {
                    more = false;
                }
            }
            ServsJusticia.setMunicipalityNames(source, null);
            ServsJusticia.setMunicipalityCodes(source, null);
            // Both arrays are sized from the map and filled in its iteration order, so codes[i]
            // always pairs with names[i].
            ServsJusticia.setMunicipalityNames(source, new CharSequence[ServsJusticia.getMunicipalities(source).size()]);
            ServsJusticia.setMunicipalityCodes(source, new String[ServsJusticia.getMunicipalities(source).size()]);
            int index = 0;
            for (final Map.Entry<String, String> entry : ServsJusticia.getMunicipalities(source).entrySet()) {
                ServsJusticia.getMunicipalityCodes(source)[index] = entry.getKey();
                ServsJusticia.getMunicipalityNames(source)[index] = entry.getValue().toUpperCase();
                ++index;
            }
            ServsJusticia.setMunicipalitiesLoaded(source, true);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // The flag is set on failure too, so it marks completion rather than success, and the
            // map may hold a partial list.
            ServsJusticia.setMunicipalitiesLoaded(source, true);
        }
    }
}
