package com.telravan.assistant.shared;

public final class R {
  private R() {}
}
