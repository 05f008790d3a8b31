/*
 * Holds one generated PDF's file name and two description strings, and picks a service label for
 * the second description from the file name. When the given second description contains "Kbs", the
 * constructor replaces it by running a chain of name checks in which each later match overwrites
 * the earlier result. Otherwise it is kept as passed. getDescription and getFileName only read the
 * stored final values.
 */
package com.torsanor;

import android.content.Context;

public class PDFItem {
    private final String file;
    private final String descr1;
    private final String descr2;

    public PDFItem(Context ctx, String file, String descr1,String descr2) {
        this.file = file;
        this.descr1 = descr1;
        // descr2 must be non-null here, since contains is called on it. Only a value containing
        // "Kbs" is replaced; any other text is stored unchanged.
        if (descr2.contains("Kbs")) {

            String sDefaultDescr2=ctx.getString(R.string.result_nok_unknown);
            // This first test is case-sensitive and falls back to the result_nok_unknown string
            // when no name matches. Every later test lower-cases the file name and keeps the
            // current label unless it matches.
            descr2 = file.contains("DocumentoContacto") || file.contains("VidaLaboral") || file.contains("SituacionLaboral") || file.contains("DatosIdentificativos") || file.contains("CertCorrientePagos") || file.contains("DocumentoAfiliacion")? ctx.getString(R.string.service_segsocial)
                    : (file.contains("InformeJubilacion") || file.contains("CertPension") || file.contains("TarjetaSanitaria") || file.contains("CertRetenciones") || file.contains("TUSS") || file.contains("AcumulacPeriodos") ?
                    ctx.getString(R.string.service_tuss):sDefaultDescr2); //TUSS tiene que ser separado del resto de Seg Social
            descr2 = file.contains("InformeJubilacion") || file.contains("CertPension") || file.contains("TarjetaSanitaria") || file.contains("CertRetenciones") || file.contains("TUSS") || file.contains("AcumulacPeriodos") ?
                    ctx.getString(R.string.service_tuss) : descr2;
            descr2 = file.toLowerCase().contains("justificantepenales") || file.toLowerCase().contains("justificantedelitos") || file.toLowerCase().contains("justificantepenales") ?
                    ctx.getString(R.string.service_micarpeta) : descr2; //MiCarpeta DGP de la Policia
            descr2 = file.toLowerCase().contains("justificantepenales") || file.toLowerCase().contains("justificantepenales") ?
                    ctx.getString(R.string.service_micarpeta) : descr2; //MiCarpeta DGP de la Policia
            descr2 = file.toLowerCase().contains("certnacimiento") || file.toLowerCase().contains("certmatrim")?
                    ctx.getString(R.string.service_justicia) : descr2; //Certificados del Ministerio de Justicia
            descr2 = file.toLowerCase().contains("sepe_") ?
                    ctx.getString(R.string.service_sepe) : descr2; //Certificados del SEPE
            descr2 = file.toLowerCase().contains("ine_") ?
                    ctx.getString(R.string.service_ine) : descr2; //Certificados del INE
            descr2 = file.toLowerCase().contains("camsalud") ?
                    ctx.getString(R.string.service_sanidad) : descr2; //Certificados del Ministerio de Sanidad
            descr2 = file.toLowerCase().contains("covid") ?
                    ctx.getString(R.string.service_sanidad_covid_pdf) : descr2; //Certificados del Ministerio de Sanidad (Covid)
            descr2 = file.toLowerCase().contains("_meces")?
                    ctx.getString(R.string.service_mec) : descr2;
            descr2 = file.toLowerCase().contains("aytomadrid") ?
                    ctx.getString(R.string.service_ayuntamiento) : descr2;
            // Because the assignments run in order, the last matching rule wins: for a file named
            // "AEAT_covid.pdf" the covid test first sets the Covid label, then the aeat test
            // replaces it with the AEAT label.
            descr2 = file.toLowerCase().contains("aeat") || file.toLowerCase().contains("justificantedatos") || file.toLowerCase().contains("mod100") ?
                    ctx.getString(R.string.service_aeat) : descr2; //Certificados de la AEAT
            descr2 = file.toLowerCase().contains("certcat") || file.toLowerCase().contains("fxcc") || file.toLowerCase().contains("descrgraf") ?
                    ctx.getString(R.string.service_catastro) : descr2; //Certificados del Catastro
        }
        this.descr2 = descr2;
    }

    /**
     * Any id other than 1, including 0 or 2, returns the second description.
     */
    public String getDescription(int idDescr) {
        return idDescr==1?this.descr1:this.descr2;
    }

    public String getFileName() {
        return this.file;
    }
}
