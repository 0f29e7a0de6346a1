package com.brataza.monitoring.datadog;

public final class R {
}
