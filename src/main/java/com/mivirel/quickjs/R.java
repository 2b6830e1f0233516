package com.mivirel.quickjs;

public final class R {
  private R() {}
}
