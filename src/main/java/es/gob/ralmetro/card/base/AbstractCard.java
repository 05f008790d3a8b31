package es.gob.ralmetro.card.base;

import app.lib.common.util.log.Logger;
import app.util.MiscHelpers;

import de.tsenger.androsmex.d.d.h;
import de.tsenger.androsmex.d.d.i;
import de.tsenger.androsmex.d.d.j;
import de.tsenger.androsmex.d.d.k;
import de.tsenger.androsmex.iso7816.command.exception.AuthenticationFailedException;
import de.tsenger.androsmex.iso7816.command.exception.AuthenticationModeLockedException;

import es.gob.torlelor.dniedroid.gui.SignatureNotification;
import es.gob.ralmetro.CryptoHelper;
import es.gob.ralmetro.apdu.connection.ApduConnection;
import es.gob.ralmetro.apdu.connection.ApduConnectionException;
import es.gob.ralmetro.apdu.connection.exceptions.CardResponseException;
import es.gob.ralmetro.apdu.connection.exceptions.LostChannelException;
import es.gob.ralmetro.apdu.connection.securechannel.SecureChannelFactory;
import es.gob.ralmetro.asn1.der.pkcs15.Cdf;
import es.gob.ralmetro.asn1.der.pkcs15.Prkdf;
import es.gob.ralmetro.card.Card;
import es.gob.ralmetro.card.CardPath;
import es.gob.ralmetro.card.CryptoCardException;
import es.gob.ralmetro.card.MaskedBytes;
import es.gob.ralmetro.card.channel.SecureChannelCard;
import es.gob.ralmetro.card.file.FileNotFoundCardException;
import es.gob.ralmetro.commands.factory.CommandFactory;
import es.gob.ralmetro.jse.provider.DnieProvider;
import es.gob.ralmetro.platform.PlatformCryptoHelper;
import es.gob.ralmetro.platform.nfc.NfcConnection;
import es.gob.ralmetro.ui.passwordcallback.CancelledOperationException;
import es.gob.ralmetro.ui.passwordcallback.dialogs.PasswordDialogs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.security.auth.callback.PasswordCallback;

import org.bouncycastle.util.encoders.Hex;

public abstract class AbstractCard implements Card, SecureChannelCard {

   /** Logger. */
   public final Logger LOGGER = new Logger("BaseCard");

   /** Identificador del fichero con el certificado de componente. */
   public static final byte[] CERT_COMPONENT_FILE_ID = { (byte) 0x60, (byte) 0x1F };

   public static final byte[] CERT_AUTH_FILE_ID = { (byte) 0x60, (byte) 0x20 };

   /** Identificador del fichero de identificaci&oacute;n. */
   public static final byte[] ID_FILE_ID = { (byte) 0x2F, (byte) 0x03 };

   /**
    * Nombre del identificador de fichero de sistema ra&iacute;z.
    */
   public static final byte[] MASTER_FILE_NAME = "Master.File".getBytes();

   /** Nombre del fichero de sistema con el directorio de certificados. */
   public static final CardPath CDF_PATH = new CardPath(""); //$NON-NLS-1$

   static {
       new CardPath(""); //$NON-NLS-1$
   }

   /** Nombre del fichero de sistema con el directorio de la clave pirvada. */
   public static final CardPath PRKDF_PATH = new CardPath(""); //$NON-NLS-1$

   /**
    * Patr&oacute;n de bytes usado como segundo par&aacute;metro de los {@link MaskedBytes}.
    */
   private static final byte[] FILL_BYTES = new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0x00, (byte) 0xFF,
                                                         (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                                                         (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0x00,
                                                         (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                                                         (byte) 0x00, (byte) 0x00, (byte) 0xFF, (byte) 0xFF };

   static {
       new MaskedBytes(new byte[] {}, FILL_BYTES);
       new MaskedBytes(new byte[] {}, FILL_BYTES);
   }

   /**
    * Bytes vac&iacute;os.
    */
   public static final byte[] EMPTY_BYTES = new byte[] {};

   public X509Certificate iccCertificate;

   public ApduConnection connection;

   public SecureChannelCard.ChannelType channel;
   
   private de.tsenger.androsmex.d.e.e secureChannel;

   public SignatureNotification notification;

   public CryptoHelper cryptoHelper;

   public AbstractCard(final ApduConnection conn, final CryptoHelper ch, SignatureNotification notification) {
       connection = conn;
       channel = SecureChannelCard.ChannelType.PACE;
       this.notification = notification;
       if(ch==null) {
           throw new IllegalArgumentException("El CryptoHelper no puede ser nula");
       }
       cryptoHelper = ch; 
       
   }

	/**
	 * Obtiene el tamanyo del fichero en la tarjeta.
	 * 
	 * @param fileID
	 *            Identificador del fichero.
	 * @param conn
	 *            Conexi&oacute;n con la tarjeta.
	 * @return Tamanyo del fichero.
	 * @throws ApduConnectionException
	 *             Si falla la operacion.
	 */
   public static int readFileSize(final byte[] fileID, ApduConnection conn) throws ApduConnectionException {
       byte[] response;
       try {
           de.tsenger.androsmex.d.d.a_2 cmd = new j(j.a_2.BY_ID, fileID);
           cmd.a(((NfcConnection) conn).cardHandler);
           response = cmd.b();
       } catch (final IOException | de.tsenger.androsmex.d.e.f e) {
           throw new ApduConnectionException(e.getMessage());
       }
       de.tsenger.androsmex.d.c_2 info = new de.tsenger.androsmex.d.c_2(response);
       return info.b();
   }

   /** Obtiene el tipo de tarjeta que tenemos en el lector seleccionado.
    * @return Subtipo de la tarjeta encontrada.
    */
   public static String getCardType(ApduConnection scard) {
       String cardsubtype = "";
       final Logger logger = new Logger("BaseCard");
       try {
               logger.info("--Getting SCard type--");
            selectFileByName(
                   MASTER_FILE_NAME, scard);
            final int idSize = readFileSize(ID_FILE_ID, scard);

           final String idESP = Hex.toHexString(
       			readFileChunks(idSize, scard)).toUpperCase();

            if (idESP.contains("")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
           	 	cardsubtype= DnieProvider.KEYSTORE_TYPE_AVAILABLE.get(2);
                } else if (idESP.contains("")) {//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                	cardsubtype = DnieProvider.KEYSTORE_TYPE_AVAILABLE.get(3);
                } else {
                	cardsubtype = DnieProvider.KEYSTORE_TYPE_AVAILABLE.get(1);
                }
       } catch (final FileNotFoundCardException e) {
           final IllegalStateException e1 = new IllegalStateException(
                   "No se ha encontrado el fichero de identificaci\u00F3n 2F03."); //$NON-NLS-1$
           throw e1;
       } catch (final Exception e) {
           String error = e.getMessage();
           
           if(error.toLowerCase().contains("tag was lost"))
               error="Se ha perdido la conexi\u00F3n con la tcfnmt.";
           else error="No se ha podido comprobar el tipo de tarjeta: "+ e.getMessage() ;
           throw new IllegalStateException(error);
       } finally {
           logger.info("--End of SCard type--");
       }
       return cardsubtype;
   }
   
   /**
    * Env&iacute;a un comando APDU a la tarjeta y devuelve su respuesta.
    * 
    * @param p1
    *            Primer par&aacute;metro del comando (byte alto del desplazamiento).
    * @param p2
    *            Segundo par&aacute;metro del comando (byte bajo del desplazamiento).
    * @param le
    *            Longitud esperada en la respuesta.
    * @return Respuesta de la tarjeta.
    * @throws ApduConnectionException
    *             Si hay problemas en el env&iacute;o del comando APDU.
    * */
   public static byte[] sendCommand(final byte p1, final byte p2, final byte le, ApduConnection conn) throws ApduConnectionException {
       byte[] response;
       try {
           final de.tsenger.androsmex.d.d.a_2 command = 
        		   de.tsenger.androsmex.d.d.a_2.a(
        				   de.tsenger.androsmex.d.a_2.a(p1, p2, le),
        		           "CardCommands"); //$NON-NLS-1$
           command.a(((NfcConnection) conn).cardHandler);
           response = command.b();
       } catch (final IOException | de.tsenger.androsmex.d.e.f e) {
           throw new ApduConnectionException(e.getMessage());
       }
       return response;
   }


   private void presentPin(final int intentos)
           throws ApduConnectionException {

       final PasswordCallback pwc;
       if (intentos < Integer.MAX_VALUE) {
           pwc = PasswordDialogs.getPasswordCallback(intentos);
       }
       else {
           pwc = PasswordDialogs.getPasswordCallback();
       }

       try {
           final char[] pin = pwc.getPassword();
           if (pin != null) {
               String pinString = new String(pin);
               k command = new k(k.a_2.PIN, channel==ChannelType.PACE);
               command.a(pinString.getBytes());
               try {
                   command.a(((NfcConnection)connection).cardHandler);
               } catch (AuthenticationFailedException e) {
                   presentPin(e.getAttemptsLeft());
               } finally {
                   // Limpiamos el PIN antes de salir
                   pwc.clearPassword();
                   // Y ya con toda seguridad lanzamos el recolector de basura
                   System.gc();
               }
           }
       } catch (ApduConnectionException | AuthenticationModeLockedException | CancelledOperationException  e) {
           throw e;
       }
       catch (final Exception e) {
           throw new ApduConnectionException(
               MiscHelpers.appendExceptionText(e, MiscHelpers.newStringBuilderFrom("Error en la presentacion del PIN: ")) //$NON-NLS-1$
           );
       }
   }

   /**
    * Lee el contenido de un fichero devolviendo el resultado en la misma respuesta.
    * 
    * @param fileSize
    *            Tama&ntilde;o del fichero.
    * @return Contenido le&iacute;do.
    * @throws IOException
    *             Si hay problemas en el tratamiento de los datos o en la conexi&oacute;n con la
    *             tarjeta.
    */
   private static byte[] readFileContent(int fileSize, ApduConnection conn) throws IOException {

       int hpos = 0;
       byte[] contenidoFichero;
       final ByteArrayOutputStream fo =
           new ByteArrayOutputStream();
       byte pos2 = 0x00;
       byte pos3 = 0x00;

       // Leemos la cabecera de cada bloque
       while (hpos < fileSize) {
           contenidoFichero = sendCommand(pos2, pos3, (byte) 0x04, conn);
           final ByteArrayInputStream cert = new ByteArrayInputStream(contenidoFichero);
           // Se comprueba que sea una secuencia DER
           // >0x30< Secuencia;
           // >0xA0< Contenido especifico
           final byte tag = (byte) cert.read();
           if ((tag != (byte) 0x30) && (tag != (byte) 0xa0)) {
               break;
           }

           // A continuacion deberia aparecer la longitud del TLV, que puede
           // ser:
           // -Un byte de longitud si el valor es <80 (128 dec)
           // -Dos o mas bytes de longitud, codificados por >0x81 o>0x82 los 7 bits de
           // menor peso del primer byte indican el numero de bytes que se
           // utilizan para la codificacion del tamanyo
           int len = cert.read() & 0xff;
           int len_bytes = 2;
           if (len == 0x80) { // Es un 80 o super longitud
               if ((tag & 0x20) == 0) {
                   throw new IOException("Longitud del TLV invalida"); //$NON-NLS-1$
               }
           }
           else if (len >= 0x80) { // Tam > 128 Son muchos bytes para la codificacion
               len -= 0x80;
               if (len > 3) {
                   throw new IOException("TLV demasiado largo"); //$NON-NLS-1$
               }
               // Vamos leyendo la longitud de cada byte
               int nlen = 0;
               while (len > 0) {
                   nlen = (nlen << 8) + (cert.read() & 0xff);
                   len--;
                   len_bytes++;
               }
               len = nlen;
           }

           byte responseLen;
           byte[] certChunk = null;
           int readChunkIndex = 0;
           while (readChunkIndex < len + len_bytes) {
               final int dif = len + len_bytes - readChunkIndex;
               // Se leen como maximo 0xef bytes por comando
               if (dif < 0xef) {
                   responseLen = (byte) dif;
                   certChunk = sendCommand(pos2, pos3, responseLen, conn);
                   readChunkIndex += dif;
                   hpos += dif;
               }
               else {
                   responseLen = (byte) 0xef;
                   certChunk = sendCommand(pos2, pos3, responseLen, conn);
                   readChunkIndex += 0xef;
                   hpos += 0xef;
               }
               fo.write(certChunk);
               pos2 = (byte) (hpos >> 8);
               pos3 = (byte) (hpos & 0xFF);
           }
       }
       contenidoFichero = fo.toByteArray();

       // Devolvemos el contenido leido
       return contenidoFichero;
   }

   /**
    * Obtiene los fragmentos de un fichero de la tarjeta y los devuelve en un <code>byte[]</code>.
    * 
    * @param fileSize
    *            Tama&ntilde;o del fichero.
    * @return fileBytes Ficher le&iacute;do.
    * @throws IOException
    *             Si hay problemas en la lectura del fichero.
    */
   public static byte[] readFileChunks(final int fileSize, ApduConnection conn) throws IOException {

       final ByteArrayOutputStream byteArrayOutputStream =
           new ByteArrayOutputStream();

       byte p1 = 0x00;
       byte p2 = 0x00;

       int hpos = 0;
       while (hpos < fileSize) {
           byte[] response;
           final int dif = fileSize - hpos;
           if (dif < 0xef) {
               hpos += dif;
               response = sendCommand(p1, p2, (byte) dif, conn);
           }
           else {
        	   hpos += 0xef;
               response = sendCommand(p1, p2, (byte) 0xef, conn);
           }
           byteArrayOutputStream.write(response);
           p1 = (byte) (hpos >> 8);
           p2 = (byte) (hpos & 0xFF);
       }

       return byteArrayOutputStream.toByteArray();
   }
   
    /**
     * Descomprime un certificado. 
     * Al <code>byte[]</code> pasado debe quitarse cualquier cabecera para que los
     * primeros 4 bytes sean el tama&ntilde;o de los datos descomprimidos y los otros 4 bytes el tama&ntilde;o
     * de los datos comprimidos. A partir de ah&iacute; se encuentran los datos comprimidos.
     * @param compressedCert Certificado comprimido.
     * @return Certificado descomprimido
     * @throws IOException Si hay algun error en la descompresion (el certificado no ten&iacute;a este
     * formato exacto, etc.)
     */
   public static byte[] decompressCertificate(byte[] compressedCert) throws IOException {
       
       try {
          // Array para guardar el certificado descomprimido.
          byte[] data_descomp;
          // Obtenemos el tamaño de los datos descomprimidos
  	    final int OLen = 
  	            ((compressedCert[3] & 0xff) << 24) + ((compressedCert[2] & 0xff) << 16)+((compressedCert[1] & 0xff) << 8) + (compressedCert[0] & 0xff);
  	    // Array para guardar el certificado comprimido
          final byte[] data_comp = new byte[((compressedCert[7] & 0xff) << 24)  + ((compressedCert[6] & 0xff) << 16) + ((compressedCert[5] & 0xff) << 8) + (compressedCert[4] & 0xff)];
          // Copiamos los datos comprimidos del certificado en el array que los almacena
          System.arraycopy(compressedCert, 8, data_comp, 0, data_comp.length);
          // Si el certificado estan descomprimido...
          if(OLen == data_comp.length) {
              // ... no tenemos que descompirmir nada
              data_descomp = data_comp;
          }
          else {
              // Obtenemos el objeto descompresor
              final Inflater decompresor = new Inflater();
              // Establecemos los datos comprimidos
              decompresor.setInput(data_comp);
              
              // Array para guardar el certificado descomprimido.
              data_descomp = new byte[OLen];
              
              // Finalmente, descomprimimos
              try {
                  decompresor.inflate(data_descomp);
              }
              catch (DataFormatException e) {
                  throw new IOException("Error al descomprimir el certificado: " + e.getMessage());  //$NON-NLS-1$
              }
              decompresor.end();
              data_descomp = data_descomp.clone(); 
          }
          
          return data_descomp;
      }
      catch (Exception e) {
          throw new IOException(MiscHelpers.concatException("Error al descomprimir el certificado: ", e));  //$NON-NLS-1$
      }
   }

   /**
    * Selecciona un fichero por su nombre.
    * 
    * @param fileIdentificator
    *            File identificator.
    * @throws ApduConnectionException
    *             Si hay problemas en la comunicaci&oacute;n.
    * @throws FileNotFoundCardException
    *             Si el fichero no se encuentra. 
    */
   public static void selectFileByName(final byte[] fileIdentificator, ApduConnection conn)
       throws ApduConnectionException, FileNotFoundCardException {
	   byte[] recv;
       try {
           de.tsenger.androsmex.d.d.a_2 cmd;
           cmd = new j(j.a_2.BY_NAME, fileIdentificator);
           cmd.a(((NfcConnection)conn).cardHandler);
           recv = cmd.b();
       }
       catch (IOException | de.tsenger.androsmex.d.e.f e) {
           throw new ApduConnectionException(e.getMessage());
       }
       if (recv != null && Arrays.equals(recv, EMPTY_BYTES)) {
           throw new FileNotFoundCardException(fileIdentificator);
       }
   }

   /**
    * Establece la clave que se usara luego para autenticacion.
    * 
    * @param kMac
    *            Clave K_MAC.
    * @param kEnc
    *            Clave K_Enc
    * @param car
    *            Certification Authority References.
    * @throws ApduConnectionException
    *             Si hay problemas en la comunicaci&oacute;n.
    */
   public void setAuthKey(final byte[] kMac,
                          final byte[] kEnc,
                          final byte[] car) throws ApduConnectionException {
       try {
           de.tsenger.androsmex.d.d.g cmd1;
           cmd1 = new de.tsenger.androsmex.d.d.g(de.tsenger.androsmex.d.d.g.a_2.AuthKey);
           cmd1.a((Object) kMac);
           cmd1.c(kEnc);
           cmd1.b(car);
           cmd1.a(((NfcConnection)connection).cardHandler);
       }
       catch (IOException | de.tsenger.androsmex.d.e.f e) {
           throw new ApduConnectionException(e.getMessage());
       }
   }

   /**
    * Realiza la autenticacion mutua con la tarjeta.
    * 
    * @param dataToEncrypt
    *            numRndIFD
    * @param apdu
    *            Comando a cifrar y enviar.
    * @return Respuesta de la tarjeta
    * @throws ApduConnectionException
    *             Si hay problemas en la comunicaci&oacute;n.
    */
   public byte[] mutualAuthenticate(final byte[] dataToEncrypt, byte[] apdu) throws ApduConnectionException {
					
       try {
           de.tsenger.androsmex.d.d.a_2 command = new de.tsenger.androsmex.d.d.f(dataToEncrypt, apdu);
           command.a(((NfcConnection)connection).cardHandler);
           return command.b();
       }
       catch (IOException | de.tsenger.androsmex.d.e.f e) {
           throw new ApduConnectionException(e.getMessage());
       }
   }

   public abstract void processCdf(final Cdf cdf, 
		                           final boolean verifyCert) throws RuntimeException;

   /**
    * Establece el bloque de datos (DST) necesario para ciframos necesarios para realizar
    * el env&iacute;o de mensajes protegidos. El comando dado es enviado.
    * 
    * @param data
    *            DST_Header datos de env&iacute;o.
    * @return Siempre <code>true</code> si el comando se env&iacute;a.
    * @throws ApduConnectionException
    *             Si hay problemas en la comunicaci&oacute;n.
    */
   public boolean setSecurityEnvironment(final byte[] data) throws ApduConnectionException {
       try {
           final de.tsenger.androsmex.d.d.b_2 cmd = new de.tsenger.androsmex.d.d.b_2(data);
           cmd.a(((NfcConnection)connection).cardHandler);
           return true;
       }
       catch (IOException | de.tsenger.androsmex.d.e.f e) {
           throw new ApduConnectionException(e.getMessage());
       }
   }

   /**
    * Procesa los directorios privados.
    *
    * @param pkdf
    *            KeyDF con la informaci&oacute;n de la tarjeta.
    */
   public abstract void processPrivateKeyDir(final Prkdf pkdf);

   /**
    * Abre un canal seguro. Si ya se hab&iacute;a abierto un canal seguro y sigue activo, se
    * sustituye.
    * 
    * @param channelType
    *            Tipo de canal a abrir.
    * @param reEst
    *            Indica si se debe o no reestablecer el canal seguro con el comando PSO MSE:
    *            Restore, antes de abrir el nuevo.
    * @throws CryptoCardException
    *             Cuando se produce alguna error en el establecimiento del canal
    *             seguro.
    */
   @Override
   public void openChannel(final SecureChannelCard.ChannelType channelType, boolean reEst) throws CryptoCardException {
    if (channel == channelType) {
        LOGGER.warn("--Channel "+channelType.toString()+" already established--");
    }
    else {
        final long chrono = System.currentTimeMillis();
        LOGGER.info("--Start of "+channelType.toString()+" channel--");
        try {
            if (channelType == SecureChannelCard.ChannelType.PIN || channelType == SecureChannelCard.ChannelType.USER) {				
                selectMasterFile();
                final de.tsenger.androsmex.d.e.e sc = 
                		SecureChannelFactory.createUserChannel(this, 
                	            cryptoHelper, 
                	            channelType, 
                	            null);
                secureChannel = sc;
                ((NfcConnection)connection).cardHandler.a(sc);
            }
            else if (channelType == SecureChannelCard.ChannelType.EAC_ST) {
                if (reEst) {
                    final de.tsenger.androsmex.d.d.g rest = new de.tsenger.androsmex.d.d.g(de.tsenger.androsmex.d.d.g.a_2.RestoringSessionContext);
                    
                    rest.b(0x01);
                    rest.a(((NfcConnection)connection).cardHandler);
                }
                else {
                    final de.tsenger.androsmex.d.e.e sc = 
                    		SecureChannelFactory.createChannel(
                    				this, 
                            			cryptoHelper,
                            			channelType);
                    secureChannel= sc;
                }
                ((NfcConnection)connection).cardHandler.a(secureChannel);
            }
            else if (channelType == SecureChannelCard.ChannelType.PACE && reEst) {
                final de.tsenger.androsmex.d.d.g rest = new de.tsenger.androsmex.d.d.g(de.tsenger.androsmex.d.d.g.a_2.RestoringSessionContext);
                rest.b(0x00);
                rest.a(((NfcConnection)connection).cardHandler);
                ((NfcConnection)connection).getSession().reset();
            }
            channel = channelType;
        }
        catch (IOException | de.tsenger.androsmex.d.e.f e2) {
            throw new CryptoCardException("Error en el establecimiento del canal seguro", e2); //$NON-NLS-1$
        }
        finally {
            LOGGER.info("--End of "+channelType.toString()+" channel "+(System.currentTimeMillis()-chrono)+" ms lapse--");
        }
    }
   }

   /** Env&iacute;a a la tarjeta un comando de verificaci&oacute;n de certificado.
    * @param certData Binarios del certificado.
    * @param dnie Determina si es un DNIe.
    * @throws ApduConnectionException Si hay problemas en la comunicaci&oacute;n.
    */
   public void verifyCertificate(final byte[] certData, boolean dnie) throws ApduConnectionException {
       try {
           i verifyCert = new i(i.a_2.Verify_Certificate, dnie);
           verifyCert.a(certData);
           verifyCert.a(((NfcConnection)connection).cardHandler);
       }
       catch (IOException | de.tsenger.androsmex.d.e.f e) {
           throw new ApduConnectionException(e.getMessage());
       }
   }

   /**
    * Obtiene un reto.
    * 
    * @return reto obtenido de la tarjeta
    * @throws ApduConnectionException
    *             Cuando se produce un error de conexion con la tarjeta.
    */
   public byte[] getChallenge() throws ApduConnectionException {
       try {
           de.tsenger.androsmex.d.d.a_2 getChallenge = new de.tsenger.androsmex.d.d.d_2();
           getChallenge.a(((NfcConnection)connection).cardHandler);
           return getChallenge.b();
       }
       catch (IOException | de.tsenger.androsmex.d.e.f e) {
           throw new ApduConnectionException(e.getMessage());
       }
   }

   /**
    * Obtiene el numero de serie del chip de la tarjeta.
    * 
    * @param value Par&aacute;metro con el que se construye el comando.
    * @return Numero de serie del chip de la tarjeta.
    * @throws ApduConnectionException
    *             Cuando se produce un error de conexion con la tarjeta.
    */
   public byte[] getSerialNumber(int value) throws ApduConnectionException {		
       try {
           de.tsenger.androsmex.d.d.a_2 serial = CommandFactory.createSerialNumberCommand(value);
           serial.a(((NfcConnection)connection).cardHandler);
           return serial.b();
       }
       catch(LostChannelException e) {
           try {
               connection.close();
               return getSerialNumber(value);
           } catch (Exception e1) {
               throw new ApduConnectionException("Error reestableciendo el canal de comunicacion", e1);
           }
       }
       catch (Exception e) {
           throw new ApduConnectionException("Error al obtener n\u00famero de serie", e);
       }
   }

  /**
   * Obtiene la conexi&oacute;n con la tarjeta.
   * @return Conexi&oacute;n con la tarjeta.
   */
  public ApduConnection getConnection() {
      return connection;
  }

  /**
   * Obtiene el certificado de componente que se encuentra en la tarjeta.
   * @return Binarios del certificado.
   * @throws IOException Cuando hay errores en la lectura del certificado.
   */
  public byte[] getComponentCertificate() throws IOException {
      try {
          final byte[] certB = readFileContent(
                  readFileSize(CERT_COMPONENT_FILE_ID, connection), connection);
          return certB;
      } catch (final ApduConnectionException e) {
          throw new IOException(
                  "Error en el envio de APDU para la seleccion del certificado de componente de la tarjeta: " + e); //$NON-NLS-1$
      }
  }

  public byte[] readFileByPath(final CardPath path) throws IOException {
      selectMasterFile();
      // Navigate to the file
      CardPath currPath = path;
      int fileSize = 0;
      while (currPath != null) {
          fileSize = readFileSize(currPath.getFileId(), connection);
          currPath = currPath.getChild();
      }
      ApduConnection conn = this.connection;
      int thisFileSize = fileSize;
      byte p3 = 4;
      byte[] responseFull;
      final ByteArrayOutputStream byteArrayOutputStream =
          new ByteArrayOutputStream();
      int index = 0;
      byte index1 = 0x00;
      byte index2 = 0x00;
      int positionWithinFile = 0;
      int theLength = 0;
      // Send an initial command.
      byte[] response = sendCommand((byte) 0x00, (byte) 0x00, p3, conn);
      response = sendCommand((byte) 0x00, (byte) 0x04, p3, conn);
      // Calculate the length from the four little-endian bytes read
      theLength |= (response[0] & 0xff);
      theLength |= ((response[1] & 0xff) << 8);
      theLength |= ((response[2] & 0xff) << 16);
      theLength |= ((response[3] & 0xff) << 24);
      theLength += 8;
      while (positionWithinFile < theLength && theLength <= thisFileSize) {
          // Calculate how many bytes are left to read
          final int bytesLeftToRead = theLength - positionWithinFile;
          // If it is less than 239, we will read only this amount, otherwise,
          // we will read the maximum amount possible
          if (bytesLeftToRead < 239) {
              p3 = (byte) bytesLeftToRead;
              response = sendCommand(index1, index2, p3, conn);
              positionWithinFile += bytesLeftToRead;
              index += bytesLeftToRead;
          }
          else {
              p3 = (byte) 239;
              response = sendCommand(index1, index2, p3, conn);
              index += (p3 & 0xff);
              positionWithinFile += (p3 & 0xff);
          }
          byteArrayOutputStream.write(response);
          index1 = (byte) (index >> 8);
          index2 = (byte) (index & 0xFF);
      }
      responseFull = byteArrayOutputStream.toByteArray();
      return responseFull;
  }
  
  @Override
  public byte[] sign(byte[] data, SignRequest signRequest, boolean doubt, boolean signAll) throws CryptoCardException {
      final byte[] sign;
      try {
          // Si el canal actual es EAC_ST se restablece el canal PACE
          // y se selecciona el fichero de nombre vacio.
          if (this.channel == ChannelType.EAC_ST) {
              this.openChannel(ChannelType.PACE, true);
              selectFileByName(EMPTY_BYTES, this.connection);
          }
          // Presentamos el pin
          presentPin(Integer.MAX_VALUE);
          if (this.channel == ChannelType.PACE) {
              openChannel (ChannelType.EAC_ST, true);
          }
          else if (this.channel == ChannelType.PIN) {
              openChannel(ChannelType.USER, false);
          }
          if(doubt && PasswordDialogs.confirmSignature(signAll) == 1) {
              throw new CancelledOperationException("Operacion de firma no autorizada por el usuario"); //$NON-NLS-1$
          }
          // Enviamos los detalles finales de la operacion
          final h dstCommand = new h(h.a_2.DST_C);
          dstCommand.b(signRequest.getKey().getId());
          if(((NfcConnection)this.connection).isDnie()) {
                 dstCommand.a(signRequest.getData());
          }
          dstCommand.a(((NfcConnection)this.connection).cardHandler);
          // Y firmamos
          final i signature = new i(i.a_2.Compute_Digital_Signature, false);
          signature.a(data);
          signature.a(((NfcConnection)this.connection).cardHandler);
          sign = signature.b();
      } catch (final AuthenticationModeLockedException e) {
          throw e;
      } catch (final CancelledOperationException e) {
          throw e;
      } catch (final Exception e) {
          throw new CardSignatureException("Error en la operaci\u00F3n de firma", e); //$NON-NLS-1$
      }
      return sign;
  }
  
  public boolean isOverAge() throws ApduConnectionException {
	  // El resultado por defecto es NO (0)
      boolean overAge = false;
      final de.tsenger.androsmex.d.d.a_2 age = new k(k.a_2.AGE, false);
      try {
          age.a(((NfcConnection)connection).cardHandler);
      } catch (IOException | de.tsenger.androsmex.d.e.f e) {
          throw new ApduConnectionException(e.getMessage());
      }
      final byte[] response = age.b();
      if (response != null && response.length <= 1) {
    	  overAge = response[0] == (byte) 0x01;
      }
      else {
          throw new ApduConnectionException("Error, respuesta no esperada"); //$NON-NLS-1$
      }
      return overAge;
  }

  /**
   * Verifica el certificado de componente de la tarjeta.
   * 
   * @throws IOException
   *             Cuando hay errores en la lectura del certificado.
   */
  public void verifyIccCertificate() throws IOException {
      try {
          final PublicKey publicKey = this.iccCertificate.getPublicKey();
          // Leemos el certificado de componente contenido en la tarjeta
          final byte[] componentCertificate = readFileContent(readFileSize(CERT_COMPONENT_FILE_ID, connection), connection);
          ((PlatformCryptoHelper) cryptoHelper).generateCertificate(componentCertificate).verify(publicKey);
      } catch (final Exception e) {
          throw new CardResponseException("Error al verificar certificado ICC de componentes", e); //$NON-NLS-1$
      }
  }

  public byte[] readFileByPathWithLength(final CardPath path) throws IOException {
      selectMasterFile();
      // Navigate to the file
      CardPath currPath = path;
      int fileSize = 0;
      while (currPath != null) {
          fileSize = readFileSize(currPath.getFileId(), connection);
          currPath = currPath.getChild();
      }
      return readFileContent(fileSize, connection);
  }

  public byte[] readFileById(final byte[] fileID) throws IOException {
      final int fileSize = readFileSize(fileID, connection);
      return readFileContent(fileSize, connection);
  }

  /**
   * Establece el bloque de datos (DST) necesario para ciframos necesarios para realizar
   * la verificaci&oacute;n de mensajes protegidos. El comando dado es enviado.
   * 
   * @param data
   *            DST_Header de datos de verificaci&oacute;n.
   * @throws CardResponseException
   *             Si la tarjeta rechaza el comando.
   * @throws ApduConnectionException
   *             Si hay problemas en la comunicaci&oacute;n.
   * @throws IOException
   *             Si hay problemas en el env&iacute;o del comando.
   */
  public void setDstVerify(final byte[] data) throws CardResponseException, ApduConnectionException, IOException {
      try {
          final h mse = new h(h.a_2.DST_V);
          mse.c(data);
          mse.a(((NfcConnection)connection).cardHandler);
      }
      catch (IOException | de.tsenger.androsmex.d.e.f e) {
          throw new ApduConnectionException(e.getMessage());
      }
  }

  /**
   * Inicializa el DNI electr&oacute;nico cargando la informacion de sus claves y
   * certificados.
   * @throws IllegalStateException Cuando se produce un error en la carga de los datos del DNIe.
   */
  @Override
  public void loadCardData() {

      final boolean verifyCertificate = !Boolean.getBoolean("es.gob.ralmetro.fastmode"); //$NON-NLS-1$

      //----------------Cargamos el CDF o equivalente------------------------

      /** Contenido del CDF de la tarjeta. */
      final Cdf cdf = new Cdf();

  	this.LOGGER.info("--Loading CDF--"); //$NON-NLS-1$
      try {
		// Solo se abre el canal EAC_ST si la conexion lo indica
		if (((NfcConnection)this.connection).isDnie())
        	openChannel(SecureChannelCard.ChannelType.EAC_ST, false);

        final byte[] cdfBytes = readFileByPathWithLength(CDF_PATH);

        if (cdfBytes.length > 0) {
            this.LOGGER.info(""+de.tsenger.androsmex.d.a_2.a(cdfBytes)); //$NON-NLS-1$
            cdf.setDerValue(cdfBytes);
            this.LOGGER.info("--"+cdf.getElementCount()+" certificate references found--"); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }
      catch(final IOException e) {
          throw new IllegalStateException("No se ha podido cargar el CDF de la tarjeta: "+e.getMessage()); //$NON-NLS-1$
      }
      catch (final Exception e) {
      	String exception="No se han podido cargar los certificados de la tarjeta: "+ e.getMessage();
          if(e.getMessage().toLowerCase().contains("tag was lost"))
         	 exception="Se ha perdido la conexi\u00F3n con el DNIe.";
          	throw new IllegalStateException(exception);
      }
      finally {
      	LOGGER.info("--End loading CDF--"); //$NON-NLS-1$
      }
      this.processCdf(cdf, verifyCertificate);
      //----------------------Cargamos el PrKDF o equivalente-------------------------------------------

      this.LOGGER.info(""); //$NON-NLS-1$
      /** Estructura con los datos del PrKDF. */
      final Prkdf prkdf;

      try {

          final byte[] prkdfBytes = readFileByPathWithLength(PRKDF_PATH);

          if (prkdfBytes.length > 0) {
              this.LOGGER.info(""+de.tsenger.androsmex.d.a_2.a(prkdfBytes)); //$NON-NLS-1$
              prkdf = new Prkdf(((NfcConnection)this.connection).isDnie());
              prkdf.setDerValue(prkdfBytes);
              this.LOGGER.info("--"+prkdf.getElementCount()+" key references found--"); //$NON-NLS-1$ //$NON-NLS-2$
          }
          else {
          	this.LOGGER.info("--no key references found!!!--"); //$NON-NLS-1$
          	return;
          }
      }
      catch (final Exception e) {
          throw new IllegalStateException("No se ha podido cargar el PrKDF de la tarjeta: "+e.getMessage()); //$NON-NLS-1$
      }
      finally {
      	LOGGER.info("--End loading PRKDF--"); //$NON-NLS-1$
      }
      this.processPrivateKeyDir(prkdf);
  }

  /** Selecciona el MasterFile (ra&iacute;z).
   * 
   * @throws ApduConnectionException Si hay problemas en la comunicaci&oacute;n.
   * @throws FileNotFoundCardException Si el fichero no se encuentra.
   */
  public void selectMasterFile() throws ApduConnectionException, FileNotFoundCardException {
      selectFileByName(MASTER_FILE_NAME, connection);
  }

}
