/*
 * Decodes a little-endian adhesion payload into reading rate, adhesive and cohesive layer codes, a
 * packed failure-percent byte, a result flag word, pressure, duration, plot samples and image
 * bytes, and re-encodes them into the inherited mData. Every setter rewrites mData through
 * rebuildData, so the field values and the byte array stay in step. rebuildData writes the fields
 * in the same order that initialise reads them. The layer enums turn wire bytes into codes and
 * localized names through the ElcoMasterSDK context resources. The dolly-pop bit of the result
 * decides the display prefix and whether a failure description or a "did not fail" string is
 * produced.
 */
package com.lanrelin.sdklib.data;

import android.content.res.Resources;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.comms.mablethorpe.BatchReadingEntry510;
import com.lanrelin.sdklib.data.batch.AdhesionBatch;
import com.lanrelin.sdklib.data.batch.Batch;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NativeAdhesionReading extends NativeReading {

    /**
     * Serves both as the bit mask tested against the reading result and as the measurement code
     * that getReadingInfo answers with the attribute string.
     */
    private final int READING_STATUS_DOLLY_POP_FLAG = 2;

    public enum ReadingRate
    {
        Off(0),
        One(1),
        Two(2),
        Five(3),
        Ten(4),
        Twenty(5);

        private final int value;
        private static final Map<Integer, ReadingRate> intToTypeMap = new HashMap<Integer, ReadingRate>();
        static {
            for (ReadingRate type : ReadingRate.values()) {
                intToTypeMap.put(type.value, type);
            }
        }
        private ReadingRate(int value) {
            this.value = value;
        }

        /**
         * The byte is sign-extended to int before the lookup, so negative or unmapped values fall
         * back to Off rather than returning null.
         */
        public static ReadingRate fromInt(byte b) {
            ReadingRate type = intToTypeMap.get( (int) b );
            if (type == null)
                type = ReadingRate.Off;
            return type;
        }

        public byte getValue() {
            return (byte) value;
        }

        /**
         * Returns the reciprocal of the rate its name gives; for example, Five gives 0.2 and
         * Twenty gives 0.05. Off and any unmatched case give 0.0.
         */
        public double getTimeIncrement() {
            switch (this) {
                case Off:
                default:
                    return 0.0;
                case One:
                    return 1.0;
                case Two:
                    return 0.5;
                case Five:
                    return 0.2;
                case Ten:
                    return 0.1;
                case Twenty:
                    return 0.05;
            }

        }
    }

    public enum AdhesiveLayer
    {
        None(0, "", R.string.none),
        AB(1, "A/B", R.string.substrate_layer_1),
        BC(2, "B/C", R.string.layer_1_layer_2),
        CD(3, "C/D", R.string.layer_2_layer_3),
        DE(4, "D/E", R.string.layer_3_layer_4),
        EF(5, "E/F", R.string.layer_4_layer_5),
        /**
         * Y carries an empty code and a zero resource id; getCode and getName replace both with
         * strings chosen by the batch's layer count.
         */
        Y(6,"", 0),
        YZ(7, "Y/Z", R.string.glue_dolly);

        private final int value;
        private final String code;
        private final int nameId;
        private static final Map<Integer, AdhesiveLayer> intToTypeMap = new HashMap<>();
        static {
            for (AdhesiveLayer type : AdhesiveLayer.values()) {
                intToTypeMap.put(type.value, type);
            }
        }
        private AdhesiveLayer(int value, String code, int nameId) {
            this.value = value;
            this.code = code;
            this.nameId = nameId;
        }

        /**
         * Unknown or negative bytes map to None, so a corrupt layer byte never yields null.
         */
        public static AdhesiveLayer fromInt(byte b) {
            AdhesiveLayer type = intToTypeMap.get( (int) b );
            if (type == null)
                type = AdhesiveLayer.None;
            return type;
        }

        public byte getValue() {
            return (byte) value;
        }

        /**
         * Only Y depends on layers; for example, Layers.Two selects R.string.c_y, and a layers
         * value outside Zero to Five gives "". Every other constant returns its fixed code.
         */
        public String getCode(AdhesionBatch.Layers layers) {
            Resources res = ElcoMasterSDK.getContext().getResources();
            if ( this == Y) {
                switch (layers) {
                    case Zero:
                        return res.getString(R.string.a_y);
                    case One:
                        return res.getString(R.string.b_y);
                    case Two:
                        return res.getString(R.string.c_y);
                    case Three:
                        return res.getString(R.string.d_y);
                    case Four:
                        return res.getString(R.string.e_y);
                    case Five:
                        return res.getString(R.string.f_y);
                    default:
                        return "";
                }
            }
            return code;
        }

        public String getName(AdhesionBatch.Layers layers) {
            Resources res = ElcoMasterSDK.getContext().getResources();
            if ( this == Y) {
                 switch (layers) {
                     case Zero:
                         return res.getString(R.string.substrate_glue);
                     case One:
                         return res.getString(R.string.layer_1_glue);
                     case Two:
                         return res.getString(R.string.layer_2_glue);
                     case Three:
                         return res.getString(R.string.layer_3_glue);
                     case Four:
                         return res.getString(R.string.layer_4_glue);
                     case Five:
                         return res.getString(R.string.layer_5_glue);
                     default:
                         return "";
                 }
            }
            return res.getString(nameId);
        }

        /**
         * None has an empty code, so it returns "" with no parenthesised name.
         */
        public String getCodeAndName(AdhesionBatch.Layers layers) {
            if ( this != None ) {
                return String.format("%s (%s)", getCode(layers), getName(layers));
            } else {
                return getCode(layers);
            }
        }
    }

    public enum CohesiveLayer
    {
        None(0,"",R.string.none),
        A(1, "A", R.string.substrate),
        B(2, "B", R.string.layer_1),
        C(3, "C", R.string.layer_2),
        D(4, "D", R.string.layer_3),
        E(5, "E", R.string.layer_4),
        F(6, "F", R.string.layer_5),
        Y(7, "Y", R.string.glue);

        private final int value;
        private final String code;
        private final int nameId;
        private static final Map<Integer, CohesiveLayer> intToTypeMap = new HashMap<Integer, CohesiveLayer>();
        static {
            for (CohesiveLayer type : CohesiveLayer.values()) {
                intToTypeMap.put(type.value, type);
            }
        }
        private CohesiveLayer(int value, String code, int nameId) {
            this.value = value;
            this.code = code;
            this.nameId = nameId;
        }

        /**
         * Falls back to None for unmapped bytes, as the other enums do.
         */
        public static CohesiveLayer fromInt(byte b) {
            CohesiveLayer type = intToTypeMap.get( (int) b );
            if (type == null)
                type = CohesiveLayer.None;
            return type;
        }

        public byte getValue() {
            return (byte) value;
        }

        public String getCode() {
            return code;
        }
        public String getName() {
            return ElcoMasterSDK.getContext().getResources().getString(nameId);
        }
        public String getCodeAndName() {
            if ( this != None ) {
                return String.format("%s (%s)", getCode(), getName());
            } else {
                return getCode();
            }
        }
    }

    /**
     * Defaults used until initialise or initialiseAdhesion replaces them.
     */
    private ReadingRate mReadingRate = ReadingRate.Off;
    private AdhesiveLayer mAdhesiveLayer = AdhesiveLayer.None;
    private CohesiveLayer mCohesiveLayer = CohesiveLayer.None;

    private int mImageSize;
    private byte mFailurePercent;
    private short mReadingResult;
    private float mPressure;
    private short mDuration;
    private byte[] mImageData;
    private float[] mPlotData;
    private short mPlotCount;


    public NativeAdhesionReading(int index, Batch batch)
    {
        super(index, batch);
    }


    /**
     * Wire layout after the base fields: rate, adhesive layer, cohesive layer and failure byte
     * (one byte each), then short result, float pressure, short duration, short plot count and int
     * image size (18 bytes in all), followed by plotCount floats and imageSize bytes. A payload
     * shorter than this throws BufferUnderflowException from the get calls.
     */
    @Override
    public void initialise(int id, int batchId, int batchReadingNumber, int year, int month, int day, int hour, int minute, int second, boolean startOfGroup, int measurand, String time, double latitude, double longitude, byte[] data) {
        super.initialise(id, batchId, batchReadingNumber, year, month, day, hour, minute, second, startOfGroup, measurand, time, latitude, longitude, data);

        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        byte byteRead = byteBuffer.get();
        mReadingRate = ReadingRate.fromInt(byteRead);
        byteRead = byteBuffer.get();
        mAdhesiveLayer = AdhesiveLayer.fromInt(byteRead);
        byteRead = byteBuffer.get();
        mCohesiveLayer = CohesiveLayer.fromInt(byteRead);
        mFailurePercent = byteBuffer.get();
        mReadingResult = byteBuffer.getShort();
        mPressure = byteBuffer.getFloat();
        mDuration = byteBuffer.getShort();
        mPlotCount = byteBuffer.getShort();
        mImageSize = byteBuffer.getInt();

        int i;
        // A zero or negative count reads no samples and leaves mPlotData as it was.
        if ( mPlotCount > 0 ) {
            mPlotData = new float[mPlotCount];
            for (i = 0; i < mPlotCount; ++i) {
                mPlotData[i] = byteBuffer.getFloat();
            }
        }

        if ( mImageSize > 0) {
            // The size is checked against the remaining bytes before the array is allocated, so a
            // corrupt size fails before any large allocation.
            if (mImageSize > byteBuffer.remaining())
                throw new BufferUnderflowException();
            mImageData = new byte[mImageSize];
            for ( i = 0; i < mImageSize; ++i ) {
                mImageData[i] = byteBuffer.get();
            }
        }
    }


    /**
     * Readings whose dolly did not pop get the "> " prefix on the base display string.
     */
    @Override
    public String toDisplayString(int measurand)
    {
        String str = super.toDisplayString(measurand);

        if (!isPopped())
            str = "> " + str;

        return str;
    }

    @Override
    public String getReadingInfo(int measurementCode) {
        switch (measurementCode) {
            case READING_STATUS_DOLLY_POP_FLAG:
                return getAttributeString();
            default:
                return super.getReadingInfo(measurementCode);
        }
    }

    /**
     * Sets every field at once, takes the counts from the array lengths (a null array gives 0),
     * and then rebuilds mData a single time. The plot count is cast to short.
     */
    public void initialiseAdhesion(
            ReadingRate readingRate,
            AdhesiveLayer adhesiveLayer,
            CohesiveLayer cohesiveLayer,
            byte failurePercent,
            short readingResult,
            float pressure,
            short duration,
            float[] plotData,
            byte[] imageData) {
        mAdhesiveLayer = adhesiveLayer;
        mCohesiveLayer = cohesiveLayer;
        mFailurePercent = failurePercent;
        mReadingResult = readingResult;
        mPressure = pressure;
        mDuration = duration;
        mReadingRate = readingRate;
        if (plotData != null)
            mPlotCount = (short) plotData.length;
        else
            mPlotCount = 0;
        mPlotData = plotData;
        if (imageData != null)
            mImageSize = imageData.length;
        else
            mImageSize = 0;
        mImageData = imageData;

        rebuildData();
    }

    private void rebuildData() {
        // 18 is the fixed header: four single bytes, a short, a float, two shorts and an int. For
        // example, 10 plot points and 100 image bytes give 18 + 100 + 40 = 158 bytes.
        int size = 18 + mImageSize + (mPlotCount * 4);
        ByteBuffer buff = ByteBuffer.allocate(size);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        buff.put(mReadingRate.getValue());
        buff.put(mAdhesiveLayer.getValue());
        buff.put(mCohesiveLayer.getValue());
        buff.put(mFailurePercent);
        buff.putShort(mReadingResult);
        buff.putFloat(mPressure);
        buff.putShort(mDuration);
        buff.putShort(mPlotCount);
        buff.putInt(mImageSize);
        if (mPlotCount > 0) {
            for (int i = 0; i < mPlotCount; ++i) {
                buff.putFloat(mPlotData[i]);
            }
        }
        if ( mImageSize > 0) {
            for ( int i = 0; i < mImageSize; ++i ) {
                buff.put(mImageData[i]);
            }
        }
        // Replaces the inherited payload with a fresh array. Its field order must match
        // initialise, or a round trip would misread the data.
        mData = buff.array();
    }

    /**
     * For example, a result of 0x0003 keeps bit value 2 and counts as popped, while 0x0001 does
     * not.
     */
    public boolean isPopped() {
        return (getReadingResult() & READING_STATUS_DOLLY_POP_FLAG) ==
                READING_STATUS_DOLLY_POP_FLAG;
    }

    public short getDuration() {
        return mDuration;
    }

    public void setDuration(short duration) {
        mDuration = duration;
        rebuildData();
    }

    public short getPlotCount() {
        return mPlotCount;
    }

    public int getImageSize() {
        return mImageSize;
    }

    public float getPressure() {
        return mPressure;
    }

    public void setPressure(float pressure) {
        mPressure = pressure;
        rebuildData();
    }

    public short getReadingResult() {
        return mReadingResult;
    }

    public void setReadingResult(short readingResult) {
        mReadingResult = readingResult;
        rebuildData();
    }

    public float[] getPlotData() {
        return mPlotData;
    }

    /**
     * Copies the boxed list into a new float array; the count becomes the list size cast to short.
     */
    public void setPlotData(ArrayList<Float> plotData) {
        if (plotData != null) {
            mPlotData = new float[plotData.size()];
            for (int i = 0; i < mPlotData.length; ++i)
                mPlotData[i] = plotData.get(i);
            mPlotCount = (short) plotData.size();
        } else {
            mPlotData = null;
            mPlotCount = 0;
        }
        rebuildData();
    }

    /**
     * Keeps the caller's array itself rather than a copy, so later edits to that array do not
     * reach mData until another rebuild.
     */
    public void setPlotData(float[] plotData) {
        if (plotData != null) {
            mPlotData = plotData;
            mPlotCount = (short) plotData.length;
        } else {
            mPlotData = null;
            mPlotCount = 0;
        }
        rebuildData();
    }

    public byte[] getImageData() {
        return mImageData;
    }

    public void setImageData(byte[] imageData) {
        mImageData = imageData;
        if (imageData != null)
            mImageSize = imageData.length;
        else
            mImageSize = 0;
        rebuildData();
    }

    public AdhesiveLayer getAdhesiveLayer() {
        return mAdhesiveLayer;
    }

    public void setAdhesiveLayer(AdhesiveLayer adhesiveLayer) {
        mAdhesiveLayer = adhesiveLayer;
        rebuildData();
    }

    public CohesiveLayer getCohesiveLayer() {
        return mCohesiveLayer;
    }

    public void setCohesiveLayer(CohesiveLayer cohesiveLayer){
        mCohesiveLayer = cohesiveLayer;
        rebuildData();
    }

    public byte getFailurePercent() {
        return mFailurePercent;
    }

    public void setFailurePercent(byte failurePercent) {
        mFailurePercent = failurePercent;
        rebuildData();
    }

    public ReadingRate getReadingRate() {
        return mReadingRate;
    }

    public void setReadingRate(ReadingRate readingRate) {
        mReadingRate = readingRate;
        rebuildData();
    }

    /**
     * The failure byte stores the adhesive share in tens under the adhesive mask. For example, a
     * field value of 7 reads back as 70.
     */
    public int getAdhesiveFailurePercent() {
        int percent = (mFailurePercent & BatchReadingEntry510.LAYER_ATTRIBUTES_ADHESIVE_MASK);
        return percent * 10;
    }

    /**
     * Clears only the adhesive bits, so the cohesive share is kept. The percent is divided by 10
     * with truncation (75 becomes 7), and any bits beyond the mask are dropped.
     */
    public void setAdhesiveFailurePercent(int percent) {
        mFailurePercent &= (byte) (~BatchReadingEntry510.LAYER_ATTRIBUTES_ADHESIVE_MASK);
        percent /= 10;
        byte maskedPercent = (byte) (percent & BatchReadingEntry510.LAYER_ATTRIBUTES_ADHESIVE_MASK);
        mFailurePercent |= maskedPercent;
        rebuildData();
    }

    /**
     * Masks out the cohesive bits, shifts them down and scales by ten, as the adhesive getter
     * does.
     */
    public int getCohesiveFailurePercent() {
        int percent = (mFailurePercent & BatchReadingEntry510.LAYER_ATTRIBUTES_COHESIVE_MASK) >> BatchReadingEntry510.LAYER_ATTRIBUTE_COHESIVE_SHIFT;
        return percent * 10;
    }

    /**
     * Same steps as the adhesive setter, except that the tens value is shifted into the cohesive
     * position before it is masked.
     */
    public void setCohesiveFailurePercent(int percent) {
        mFailurePercent &= (byte) (~BatchReadingEntry510.LAYER_ATTRIBUTES_COHESIVE_MASK);
        percent /= 10;
        byte maskedPercent = (byte) ((percent << BatchReadingEntry510.LAYER_ATTRIBUTE_COHESIVE_SHIFT) & BatchReadingEntry510.LAYER_ATTRIBUTES_COHESIVE_MASK);
        mFailurePercent |= maskedPercent;
        rebuildData();
    }

    /**
     * When the reading is popped, mBatch is cast to AdhesionBatch to get the layer count that Y
     * needs. A batch of another type would throw ClassCastException here.
     */
    public String getAttributeString(){
        if ( isPopped() ) {
            return makeAttributeString(
                    getAdhesiveLayer(),
                    getCohesiveLayer(),
                    ((AdhesionBatch) mBatch).getLayers(),
                    getCohesiveFailurePercent(),
                    getAdhesiveFailurePercent());
        } else {
            Resources res = ElcoMasterSDK.getContext().getResources();
            return res.getString(R.string.did_not_fail);
        }
    }

    /**
     * The cohesive part comes first, then the adhesive part, separated by a space. For example,
     * cohesive B at 40 and adhesive BC at 60 give "40% B 60% B/C". When both layers are None, the
     * none_set resource is returned instead.
     */
    public static String makeAttributeString(
            NativeAdhesionReading.AdhesiveLayer adhesiveLayer,
            NativeAdhesionReading.CohesiveLayer cohesiveLayer,
            AdhesionBatch.Layers layers,
            int cohesiveFailurePercent,
            int adhesiveFailurePercent) {
        String str;
        if ( adhesiveLayer != NativeAdhesionReading.AdhesiveLayer.None ||
                cohesiveLayer != NativeAdhesionReading.CohesiveLayer.None ) {
            str = "";
            if ( cohesiveLayer != NativeAdhesionReading.CohesiveLayer.None ) {
                str += String.format("%d%% ", cohesiveFailurePercent);
                str += cohesiveLayer.getCode();
            }
            if ( adhesiveLayer != NativeAdhesionReading.AdhesiveLayer.None ) {
                if (str.length() > 0)
                    str += " ";
                str += String.format("%d%% ", adhesiveFailurePercent);
                str += adhesiveLayer.getCode(layers);
            }
        } else {
            Resources res = ElcoMasterSDK.getContext().getResources();
            str = res.getString(R.string.none_set);
        }
        return str;
    }

}
