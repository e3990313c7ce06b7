package io.prinonex.voicecall;

public final class R {
  private R() {}
}
