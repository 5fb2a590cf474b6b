package com.google.glass.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text view that the device's layouts use.
 */
public class TypophileTextView extends TextView {

  public TypophileTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
