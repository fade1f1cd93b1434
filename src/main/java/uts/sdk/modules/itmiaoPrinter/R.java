package uts.sdk.modules.itmiaoPrinter;

public final class R {
	private R() {
	}
}
