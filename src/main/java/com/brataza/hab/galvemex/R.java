package com.brataza.hab.galvemex;

public final class R {
}
