package com.torsanor;

import android.util.Log;
import android.util.SparseArray;

import com.torsanor.camera.GraphicOverlay;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;

/**
 * Esta clase es un receptor para Google Play Services Vision. Recibe los bloques de texto detectados
 * y busca en ellos los campos del DNIe.
 */
public class OcrDetectorProcessor implements Detector.Processor<TextBlock> {

    private String sScanned_CAN=""; //Clave CAN del DNIe
    private String sScanned_NIF=""; //DNIe titular
    private boolean bEnc_TITL=false; //Encontrado "DOCUMENTO NACIONAL DE IDENTIDAD" en el documento escaneado
    private boolean bEnc_PAIS=false; //Encontrado "ESPAÑA" en el documento escaneado
    private boolean bEnc_APELL=false; //Encontrado "APELLIDOS" en el documento escaneado
    private boolean bEnc_NOMB=false; //Encontrado "NOMBRE" en el documento escaneado

    private GraphicOverlay<OcrGraphic> mGraphicOverlay;
    private final WidgetDNIeMainActivity.MyCommInterface myCommInterface;

    public OcrDetectorProcessor(GraphicOverlay<OcrGraphic> ocrGraphicOverlay, WidgetDNIeMainActivity.MyCommInterface mci) {
        mGraphicOverlay = ocrGraphicOverlay;
        myCommInterface = mci;
    }

    /**
     * Order is CAN then NIF. Each is an empty string until a matching block has been seen.
     */
    public String[] getResults() {
        return new String[] { sScanned_CAN, sScanned_NIF };
    }

    @Override
    public void receiveDetections(Detector.Detections<TextBlock> detections) {
        // Cleared every frame so only boxes from the current frame stay on screen.
        mGraphicOverlay.clear();
        SparseArray<TextBlock> items = detections.getDetectedItems();

        for (int i = 0; i < items.size(); ++i) {
            TextBlock item = items.valueAt(i);

            // Only a value of six digits is stored as the CAN.
            // A block that passes here is at most 6 characters, so it
            // can never also pass the NIF check below, which needs more than 10.
            if ((item.getValue().length() == 6) && item.getValue().matches("\\d+")) //Comprobamos que es numerico de 6 caracteres (CAN)
            {
                    OcrGraphic graphic = new OcrGraphic(mGraphicOverlay, item);
                    mGraphicOverlay.add(graphic);
                    // If several blocks match in one frame, or across frames, the last one read
                    // wins.
                    sScanned_CAN = item.getValue();
            }
            if ((item.getValue().contains("DNI")) && (item.getValue().length() > 10)) //Comprobamos que es DNI y tiene una logitud muy superior a la de CAN (para evitar encontrar cadenas cortas)
            {
                OcrGraphic graphic = new OcrGraphic(mGraphicOverlay, item);
                mGraphicOverlay.add(graphic);
                sScanned_NIF = item.getValue();
            }
            if ((item.getValue().contains("DOCUMENTO NACIONAL DE IDENTIDAD"))) //Comprobamos que encontramos el título del DNIe
            {
                Log.d("OcrDetectorProcessor", "Encontrado campo bEnc_TITL:" + item.getValue());
                bEnc_TITL = true;
            } else if ((item.getValue().contains("DOCUMENTO")) && (item.getValue().contains("IDENTIDAD")) )
            {
                Log.d("OcrDetectorProcessor", "Encontrado campo bEnc_TITL:" + item.getValue());
                bEnc_TITL = true;
            } else if ((item.getValue().contains("REINO DE ESPAÑA")) )  //En la parte de atrás del DNIe
            {
                Log.d("OcrDetectorProcessor", "Encontrado campo bEnc_TITL:" + item.getValue());
                bEnc_TITL = true;
            }
            if ((item.getValue().contains("ESPAÑA"))) //Comprobamos que encontramos el PAIS del DNIe
            {
                Log.d("OcrDetectorProcessor", "Encontrado campo bEnc_PAIS:" + item.getValue());
                bEnc_PAIS = true;
            }
            if ((item.getValue().contains("APELLIDOS"))) //Comprobamos que encontramos el APELLIDOS del DNIe
            {
                Log.d("OcrDetectorProcessor", "Encontrado campo bEnc_APELL:" + item.getValue());
                bEnc_APELL = true;
            }
            if ((item.getValue().contains("NOMBRE"))) //Comprobamos que encontramos el NOMBRE del DNIe
            {
                Log.d("OcrDetectorProcessor", "Encontrado campo bEnc_NOMB:" + item.getValue());
                bEnc_NOMB = true;
            }
        }
        // The flags and strings are never reset, so matches from earlier frames count. Once all
        // four conditions hold, sendData runs again on every later frame, each time with the most
        // recently matched CAN and NIF.
        if ((bEnc_TITL) && (bEnc_PAIS) && (sScanned_CAN.length()>0) && (sScanned_NIF.length()>0)) {
            //Hemos encontrado todos los campos que necesitamos del DNIe
            myCommInterface.sendData(sScanned_CAN,sScanned_NIF); //Enviamos los datos de vuelta a la Activity
        }
    }

    @Override
    public void release() {
        mGraphicOverlay.clear();
    }
}
