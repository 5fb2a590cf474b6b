package com.google.glass.input;

/**
 * Receives the device's touchpad gestures: a tap confirms, a swipe down dismisses.
 */
public interface InputListener {

  /**
   * How a dismiss was made.
   */
  enum DismissAction {
    SWIPE_DOWN
  }

  /**
   * Called on a tap. Returns true when the tap was consumed.
   */
  boolean onConfirm();

  /**
   * Called on a swipe down. Returns true when the swipe was consumed.
   */
  boolean onDismiss(DismissAction dismissAction);
}
