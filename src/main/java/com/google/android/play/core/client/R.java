package com.google.android.play.core.client;

/** Application resources and assets. */
public final class R {
  /** Application style definitions. */
  public static final class style {
    public static final int Theme_PlayCore_Transparent = 2131952327;
  }
}
