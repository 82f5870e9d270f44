/*
 * Immutable pairing of a name with the object exposed under that name to page JavaScript;
 * WebviewBindingKt.loadUrl reads both when it registers the object. A null name or object throws
 * in the constructor.
 */
package in.torvenor.sdk.gateway.model;

import androidx.annotation.Keep;

import kotlin.jvm.internal.Intrinsics;

@Keep
public final class JSInterface {
    private final Object interfaceObject;
    private final String name;

    public JSInterface(String name, Object interfaceObject) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(interfaceObject, "interfaceObject");
        this.name = name;
        this.interfaceObject = interfaceObject;
    }

    public final Object getInterfaceObject() {
        return this.interfaceObject;
    }

    public final String getName() {
        return this.name;
    }
}
