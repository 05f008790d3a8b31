package es.gob.ralmetro.card.channel;

import es.gob.ralmetro.card.CryptoCardException;

/** A card that talks through secure channels. */
public interface SecureChannelCard {

	enum ChannelType { PACE, EAC_ST, PIN, USER }

	void openChannel(ChannelType channelType, boolean reEst) throws CryptoCardException;
}
