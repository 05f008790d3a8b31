package es.gob.torlelor.dniedroid.net.http.java;

import android.content.Context;
import android.net.Uri;

import es.gob.torlelor.dniedroid.net.tool.ToolBox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * <p>Clase que encapsula el datos que puede ser enviado mediante petición 'Post' a un servicio
 * web.</p>
 */
public class MultipartData {

    private final String boundary;
    private final Charset charset;
    private final ByteArrayOutputStream buffer;

    /**
     * <p>Constructor de la clase, inicialización con valores por defecto. Para formar el campo
     * 'boundary' se utilizarán los 9 primeros caracteres de un UUID aleatorio en cola de la cadena
     * "---------------------------".</p>
     * <p>Se utilizará la codificación UTF-8 para escribir en el buffer de datos que enviaremos
     * al servicio.</p>
     */
    public MultipartData() {
        this(StandardCharsets.UTF_8, null);
    }

    /**
     * <p>Constructor de la clase. Para formar el campo 'boundary' se utilizarán los 9 primeros
     * caracteres de un UUID aleatorio en cola de la cadena "---------------------------".</p>
     * @param charset Indica el juego de caracteres que usaremos para escribir en el buffer de datos
     *                que enviaremos al servicio.
     */
    public MultipartData(Charset charset) {
        this(charset, null);
    }

    /**
     * <p>Constructor de la clase, inicialización de atributos.</p>
     * @param charset Indica el juego de caracteres que usaremos para escribir en el buffer de datos
     *                que enviaremos al servicio.
     * @param boundary Indica el 'boundary' que usaremos para separar las partes en el buffer
     *                 de datos que enviaremos al servicio. Si es 'null', este valor se sustituirá
     *                 de manera interna en el constructor.
     */
    public MultipartData(Charset charset, String boundary) {
        // A generated boundary is 27 dashes plus the first 9 characters of a random UUID. That is
        // 8 hex digits and the UUID's first hyphen, 36 characters in all.
        this.boundary  = (boundary == null ) ?
                "---------------------------" + UUID.randomUUID().toString().substring(0, 9) : boundary;
        this.buffer    = new ByteArrayOutputStream();
        this.charset   = charset;
    }

    /**
     * <p>Añade un parámetro de tipo fichero en el "payload" del conjunto de parámetros que se enviarán
     * en una petición HTTP.</p>
     * @param parameter Nombre del parámetro
     * @param uri Puntero el fichero o contenido que deseamos añadir
     * @param context Contexo Android, necesario para obtener el 'InputStream' correspondiente
     *                al contenido apuntado por el 'Uri'.
     * @throws IOException Cuando no se haya podido completar la operación
     */
    public void addPart(String parameter, Uri uri, Context context) throws IOException {
        ToolBox.notNull(parameter, uri, context);

        // Each part opens with "--", the boundary and CRLF. finishData closes the whole body with
        // "--", the boundary and "--".
        byte[] delimiter = ("--" + boundary + "\r\n").getBytes(charset);

        // A last path segment that still holds slashes is cut to the text after the final '/'. For
        // example, "docs/a.pdf" gives "a.pdf".
        String fileName = (uri.getLastPathSegment() != null && uri.getLastPathSegment().contains("/")) ?
                uri.getLastPathSegment().substring(uri.getLastPathSegment().lastIndexOf('/') + 1) :
                uri.getLastPathSegment();

        // Añadimos el 'boundary' para separar este parámetro de los anteriores y posteriores
        buffer.write(delimiter);
        // Añadimos el nombre del parámetro
        String disposition = "Content-Disposition: form-data; name=\"" + parameter + "\"; filename=\"" + fileName + "\"\r\n";
        // Parameter and file names are inserted without escaping, so they must not contain a
        // double quote or a line break.
        buffer.write(disposition.getBytes(charset));
        // Añadimos el 'MIME'
        buffer.write(new StringBuilder("Content-Type: ")
                .append(contentTypeOf(fileName)).append("\r\n")
                .toString().getBytes(charset)
        );
        // This empty line separates the part headers from the content. Without it the content
        // would be read as more headers.
        buffer.write("\r\n".getBytes(charset));

        // Nos apoyamos en un ByteArrayOutputStream para guardar todo
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        buffer.write(ToolBox.streamToByteArray(inputStream));
        // CRLF ends the content before the next delimiter or the closing one.
        buffer.write("\r\n".getBytes(charset));
    }

    /**
     * <p>Añade un parámetro de tipo fichero en el "payload" del conjunto de parámetros que se enviarán
     * en una petición HTTP.</p>
     * @param parameter Nombre del parámetro
     * @param file Fichero que deseamos añadir
     * @throws IOException Cuando no se haya podido completar la operación
     */
    public void addPart(String parameter, File file) throws IOException {
        ToolBox.notNull(parameter, file);

        // This delimiter has the same form as in the other addPart methods, so parts of any kind
        // can be mixed in one body.
        byte[] delimiter = ("--" + boundary + "\r\n").getBytes(charset);
        // Añadimos el 'boundary' para separar este parámetro de los anteriores y posteriores
        buffer.write(delimiter);
        // Añadimos el nombre del parámetro
        buffer.write(new StringBuilder("Content-Disposition: form-data; name=\"")
                .append(parameter)
                .append("\";filename=\"")
                .append(file.getName())
                .append("\"")
                .append("\r\n")
                .toString().getBytes(charset));
        // Añadimos el 'MIME'
        buffer.write(new StringBuilder("Content-Type: ")
                .append(contentTypeOf(file.getName()))
                .append("\r\n")
                .toString()
                .getBytes(charset));
        buffer.write("\r\n".getBytes(charset));

        // Nos apoyamos en un ByteArrayOutputStream para guardar el binario del fichero
        FileInputStream inputStream = new FileInputStream(file);
        buffer.write(ToolBox.streamToByteArray(inputStream));
        buffer.write("\r\n".getBytes(charset));
    }

    /**
     * <p>Añade un parámetro de texto codificando los caracteres correspondientes en el "payload"
     * de la petición HTTP.</p>
     * @param parameter Nombre del parámetro
     * @param value Valores del parámetro
     * @throws IOException Cuando no se haya podido completar la operación
     */
    public void addPart(String parameter, String value) throws IOException {
        ToolBox.notNull(parameter, value);

        byte[] delimiter = ("--" + boundary + "\r\n").getBytes(charset);
        // Añadimos el 'boundary' para separar este parámetro de los anteriores y posteriores
        buffer.write(delimiter);
        // Añadimos el nombre del parámetro
        String disposition = "Content-Disposition: form-data; name=\"" + parameter + "\"" + "\r\n";

        buffer.write(disposition.getBytes(charset));
        buffer.write("\r\n".getBytes(charset));
        // The value is written as raw bytes in the chosen charset, with no per-part Content-Type
        // header.
        buffer.write(value.getBytes(charset));
        buffer.write("\r\n".getBytes(charset));
    }

    /**
     * <p>Método que une al buffer el 'boundary' final de la petición Post seguido de un
     * "--", en el final de la línea que indica que se ha terminado de definir el 'payload' de la
     * petición.</p>
     */
    public byte[] finishData() throws IOException {
        // Call this once, after the last addPart. Each call appends another closing delimiter, and
        // parts written after it fall outside the body. Closing a ByteArrayOutputStream has no
        // effect, so toByteArray still works.
        buffer.write(("--" + boundary + "--" + "\r\n").getBytes(charset));
        buffer.flush();
        buffer.close();
        return buffer.toByteArray();
    }

    /**
     * <p>Devuelve el 'boundary' utilizado para dividir los fragmentos de datos enviados en la
     * petición 'Post'.</p>
     */
    public String getBoundary() {
        return boundary;
    }

    private static String contentTypeOf(String fileName) {
        String type = (fileName == null) ? null : URLConnection.guessContentTypeFromName(fileName);
        return (type == null) ? "application/octet-stream" : type;
    }

    /**
     * <p>Devuelve el valor de la cabecera 'Content-Type' de la petición 'Post', incluyendo el
     * 'boundary'.</p>
     */
    public String getContentTypeProperty() {
        // This must carry the same boundary that is written in the body. HTTPClient sends it as
        // the Content-Type header.
        return "multipart/form-data; boundary=" + boundary;
    }
}
