package app.service;

import kotlinx.coroutines.Delay;
import kotlinx.coroutines.MainCoroutineDispatcher;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class ServiceBase extends MainCoroutineDispatcher implements Delay {

    private ServiceBase() {
    }

    // The marker argument is unused; it only selects this constructor.
    public ServiceBase(DefaultConstructorMarker marker) {
        this();
    }
}
