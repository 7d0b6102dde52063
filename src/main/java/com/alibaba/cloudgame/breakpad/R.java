package com.alibaba.cloudgame.breakpad;

public final class R {

    private R() {
    }
}
