package com.b.a;

/** Stand-in for the crash-reporting SDK's kit that MainActivity hands to its start. */
public class f {
}
