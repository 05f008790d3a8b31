package com.torsanor;

import androidx.fragment.app.Fragment;

/**
 * Pantalla del lector: ejecuta el servicio elegido con el DNIe o con el certificado software.
 */
public class Fragment03_DNIeReaderOperations extends Fragment {

	/** Sitios con sesión propia; los ordinales los fijan las pantallas de servicios. */
	public enum sitesID {
		MICARPETA, CATASTRO, AEAT, AYTOMADRID, AYTOBARNA, JUSTICIA, TUSS, DGT, SEGSOCIAL, SEPE,
		INE, AYTOMURCIA, MEC, AYTOZARAGOZA, AYTOTARRAGONA, AYTOSABADELL, AYTOFUENLABRADA, CAMSALUD,
		SANIDADCOVID, LECTURADNIE
	}

	// Páginas de entrada de los servicios que abren su propia web
	public static final String URL_AYTO_FUENLABRADA_SEDE    = "https://sede.ayto-fuenlabrada.es/sede/";
	public static final String URL_AYTO_FUENLABRADA_CARPETA = "https://sede.ayto-fuenlabrada.es/carpeta/";
	public static final String URL_AYTO_FUENLABRADA_PADRON  = "https://sede.ayto-fuenlabrada.es/padron/";
	public static final String URL_AYTO_FUENLABRADA_OVT     = "https://sede.ayto-fuenlabrada.es/ovt/";
	public static final String URL_AYTO_MURCIA_HOME         = "https://sede.murcia.es/";
	public static final String URL_DGT_2019_GENERAL_MISEDE  = "https://sede-org.dgt.gob.es/es/mi_dgt/index.shtml";

	/** Sesión abierta con un sitio: el mismo sitio se vuelve a usar sin leer el DNIe. */
	public static class WebSite {

		private final boolean bTokenAuth;

		public WebSite(boolean bTokenAuth) {
			this.bTokenAuth = bTokenAuth;
		}

		/** true si el sitio autentica con un token y no con la sesión TLS del certificado */
		public boolean isTokenAuth() {
			return bTokenAuth;
		}
	}
}
