package com.google.glass.sound;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Plays the user interface sounds on the device's tone generator.
 */
public class SoundManager {

  /**
   * The sounds, each with the tone that plays it.
   */
  public enum SoundId {
    TAP(ToneGenerator.TONE_PROP_BEEP),
    SUCCESS(ToneGenerator.TONE_PROP_ACK),
    ERROR(ToneGenerator.TONE_PROP_NACK);

    private final int tone;

    SoundId(int tone) {
      this.tone = tone;
    }
  }

  private static final int TONE_DURATION_MS = 150;

  private final ToneGenerator toneGenerator =
      new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);

  public void playSound(SoundId soundId) {
    toneGenerator.startTone(soundId.tone, TONE_DURATION_MS);
  }
}
