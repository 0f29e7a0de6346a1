package com.brataza.telemetry.bugsnag;

public final class R {
}
