package com.evrolia.hdt.annotations;

/** Marks a class that logs through its own log4j {@code logger}. */
public @interface Log {
}
