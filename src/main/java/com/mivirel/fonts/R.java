package com.mivirel.fonts;

public final class R {
  private R() {}
}
