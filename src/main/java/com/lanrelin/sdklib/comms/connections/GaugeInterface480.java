/*
 * Talks to a gauge over one raw connection that carries a remote-variable link and a batch link,
 * opened in the constructor and shut down by close. Variable reads and writes look up names in the
 * list cached when the remote link opens; this covers the PC_COMMS switch, the gauge identities
 * and the last readings. For batch transfer, readBatchList returns descriptors sorted by slot, and
 * requestBatchReadings takes one back and calls processEntry until no entries remain. processEntry
 * opens the batch, copies the standard's limits, then turns calibration and reading records into
 * rows of an AppearanceBatch.
 */
package com.lanrelin.sdklib.comms.connections;

import com.lanrelin.sdklib.comms.mablethorpe.BatchCalibrationEntry480;
import com.lanrelin.sdklib.comms.mablethorpe.BatchComms;
import com.lanrelin.sdklib.comms.mablethorpe.BatchDescriptor;
import com.lanrelin.sdklib.comms.mablethorpe.BatchEntry;
import com.lanrelin.sdklib.comms.mablethorpe.BatchReadingEntry480;
import com.lanrelin.sdklib.comms.mablethorpe.OakhamStatsSet;
import com.lanrelin.sdklib.comms.mablethorpe.OakhamTriGloss;
import com.lanrelin.sdklib.comms.mablethorpe.RawComms;
import com.lanrelin.sdklib.comms.mablethorpe.RemoteComms;
import com.lanrelin.sdklib.comms.mablethorpe.Variable;
import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.batch.AppearanceBatch;
import com.lanrelin.sdklib.data.batch.AppearanceCalibrationInfo;
import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.file.AppearanceBatchFile;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class GaugeInterface480 {

  /**
   * Per-angle factors that turn a gloss value into the matching REF column; 20° uses 0.049078101,
   * so a mean of 50.0 gives 2.45390505.
   */
  private static final double REF20Scaler = 0.049078101;
  private static final double REF60Scaler = 0.1000560322;
  private static final double REF85Scaler = 0.6191482118;
  /**
   * Gauge floats below this are treated as unset: their limits are disabled and their values
   * become NaN.
   */
  private static final float MinFloatCheck = -3.39E+37F;
  /**
   * Positions in the mean, min and max arrays of a gauge record: three gloss angles, then haze at
   * 3.
   */
  private static final int ReadingIndex20 = 0;
  private static final int ReadingIndex60 = 1;
  private static final int ReadingIndex85 = 2;
  private static final int ReadingIndexHaze = 3;
  /**
   * Carries state between processEntry calls; the first-entry flag triggers opening the batch, and
   * the stored calibration entry lets later reading records through.
   */
  public class ReadingProgress {
    private boolean mFirstEntry;
    private BatchCalibrationEntry480 calibrationEntry;

    public boolean isFirstEntry() {
      return mFirstEntry;
    }

    public void setFirstEntry(boolean firstEntry) {
      mFirstEntry = firstEntry;
    }

    public BatchCalibrationEntry480 getCalibrationEntry() {
      return calibrationEntry;
    }

    public void setCalibrationEntry(BatchCalibrationEntry480 calibrationEntry) {
      this.calibrationEntry = calibrationEntry;
    }
  }
  /**
   * Orders batches by ascending slot, and equal slots compare as 0.
   */
  public class CustomComparator implements Comparator<GaugeConnectionBatch> {
    @Override
    public int compare(GaugeConnectionBatch o1, GaugeConnectionBatch o2) {
      return o1.getSlot() > o2.getSlot() ? 1 : o1.getSlot() < o2.getSlot() ? -1 : 0;
    }
  }
  private BatchComms mBatchComms;
  /**
   * The formatter is given '.' and ' ' separators in the constructor, so its output does not
   * depend on the default locale.
   */
  private DecimalFormat mDf = new DecimalFormat();
  private DecimalFormatSymbols mDfSymbols = new DecimalFormatSymbols();
  private RawComms mRawComms;
  private RemoteComms mRemoteComms;
  private ArrayList<Variable> mVariables;

  /**
   * The raw connection must exist first because both links are built on it; the remote link is
   * linked before its variable list is fetched and cached for every later name lookup.
   */
  public GaugeInterface480(GaugeEndPoint endpoint) {
    mDfSymbols.setDecimalSeparator('.');
    mDfSymbols.setGroupingSeparator(' ');
    mDf.setDecimalFormatSymbols(mDfSymbols);

    // open raw connections
    mRawComms = new RawComms(endpoint);

    // open remote comms using the raw connection
    mRemoteComms = new RemoteComms(mRawComms, (byte) 1);
    mRemoteComms.link();
    mVariables = mRemoteComms.getVariables();

    // open batch comms
    mBatchComms = new BatchComms(mRawComms, (byte) 0);
    mBatchComms.link();
  }

  /**
   * The remote and batch links are closed before the raw connection, since both run over it; an
   * interrupt only cuts a pause short and closing still goes on.
   */
  public void close() {
    // short pause before closing the links
    try {
      Thread.sleep(250);
    } catch (InterruptedException ex) {
    }

    // remote comms
    mRemoteComms.closeLink();

    // batch comms
    mBatchComms.closeLink();

    // short pause before disconnecting
    try {
      Thread.sleep(250);
    } catch (InterruptedException ex) {
    }

    // close connections and clean up
    mRawComms.disconnect();
  }

  /**
   * Writes PC_COMMS only when it does not already read 1, so a repeated call sends no write.
   */
  public void enableBatching() {
    // check if PC Comms is enabled, if it isn't then enable it
    Variable varPCComms = getVariable(mVariables, "PC_COMMS");
    if ((byte) mRemoteComms.getVariable(varPCComms) != 1) {
      mRemoteComms.setVariable(varPCComms, 1);
    }
  }

  /**
   * PC_COMMS is cleared only if set, but LAST_RDG is written with 1 on every call.
   */
  public void disableBatching() {
    // check if PC Comms is enabled, if it is then disable it
    Variable varPCComms = getVariable(mVariables, "PC_COMMS");
    if ((byte) mRemoteComms.getVariable(varPCComms) != 0) {
      mRemoteComms.setVariable(varPCComms, 0);
    }

    // set LastReading
    Variable varLastRead = getVariable(mVariables, "LAST_RDG");
    mRemoteComms.setVariable(varLastRead, 1);
  }

  /**
   * Case-insensitive linear search; the first matching name wins and null is returned when none
   * matches.
   */
  private Variable getVariable(ArrayList<Variable> vars, String name) {
    for (Variable var : vars) {
      if (var.getName().compareToIgnoreCase(name) == 0) {
        return var;
      }
    }
    return null;
  }

  /**
   * Both support flags are always true here; only the two serial strings are read live from the
   * gauge.
   */
  public GaugeConnectionDetails getGaugeDetails() {
    // read the variables from the gauge and create a GaugeConnectionDetails
    GaugeConnectionDetails gcd = new GaugeConnectionDetails();

    // get the variables we need
    Variable varGaugeId = getVariable(mVariables, "GAUGE_SERIAL");
    Variable varPCBId = getVariable(mVariables, "PCB_SERIAL");

    // setup the GCD content
    gcd.setSupportsBatching(true);
    gcd.setSupportsLive(true);
    gcd.setGaugeId((String) mRemoteComms.getVariable(varGaugeId));
    gcd.setGaugePCBId((String) mRemoteComms.getVariable(varPCBId));
    return gcd;
  }

  /**
   * Each descriptor is kept as the batch's data so requestBatchReadings can cast it back to read
   * the creation time.
   */
  public ArrayList<GaugeConnectionBatch> readBatchList() {
    // return the list of available batches and the descriptions for each
    ArrayList<GaugeConnectionBatch> gbl = new ArrayList<>();

    for (BatchDescriptor bd : mBatchComms.getBatchList()) {
      GaugeConnectionBatch gb = new GaugeConnectionBatch();
      gb.setName(bd.getNameAsString());
      gb.setSlot(bd.getBatch());
      gb.setFileType(new AppearanceBatchFile(""));
      gb.setData(bd);
      gbl.add(gb);
    }

    // sort the list by slot
    Collections.sort(gbl, new CustomComparator());

    return gbl;
  }

  /**
   * LAST_RDG is read as one byte block holding consecutive 52-byte records; a block of 104 bytes
   * gives two rows, built from offsets 0 and 52. An empty or null block returns false and leaves
   * the list untouched.
   */
  public boolean readReading(int index, ArrayList<double[]> readings) throws IOException {
    // get the LastReading variable
    Variable lastRdg = getVariable(mVariables, "LAST_RDG");
    byte[] all = (byte[]) mRemoteComms.getVariable(lastRdg);

    // if all has some readings in it then there is a reading
    if ((all != null) && (all.length > 0)) {
      // for each 52-byte reading record add it to the readings list
      for (int offset = 0; offset < all.length; offset += 52) {
        OakhamTriGloss triGloss = new OakhamTriGloss();
        triGloss.setBytes(all, offset);

        // Row of 25 values: the 20°, 60° and 85° means, two NaN slots, the haze mean, a NaN, and
        // the three means times their scalers. Then come min/max pairs for each angle, the same
        // pairs scaled, the haze min/max, and a closing NaN. With a count of 0 every min/max slot
        // is NaN but the means are still filled.
        double[] datum = {
            triGloss.getMean()[ReadingIndex20],
            triGloss.getMean()[ReadingIndex60],
            triGloss.getMean()[ReadingIndex85],
            Double.NaN,
            Double.NaN,
            triGloss.getMean()[ReadingIndexHaze],
            Double.NaN,
            triGloss.getMean()[ReadingIndex20] * REF20Scaler,
            triGloss.getMean()[ReadingIndex60] * REF60Scaler,
            triGloss.getMean()[ReadingIndex85] * REF85Scaler,
            (triGloss.getCount() > 0) ? triGloss.getMin()[ReadingIndex20] : Double.NaN,
            (triGloss.getCount() > 0) ? triGloss.getMax()[ReadingIndex20] : Double.NaN,
            (triGloss.getCount() > 0) ? triGloss.getMin()[ReadingIndex60] : Double.NaN,
            (triGloss.getCount() > 0) ? triGloss.getMax()[ReadingIndex60] : Double.NaN,
            (triGloss.getCount() > 0) ? triGloss.getMin()[ReadingIndex85] : Double.NaN,
            (triGloss.getCount() > 0) ? triGloss.getMax()[ReadingIndex85] : Double.NaN,
            (triGloss.getCount() > 0) ? triGloss.getMin()[ReadingIndex20] * REF20Scaler : Double.NaN,
            (triGloss.getCount() > 0) ? triGloss.getMax()[ReadingIndex20] * REF20Scaler : Double.NaN,
            (triGloss.getCount() > 0) ? triGloss.getMin()[ReadingIndex60] * REF60Scaler : Double.NaN,
            (triGloss.getCount() > 0) ? triGloss.getMax()[ReadingIndex60] * REF60Scaler : Double.NaN,
            (triGloss.getCount() > 0) ? triGloss.getMin()[ReadingIndex85] * REF85Scaler : Double.NaN,
            (triGloss.getCount() > 0) ? triGloss.getMax()[ReadingIndex85] * REF85Scaler : Double.NaN,
            (triGloss.getCount() > 0) ? triGloss.getMin()[ReadingIndexHaze] : Double.NaN,
            (triGloss.getCount() > 0) ? triGloss.getMax()[ReadingIndexHaze] : Double.NaN,
            Double.NaN
        };
        readings.add(datum);
      }
      return true;
    }

    // return false to indicate failure
    return false;
  }

  /**
   * Returns true while the gauge hands back entries, and false once a call yields null or an empty
   * list, which ends the loop in requestBatchReadings. The first call must come with the
   * first-entry flag set so that the batch is opened before any entries are requested.
   */
  public boolean processEntry(int index, ReadingProgress progress, AppearanceBatch to, BatchComms bc) {
    ArrayList<byte[]> entries;
    if (progress.isFirstEntry()) {
      // tell Batch comms to open a batch connection
      bc.open((short) index);

      // get the standard details
      byte[] stats = bc.getStats();
      OakhamStatsSet statsSet = new OakhamStatsSet();
      statsSet.setBytes(stats);
      // A standard number of 255 leaves the name empty and sets no limits.
      if (statsSet.getStandardNumber() == 255) {
        to.setStandardName("");
      } else {
        to.setStandardName(statsSet.getStandardName());

        // get the limit column indexes
        int[] gloss = new int[]{
            to.indexOfDataColumn("20GLOSS"),
            to.indexOfDataColumn("60GLOSS"),
            to.indexOfDataColumn("85GLOSS")
        };
        int[] ref = new int[]{
            to.indexOfDataColumn("20REF"),
            to.indexOfDataColumn("60REF"),
            to.indexOfDataColumn("85REF")
        };
        double[] REFFactor = new double[]{
            REF20Scaler,
            REF60Scaler,
            REF85Scaler
        };

        // set the limits for each gloss angle
        for (int counter = 0; counter < 3; counter++) {
          // Each limit is enabled unless its gauge float is below MinFloatCheck. A REF limit is
          // the gloss limit times the angle's factor: a 60° high of 90.0 gives 9.005042898, and an
          // unset value stays NaN after scaling.
          to.setLimitEnabled(gloss[counter], Batch.BatchLimitTypes.HIGH_LIMIT, isGaugeValueEnabled(statsSet.getStandardHigh()[counter]));
          to.setLimitEnabled(ref[counter], Batch.BatchLimitTypes.HIGH_LIMIT, isGaugeValueEnabled(statsSet.getStandardHigh()[counter]));
          to.setLimitValue(gloss[counter], Batch.BatchLimitTypes.HIGH_LIMIT, fromGaugeFloat(statsSet.getStandardHigh()[counter]));
          to.setLimitValue(ref[counter], Batch.BatchLimitTypes.HIGH_LIMIT, fromGaugeFloat(statsSet.getStandardHigh()[counter]) * REFFactor[counter]);
          to.setLimitEnabled(gloss[counter], Batch.BatchLimitTypes.LOW_LIMIT, isGaugeValueEnabled(statsSet.getStandardMin()[counter]));
          to.setLimitEnabled(ref[counter], Batch.BatchLimitTypes.LOW_LIMIT, isGaugeValueEnabled(statsSet.getStandardMin()[counter]));
          to.setLimitValue(gloss[counter], Batch.BatchLimitTypes.LOW_LIMIT, fromGaugeFloat(statsSet.getStandardMin()[counter]));
          to.setLimitValue(ref[counter], Batch.BatchLimitTypes.LOW_LIMIT, fromGaugeFloat(statsSet.getStandardMin()[counter]) * REFFactor[counter]);
          to.setLimitEnabled(gloss[counter], Batch.BatchLimitTypes.NOMINAL_LIMIT, isGaugeValueEnabled(statsSet.getStandardNominal()[counter]));
          to.setLimitEnabled(ref[counter], Batch.BatchLimitTypes.NOMINAL_LIMIT, isGaugeValueEnabled(statsSet.getStandardNominal()[counter]));
          to.setLimitValue(gloss[counter], Batch.BatchLimitTypes.NOMINAL_LIMIT, fromGaugeFloat(statsSet.getStandardNominal()[counter]));
          to.setLimitValue(ref[counter], Batch.BatchLimitTypes.NOMINAL_LIMIT, fromGaugeFloat(statsSet.getStandardNominal()[counter]) * REFFactor[counter]);
        }
        // haze values
        int hazeIndex = to.indexOfDataColumn("HAZE");
        // Haze has limits at index 3 of the standard arrays, but no REF column or scaling.
        to.setLimitEnabled(hazeIndex, Batch.BatchLimitTypes.HIGH_LIMIT, isGaugeValueEnabled(statsSet.getStandardHigh()[3]));
        to.setLimitValue(hazeIndex, Batch.BatchLimitTypes.HIGH_LIMIT, fromGaugeFloat(statsSet.getStandardHigh()[3]));
        to.setLimitEnabled(hazeIndex, Batch.BatchLimitTypes.LOW_LIMIT, isGaugeValueEnabled(statsSet.getStandardMin()[3]));
        to.setLimitValue(hazeIndex, Batch.BatchLimitTypes.LOW_LIMIT, fromGaugeFloat(statsSet.getStandardMin()[3]));
        to.setLimitEnabled(hazeIndex, Batch.BatchLimitTypes.NOMINAL_LIMIT, isGaugeValueEnabled(statsSet.getStandardNominal()[3]));
        to.setLimitValue(hazeIndex, Batch.BatchLimitTypes.NOMINAL_LIMIT, fromGaugeFloat(statsSet.getStandardNominal()[3]));
      }

      // get the FirstEntity
      entries = bc.getFirstEntries();

      // and setup the variable for the following calls
      progress.setFirstEntry(false);

      // clear the visible columns
      to.setVisibleColumns(new String[]{});
    } else {
      entries = bc.getNextEntries();
    }

    if ((entries != null) && (entries.size() != 0)) {
      for (byte[] entryData : entries) {
        BatchEntry be = new BatchEntry();
        be.setBytes(entryData);

        // test startbyte, normal calibration or omitted calibration
        if ((be.getMarker()[0] == (byte) 0xA5 || be.getMarker()[0] == 5)
            && (be.getMarker()[1] & 2) != 0) {
          BatchCalibrationEntry480 bce = new BatchCalibrationEntry480();
          bce.setBytes(entryData);

          AppearanceCalibrationInfo calibrationInfo = new AppearanceCalibrationInfo();
          // Gauge times are in seconds and are multiplied by 1000 for Date, so a time of 60
          // becomes 60 000 ms after the epoch.
          Date dt = new Date((bce.getTime() & ~0L) * 1000L);

          calibrationInfo.setSerial(bce.getTileIdent());
          calibrationInfo.setDateAsDate(dt);
          // The calibration is marked disabled when the tile ident is empty.
          calibrationInfo.setEnabled(!"".equals(bce.getTileIdent()));
          calibrationInfo.setReference20(bce.getValues()[0]);
          calibrationInfo.setReference60(bce.getValues()[1]);
          calibrationInfo.setReference85(bce.getValues()[2]);
          calibrationInfo.setError20(bce.getDiscrepancies()[0]);
          calibrationInfo.setError60(bce.getDiscrepancies()[1]);
          calibrationInfo.setError85(bce.getDiscrepancies()[2]);

          to.setCalibrationInfo(calibrationInfo);
          // Storing the entry opens the gate for the reading records that follow; a later
          // calibration record replaces both the batch's info and the stored entry.
          progress.setCalibrationEntry(bce);
        } else if ((be.getMarker()[0] == (byte) 0xA5 || be.getMarker()[0] == 5)
            && progress.getCalibrationEntry() != null) {
          BatchReadingEntry480 bre = new BatchReadingEntry480();
          bre.setBytes(entryData);

          // get the date
          Date dt = new Date((bre.getTime() & ~0L) * 1000L);
          // omitted readings are flagged as excluded by the gauge
          int flags = (be.getMarker()[0] == 5) ? NativeReading.READING_MASK_GAUGE_EXCLUDED : NativeReading.READING_MASK_INCLUDED;
          // then add it as a reading to this batch
          double[] rdgData = {
              bre.getMean()[ReadingIndex20],
              bre.getMean()[ReadingIndex60],
              bre.getMean()[ReadingIndex85],
              Double.NaN,
              Double.NaN,
              bre.getMean()[ReadingIndexHaze],
              Double.NaN,
              bre.getMean()[ReadingIndex20] * REF20Scaler,
              bre.getMean()[ReadingIndex60] * REF60Scaler,
              bre.getMean()[ReadingIndex85] * REF85Scaler,
              (bre.getCount() > 0) ? bre.getMin()[ReadingIndex20] : Double.NaN,
              (bre.getCount() > 0) ? bre.getMax()[ReadingIndex20] : Double.NaN,
              (bre.getCount() > 0) ? bre.getMin()[ReadingIndex60] : Double.NaN,
              (bre.getCount() > 0) ? bre.getMax()[ReadingIndex60] : Double.NaN,
              (bre.getCount() > 0) ? bre.getMin()[ReadingIndex85] : Double.NaN,
              (bre.getCount() > 0) ? bre.getMax()[ReadingIndex85] : Double.NaN,
              (bre.getCount() > 0) ? bre.getMin()[ReadingIndex20] * REF20Scaler : Double.NaN,
              (bre.getCount() > 0) ? bre.getMax()[ReadingIndex20] * REF20Scaler : Double.NaN,
              (bre.getCount() > 0) ? bre.getMin()[ReadingIndex60] * REF60Scaler : Double.NaN,
              (bre.getCount() > 0) ? bre.getMax()[ReadingIndex60] * REF60Scaler : Double.NaN,
              (bre.getCount() > 0) ? bre.getMin()[ReadingIndex85] * REF85Scaler : Double.NaN,
              (bre.getCount() > 0) ? bre.getMax()[ReadingIndex85] * REF85Scaler : Double.NaN,
              (bre.getCount() > 0) ? bre.getMin()[ReadingIndexHaze] : Double.NaN,
              (bre.getCount() > 0) ? bre.getMax()[ReadingIndexHaze] : Double.NaN,
              Double.NaN
          };
          // The column update uses the same row that was just added, so the batch columns reflect
          // every stored reading.
          to.addReading(dt, rdgData, flags, null);
          to.updateColumnsForReading(rdgData);
        }
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Expects a batch from readBatchList, whose data is a BatchDescriptor. Each call starts a fresh
   * progress object, so the batch is reopened and the limits and calibration are read again.
   */
  public void requestBatchReadings(GaugeConnectionBatch batch, AppearanceBatch to) throws IOException, InterruptedException {
    ReadingProgress progress = new ReadingProgress();
    progress.setFirstEntry(true);

    BatchDescriptor bd = (BatchDescriptor) batch.getData();
    to.setCreatedDate(new Date((bd.getCreated() & ~0L) * 1000L));
    to.setOffset(0, 0.0);

    // The slot number is the index passed to open on the first pass.
    while (processEntry(batch.getSlot(), progress, to, mBatchComms)) {
      // leave a gap
      Thread.sleep(0);
    }
  }

  /**
   * Unset gauge floats become NaN, and others widen to double unchanged: 45.5F gives 45.5, while
   * -3.4E+38F gives NaN. A value exactly at MinFloatCheck is kept.
   */
  private double fromGaugeFloat(float value) {
    if (value<MinFloatCheck) {
      return Double.NaN;
    }
    return value;
  }

  /**
   * Uses the same strict threshold as fromGaugeFloat, so a limit is enabled exactly when its value
   * is not NaN.
   */
  private boolean isGaugeValueEnabled(float value) {
    return (value<MinFloatCheck) ? false : true;
  }
}
