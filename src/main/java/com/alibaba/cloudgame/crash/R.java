package com.alibaba.cloudgame.crash;

public final class R {

    private R() {
    }
}
