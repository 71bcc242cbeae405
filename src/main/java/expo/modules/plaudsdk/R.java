package expo.modules.plaudsdk;

public final class R {
  private R() {}
}
