/*
 * Decodes one fixed-layout binary record from the device into six 31-point spectra, eighteen
 * scalar readings, a timestamp, gloss, fluorescence and two fault flags. It also writes to and
 * reads back from an Android Parcel. The parcel path must read every field in exactly the order
 * writeToParcel writes it, and it stores the timestamp as whole seconds just as the device record
 * does.
 */
package com.welnemex.amx.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.welnemex.amxtherma.util.ByteUtilities;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Measurement implements Parcelable {
	private final byte hasSpectra;
	private final float coarseness;
	private final float diffusedCoarseness;
	private final float glints25;
	private final float glints45;
	private final float glints75;
	private final float bodyTemperature;
	private final float bodyHumidity;
	private final float panelTemperature;
	private final float graininess;
	private final float sparklingArea15;
	private final float sparklingArea45;
	private final float sparklingArea75;
	private final float sparklingGrade15;
	private final float sparklingGrade45;
	private final float sparklingGrade75;
	private final float sparklingIntensity45;
	private final float sparklingIntensity15;
	private final float sparklingIntensity75;
	/**
	 * Milliseconds, derived from a seconds count.
	 */
	private final long createdAt;
	/**
	 * Holds six channels of 31 values each when decoded from a record; the sizes come from the
	 * parcel when unparcelled.
	 */
	private final float spectra[][];
	private final int gloss;
	private final int florescence;
	private final byte contactFault;
	private final byte motionFault;
	public static final String EXTRA_MEASUREMENT ="com.welnemex.extras.measurement";

	/**
	 * Floats are little-endian and are read relative to startIndex: they begin at byte 8 of the
	 * record, and 186 spectrum floats plus 18 scalar floats end at its byte 824. The record
	 * therefore needs at least 832 bytes, or the reads throw.
	 */
	public Measurement(byte[] buffer, int startIndex, int endIndex) {
		// Byte 0 of the record is not read here, and bytes 2..7 are skipped by the float position
		// below.
		hasSpectra = buffer[startIndex+1];
		FloatBuffer floatBuffer = ByteBuffer.wrap(buffer, startIndex,endIndex).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();

		// The float buffer already starts at startIndex, so float 2 is the record's byte 8.
		floatBuffer.position(2);

		// Holds 6 × 31 = 186 floats, filled channel by channel, so channel 1 starts at the
		// record's byte 8 + 31 × 4 = 132.
		spectra = new float[6][31];

		for (int channelIndex = 0; channelIndex < spectra.length; channelIndex++) {
			for (int spectrumIndex = 0; spectrumIndex < spectra[channelIndex].length; spectrumIndex++) {
				spectra[channelIndex][spectrumIndex] = floatBuffer.get();
			}
		}


		// The scalar floats follow the spectra in this fixed order, and moving any read shifts
		// every value after it.
		coarseness = floatBuffer.get();
		diffusedCoarseness = floatBuffer.get();
		glints25 = floatBuffer.get();
		glints45 = floatBuffer.get();
		glints75 = floatBuffer.get();
		bodyTemperature = floatBuffer.get();
		bodyHumidity = floatBuffer.get();
		panelTemperature = floatBuffer.get();
		graininess = floatBuffer.get();
		sparklingArea15 = floatBuffer.get();
		sparklingArea45 = floatBuffer.get();
		sparklingArea75 = floatBuffer.get();
		sparklingGrade15 = floatBuffer.get();
		sparklingGrade45 = floatBuffer.get();
		sparklingGrade75 = floatBuffer.get();
		sparklingIntensity15 = floatBuffer.get();
		sparklingIntensity45 = floatBuffer.get();
		sparklingIntensity75 = floatBuffer.get();
		// Converts the float position back to an absolute byte offset: 2 plus 204 floats, so
		// startIndex + 206 × 4 = startIndex + 824.
		int lastPosition = startIndex + floatBuffer.position() * 4;
		// Reads a four-byte little-endian seconds count and multiplies it by 1000L as a long, so
		// large counts cannot overflow int. For example, 1,700,000,000 s becomes 1,700,000,000,000
		// ms.
		createdAt = ByteUtilities.byteArrayToIntLE(buffer, lastPosition) * 1000L;
		// Masking with 0xff reads the byte as unsigned 0..255, so byte -1 gives 255.
		gloss = buffer[lastPosition + 4] & 0xff;
		florescence = buffer[lastPosition + 5] & 0xff;

		// The fault bytes are kept raw, and the is...Detected methods treat only the value 1 as a
		// fault.
		contactFault = buffer[lastPosition + 6];
		motionFault = buffer[lastPosition + 7];
	}


	public float getBodyHumidity() {
		return bodyHumidity;
	}

	public float getPanelTemperature() {
		return panelTemperature;
	}

	public float getBodyTemperature() {
		return bodyTemperature;
	}

	public long getCreatedMillis(){
		return createdAt;
	}

	/**
	 * Returns the internal array itself, not a copy, so writing into it changes this measurement.
	 */
	public float[][] getSpectra() {
		return spectra;
	}

	public float getGlints25() {
		return glints25;
	}

	public float getGlints45() {
		return glints45;
	}

	public float getGlints75() {
		return glints75;
	}

	public float getSparklingGrade15() {
		return sparklingGrade15;
	}

	public float getSparklingGrade45() {
		return sparklingGrade45;
	}

	public float getSparklingGrade75() {
		return sparklingGrade75;
	}

	/**
	 * Builds a new array on each call, in 15, 45, 75 order.
	 */
	public float[] getSparklingIntensity() {
		return new float[]{sparklingIntensity15,sparklingIntensity45,sparklingIntensity75};
	}

	public float[] getSparklingArea() {
		return new float[]{sparklingArea15,sparklingArea45,sparklingArea75};
	}

	public float[] getSparklingGrade() {
		return new float[]{sparklingGrade15,sparklingGrade45,sparklingGrade75};
	}

	/**
	 * Builds a new array in 25, 45, 75 order.
	 */
	public float[] getGlints() {
		return new float[]{glints25,glints45,glints75};
	}

	public float getSparklingIntensity15() {
		return sparklingIntensity15;
	}

	public float getSparklingIntensity45() {
		return sparklingIntensity45;
	}

	public float getSparklingIntensity75() {
		return sparklingIntensity75;
	}

	public float getSparklingAreaFor15() {
		return this.sparklingArea15;
	}

	public float getSparklingAreaFor45() {
		return this.sparklingArea45;
	}

	public float getSparklingAreaFor75() {
		return this.sparklingArea75;
	}


	/**
	 * Android calls this to rebuild a Measurement from a parcel through the private Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<Measurement> CREATOR = new Parcelable.Creator<Measurement>() {
		public Measurement createFromParcel(Parcel in) {
			return new Measurement(in);
		}

		public Measurement[] newArray(int size) {
			return new Measurement[size];
		}
	};

	public boolean isMotionDetected(){
		return motionFault == 1;
	}

	public boolean isContactFaultDetected(){
		return contactFault == 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Mirrors writeToParcel step by step, and the two reads after hasSpectra discard its two
	 * filler bytes.
	 */
	private Measurement(Parcel in) {
		this.hasSpectra = in.readByte();
		in.readByte();
		in.readByte();

		// The outer count, then each row's own count, sizes the arrays before readFloatArray fills
		// them.
		this.spectra = new float[in.readInt()][];

		for (int i = 0; i < this.spectra.length; i++) {
			this.spectra[i] = new float[in.readInt()];
			in.readFloatArray(this.spectra[i]);
		}

		this.coarseness = in.readFloat();
		this.diffusedCoarseness = in.readFloat();
		this.glints25 = in.readFloat();
		this.glints45 = in.readFloat();
		this.glints75 = in.readFloat();
		this.bodyTemperature = in.readFloat();
		this.bodyHumidity = in.readFloat();
		this.panelTemperature = in.readFloat();
		this.graininess = in.readFloat();
		this.sparklingArea15 = in.readFloat();
		this.sparklingArea45 = in.readFloat();
		this.sparklingArea75 = in.readFloat();
		this.sparklingGrade15 = in.readFloat();
		this.sparklingGrade45 = in.readFloat();
		this.sparklingGrade75 = in.readFloat();
		this.sparklingIntensity15 = in.readFloat();
		this.sparklingIntensity45 = in.readFloat();
		this.sparklingIntensity75 = in.readFloat();

		// The parcel holds whole seconds, so any sub-second part of createdAt is lost on a round
		// trip. For example, 1500 ms is written as 1 and read back as 1000 ms.
		this.createdAt = in.readInt() * 1000L;

		this.gloss = in.readInt();
		this.florescence = in.readInt();
		this.contactFault = in.readByte();
		this.motionFault = in.readByte();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeByte(this.hasSpectra);
		// These two filler bytes keep the layout the reader expects.
		out.writeByte((byte) 0xff);
		out.writeByte((byte) 0xff);
		// The row count, then each row's length, are written before the row so the reader can
		// allocate the arrays.
		out.writeInt(this.spectra.length);
		for (float[] channelSpectra : this.spectra) {
			out.writeInt(channelSpectra.length);
			out.writeFloatArray(channelSpectra);
		}
		out.writeFloat(this.coarseness);
		out.writeFloat(this.diffusedCoarseness);
		out.writeFloat(this.glints25);
		out.writeFloat(this.glints45);
		out.writeFloat(this.glints75);
		out.writeFloat(this.bodyTemperature);
		out.writeFloat(this.bodyHumidity);
		out.writeFloat(this.panelTemperature);
		out.writeFloat(this.graininess);
		out.writeFloat(this.sparklingArea15);
		out.writeFloat(this.sparklingArea45);
		out.writeFloat(this.sparklingArea75);
		out.writeFloat(this.sparklingGrade15);
		out.writeFloat(this.sparklingGrade45);
		out.writeFloat(this.sparklingGrade75);
		out.writeFloat(this.sparklingIntensity15);
		out.writeFloat(this.sparklingIntensity45);
		out.writeFloat(this.sparklingIntensity75);

		// Converts milliseconds to whole seconds as an int, dropping any remainder.
		out.writeInt((int) (this.createdAt / 1000L));

		out.writeInt(this.gloss);
		out.writeInt(this.florescence);
		out.writeByte(this.contactFault);
		out.writeByte(this.motionFault);
	}

	public float getCoarseness() {
		return this.coarseness;
	}

	public float getDiffusedCoarseness() {
		return this.diffusedCoarseness;
	}

	public float getGraininess() {
		return this.graininess;
	}

	public int getFlorescence() {
		return this.florescence;
	}

	public int getGloss() {
		return this.gloss;
	}
}
