package es.gob.ralmetro.apdu.connection;

/** Connection with a card that carries APDUs. */
public interface ApduConnection {

	void close() throws ApduConnectionException;
}
