/*
 * Decodes a JPEG 2000 stream into an ARGB_8888 bitmap by chaining jj2000 stages: file-format
 * reader, header decoder, bitstream reader, entropy decoder, ROI descaler, dequantizer, inverse
 * wavelet, data converter and inverse component transform. It then walks every tile and pulls
 * three components per tile, each filling one 8-bit colour channel of a shared pixel array. Any
 * Throwable along the way gives null.
 */
package com.torsanor.jj2000;

import android.graphics.Bitmap;

import java.io.InputStream;

import jj2000.j2k.codestream.HeaderInfo;
import jj2000.j2k.codestream.reader.BitstreamReaderAgent;
import jj2000.j2k.codestream.reader.HeaderDecoder;
import jj2000.j2k.decoder.DecoderSpecs;
import jj2000.j2k.fileformat.reader.FileFormatReader;
import jj2000.j2k.image.BlkImgDataSrc;
import jj2000.j2k.image.Coord;
import jj2000.j2k.image.DataBlkInt;
import jj2000.j2k.image.ImgDataConverter;
import jj2000.j2k.image.invcomptransf.InvCompTransf;
import jj2000.j2k.util.ISRandomAccessIO;
import jj2000.j2k.util.ParameterList;
import jj2000.j2k.wavelet.synthesis.InverseWT;

/**
 * Decodes a JPEG 2000 image (JP2 file or bare codestream) into an ARGB Bitmap with the jj2000
 * core (no AWT). Returns null when the stream cannot be decoded.
 */
public class J2kStreamDecoder {

	/**
	 * Pairs are flattened name then value, so the loader below steps by two; they become defaults
	 * behind an empty list.
	 */
	private static final String[] PARAMS = { "Cer", "on", "Cverber", "on", "comp_transf", "on", "parsing", "on",
			"nbytes", "-1", "rate", "-1", "ncb_quit", "-1", "l_quit", "-1", "m_quit", "-1", "poc_quit", "off",
			"one_tp", "off", "cdstr_info", "off", "debug", "off", "verbose", "off", "nocolorspace", "on",
			"colorspace_debug", "off", "IcolorSpacedebug", "off" };

	public Bitmap decode(InputStream is) {
		try {
			ParameterList defaults = new ParameterList();
			for (int i = 0; i < PARAMS.length; i += 2) defaults.put(PARAMS[i], PARAMS[i + 1]);
			ParameterList pl = new ParameterList(defaults);
			ISRandomAccessIO in = new ISRandomAccessIO(is);
			FileFormatReader ff = new FileFormatReader(in);
			ff.readFileFormat();
			// JP2 wraps the codestream in boxes, so the header decoder must start at the first
			// codestream position.
			if (ff.JP2FFUsed) in.seek(ff.getFirstCodeStreamPos());
			HeaderInfo hi = new HeaderInfo();
			HeaderDecoder hd = new HeaderDecoder(in, pl, hi);
			int nComp = hd.getNumComps();
			DecoderSpecs specs = hd.getDecoderSpecs();
			int[] depth = new int[nComp];
			// Original bit depths feed both the dequantizer and the inverse component transform.
			for (int c = 0; c < nComp; c++) depth[c] = hd.getOriginalBitDepth(c);
			BitstreamReaderAgent br = BitstreamReaderAgent.createInstance(in, hd, pl, specs, false, hi);
			InverseWT iwt = InverseWT.createInstance(hd.createDequantizer(
					hd.createROIDeScaler(hd.createEntropyDecoder(br, pl), pl, specs), depth, specs), specs);
			iwt.setImgResLevel(br.getImgRes());
			BlkImgDataSrc src = new InvCompTransf(new ImgDataConverter(iwt, 0), specs, depth, pl);
			int w = src.getImgWidth(), h = src.getImgHeight();
			int[] argb = new int[w * h];
			// With fewer than three components, component 0 goes into red, green and blue, which
			// gives grey.
			int[] comps = nComp >= 3 ? new int[] { 0, 1, 2 } : new int[] { 0, 0, 0 };
			Coord nt = src.getNumTiles(null);
			DataBlkInt db = new DataBlkInt();
			for (int ty = 0; ty < nt.y; ty++) {
				for (int tx = 0; tx < nt.x; tx++) {
					src.setTile(tx, ty);
					for (int k = 0; k < 3; k++) {
						int c = comps[k];
						db.ulx = 0;
						db.uly = 0;
						db.w = src.getTileCompWidth(src.getTileIdx(), c);
						db.h = src.getTileCompHeight(src.getTileIdx(), c);
						db = (DataBlkInt) src.getInternCompData(db, c);
						// Rounds the image origin up into component coordinates. For example,
						// imgULX 5 with subsampling 2 gives ceil(2.5) = 3, so a component ULX of
						// 10 places the tile at column 7.
						int ox = src.getCompULX(c) - (int) Math.ceil(src.getImgULX() / (double) src.getCompSubsX(c));
						int oy = src.getCompULY(c) - (int) Math.ceil(src.getImgULY() / (double) src.getCompSubsY(c));
						// Samples are signed fixed point. For example, nb = 12 gives shift 2048
						// and max 4095, and later >> 4 brings the value to 8 bits.
						int fb = src.getFixedPoint(c), nb = src.getNomRangeBits(c), shift = 1 << (nb - 1), max = (1 << nb) - 1;
						for (int y = 0; y < db.h; y++) {
							for (int x = 0; x < db.w; x++) {
								int v = (db.data[db.offset + y * db.scanw + x] >> fb) + shift;
								v = v < 0 ? 0 : v > max ? max : v;
								if (nb > 8) v >>= nb - 8;
								int p = (oy + y) * w + ox + x;
								// k = 0, 1, 2 shift by 16, 8 and 0 (red, green, blue). OR builds
								// each pixel across the three passes over the zeroed array.
								argb[p] |= 0xFF000000 | (v << (16 - 8 * k));
							}
						}
					}
				}
			}
			return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
		} catch (Throwable e) {
			return null;
		}
	}
}
