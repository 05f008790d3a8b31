/*
 * Gives the data groups and the EF.SOD and EF.COM files as parsed objects; in DnieNfc each getter
 * parses data stored earlier by readMrtd, throws CryptoCardException when none was stored, and
 * returns null for an empty file.
 */
package es.gob.ralmetro.card.baseCard.mrtd;

import de.tsenger.androsmex.mrtd.DG11;
import de.tsenger.androsmex.mrtd.DG13;
import de.tsenger.androsmex.mrtd.DG1_Dnie;
import de.tsenger.androsmex.mrtd.DG2;
import de.tsenger.androsmex.mrtd.DG7;
import de.tsenger.androsmex.mrtd.EF_COM;
import de.tsenger.androsmex.mrtd.EF_SOD;
import es.gob.ralmetro.card.CryptoCardException;

/** The travel-document (LDS) files of the card. */
public interface MrtdCard {

	DG1_Dnie getDataGroup1() throws CryptoCardException;

	DG2 getDataGroup2() throws CryptoCardException;

	DG7 getDataGroup7() throws CryptoCardException;

	DG11 getDataGroup11() throws CryptoCardException;

	DG13 getDataGroup13() throws CryptoCardException;

	EF_SOD getEFSOD() throws CryptoCardException;

	EF_COM getEFCOM() throws CryptoCardException;
}
