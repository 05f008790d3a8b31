package com.torsanor.host;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

/** IsoDep on the virtual DNIe in the NFC field: a card that is gone makes the command fail as a lost tag. */
@Implements(IsoDep.class)
public class ShadowVirtualIsoDep extends ShadowIsoDep {

    @Implementation
    @Override
    protected byte[] transceive(byte[] apdu) throws IOException {
        VirtualDnie card = VirtualDnie.presented();
        if (card == null || card.isRemoved()) {
            throw new TagLostException("Tag was lost.");
        }
        try {
            return card.process(apdu);
        } catch (Exception e) {
            throw new IOException("Error interno de la tarjeta virtual", e);
        }
    }
}
