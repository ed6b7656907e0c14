package com.E.L.I.lab.dev3939.andapps079;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that are unique in this process. */
public class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
