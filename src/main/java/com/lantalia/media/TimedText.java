/*
 * Holds one subtitle's text plus optional attributes stored in an integer-keyed map. The
 * constructors fill the map only for values that are present, and reads go through hasKey, which
 * also requires the key to fall in an accepted range.
 */
package com.lantalia.media;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import app.abr.TextCue;

import java.util.HashMap;

public class TimedText {
	private static final int KEY_START_TIME = 7;
	private static final int KEY_LOCAL_EXTRA_SETTING_TYPE = 1001;
	private static final int KEY_LOCAL_EXTRA_SETTING_ANSI_STRING = 1005;

	String text;
	@SuppressLint("UseSparseArrays")
	private final HashMap<Integer, Object> attributes = new HashMap<Integer, Object>();

	private boolean hasKey(int key) {
		return isValidKey(key) && attributes.containsKey(key);
	}

	/**
	 * Accepts three bands: 1 to 16, 101 to 107 and 1001 to 10010.
	 */
	private boolean isValidKey(int key) {
		return (key >= 1 && key <= 16) || (key >= 101 && key <= 107) || (key >= 1001 && key <= 10010);
	}

	private Object getValue(int key) {
		if (!hasKey(key)) {
			throw new IllegalArgumentException("Invalid key: " + key);
		}
		return attributes.get(key);
	}

	/**
	 * Returns -1 when no start time was stored; a stored Long is narrowed to int.
	 */
	public int getStartTime() {
		if (hasKey(KEY_START_TIME)) {
			return (int) ((Long) getValue(KEY_START_TIME)).longValue();
		}
		return -1;
	}

	public String getText() {
		return text;
	}

	TimedText(String text) {
		this.text = text;
	}

	TimedText(TextCue subtitle) {
		this.text = null;
		setTextFrom(subtitle);
	}

	TimedText(String text, long start, long end, String style) {
		this.text = text;

		// A negative start or end, and an empty or null style, leave that attribute absent.
		if (start >= 0) {
			this.attributes.put(KEY_START_TIME, start);
		}
		if (end >= 0) {
			this.attributes.put(KEY_LOCAL_EXTRA_SETTING_TYPE, end);
		}
		if (!TextUtils.isEmpty(style)) {
			this.attributes.put(KEY_LOCAL_EXTRA_SETTING_ANSI_STRING, style);
		}
	}

	private void setTextFrom(TextCue cue) {
		this.text = cue.text.toString();
	}
}
