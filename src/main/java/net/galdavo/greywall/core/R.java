package net.galdavo.greywall.core;

public final class R {
    private R() {}
}
