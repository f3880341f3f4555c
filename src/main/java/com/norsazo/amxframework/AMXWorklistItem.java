package com.norsazo.amxframework;

import com.welnemex.amx.datamodel.WorkListItem;

/**
 * An object that represents a single item on a worklist. If the item has been previously
 * measured, it will also have a measurement object.
 */
public class AMXWorklistItem {

    private byte mIdentifier;
    private byte mOrder;
    private String mName;
    private boolean mHasMeasurement;
    private AMXMeasurement mMeasurement;
    private String mLabel1;
    private String mLabel2;

    /**
     * This constructor used when worklist item does not have a Measurement.
     *
     * @param identifier The worklist item identifier.
     * @param order The sort order.
     * @param name The name of the worklist item.
     * @param label1 The label 1 of worklist item.
     * @param label2 The label 2 of worklist item.
     */
    public AMXWorklistItem(byte identifier, byte order, String name, String label1, String label2) {
        this.mIdentifier = identifier;
        this.mOrder = order;
        this.mName = name;
        this.mHasMeasurement = false;
        this.mLabel1 = label1;
        this.mLabel2 = label2;
    }

    /**
     * This constructor used when worklist item has a Measurement.
     *
     * @param identifier The worklist item identifier.
     * @param order The sort order.
     * @param name The name of the worklist item.
     * @param measurement The measurement of the worklist item.
     * @param label1 The label 1 of worklist item.
     * @param label2 The label 2 of worklist item.
     */
    public AMXWorklistItem(byte identifier, byte order, String name, AMXMeasurement measurement, String label1, String label2) {
        this.mIdentifier = identifier;
        this.mOrder = order;
        this.mName = name;
        this.mHasMeasurement = true;
        this.mMeasurement = measurement;
        this.mLabel1 = label1;
        this.mLabel2 = label2;
    }

    /**
     * Builds an item from the data model. A measurement is wrapped only when the descriptor says
     * one exists; otherwise getMeasurement returns null.
     */
    AMXWorklistItem(WorkListItem item, AMXDevice device) {
        mIdentifier = item.getDescriptor().getId();
        mOrder = item.getDescriptor().getDisplayOrder();
        mName = item.getDescriptor().getName();
        mHasMeasurement = item.getDescriptor().hasMeasurement();

        if (mHasMeasurement) {
            mMeasurement = new AMXMeasurement(item.getMeasurement(), device);
        }

        mLabel1 = item.getDescriptor().getLabel();
        mLabel2 = item.getDescriptor().getLabel2();
    }

    /** Gets the worklist item identifier. */
    public byte getIdentifier() {
        return mIdentifier;
    }

    /** Gets the worklist item order. */
    public byte getOrder() {
        return mOrder;
    }

    /** Gets the worklist item name. */
    public String getName() {
        return mName;
    }

    /** Gets the boolean for measurement. */
    public boolean hasMeasurement() {
        return mHasMeasurement;
    }

    /**
     * This changes only the flag. It does not add or clear the measurement, so the flag can
     * disagree with getMeasurement.
     */
    public void setHasMeasurement(boolean hasMeasurement) {
        this.mHasMeasurement = hasMeasurement;
    }

    /** Gets the measurement reference for measured item. */
    public AMXMeasurement getMeasurement() {
        return mMeasurement;
    }

    /** Gets the worklist item label */
    public String getLabel1() {
        return mLabel1;
    }

    /** Gets the worklist item label 2 */
    public String getLabel2() {
        return mLabel2;
    }

}
