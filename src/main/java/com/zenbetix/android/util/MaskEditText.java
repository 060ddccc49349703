/*
 * An EditText that reformats its text against a mask in which '#' accepts any character and every
 * other character is a literal. setMask limits the length to the mask and attaches a MaskWatcher.
 * Its afterTextChanged rewrites the text through applyMask, while the applyingMask flag blocks the
 * re-entry that this rewrite causes. getRawText strips the literals again by keeping only the
 * characters at '#' positions.
 */
package com.zenbetix.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import com.zenbetix.android.R;

@SuppressLint("AppCompatCustomView")
public class MaskEditText extends EditText {

	/**
	 * True only while applyMask runs, so the text change it makes does not start another pass.
	 */
	private boolean applyingMask;
	private CharSequence mask;

	public MaskEditText(final Context context) {
		super(context);
	}

	public MaskEditText(final Context context, final String mask) {
		super(context);
		setMask(mask);
	}

	public MaskEditText(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(context, attrs);
	}

	public MaskEditText(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		applyAttributes(context, attrs);
	}

	private void applyAttributes(final Context context, final AttributeSet attrs) {
		final TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.MaskEditText);

		try {
			// Reads the first attribute of the MaskEditText styleable as the mask; recycle runs
			// even if setMask throws.
			setMask(attributes.getString(0));
		} finally {
			attributes.recycle();
		}
	}

	private void applyMask(Editable editable) {
		if (!TextUtils.isEmpty(editable) && hasMask()) {
			final InputFilter[] oldFilters = editable.getFilters();
			// Filters are removed during the rewrite so the length filter cannot cut the rebuilt
			// text, and they are restored afterwards.
			editable.setFilters(new InputFilter[] {});

			int maskIndex = 0;
			int valueIndex = 0;

			final int maskLength = mask.length();
			final int valueLength = editable.length();
			final StringBuilder buffer = new StringBuilder();

			// With mask "##-##" and input "1234", digits fill the '#' slots and the '-' literal is
			// inserted without using up input, giving "12-34"; a typed '-' that matches the
			// literal is used up instead.
			for (; maskIndex < maskLength && valueIndex < valueLength;) {
				if (mask.charAt(maskIndex) == editable.charAt(valueIndex)
						|| mask.charAt(maskIndex) == '#') {
					buffer.append(editable.charAt(valueIndex++));
				} else {
					buffer.append(mask.charAt(maskIndex));
				}

				maskIndex++;
			}

			editable.clear();
			// Characters beyond the mask are dropped, and trim removes leading or trailing spaces.
			editable.append(buffer.toString().trim());
			editable.setFilters(oldFilters);
		}
	}

	public String extractMaskedChars(String editable) {
		if (!TextUtils.isEmpty(editable) && hasMask()) {
			int maskIndex = 0;
			int valueIndex = 0;

			final int maskLength = mask.length();
			final int valueLength = editable.length();
			final StringBuilder buffer = new StringBuilder();
			// Walks mask and text in step, so "12-34" with mask "##-##" returns "1234"; this
			// assumes the text already follows the mask layout.
			for (; maskIndex < maskLength && valueIndex < valueLength; maskIndex++) {
				if (mask.charAt(maskIndex) == '#')
					buffer.append(editable.charAt(valueIndex));
				valueIndex++;
			}
			editable = buffer.toString();
		}
		return editable;
	}

	public String getRawText() {
		return extractMaskedChars(String.valueOf(super.getText()));
	}

	public boolean hasMask() {
		return !TextUtils.isEmpty(mask);
	}

	public void setMask(CharSequence mask) {
        Log.d("TAG", "setMask: "+mask);
		this.mask = mask;


		if (hasMask()) {
			// This replaces any other input filters on the view.
			setMaxLength(mask.length());
			// Each call with a non-empty mask adds another watcher, and earlier watchers stay
			// attached.
			addTextChangedListener(new MaskWatcher());
		}
	}

	public void setMaxLength(int length) {
		setFilters(new InputFilter[] { new InputFilter.LengthFilter(length) });
	}

	private class MaskWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable editable) {
			if (!applyingMask && hasMask()) {
				applyingMask = true;
				applyMask(editable);
				applyingMask = false;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}
}
