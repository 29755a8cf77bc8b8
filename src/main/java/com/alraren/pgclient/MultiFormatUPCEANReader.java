/*
 * Decodes one row of a one-dimensional barcode as UPC-A, EAN-13, EAN-8 or UPC-E by trying
 * format-specific readers in turn. The constructor picks the readers once from the
 * POSSIBLE_FORMATS hint, and decodeRow returns the first result any of them produces, so the order
 * chosen there decides which format wins when several could match. reset passes through to every
 * chosen reader.
 */
package com.alraren.pgclient;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.BitArray;
import com.google.zxing.oned.EAN13Reader;
import com.google.zxing.oned.EAN8Reader;
import com.google.zxing.oned.OneDReader;
import com.google.zxing.oned.UPCAReader;
import com.google.zxing.oned.UPCEANReader;
import com.google.zxing.oned.UPCEReader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public final class MultiFormatUPCEANReader extends OneDReader {

  /**
   * Fixed at construction and never empty; decodeRow and reset walk it in this order.
   */
  private final UPCEANReader[] readers;

  public MultiFormatUPCEANReader(Map<DecodeHintType,?> hints) {
    @SuppressWarnings("unchecked")
    Collection<BarcodeFormat> possibleFormats = hints == null ? null :
        (Collection<BarcodeFormat>) hints.get(DecodeHintType.POSSIBLE_FORMATS);

    Collection<UPCEANReader> readers = new ArrayList<>();
    // Only the requested formats are read, UPC-A before EAN-13.
    if (possibleFormats != null) {
      if (possibleFormats.contains(BarcodeFormat.UPC_A)) {
        readers.add(new UPCAReader());
      }
      if (possibleFormats.contains(BarcodeFormat.EAN_13)) {
        readers.add(new EAN13Reader());
      }
      if (possibleFormats.contains(BarcodeFormat.EAN_8)) {
        readers.add(new EAN8Reader());
      }
      if (possibleFormats.contains(BarcodeFormat.UPC_E)) {
        readers.add(new UPCEReader());
      }
    }
    // Without requested formats (or none of these four) all four readers are used.
    if (readers.isEmpty()) {
      readers.add(new UPCAReader());
      readers.add(new EAN13Reader());
      readers.add(new EAN8Reader());
      readers.add(new UPCEReader());
    }
    this.readers = readers.toArray(new UPCEANReader[readers.size()]);
  }

  /**
   * Each reader finds the start guard itself; a row without one makes every reader fail.
   */
  @Override
  public Result decodeRow(int rowNumber,
                          BitArray row,
                          Map<DecodeHintType,?> hints) throws NotFoundException {
    for (UPCEANReader reader : readers) {
      Result result;
      try {
        // Every reader gets the same row and hints; a ReaderException from one just moves on to
        // the next.
        result = reader.decodeRow(rowNumber, row, hints);
      } catch (ReaderException re) {
        continue;
      }

      return result;
    }
    // Reached only after every reader has thrown.
    throw NotFoundException.getNotFoundInstance();
  }

  @Override
  public void reset() {
    // Passes reset on to each reader so none keeps state from the previous decode.
    for (Reader reader : readers) {
      reader.reset();
    }
  }

}
