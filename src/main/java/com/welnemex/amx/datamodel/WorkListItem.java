/*
 * Pairs a Measurement with a Descriptor, which holds an id, a display order, a name and two
 * labels. The byte-array constructor decodes a work-list record: byte 0 is the id, byte 1 is the
 * display order, and three null-terminated UTF-8 strings follow from byte 2. The embedded
 * Measurement always starts 60 bytes into the record, whatever the string lengths. Descriptor is
 * mutable apart from its id and measurement flag, and always yields its text as fixed 29-byte
 * fields.
 */
package com.welnemex.amx.datamodel;

import com.welnemex.amxtherma.util.ByteUtilities;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class WorkListItem {
	private final Measurement measurement;
	private final Descriptor descriptor;

	public WorkListItem(Measurement measurement, Descriptor descriptor) {
		this.measurement = measurement;
		this.descriptor = descriptor;
	}

	public WorkListItem(byte[] buffer, int startIndex, int endIndex) {
		byte destinationID = buffer[startIndex];
		byte displayOrder = buffer[startIndex + 1];

		String name = ByteUtilities.bytesToNullTerminatedString(StandardCharsets.UTF_8, buffer, startIndex + 2);
		// Skips the name's UTF-8 bytes plus its null terminator.
		int posLabel1Start = startIndex + 3 + name.getBytes(StandardCharsets.UTF_8).length;

		String label1 = ByteUtilities.bytesToNullTerminatedString(StandardCharsets.UTF_8, buffer, posLabel1Start);
		// Each string starts one byte past the previous string's UTF-8 bytes. For example, a
		// 5-byte label1 at offset 10 puts label2 at offset 16.
		int posLabel2Start = posLabel1Start + label1.getBytes(StandardCharsets.UTF_8).length + 1;

		String label2 = ByteUtilities.bytesToNullTerminatedString(StandardCharsets.UTF_8, buffer, posLabel2Start);

		descriptor = new Descriptor(destinationID, displayOrder, true, name, label1, label2);
		// The measurement offset is fixed at 60 and does not depend on the parsed strings. It
		// needs the record to extend at least 832 bytes beyond that offset.
		measurement = new Measurement(buffer, 60 + startIndex, buffer.length - startIndex - 60);
	}

	public Measurement getMeasurement() {
		return this.measurement;
	}

	public Descriptor getDescriptor() {
		return this.descriptor;
	}

	public static class Descriptor {
		private final byte id;
		private final boolean hasMeasurement;
		//-1 = null;
		private byte displayOrder;
		private String name;

		private String label1;
		private String label2;

		/**
		 * Starts with empty strings and a display order of 0.
		 */
		public Descriptor(byte id, boolean hasMeasurement) {
			this.id = id;
			this.hasMeasurement = hasMeasurement;
			name = "";
			label1 = "";
			label2 = "";
		}

		public Descriptor(byte id, byte displayOrder, boolean hasMeasurement, String name, String label1, String label2) {
			this(id, hasMeasurement);
			this.displayOrder = displayOrder;
			this.name = name;
			this.label1 = label1;
			this.label2 = label2;
		}

		public Descriptor(String name, String label1, String label2) {
			this((byte) -1, false);
			this.displayOrder = -1;
			this.name = name;
			this.label1 = label1;
			this.label2 = label2;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getName() {
			return this.name;
		}

		public boolean hasMeasurement() {
			return this.hasMeasurement;
		}

		public void setDisplayOrder(byte displayOrder) {
			this.displayOrder = displayOrder;
		}

		public byte getDisplayOrder() {
			return this.displayOrder;
		}


		public byte getId() {
			return this.id;
		}

		/**
		 * Always returns exactly 29 bytes. A shorter name is zero-padded and a longer one is cut
		 * at byte 29, which can split a multi-byte character.
		 */
		public byte[] getNameBytes() {
			return Arrays.copyOfRange(this.name.getBytes(StandardCharsets.UTF_8), 0, 29);
		}

		public byte[] getLabel1Bytes() {
			return Arrays.copyOfRange(this.label1.getBytes(StandardCharsets.UTF_8), 0, 29);
		}

		/**
		 * The same 29-byte rule as getNameBytes applies.
		 */
		public byte[] getLabel2Bytes() {
			return Arrays.copyOfRange(this.label2.getBytes(StandardCharsets.UTF_8), 0, 29);
		}

		public String getLabel() {
			return label1;
		}

		public String getLabel2() {
			return label2;
		}

		public void setLabel(String value) {
			label1 = value;
		}

		public void setLabel2(String value) {
			label2 = value;
		}
	}
}
