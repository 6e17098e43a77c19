package jp.co.syrirex.sukumizu;

/* Automatically generated fields. Do not commit. */
public final class BuildConfig {
	public final static boolean DEBUG = true;
}
