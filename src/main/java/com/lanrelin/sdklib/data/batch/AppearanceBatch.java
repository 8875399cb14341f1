/*
 * Defines a batch type with 25 columns: gloss at three angles, reflectance at three angles, haze,
 * log haze, DOI, RSPEC and RIQ, plus a minimum and a maximum companion column for each gloss
 * angle, each reflectance angle and haze. The constructor builds the display columns and their
 * data codes in matching order, and the other methods find columns by code through
 * indexOfDataColumn. A limit change made on a main column is copied to its min and max companions.
 * The companions are dropped from the Misc visible-index list, and sortColumns places each one
 * right after its main column. The standard name and calibration info are kept as string header
 * items.
 */
package com.lanrelin.sdklib.data.batch;

import android.content.res.Resources;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadings;
import com.lanrelin.sdklib.data.NativeReadingsException;
import com.lanrelin.sdklib.data.Serialize;
import com.lanrelin.sdklib.data.units.DOIUnit;
import com.lanrelin.sdklib.data.units.DOIUnits;
import com.lanrelin.sdklib.data.units.GlossUnit;
import com.lanrelin.sdklib.data.units.GlossUnits;
import com.lanrelin.sdklib.data.units.HazeLogUnit;
import com.lanrelin.sdklib.data.units.HazeLogUnits;
import com.lanrelin.sdklib.data.units.HazeUnit;
import com.lanrelin.sdklib.data.units.HazeUnits;
import com.lanrelin.sdklib.data.units.RIQUnit;
import com.lanrelin.sdklib.data.units.RIQUnits;
import com.lanrelin.sdklib.data.units.RSpecUnit;
import com.lanrelin.sdklib.data.units.RSpecUnits;
import com.lanrelin.sdklib.data.units.ReflectanceUnit;
import com.lanrelin.sdklib.data.units.ReflectanceUnits;
import com.lanrelin.sdklib.data.units.UnitManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Declares no instance fields of its own; column, limit and header state are reached only through
 * the Batch base class methods.
 */
public class AppearanceBatch extends Batch {

    /**
     * Header key under which setStandardName stores the name and getStandardName reads it back.
     */
    public static String HEADER_STANDARD_NAME = "STANDARD_NAME";
    /**
     * Header key for the calibration info, held as the string that Serialize.serialize produces.
     */
    public static String HEADER_CALIBRATION_INFO = "CALIBRATION_INFO";

    public AppearanceBatch() throws NativeReadingsException
    {
        // The 25 passed here equals both the number of BatchColumn entries added below and the
        // number of codes in mDefaultDataColumns.
        super(25, NativeReadings.BLOB_NONE);

        // The labels come from string resources reached through ElcoMasterSDK.getContext(), so
        // this constructor needs that call to return a context.
        Resources resources = ElcoMasterSDK.getContext().getResources();

        // Each column gets the same label for both name arguments and its own units object made by
        // UnitManager; the three gloss columns use the bare angle number with a fixed suffix
        // character instead of a string resource.
        mColumns.add(new BatchColumn(String.format("%d\ufffd", 20), String.format("%d\ufffd", 20), new GlossUnits(UnitManager.getInstance().createUnitForBatch(GlossUnits.class, GlossUnit.class)), this));
        mColumns.add(new BatchColumn(String.format("%d\ufffd", 60), String.format("%d\ufffd", 60), new GlossUnits(UnitManager.getInstance().createUnitForBatch(GlossUnits.class, GlossUnit.class)), this));
        mColumns.add(new BatchColumn(String.format("%d\ufffd", 85), String.format("%d\ufffd", 85), new GlossUnits(UnitManager.getInstance().createUnitForBatch(GlossUnits.class, GlossUnit.class)), this));
        mColumns.add(new BatchColumn(resources.getString(R.string.doi), resources.getString(R.string.doi), new DOIUnits(UnitManager.getInstance().createUnitForBatch(DOIUnits.class, DOIUnit.class)), this));
        mColumns.add(new BatchColumn(resources.getString(R.string.log_haze), resources.getString(R.string.log_haze), new HazeLogUnits(UnitManager.getInstance().createUnitForBatch(HazeLogUnits.class, HazeLogUnit.class)), this));
        mColumns.add(new BatchColumn(resources.getString(R.string.haze), resources.getString(R.string.haze), new HazeUnits(UnitManager.getInstance().createUnitForBatch(HazeUnits.class, HazeUnit.class)), this));
        mColumns.add(new BatchColumn(resources.getString(R.string.rspec), resources.getString(R.string.rspec), new RSpecUnits(UnitManager.getInstance().createUnitForBatch(RSpecUnits.class, RSpecUnit.class)), this));
        // Reflectance labels fill the angle into the reflectance_x format string, so this column's
        // label is that pattern formatted with the integer 20.
        mColumns.add(new BatchColumn(String.format(resources.getString(R.string.reflectance_x), 20), String.format(resources.getString(R.string.reflectance_x), 20),
                new ReflectanceUnits(UnitManager.getInstance().createUnitForBatch(ReflectanceUnits.class, ReflectanceUnit.class)), this));
        mColumns.add(new BatchColumn(String.format(resources.getString(R.string.reflectance_x), 60), String.format(resources.getString(R.string.reflectance_x), 60),
                new ReflectanceUnits(UnitManager.getInstance().createUnitForBatch(ReflectanceUnits.class, ReflectanceUnit.class)), this));
        mColumns.add(new BatchColumn(String.format(resources.getString(R.string.reflectance_x), 85), String.format(resources.getString(R.string.reflectance_x), 85),
                new ReflectanceUnits(UnitManager.getInstance().createUnitForBatch(ReflectanceUnits.class, ReflectanceUnit.class)), this));

        // Min and max companions come in min-then-max pairs per angle, in the same order as their
        // codes in mDefaultDataColumns.
        mColumns.add(new BatchColumn(String.format(resources.getString(R.string.gloss_min_x), 20), String.format(resources.getString(R.string.gloss_min_x), 20), new GlossUnits(UnitManager.getInstance().createUnitForBatch(GlossUnits.class, GlossUnit.class)), this));
        mColumns.add(new BatchColumn(String.format(resources.getString(R.string.gloss_max_x), 20), String.format(resources.getString(R.string.gloss_max_x), 20), new GlossUnits(UnitManager.getInstance().createUnitForBatch(GlossUnits.class, GlossUnit.class)), this));
        mColumns.add(new BatchColumn(String.format(resources.getString(R.string.gloss_min_x), 60), String.format(resources.getString(R.string.gloss_min_x), 60), new GlossUnits(UnitManager.getInstance().createUnitForBatch(GlossUnits.class, GlossUnit.class)), this));
        mColumns.add(new BatchColumn(String.format(resources.getString(R.string.gloss_max_x), 60), String.format(resources.getString(R.string.gloss_max_x), 60), new GlossUnits(UnitManager.getInstance().createUnitForBatch(GlossUnits.class, GlossUnit.class)), this));
        mColumns.add(new BatchColumn(String.format(resources.getString(R.string.gloss_min_x), 85), String.format(resources.getString(R.string.gloss_min_x), 85), new GlossUnits(UnitManager.getInstance().createUnitForBatch(GlossUnits.class, GlossUnit.class)), this));
        mColumns.add(new BatchColumn(String.format(resources.getString(R.string.gloss_max_x), 85), String.format(resources.getString(R.string.gloss_max_x), 85), new GlossUnits(UnitManager.getInstance().createUnitForBatch(GlossUnits.class, GlossUnit.class)), this));
        mColumns.add(new BatchColumn(String.format(resources.getString(R.string.reflectance_min_x), 20), String.format(resources.getString(R.string.reflectance_min_x), 20),
                new ReflectanceUnits(UnitManager.getInstance().createUnitForBatch(ReflectanceUnits.class, ReflectanceUnit.class)), this));
        mColumns.add(new BatchColumn(String.format(resources.getString(R.string.reflectance_max_x), 20), String.format(resources.getString(R.string.reflectance_max_x), 20),
                new ReflectanceUnits(UnitManager.getInstance().createUnitForBatch(ReflectanceUnits.class, ReflectanceUnit.class)), this));
        mColumns.add(new BatchColumn(String.format(resources.getString(R.string.reflectance_min_x), 60), String.format(resources.getString(R.string.reflectance_min_x), 60),
                new ReflectanceUnits(UnitManager.getInstance().createUnitForBatch(ReflectanceUnits.class, ReflectanceUnit.class)), this));
        mColumns.add(new BatchColumn(String.format(resources.getString(R.string.reflectance_max_x), 60), String.format(resources.getString(R.string.reflectance_max_x), 60),
                new ReflectanceUnits(UnitManager.getInstance().createUnitForBatch(ReflectanceUnits.class, ReflectanceUnit.class)), this));
        mColumns.add(new BatchColumn(String.format(resources.getString(R.string.reflectance_min_x), 85), String.format(resources.getString(R.string.reflectance_min_x), 85),
                new ReflectanceUnits(UnitManager.getInstance().createUnitForBatch(ReflectanceUnits.class, ReflectanceUnit.class)), this));
        mColumns.add(new BatchColumn(String.format(resources.getString(R.string.reflectance_max_x), 85), String.format(resources.getString(R.string.reflectance_max_x), 85),
                new ReflectanceUnits(UnitManager.getInstance().createUnitForBatch(ReflectanceUnits.class, ReflectanceUnit.class)), this));

        mColumns.add(new BatchColumn(resources.getString(R.string.haze_min), resources.getString(R.string.haze_min), new HazeUnits(UnitManager.getInstance().createUnitForBatch(HazeUnits.class, HazeUnit.class)), this));
        mColumns.add(new BatchColumn(resources.getString(R.string.haze_max), resources.getString(R.string.haze_max), new HazeUnits(UnitManager.getInstance().createUnitForBatch(HazeUnits.class, HazeUnit.class)), this));
        mColumns.add(new BatchColumn(resources.getString(R.string.riq), resources.getString(R.string.riq), new RIQUnits(UnitManager.getInstance().createUnitForBatch(RIQUnits.class, RIQUnit.class)), this));

        // Seven default visible codes: the gloss and reflectance main columns at each angle, plus
        // HAZE; DOI, LOGHAZE, RSPEC, RIQ and every min or max column are left out.
        mDefaultVisibleColumns = new String[]{"20GLOSS", "60GLOSS", "85GLOSS", "20REF", "60REF", "85REF", "HAZE"};
        // The codes line up entry for entry with the BatchColumn list above; for example, position
        // 3 is DOI in both lists and position 10 is 20GLOSSMIN. Adding or moving a column means
        // changing both lists together.
        mDefaultDataColumns = new DataColumnInfo[]{
                new DataColumnInfo("20GLOSS"),
                new DataColumnInfo("60GLOSS"),
                new DataColumnInfo("85GLOSS"),
                new DataColumnInfo("DOI"),
                new DataColumnInfo("LOGHAZE"),
                new DataColumnInfo("HAZE"),
                new DataColumnInfo("RSPEC"),
                new DataColumnInfo("20REF"),
                new DataColumnInfo("60REF"),
                new DataColumnInfo("85REF"),

                new DataColumnInfo("20GLOSSMIN"),
                new DataColumnInfo("20GLOSSMAX"),
                new DataColumnInfo("60GLOSSMIN"),
                new DataColumnInfo("60GLOSSMAX"),
                new DataColumnInfo("85GLOSSMIN"),
                new DataColumnInfo("85GLOSSMAX"),

                new DataColumnInfo("20REFMIN"),
                new DataColumnInfo("20REFMAX"),
                new DataColumnInfo("60REFMIN"),
                new DataColumnInfo("60REFMAX"),
                new DataColumnInfo("85REFMIN"),
                new DataColumnInfo("85REFMAX"),

                new DataColumnInfo("HAZEMIN"),
                new DataColumnInfo("HAZEMAX"),

                new DataColumnInfo("RIQ"),
        };
    }

    public String getStandardName()
    {
        // Passes an empty string as the fallback argument to getHeaderItem, so a batch with no
        // stored name yields "" rather than null.
        return getHeaderItem(HEADER_STANDARD_NAME, "");
    }

    public void setStandardName(String name)
    {
        setHeaderItem(HEADER_STANDARD_NAME, name);
    }

    public AppearanceCalibrationInfo getCalibrationInfo()
    {
        // A default info object is serialized only to serve as the fallback string, so a batch
        // without stored calibration still deserializes to a default AppearanceCalibrationInfo.
        // The result is rebuilt from the header string on each call, and edits to it are stored
        // only by passing it to setCalibrationInfo.
        AppearanceCalibrationInfo defaultCalibrationInfo = new AppearanceCalibrationInfo();
        String value = getHeaderItem(HEADER_CALIBRATION_INFO, Serialize.serialize(defaultCalibrationInfo));
        return Serialize.deserialize(value, AppearanceCalibrationInfo.class);
    }

    public void setCalibrationInfo(AppearanceCalibrationInfo calibrationInfo)
    {
        setHeaderItem(HEADER_CALIBRATION_INFO, Serialize.serialize(calibrationInfo));
    }

    @Override
    public int[] getVisibleColumnIndexes(ColumnIndexTypes masterColumnIndexesType)
    {
        // Only the Misc index type is filtered; for any other type the base result is returned
        // unchanged.
        int[] visibleColumns = super.getVisibleColumnIndexes(masterColumnIndexesType);

        if (masterColumnIndexesType == ColumnIndexTypes.Misc)
        {
            // Remove the min and max columns of gloss, reflectance and haze from the list

            ArrayList<Integer> columns = new ArrayList<>();

            // The fourteen companion indexes are looked up by code on every call, so they follow
            // wherever indexOfDataColumn places those codes.
            Integer[] excludeIndexes = new Integer[]
            {
                indexOfDataColumn("20GLOSSMIN"),
                indexOfDataColumn("20GLOSSMAX"),
                indexOfDataColumn("60GLOSSMIN"),
                indexOfDataColumn("60GLOSSMAX"),
                indexOfDataColumn("85GLOSSMIN"),
                indexOfDataColumn("85GLOSSMAX"),

                indexOfDataColumn("20REFMIN"),
                indexOfDataColumn("20REFMAX"),
                indexOfDataColumn("60REFMIN"),
                indexOfDataColumn("60REFMAX"),
                indexOfDataColumn("85REFMIN"),
                indexOfDataColumn("85REFMAX"),

                indexOfDataColumn("HAZEMIN"),
                indexOfDataColumn("HAZEMAX"),
            };

            List<Integer> excludeIndexList = Arrays.asList(excludeIndexes);
            ArrayList<Integer> excludeIndexesList = new ArrayList<Integer>( excludeIndexList );

            // Keeps the base order and drops only exact matches, since contains compares the boxed
            // int by value. Example: if 20GLOSSMIN and 20GLOSSMAX sit at 10 and 11, a base list of
            // [0, 10, 11, 5] comes back as [0, 5].
            for (int i = 0; i<visibleColumns.length; i++)
            {
                int index = visibleColumns[i];
                if (!excludeIndexesList.contains(index))
                    columns.add(visibleColumns[i]);
            }

            // The returned array is sized to the number of indexes kept, so it can be shorter than
            // the base array.
            int[] ret = new int[columns.size()];
            for (int i = 0; i<columns.size(); i++)
                ret[i] = columns.get(i);

            return ret;
        }

        return visibleColumns;
    }

    @Override
    public boolean showStatistic(StatisticFormat.StatisticTypes statisticType)
    {
        // EIV is never shown for this batch type; every other statistic type is decided by the
        // base class.
        if (statisticType == StatisticFormat.StatisticTypes.EIV)
            return false;

        return super.showStatistic(statisticType);
    }

    @Override
    public void setLimitEnabled(int index, BatchLimitTypes limitType, boolean enabled)
    {
        // The requested column is always updated first. If it is one of the seven main columns
        // that have companions, the same flag and limit type are then set on its min and max
        // columns. The companion calls go straight to super, so they do not run through this
        // override again. Any other index, such as DOI or a min column itself, changes only that
        // one column.
        super.setLimitEnabled(index, limitType, enabled);

        if (index == indexOfDataColumn("20GLOSS"))
        {
            super.setLimitEnabled(indexOfDataColumn("20GLOSSMIN"), limitType, enabled);
            super.setLimitEnabled(indexOfDataColumn("20GLOSSMAX"), limitType, enabled);
        }

        if (index == indexOfDataColumn("60GLOSS"))
        {
            super.setLimitEnabled(indexOfDataColumn("60GLOSSMIN"), limitType, enabled);
            super.setLimitEnabled(indexOfDataColumn("60GLOSSMAX"), limitType, enabled);
        }

        if (index == indexOfDataColumn("85GLOSS"))
        {
            super.setLimitEnabled(indexOfDataColumn("85GLOSSMIN"), limitType, enabled);
            super.setLimitEnabled(indexOfDataColumn("85GLOSSMAX"), limitType, enabled);
        }

        if (index == indexOfDataColumn("20REF"))
        {
            super.setLimitEnabled(indexOfDataColumn("20REFMIN"), limitType, enabled);
            super.setLimitEnabled(indexOfDataColumn("20REFMAX"), limitType, enabled);
        }

        if (index == indexOfDataColumn("60REF"))
        {
            super.setLimitEnabled(indexOfDataColumn("60REFMIN"), limitType, enabled);
            super.setLimitEnabled(indexOfDataColumn("60REFMAX"), limitType, enabled);
        }

        if (index == indexOfDataColumn("85REF"))
        {
            super.setLimitEnabled(indexOfDataColumn("85REFMIN"), limitType, enabled);
            super.setLimitEnabled(indexOfDataColumn("85REFMAX"), limitType, enabled);
        }

        if (index == indexOfDataColumn("HAZE"))
        {
            super.setLimitEnabled(indexOfDataColumn("HAZEMIN"), limitType, enabled);
            super.setLimitEnabled(indexOfDataColumn("HAZEMAX"), limitType, enabled);
        }
    }

    @Override
    public void setLimitValue(int index, BatchLimitTypes limitType, double value)
    {
        // Copies the same value to both companions; for example, setting a limit of 95 on 60GLOSS
        // also sets 95 as that limit type on 60GLOSSMIN and 60GLOSSMAX.
        super.setLimitValue(index, limitType, value);

        if (index == indexOfDataColumn("20GLOSS"))
        {
            super.setLimitValue(indexOfDataColumn("20GLOSSMIN"), limitType, value);
            super.setLimitValue(indexOfDataColumn("20GLOSSMAX"), limitType, value);
        }

        if (index == indexOfDataColumn("60GLOSS"))
        {
            super.setLimitValue(indexOfDataColumn("60GLOSSMIN"), limitType, value);
            super.setLimitValue(indexOfDataColumn("60GLOSSMAX"), limitType, value);
        }

        if (index == indexOfDataColumn("85GLOSS"))
        {
            super.setLimitValue(indexOfDataColumn("85GLOSSMIN"), limitType, value);
            super.setLimitValue(indexOfDataColumn("85GLOSSMAX"), limitType, value);
        }

        if (index == indexOfDataColumn("20REF"))
        {
            super.setLimitValue(indexOfDataColumn("20REFMIN"), limitType, value);
            super.setLimitValue(indexOfDataColumn("20REFMAX"), limitType, value);
        }

        if (index == indexOfDataColumn("60REF"))
        {
            super.setLimitValue(indexOfDataColumn("60REFMIN"), limitType, value);
            super.setLimitValue(indexOfDataColumn("60REFMAX"), limitType, value);
        }

        if (index == indexOfDataColumn("85REF"))
        {
            super.setLimitValue(indexOfDataColumn("85REFMIN"), limitType, value);
            super.setLimitValue(indexOfDataColumn("85REFMAX"), limitType, value);
        }

        if (index == indexOfDataColumn("HAZE"))
        {
            super.setLimitValue(indexOfDataColumn("HAZEMIN"), limitType, value);
            super.setLimitValue(indexOfDataColumn("HAZEMAX"), limitType, value);
        }
    }

    @Override
    public int getMinColumnForColumn(int index)
    {
        // Maps each of the seven main columns to its min companion by code. DOI, LOGHAZE, RSPEC,
        // RIQ, the companions themselves and unmatched indexes all get -1.
        if (index == indexOfDataColumn("20GLOSS"))
            return indexOfDataColumn("20GLOSSMIN");

        if (index == indexOfDataColumn("60GLOSS"))
            return indexOfDataColumn("60GLOSSMIN");

        if (index == indexOfDataColumn("85GLOSS"))
            return indexOfDataColumn("85GLOSSMIN");

        if (index == indexOfDataColumn("20REF"))
            return indexOfDataColumn("20REFMIN");

        if (index == indexOfDataColumn("60REF"))
            return indexOfDataColumn("60REFMIN");

        if (index == indexOfDataColumn("85REF"))
            return indexOfDataColumn("85REFMIN");

        if (index == indexOfDataColumn("HAZE"))
            return indexOfDataColumn("HAZEMIN");

        return -1;
    }

    @Override
    public int getMaxColumnForColumn(int index)
    {
        // Mirrors getMinColumnForColumn: it returns the MAX companion for the same seven columns
        // and -1 for every other index.
        if (index == indexOfDataColumn("20GLOSS"))
            return indexOfDataColumn("20GLOSSMAX");

        if (index == indexOfDataColumn("60GLOSS"))
            return indexOfDataColumn("60GLOSSMAX");

        if (index == indexOfDataColumn("85GLOSS"))
            return indexOfDataColumn("85GLOSSMAX");

        if (index == indexOfDataColumn("20REF"))
            return indexOfDataColumn("20REFMAX");

        if (index == indexOfDataColumn("60REF"))
            return indexOfDataColumn("60REFMAX");

        if (index == indexOfDataColumn("85REF"))
            return indexOfDataColumn("85REFMAX");

        if (index == indexOfDataColumn("HAZE"))
            return indexOfDataColumn("HAZEMAX");

        return -1;
    }

    @Override
    public boolean supportsCollect()
    {
        // Collect is reported as unsupported for this batch type.
        return false;
    }

    @Override
    public String[] sortColumns(ArrayList<String> columns)
    {
        // The result is sized to the input list, not to the number of codes that match.
        String[] sortedDataColumns = new String[columns.size()];

        // Each main code is followed by its min and max companions, and DOI, LOGHAZE, RSPEC and
        // RIQ close the list.
        String[] properColumnsOrder = new String[]
        {
                "20GLOSS",
                "20GLOSSMIN",
                "20GLOSSMAX",

                "60GLOSS",
                "60GLOSSMIN",
                "60GLOSSMAX",

                "85GLOSS",
                "85GLOSSMIN",
                "85GLOSSMAX",

                "20REF",
                "20REFMIN",
                "20REFMAX",

                "60REF",
                "60REFMIN",
                "60REFMAX",

                "85REF",
                "85REFMIN",
                "85REFMAX",

                "HAZE",
                "HAZEMIN",
                "HAZEMAX",

                "DOI",
                "LOGHAZE",

                "RSPEC",
                "RIQ",
        };

        int index = 0;

        // Walks the fixed order and copies only codes found in the input, so input order is
        // ignored and codes absent from the fixed list are dropped. Example: ["HAZE", "20GLOSS",
        // "X"] gives ["20GLOSS", "HAZE", null], with the unmatched slot left null at the end; a
        // code given twice is written once.
        for (int i = 0; i < properColumnsOrder.length; i++)
        {
            String code = properColumnsOrder[i];
            if (columns.contains(code))
                sortedDataColumns[index++] = code;
        }

        return sortedDataColumns;
    }

    @Override
    public boolean hasMeanPlot()
    {
        // Reports that a mean plot is available for this batch type.
        return true;
    }
}
