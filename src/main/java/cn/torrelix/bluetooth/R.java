package cn.torrelix.bluetooth;

public final class R {
    private R() {
    }
}
