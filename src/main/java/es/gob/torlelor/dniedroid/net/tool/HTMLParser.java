package es.gob.torlelor.dniedroid.net.tool;

import android.content.Context;

import es.dniedroidfnmt.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/** Parseador de HTML sencillo que centraliza en un objeto las funcionalidades ofrecidas por
 * la librer&iacute;a JSoup en el contexto de la aplicaci&oacute;n. El objeto permite manejar
 * el contenido en un String y en un fichero, facilita la aplicaci&oacute;n sobre &eacute;l
 * de una cadena base para la resoluci&oacute;n de rutas relativas, la creaci&oacute;n
 * de un &uacute;nico documento con los contenidos indicados, la eliminaci&oacute;n de enlaces
 * de su fuente, el filtrado por etiqueta y la localizaci&oacute;n de URLs desde etiquetas.
 * &Eacute;ste objeto asume que todo el contenido cargado trata siempre los caracteres
 * como UTF-8, de modo que es importante recodificar adecuadamente si cargas el documento
 * desde un flujo de datos o un fichero. */
public class HTMLParser {

	/** Etiqueta por defecto que almacena la informaci&oacute;n de la URL de los enlaces. El
	 * atributo es: <code>href</code>. */
	public final static String DEFAULT_ATTR_LINK_TAG = "href"; //$NON-NLS-1$

	/** Componente asociado a la carga actual. */
	@SuppressWarnings("unused")
	private Context context;

	/** Constructor del objeto.
	 * @param ctx Contexto de la aplicaci&oacute;n. */
	public HTMLParser(final Context ctx) {
		this(null, ctx);
	}

	/** Constructor del objeto.
	 * @param html Documento HTML en texto.
	 * @param ctx Contexto de la Activity.
	 * @throws IllegalArgumentException Cuando no se proporciona el contexto. */
	public HTMLParser(final String html, final Context ctx) {
		ToolBox.notNull(ctx);
		// A null html is allowed and leaves the object empty.
		if (html != null)
			this.document = Jsoup.parse(html);
		this.context = ctx;
	}

	/** Almacena el contenido actual del objeto. */
	private Element document = null;

	/** Filtra el HTML para dejar &uacute;nicamente las etiquetas referentes a una misma
	 * etiqueta. El documento se filtra desde el objeto contenido en el propio objeto.
	 * @param tag Etiqueta en la que se debe filtrar el HTML.
	 * @throws NoSuchFieldException Cuando no existe ninguna etiqueta o m&aacute;s de una del
	 *                              tipo indicado. */
	public void filterByTag(final String tag) throws Exception {

		// Needs content already loaded. The one-argument constructor leaves document null until
		// setContent is called. On success, the document is narrowed from the whole tree to the
		// single matched element.
		ToolBox.notNull(tag);

		// Obtenemos todos los elementos que corresponden a la etiqueta
		final Elements eTag = this.document.getElementsByTag(tag);

		// Si no se encuentra ninguno, lanzamos un error
		if (eTag == null || eTag.isEmpty()) {
			// The "none" and "more than one" cases are separate so each can report its own
			// message. An Element is kept only when exactly one matches.
			throw new NoSuchFieldException(this.context.getString(R.string.lib_parse_errorNoItems));
		}
		// Y si hay mas de uno, tambien
		if (eTag.size() > 1) {
			throw new NoSuchFieldException(this.context.getString(R.string.lib_parse_errorTooItems));
		}

		// Finalmente, filtramos el documento para que contenga
		// la unica etiqueta existente
		this.document = eTag.first();
	}

	/** Recupera el documento en cargado en forma de cadena de texto.
	 * @return Documento cargado en forma de cadena de texto. */
	public String getContent() {
		// For an Element narrowed by filterByTag this returns only its inner HTML, not the
		// element's own tag.
		return this.document.html();
	}

	/** Recupera el documento cargado.
	 * @return Documento cargado. */
	public Element getDocument() {
		return this.document;
	}

	/** Obtiene desde un enlace HTML contenido en el documento un enlace contenido en su
	 * etiqueta <code>href</code>. Para localizar el enlace se buscan las etiquetas cuyo
	 * texto propio contenga el texto proporcionado.
	 * @param text Cadena sobre la que se localiza la URL.
	 * @return Enlace que se encuentra en el HTML.
	 * @throws NoSuchFieldException Cuando no existe ninguna etiqueta o m&aacute;s de una del
	 *                              tipo indicado. */
	public String getURLbyText(final String text) throws Exception {
		return getURLbyText(text, DEFAULT_ATTR_LINK_TAG);
	}

	/** Obtiene desde un etiqueta HTML contenido en el documento un enlace. Para localizar el
	 * enlace se buscan las etiquetas cuyo texto propio contenga el texto proporcionado.
	 * @param text Cadena sobre la que se localiza la URL.
	 * @param attr Atributo del enlace en el que se quiere obtener el valor.
	 * @return Contenido de la etiqueta indicada que contiene el texto indicado.
	 * @throws NoSuchFieldException Cuando no existe ninguna etiqueta o m&aacute;s de una del
	 *                              tipo indicado. */
	public String getURLbyText(final String text, final String attr) throws Exception {

		ToolBox.notNull(text, attr);

		// jsoup matches the text case-insensitively against each element's own text, not its
		// children's. Any element type can match, not only links.
		final Elements eLink = this.document.getElementsContainingOwnText(text);

		// Si no lo encontramos lo indicamos con un error.
		if (eLink == null || eLink.isEmpty()) {
			throw new NoSuchFieldException(this.context.getString(R.string.lib_parse_errorNoItems));
		}
		// Si hay mas de un enlace tambien mostramos error
		if (eLink.size() > 1) {
			throw new NoSuchFieldException(this.context.getString(R.string.lib_parse_errorTooItems));
		}

		// Devolvemos el enlace
		return eLink.first().attr(attr);
	}

	/** Elimina las etiquetas de enlace contenidas en el HTML. */
	public void removeLinks() {
		final ArrayList<Element> eLinks = this.document.getElementsByTag("a");
		if (!eLinks.isEmpty()) {
			final Iterator<Element> i = eLinks.listIterator();
			while (i.hasNext()) {
				// Removing an anchor also removes everything inside it, including its text. The
				// list is a snapshot, so removing nodes from the tree does not disturb the
				// iteration.
				i.next().remove();
			}
		}
	}

	/** Refl&eacute;ja el flujo de datos indicado como documento original que los filtros
	 * tomar&aacute;n como referencia y contenedor del contenido introducido en el objeto.
	 * El contenedor se crea con la estructura de cualquier p&aacute;gina HTML con una base
	 * vac&iacute;a y, dentro de ella el texto indicado en el objeto.
	 * @param base Flujo de datos con el documento base sobre el que se aplicaran los filtros.
	 * @param charset Juego de caracteres con el que se debe decodificar el documento base.
	 * @param url URL base para resolver los enlaces relativos.
	 * @throws IllegalArgumentException Cuando no se proporciona ninguna URL.
	 * @throws IOException Cuando se produce un error en la lectura del documento base.
	 * @throws Exception Cuando el objeto ya tiene asignado un documento base. */
	public void setBaseDocument(final InputStream base, final String charset, final String url)
																		throws Exception {
		// Comprobamos que se hayan proporcionado el
		// flujo del documento base y la URL para la
		// resolucion de rutas relativas.
		ToolBox.notNull(base, url);

		// Si el objeto ya tiene referencia a un documento base no podemos "embeberlo"
		if (this.document instanceof Document) {
			// A Document comes from setContent or an earlier call to this method, and it cannot be
			// nested. Only content first narrowed with filterByTag (a plain Element) can be
			// embedded.
			throw new Exception(this.context.getString(R.string.lib_parse_errorNoItems));
		}
		
		// Decodificamos el documento con el juego de caracteres indicado.
		Document baseDoc;
		// With a null charset, jsoup works out the encoding from the stream itself. The url is
		// used to resolve relative links in the result.
		baseDoc = Jsoup.parse (base, charset, url);
		
		// Agregamos el contenido actual del objeto al cuerpo de la plantilla
		baseDoc.body().appendChild(this.document);

		// Asignamos el documento completo como nuevo objeto
		this.document = baseDoc;
	}

	/** Carga el contenido de un flujo de datos en el objeto como documento HTML principal.
	 * @param html Flujo de datos a partir del cual se debe cargar el HTML.
	 * @throws IOException Cuando se produce alg&uacute;n error en la lectura del documento.
	 * @throws IllegalArgumentException Cuando no se proporciona un flujo de datos. */
	public void setContent(final InputStream html) throws IOException {
		// Decoded as UTF-8 and closed by ToolBox. Line breaks are dropped because lines are joined
		// without separators.
		setContent(ToolBox.streamToString(html));
	}
	
	/** Carga el contenido HTML indicado en el objeto como documento HTML principal.
	 * @param html Contenido HTML a cargar.
	 * @throws IllegalArgumentException Cuando no se proporciona el contenido HTML. */
	public void setContent(final String html) {
		// Se comprueban los datos obligatorios
		ToolBox.notNull(html);
		this.document = Jsoup.parse(html);
	}

}
