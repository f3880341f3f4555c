/*
 * Builds a JSON text for one raw measurement and the device it came from. getSerializedMeasurement
 * writes the top-level properties in a fixed order and hands the nested blocks to private
 * appenders. Each of those appenders ends its block with a comma, so the final Creator property is
 * the only one written without one. Numbers go through a US-locale NumberFormat, and the date is
 * written as a UTC ISO-8601 string.
 */
package com.norsazo.amxframework;

import com.welnemex.amx.datamodel.Measurement;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class AMXMeasurement {

    /**
     * These labels are written unquoted as the Angle of each spectrum row, indexed by row
     * position. getSpectra must return at most six rows, or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] mAngleNames = new String[]{ "-15", "15", "25", "45", "75", "110" };

    private final Measurement mMeasurement;
    private final AMXDevice mDevice;

    AMXMeasurement(Measurement measurement, AMXDevice device) {
        this.mMeasurement = measurement;
        this.mDevice = device;
    }

    public Measurement getRawMeasurement() {
        return mMeasurement;
    }

    public String getSerializedMeasurement() {
        StringBuilder sb = new StringBuilder();

        String isoDateStr = getMeasurementDateIsoStr();
        // The gloss value goes in through plain string concatenation, not NumberFormat, as the
        // only key of an object; the object is later inserted unquoted.
        String glossDataJson = "{\"60\":" + mMeasurement.getGloss() + "}";

        sb.append("{");
        // A new random UUID is made on each call, so serializing the same measurement twice gives
        // different output.
        appendPropertyTo(sb, "UniqueId", UUID.randomUUID().toString());
        appendPropertyTo(sb, "Version", "1.0");
        appendPropertyTo(sb, "Name", "AMXScan");
        appendPropertyTo(sb, "Type", "AmxMeasurement");
        appendPropertyTo(sb, "Date", isoDateStr);
        appendPropertyTo(sb, "OriginOfSource", "Measured");
        appendReflectionDataTo(sb);
        appendInstrumentDataTo(sb);
        appendPropertyTo(sb, "GlossData", glossDataJson, false, true);
        // With valQuoted false this writes the JSON literal null, not the string "null".
        appendPropertyTo(sb, "ColorData", "null", false, true);
        appendTextureDataTo(sb);
        appendTagsDataTo(sb);
        // Creator comes last, so delimit is false here to leave no trailing comma before the
        // closing brace.
        appendPropertyTo(sb, "Creator", "AMX-SDK-Android", true, false);
        sb.append("}");

        return sb.toString();
    }

    /**
     * A new formatter is built for each call. The US locale gives a dot decimal separator, and
     * turning off grouping prevents output such as "1,234.5". The minimum of one integer digit
     * writes 0.5 as "0.5" rather than ".5". Float values are widened to double before formatting,
     * so up to 20 fraction digits of that double can appear.
     */
    private NumberFormat getNumberFormat() {
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(20);
        nf.setMinimumIntegerDigits(1);
        return nf;
    }

    /**
     * The pattern prints a literal Z, so the UTC time zone is what makes the suffix true. For
     * example, createdMillis 0 gives "1970-01-01T00:00:00.000Z".
     */
    private String getMeasurementDateIsoStr() {
        Date measurementDate = new Date(mMeasurement.getCreatedMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(measurementDate);
    }

    private void appendPropertyTo(StringBuilder sb, String key, String val) {
        appendPropertyTo(sb, key, val, true, true);
    }

    /**
     * Writes "key": and then val exactly as given, with no escaping. When valQuoted is false, the
     * caller must pass text that is already valid JSON.
     */
    private void appendPropertyTo(StringBuilder sb, String key, String val, boolean valQuoted, boolean delimit) {
        sb.append("\"").append(key).append("\":");
        if (valQuoted)
            sb.append("\"");
        sb.append(val);
        if (valQuoted)
            sb.append("\"");

        // Callers pass delimit false for the last property inside an object.
        if (delimit)
            sb.append(",");

    }

    private void appendReflectionDataTo(StringBuilder sb) {
        NumberFormat nf = getNumberFormat();
        float[][] reflectionData = mMeasurement.getSpectra();

        sb.append("\"ReflectionData\":[");

        for(int angle = 0; angle < reflectionData.length; angle++) {
            sb.append("{");
            // Every row gets the same constant Range triple, whatever its curve length.
            sb.append("\"Range\":[400,31,10]");
            sb.append(",\"Angle\":").append(mAngleNames[angle]);

            sb.append(",\"Curve\":[");
            // A comma goes only between values, so a row of three values is written as a,b,c.
            for (int range = 0; range < reflectionData[angle].length; range++) {
                sb.append(nf.format(reflectionData[angle][range]));
                if (range < reflectionData[angle].length - 1)
                    sb.append(",");
            }
            sb.append("]"); // curve
            sb.append(",\"Tag\":null");


            sb.append("}");
            // A comma goes between rows only; an empty spectra array is written as
            // "ReflectionData":[].
            if (angle < reflectionData.length - 1)
                sb.append(",");
        }

        sb.append("]"); // reflectionData
        // This comma separates the array from InstrumentData, which follows.
        sb.append(",");
    }

    private void appendInstrumentDataTo(StringBuilder sb) {
        NumberFormat nf = getNumberFormat();
        // For example, the firmware value is written as the text Firmware '<value>'.
        String attachedFwStr = "Firmware '" + mDevice.getFirmwareMain() + "'";
        float bodyTemp = mMeasurement.getBodyTemperature();
        float panelTemp = mMeasurement.getPanelTemperature();

        sb.append("\"InstrumentData\":{");
        appendPropertyTo(sb, "Name", mDevice.getSerial());
        // Type is written unquoted, so it appears as a JSON number.
        appendPropertyTo(sb, "Type", "800000020", false, true);
        appendPropertyTo(sb, "TypeName", "AMX");

        String calibrationStatus;
        calibrationStatus = (mDevice.isCalibrated() ? "true" : "false");

        appendPropertyTo(sb, "Calibrated", calibrationStatus, false, true);
        appendPropertyTo(sb, "Driver", attachedFwStr);
        appendPropertyTo(sb, "BodyTemperature", nf.format(bodyTemp), false, true);
        appendPropertyTo(sb, "PanelTemperature", nf.format(panelTemp), false, true);

        String panelOkay;
        // The value is inverted: a detected contact fault gives PanelContactOkay false.
        panelOkay = (mMeasurement.isContactFaultDetected() ? "false" : "true");
        appendPropertyTo(sb, "PanelContactOkay", panelOkay, false, false);  // mapping contact fault detected with panel contact okay property
        // Closes the object and adds the comma needed before GlossData.
        sb.append("},");
    }

    private void appendTextureDataTo(StringBuilder sb) {
        NumberFormat nf = getNumberFormat();

        sb.append("\"TextureData\":{");
        appendPropertyTo(sb, "Coarseness", nf.format(mMeasurement.getCoarseness()), false, true);
        appendPropertyTo(sb, "DiffuseCoarseness", nf.format(mMeasurement.getDiffusedCoarseness()), false, true);
        appendPropertyTo(sb, "Glints25", nf.format(mMeasurement.getGlints25()), false, true);
        appendPropertyTo(sb, "Glints45", nf.format(mMeasurement.getGlints45()), false, true);
        appendPropertyTo(sb, "Glints75", nf.format(mMeasurement.getGlints75()), false, true);
        appendPropertyTo(sb, "Graininess", nf.format(mMeasurement.getGraininess()), false, true);
        appendPropertyTo(sb, "SparklingArea15", nf.format(mMeasurement.getSparklingAreaFor15()), false, true);
        appendPropertyTo(sb, "SparklingArea45", nf.format(mMeasurement.getSparklingAreaFor45()), false, true);
        appendPropertyTo(sb, "SparklingArea75", nf.format(mMeasurement.getSparklingAreaFor75()), false, true);
        appendPropertyTo(sb, "SparklingGrade15", nf.format(mMeasurement.getSparklingGrade15()), false, true);
        appendPropertyTo(sb, "SparklingGrade45", nf.format(mMeasurement.getSparklingGrade45()), false, true);
        appendPropertyTo(sb, "SparklingGrade75", nf.format(mMeasurement.getSparklingGrade75()), false, true);
        appendPropertyTo(sb, "SparklingIntensity15", nf.format(mMeasurement.getSparklingIntensity15()), false, true);
        appendPropertyTo(sb, "SparklingIntensity45", nf.format(mMeasurement.getSparklingIntensity45()), false, true);
        appendPropertyTo(sb, "SparklingIntensity75", nf.format(mMeasurement.getSparklingIntensity75()), false, true);
        // IntEmission is always written as 0.
        appendPropertyTo(sb, "IntEmission", nf.format(0L), false, false);
        // This comma precedes Tags.
        sb.append("},");
    }

    private void appendTagsDataTo(StringBuilder sb) {
        sb.append("\"Tags\":{");
        // Fluorescence is the only and last key of Tags, so no comma follows it.
        appendPropertyTo(sb, "Fluorescence", Integer.toString(mMeasurement.getFlorescence()), false, false);
        // This comma precedes Creator.
        sb.append("},");
    }
}
