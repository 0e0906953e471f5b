package cn.bridera.private_album;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
