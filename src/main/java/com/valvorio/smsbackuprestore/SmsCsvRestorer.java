package com.valvorio.smsbackuprestore;

import android.app.Activity;
import android.content.ContentValues;

import java.util.ArrayList;

/**
 * Restores a CSV export (SmsExporter, ExportService) into the SMS provider, the way SmsRestorer2
 * restores a text export. The header is "Date/Time,Number,Name,Type,Message,thread_id" plus
 * ",col" for every extra column; a record holds the date text, the number, the name, the
 * Sent/Received/Draft label, the body, the thread id and the extra columns' raw values. A field is
 * quoted when it holds a comma, and quotes in the body are doubled.
 */
public class SmsCsvRestorer extends SmsRestorer2 {
	private static final String CSV_HEADER = "Date/Time,Number,Name,Type,Message,thread_id";

	SmsCsvRestorer(Activity activity) {
		super(activity);
	}

	protected void loadFile(String path) {
		checkFile(path);
	}

	@Override
	protected String[] readHeader(String header) {
		if (!header.startsWith(CSV_HEADER)) return null;
		String extras = header.substring(CSV_HEADER.length());
		return extras.length() == 0 ? new String[0] : extras.substring(1).split(",");
	}

	@Override
	protected ContentValues parseLine(String line, String[] columns) {
		ArrayList<String> fields = splitLine(line);
		if (fields.size() < 6) return null;
		ContentValues row = new ContentValues();
		// Extra values that themselves hold a comma shift the fields; then only the fixed ones count.
		if (fields.size() == columns.length + 6) {
			for (int i = 0; i < columns.length; i++) {
				if (fields.get(i + 6).contentEquals("null")) row.putNull(columns[i]);
				else row.put(columns[i], fields.get(i + 6));
			}
		}
		return putFixedFields(row, fields.get(3).trim(), fields.get(1), fields.get(4), fields.get(0));
	}

	/** Splits on commas outside quotes; a quoted field loses its quotes and "" becomes ". */
	private static ArrayList<String> splitLine(String line) {
		ArrayList<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
				field.append('"');
				i++;
			} else if (c == '"') {
				quoted = !quoted;
			} else if (c == ',' && !quoted) {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		fields.add(field.toString());
		return fields;
	}
}
