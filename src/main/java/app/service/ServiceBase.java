package app.service;

import g3.c0_2;
import g3.d1_2;

import z2.e_2;

public abstract class ServiceBase extends d1_2 implements c0_2 {

    private ServiceBase() {
    }

    // The marker argument is unused; it only selects this constructor.
    public ServiceBase(e_2 marker) {
        this();
    }
}
